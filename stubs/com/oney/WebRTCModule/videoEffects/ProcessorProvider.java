// Stand-in for react-native-webrtc's ProcessorProvider (see README): the frame processors by name, where the
// WebRTC side looks up the one that a video track's effects name.
package com.oney.WebRTCModule.videoEffects;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessorProvider {
    private static final Map<String, VideoFrameProcessorFactoryInterface> processors = new ConcurrentHashMap<>();

    public static void addProcessor(String name, VideoFrameProcessorFactoryInterface factory) {
        processors.put(name, factory);
    }

    public static void removeProcessor(String name) {
        processors.remove(name);
    }

    /** A new processor from the factory registered under the name, or null when none is. */
    @Nullable
    public static VideoFrameProcessor getProcessor(String name) {
        VideoFrameProcessorFactoryInterface factory = processors.get(name);
        return factory == null ? null : factory.build();
    }
}
