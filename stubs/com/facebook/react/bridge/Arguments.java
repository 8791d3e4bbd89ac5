// Stand-in for React Native's Arguments (the host; see README): makes the maps that modules hand to JavaScript.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        // React Native returns a WritableNativeMap here.
        return new JavaOnlyMap();
    }
}
