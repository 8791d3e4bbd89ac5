/*
 * Declares the contract for a React Native module reached from JavaScript as "FilePicker", with
 * one argument-free asynchronous call implemented by a subclass.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeFilePickerSpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativeFilePickerSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    public static final String NAME = "FilePicker";
    /**
     * No input arrives from JavaScript here, so any result or failure can only travel back through
     * the promise.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void pickFile(Promise promise);
}
