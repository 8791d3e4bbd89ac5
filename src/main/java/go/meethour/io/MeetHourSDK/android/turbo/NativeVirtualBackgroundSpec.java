/*
 * Declares the contract for a React Native module reached from JavaScript as
 * "VirtualBackgroundModule". A promise-based support check sits beside one-way calls that start,
 * reconfigure and stop processing, plus the listener hooks React Native event emitters invoke.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeVirtualBackgroundSpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativeVirtualBackgroundSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    public static final String NAME = "VirtualBackgroundModule";
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void isSupported(Promise promise);
    /**
     * Options arrive as a ReadableMap, the bridge's read-only view of a JavaScript object, whose
     * keys the subclass reads.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void startProcessing(com.facebook.react.bridge.ReadableMap options);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void updateConfig(com.facebook.react.bridge.ReadableMap options);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void stopProcessing();
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void addListener(String eventName);
    /**
     * The count is a double because JavaScript numbers cross the bridge as doubles.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void removeListeners(double count);
}
