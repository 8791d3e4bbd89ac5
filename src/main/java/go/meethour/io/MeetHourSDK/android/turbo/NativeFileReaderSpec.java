/*
 * Declares the contract for a React Native module reached from JavaScript as "FileReader", with
 * one asynchronous call that takes a path string and replies through a promise.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeFileReaderSpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativeFileReaderSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    public static final String NAME = "FileReader";
    /**
     * DoNotStrip keeps code-shrinking tools from removing or renaming this method, which the
     * bridge looks up by name.
     */
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void readAsBase64(String filePath, Promise promise);
}
