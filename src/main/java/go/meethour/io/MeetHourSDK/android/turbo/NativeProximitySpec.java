/*
 * Declares the contract for a React Native module reached from JavaScript as "Proximity", with one
 * one-way call that passes a boolean flag to the subclass and returns nothing.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeProximitySpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativeProximitySpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    public static final String NAME = "Proximity";
    /**
     * No promise is taken, so JavaScript cannot tell whether the change took effect.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void setEnabled(boolean enabled);
}
