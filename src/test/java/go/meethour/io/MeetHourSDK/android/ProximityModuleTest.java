/*
 * Checks that ProximityModule holds a proximity screen-off wake lock while enabled and releases it
 * when disabled. It takes the lock only on a device that supports that level. Support must be set
 * on Robolectric's power manager before the module is created.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProximityModuleTest {

    // Robolectric supports no wake-lock level until told; the module reads it when created.
    private static ProximityModule moduleWithProximityLevel(boolean supported) {
        PowerManager powerManager =
            (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, supported);
        // Created after the support flag, so the module reads the value just set.
        return ReactTestHost.module(ProximityModule.class);
    }

    @Test
    public void enabledHoldsTheProximityWakeLockOnce() {
        ProximityModule module = moduleWithProximityLevel(true);
        module.setEnabled(true);
        // A second enable must not take another hold, because the single disable below has to
        // leave the lock free.
        module.setEnabled(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The lock's flags field is read by reflection to confirm it was created at the proximity
        // level.
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        module.setEnabled(false);
        assertFalse(lock.isHeld());
    }

    @Test
    public void deviceWithoutTheLevelTakesNoWakeLock() {
        ProximityModule module = moduleWithProximityLevel(false);
        module.setEnabled(true);
        // No wake lock was created at all, not merely one left unheld.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
