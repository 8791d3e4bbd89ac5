// Stand-in for React Native's DeviceEventManagerModule (the host; see README): only its event emitter, the
// JavaScript module through which native code sends events (ReactContext.getJSModule keeps what is emitted).
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, @Nullable Object data);
    }
}
