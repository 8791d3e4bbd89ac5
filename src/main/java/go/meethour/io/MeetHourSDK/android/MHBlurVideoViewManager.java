/*
 * Exposes MHBlurVideoView to React Native as the native component named by REACT_CLASS, creating
 * one view per instance and passing the streamURL, backdrop and mirror props straight to the
 * view's setters.
 */
package go.meethour.io.MeetHourSDK.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class MHBlurVideoViewManager extends SimpleViewManager<MHBlurVideoView> {

    public static final String REACT_CLASS = "MHBlurVideoView";

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected MHBlurVideoView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new MHBlurVideoView(reactContext);
    }

    @Override
    public void onDropViewInstance(@NonNull MHBlurVideoView view) {
        // Disposing first detaches the track sink, cancels pending attach retries and releases the
        // EGL renderer before the base class drops the view.
        view.dispose();
        super.onDropViewInstance(view);
    }

    /**
     * A null URL passes through, so the view detaches its track and attaches nothing.
     */
    @ReactProp(name = "streamURL")
    public void setStreamURL(MHBlurVideoView view, @Nullable String streamURL) {
        view.setStreamURL(streamURL);
    }

    @ReactProp(name = "backdrop")
    public void setBackdrop(MHBlurVideoView view, boolean backdrop) {
        view.setBackdrop(backdrop);
    }

    @ReactProp(name = "mirror")
    public void setMirror(MHBlurVideoView view, boolean mirror) {
        view.setMirror(mirror);
    }
}
