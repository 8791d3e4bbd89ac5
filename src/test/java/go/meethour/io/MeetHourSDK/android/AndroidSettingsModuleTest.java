/*
 * Checks both outcomes of AndroidSettingsModule.open under Robolectric: the settings intent it
 * starts on success, and the rejection code when nothing can handle that intent.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidSettingsModuleTest {

    @Test
    public void openStartsThisAppsSettingsPage() {
        AndroidSettingsModule module = ReactTestHost.module(AndroidSettingsModule.class);
        Application app = RuntimeEnvironment.getApplication();
        RecordingPromise promise = new RecordingPromise();
        module.open(promise);

        // Taken from the application's shadow; it is null if open started nothing, and the next
        // line would then throw.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());
        // Tests one bit, so other flags on the intent do not break the check.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Settled with no code recorded means resolved, not rejected.
        assertTrue(promise.isSettled());
        assertNull(promise.code);
    }

    @Test
    public void openRejectsWhenNoActivityTakesTheIntent() {
        AndroidSettingsModule module = ReactTestHost.module(AndroidSettingsModule.class);
        // Robolectric then throws ActivityNotFoundException for an intent that nothing resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        RecordingPromise promise = new RecordingPromise();
        module.open(promise);
        // The module catches ActivityNotFoundException and rejects with this code, so no exception
        // reaches the test.
        assertEquals("NO_SETTINGS_ACTIVITY", promise.code);
    }
}
