package go.meethour.io.MeetHourSDK.android;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The shared React instance, built anew on this test's Application: Robolectric gives each test a new
 * Application, while the instance that MeetHourActivityDelegate keeps would outlive it.
 */
final class ReactTestHost {

    static ReactApplicationContext newReactContext() {
        try {
            // The field name must match the delegate's; if it does not, every test fails here with
            // an AssertionError.
            Field field = MeetHourActivityDelegate.class.getDeclaredField("reactInstanceManager");
            field.setAccessible(true);
            // Clearing the static makes getReactInstanceManager build a new instance on this
            // test's Application.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ReactInstanceManager instance =
            MeetHourActivityDelegate.getReactInstanceManager(RuntimeEnvironment.getApplication());
        // Synchronous in the stub, so the context below is set on return.
        instance.createReactContextInBackground();
        return instance.getCurrentReactContext();
    }

    /** The module as the project's package registered it in a new React context. */
    static <T extends NativeModule> T module(Class<T> moduleClass) {
        // Each call builds a new context, so two calls give modules that share nothing.
        return newReactContext().getNativeModule(moduleClass);
    }
}
