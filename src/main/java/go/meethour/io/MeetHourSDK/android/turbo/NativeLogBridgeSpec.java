/*
 * Declares the contract for a React Native module reached from JavaScript as "LogBridge", with six
 * one-way methods, one per level from trace to error, that each pass a single message string to a
 * subclass.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeLogBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativeLogBridgeSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    public static final String NAME = "LogBridge";
    /**
     * None of these methods takes a promise or returns a value, so JavaScript gets no confirmation
     * or error back from any logging call.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void trace(String message);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void debug(String message);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void info(String message);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void log(String message);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void warn(String message);
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void error(String message);
}
