// Stand-in for react-native-webrtc's EglUtils (a React Native module package whose Java needs the bridge and
// WebRTC's native code; see README): the one root EglBase that every renderer shares, or null where EGL cannot
// start, as on a JVM.
package com.oney.WebRTCModule;

import androidx.annotation.Nullable;

import org.webrtc.EglBase;

public class EglUtils {
    @Nullable private static EglBase rootEglBase;

    @Nullable
    public static synchronized EglBase.Context getRootEglBaseContext() {
        if (rootEglBase == null) {
            try {
                rootEglBase = EglBase.create();
            } catch (Throwable t) {
                return null;
            }
        }
        return rootEglBase.getEglBaseContext();
    }
}
