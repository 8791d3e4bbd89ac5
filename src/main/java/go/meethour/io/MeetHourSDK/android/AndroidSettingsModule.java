package go.meethour.io.MeetHourSDK.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import go.meethour.io.MeetHourSDK.android.turbo.NativeAndroidSettingsSpec;

/**
 * Opens this app's page in the system settings, where the user can grant the permissions a meeting needs.
 */
public class AndroidSettingsModule extends NativeAndroidSettingsSpec {

    public AndroidSettingsModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Resolves once the settings screen has been started, not when the user comes back. Rejects
     * with NO_SETTINGS_ACTIVITY when nothing on the device takes the intent.
     */
    @Override
    public void open(Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        // The "package:" Uri with this app's package name selects this app's page rather than the
        // settings list.
        Intent intent = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.getPackageName())
        );
        // Started from the application context, which has no task of its own to start it in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            promise.resolve(null);
        } catch (ActivityNotFoundException e) {
            promise.reject("NO_SETTINGS_ACTIVITY", "No activity can show the app's settings.", e);
        }
    }
}
