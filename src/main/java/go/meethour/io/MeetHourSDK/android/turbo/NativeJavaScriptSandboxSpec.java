/*
 * Declares the contract for a React Native module reached from JavaScript as "JavaScriptSandbox",
 * with one call that hands a string of code to the subclass and waits on a promise for the
 * outcome.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeJavaScriptSandboxSpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativeJavaScriptSandboxSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    public static final String NAME = "JavaScriptSandbox";
    /**
     * ReactMethod marks the method as callable from JavaScript.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void evaluate(String jsCode, Promise promise);
}
