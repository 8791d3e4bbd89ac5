package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MeetHourFragmentTest {

    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(1);
            setContentView(container);
            getSupportFragmentManager().beginTransaction().add(1, new MeetHourFragment(), "mh").commit();
        }
    }

    @Test
    public void hostActivityIsCurrentWhileResumedAndGoneWhenDestroyed() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        ReactApplicationContext context = MeetHourActivityDelegate.getReactInstanceManager(controller.get())
            .getCurrentReactContext();
        assertSame(controller.get(), context.getCurrentActivity());
        controller.pause().stop().destroy();
        assertNull(context.getCurrentActivity());
    }
}
