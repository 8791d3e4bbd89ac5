// Stand-in for React Native's TurboModule marker (the host; see README).
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {
}
