/*
 * Drives PictureInPictureModule against a Robolectric host activity. It covers entering with an
 * aspect ratio set and returning to the foreground by restarting the host. It also covers the two
 * rejections: no activity, and the feature switched off.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

import go.meethour.io.MeetHourSDK.android.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureInPictureModuleTest {

    @Test
    public void entersWithASetRatioAndExitsToTheForeground() {
        ReactApplicationContext context = ReactTestHost.newReactContext();
        ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        PictureInPictureModule module = context.getNativeModule(PictureInPictureModule.class);

        // The ratio is set before entering, so the mode is entered with it.
        module.setAspectRatio(16, 9);
        RecordingPromise promise = new RecordingPromise();
        module.enterPictureInPicture(promise);
        // The promise is settled at once with no rejection code, so entering resolves
        // synchronously on this thread.
        assertTrue(promise.isSettled());
        assertNull(promise.code);
        assertTrue(activity.isInPictureInPictureMode());

        module.exitPipToForeground();
        // The host is brought back by an intent naming its own class with
        // FLAG_ACTIVITY_REORDER_TO_FRONT, which moves the running instance to the front.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExampleHostActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void enterRejectsWithoutAnActivityAndWhileSwitchedOff() {
        ReactApplicationContext context = ReactTestHost.newReactContext();
        PictureInPictureModule module = context.getNativeModule(PictureInPictureModule.class);
        // No host activity has been created in this context yet.
        RecordingPromise noActivity = new RecordingPromise();
        module.enterPictureInPicture(noActivity);
        assertEquals("NO_ACTIVITY", noActivity.code);

        // With an activity current, the rejection below can only come from the disabled switch.
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        module.setPictureInPictureDisabled(true);
        RecordingPromise switchedOff = new RecordingPromise();
        module.enterPictureInPicture(switchedOff);
        assertEquals("PIP_DISABLED", switchedOff.code);
    }
}
