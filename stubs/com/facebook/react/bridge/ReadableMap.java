// Stand-in for React Native's ReadableMap (the host; see README): a map that JavaScript hands to a module.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface ReadableMap {
    boolean hasKey(String name);

    @Nullable
    String getString(String name);

    int getInt(String name);

    double getDouble(String name);
}
