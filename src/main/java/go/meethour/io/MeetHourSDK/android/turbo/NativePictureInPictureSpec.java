/*
 * Declares the contract for a React Native module reached from JavaScript as "PictureInPicture".
 * Only the entry call answers through a promise; the remaining calls are one-way setters and
 * commands with no reply, and the last two give the module the listener hooks that React Native
 * event emitters call.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativePictureInPictureSpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativePictureInPictureSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    public static final String NAME = "PictureInPicture";
    /**
     * Entering is the sole call in this module whose outcome JavaScript can await.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void enterPictureInPicture(Promise promise);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void setPictureInPictureDisabled(boolean disabled);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void stopPictureInPicture();
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void exitPipToForeground();
    /**
     * JavaScript numbers arrive as Java doubles, so width and height are passed as doubles rather
     * than integers.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void setAspectRatio(double width, double height);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void setPictureInPictureEnabled(boolean enabled);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void setLargeVideoTrackId(String trackId);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void setLargeVideoStream(String stream);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void addListener(String eventName);
    /**
     * The count arrives as a double because JavaScript numbers map to Java doubles over the
     * bridge.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void removeListeners(double count);
}
