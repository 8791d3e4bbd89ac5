package go.meethour.io.MeetHourSDK.android;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import go.meethour.io.MeetHourSDK.android.turbo.NativeProximitySpec;

import timber.log.Timber;

/**
 * While enabled, holds the proximity wake lock, so the screen goes dark while the phone is held at the ear.
 */
public class ProximityModule extends NativeProximitySpec {

    private static final String TAG = "MeetHour:Proximity";

    // Null where the device does not support the proximity wake lock.
    @Nullable private PowerManager.WakeLock wakeLock;

    public ProximityModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        // The lock is made once per module. Where the level is unsupported the module still works,
        // and setEnabled only logs.
        PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null
            && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        }
    }

    /**
     * synchronized so that isHeld and the acquire or release that follows it act as one step
     * across threads.
     */
    @Override
    public synchronized void setEnabled(boolean enabled) {
        if (wakeLock == null) {
            Timber.w("%s: proximity wake lock not supported on this device", TAG);
            return;
        }
        // The lock is reference counted, so it is taken only when not held: enabling twice holds it once.
        if (enabled && !wakeLock.isHeld()) {
            // No timeout is given, so the lock is held until setEnabled(false).
            wakeLock.acquire();
        } else if (!enabled && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
