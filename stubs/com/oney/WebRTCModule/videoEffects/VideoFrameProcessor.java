// Stand-in for react-native-webrtc's VideoFrameProcessor (see README): turns each camera frame into the frame sent.
package com.oney.WebRTCModule.videoEffects;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

public interface VideoFrameProcessor {
    VideoFrame process(VideoFrame frame, SurfaceTextureHelper textureHelper);
}
