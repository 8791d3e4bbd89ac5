// Stand-in for React Native's ReactContextBaseJavaModule (the host; see README): a module that knows its React context.
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    @Nullable
    public final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
