package go.meethour.io.MeetHourSDK.android;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import go.meethour.io.MeetHourSDK.android.turbo.NativeLogBridgeSpec;

import timber.log.Timber;

/**
 * Sends JavaScript's log lines to the native log (Timber) at their level. Each message is passed as a value
 * to a "%s" format, so a '%' in it is printed as it is.
 */
public class LogBridgeModule extends NativeLogBridgeSpec {

    public LogBridgeModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void trace(String message) {
        // Trace maps to verbose, the lowest native level.
        Timber.v("%s", message);
    }

    @Override
    public void debug(String message) {
        Timber.d("%s", message);
    }

    @Override
    public void info(String message) {
        Timber.i("%s", message);
    }

    @Override
    public void log(String message) {
        // log has no level of its own and is written at info, the same as info.
        Timber.i("%s", message);
    }

    @Override
    public void warn(String message) {
        Timber.w("%s", message);
    }

    @Override
    public void error(String message) {
        Timber.e("%s", message);
    }
}
