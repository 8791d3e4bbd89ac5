/*
 * Finds the MHBlurVideoView manager among the view managers that a fresh React instance created,
 * then creates a view, applies its props and drops it. The test passes as long as none of these
 * steps throws.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertNotNull;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MHBlurVideoViewManagerTest {

    /** The UI manager finds the component by name, creates the view and applies its props (no EGL draws here). */
    @Test
    @SuppressWarnings("unchecked")
    public void reactCreatesTheBlurViewAndAppliesItsProps() {
        // Resets the shared instance, so the call below returns one built on this test's
        // Application, with the packages' view managers already created.
        ReactTestHost.newReactContext();
        ReactInstanceManager instance = MeetHourActivityDelegate.getReactInstanceManager(RuntimeEnvironment.getApplication());
        ViewManager<MHBlurVideoView> manager = null;
        for (ViewManager<?> candidate : instance.getViewManagers()) {
            // Matched by the name JavaScript uses for the component; if several share that name,
            // the last one wins.
            if ("MHBlurVideoView".equals(candidate.getName())) manager = (ViewManager<MHBlurVideoView>) candidate;
        }
        assertNotNull("MHBlurVideoView is not registered", manager);
        MHBlurVideoView view = manager.createView(
            new ThemedReactContext(instance.getCurrentReactContext(), RuntimeEnvironment.getApplication()));
        Map<String, Object> props = new HashMap<>();
        props.put("streamURL", "stream-1");
        props.put("backdrop", true);
        props.put("mirror", true);
        // The props go in as a plain map keyed by the names JavaScript sets.
        manager.updateProperties(view, props);
        // Releases the view once its props have been applied.
        manager.onDropViewInstance(view);
    }
}
