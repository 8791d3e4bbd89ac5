// Stand-in for React Native's NativeModule (the host; see README): a module that JavaScript finds by its name.
package com.facebook.react.bridge;

import androidx.annotation.NonNull;

public interface NativeModule {
    @NonNull
    String getName();
}
