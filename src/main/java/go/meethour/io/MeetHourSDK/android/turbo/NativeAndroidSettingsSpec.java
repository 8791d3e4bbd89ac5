/*
 * Declares the contract for a React Native module that JavaScript reaches as "AndroidSettings"; it
 * holds no state and leaves the single open call to a concrete subclass.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeAndroidSettingsSpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativeAndroidSettingsSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    public static final String NAME = "AndroidSettings";
    /**
     * The JavaScript caller waits until the implementation resolves or rejects this promise.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void open(Promise promise);
}
