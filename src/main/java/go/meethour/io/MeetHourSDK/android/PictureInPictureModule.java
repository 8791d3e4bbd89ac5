package go.meethour.io.MeetHourSDK.android;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.os.Build;
import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import go.meethour.io.MeetHourSDK.android.turbo.NativePictureInPictureSpec;

/**
 * Puts the current activity into a picture-in-picture window and back.
 */
public class PictureInPictureModule extends NativePictureInPictureSpec {

    // One switch, seen from JavaScript as enabled or as disabled; on until JavaScript turns it off.
    private volatile boolean enabled = true;
    // Null until JavaScript sets a ratio; the system then keeps the activity's own.
    @Nullable private volatile Rational aspectRatio;

    public PictureInPictureModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The checks run in this order, so the rejection code names the first unmet condition: no
     * activity, Android below 8, then switched off.
     */
    @Override
    public void enterPictureInPicture(Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity not available");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            promise.reject("NOT_SUPPORTED", "Picture-in-picture needs Android 8 or later.");
            return;
        }
        if (!enabled) {
            promise.reject("PIP_DISABLED", "Picture-in-picture is switched off.");
            return;
        }
        try {
            // The system may decline without throwing, in which case this returns false.
            if (activity.enterPictureInPictureMode(params())) {
                promise.resolve(null);
            } else {
                promise.reject("PIP_ERROR", "The system refused picture-in-picture.");
            }
        } catch (Exception e) {
            // The system throws when the activity does not support picture-in-picture or the ratio is out of range.
            promise.reject("PIP_ERROR", e);
        }
    }

    @Override
    public void setPictureInPictureEnabled(boolean enabled) {
        // Both setters write the same flag, so setPictureInPictureDisabled(true) equals
        // setPictureInPictureEnabled(false). Switching off only blocks the next enter and leaves
        // an open window as it is.
        this.enabled = enabled;
    }

    @Override
    public void setPictureInPictureDisabled(boolean disabled) {
        this.enabled = !disabled;
    }

    @Override
    public void setAspectRatio(double width, double height) {
        // Both sides are rounded to whole numbers, so 1.777 by 1 becomes 2/1.
        aspectRatio = new Rational((int) Math.round(width), (int) Math.round(height));
        Activity activity = getCurrentActivity();
        // The ratio is used on the next enter, and at once while the window is showing.
        if (isInPictureInPicture(activity)) {
            // isInPictureInPicture has already checked that the activity is non-null and that
            // Android is 8 or later.
            activity.setPictureInPictureParams(params());
        }
    }

    @Override
    public void exitPipToForeground() {
        Activity activity = getCurrentActivity();
        if (isInPictureInPicture(activity)) {
            // Starting the activity's own class again brings the existing one back to full screen.
            Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }

    @Override
    public void stopPictureInPicture() {
        Activity activity = getCurrentActivity();
        if (isInPictureInPicture(activity)) {
            // Moving the task back closes the window without bringing the app forward.
            activity.moveTaskToBack(true);
        }
    }

    @Override
    public void setLargeVideoTrackId(String trackId) {
        // The window shows the activity itself, which JavaScript draws, so nothing native reads this.
    }

    @Override
    public void setLargeVideoStream(String stream) {
        // The window shows the activity itself, which JavaScript draws, so nothing native reads this.
    }

    @Override
    public void addListener(String eventName) {
        // Required for NativeEventEmitter
    }

    @Override
    public void removeListeners(double count) {
        // Required for NativeEventEmitter
    }

    /**
     * Only called after an Android 8 check. While aspectRatio is null, the builder gets null and
     * no ratio is set.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private PictureInPictureParams params() {
        return new PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build();
    }

    /**
     * Always false below Android 8, where picture-in-picture does not exist.
     */
    private static boolean isInPictureInPicture(@Nullable Activity activity) {
        return activity != null
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && activity.isInPictureInPictureMode();
    }
}
