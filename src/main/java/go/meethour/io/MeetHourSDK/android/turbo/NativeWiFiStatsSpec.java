/*
 * Declares the contract for a React Native module reached from JavaScript as "WiFiStats", with one
 * argument-free asynchronous call that a subclass fulfils.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeWiFiStatsSpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativeWiFiStatsSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    public static final String NAME = "WiFiStats";
    /**
     * Whatever statistics the subclass gathers can reach JavaScript only by resolving this
     * promise.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void getWiFiStats(Promise promise);
}
