// Stand-in for React Native's WritableMap (the host; see README): a map that a module hands to JavaScript.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface WritableMap extends ReadableMap {
    void putString(String key, @Nullable String value);

    void putDouble(String key, double value);

    void putInt(String key, int value);
}
