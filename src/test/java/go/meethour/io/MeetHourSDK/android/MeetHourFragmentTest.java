/*
 * Checks that the React context tracks the host activity. The host is current once it has been set
 * up to resumed, and no activity is current after the host is paused, stopped and destroyed.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.ReactApplicationContext;

import go.meethour.io.MeetHourSDK.android.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MeetHourFragmentTest {

    @Test
    public void hostActivityIsCurrentWhileResumedAndGoneWhenDestroyed() {
        ReactApplicationContext context = ReactTestHost.newReactContext();
        ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        assertSame(host.get(), context.getCurrentActivity());
        host.pause().stop().destroy();
        // The instance manager passes pause and destroy on only for the activity that is current.
        // So this also shows that the host reported itself as that activity.
        assertNull(context.getCurrentActivity());
    }
}
