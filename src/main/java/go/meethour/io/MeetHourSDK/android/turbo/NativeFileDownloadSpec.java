/*
 * Declares the contract for a React Native module reached from JavaScript as "FileDownload", with
 * one asynchronous call that receives a URL and a file name and answers through a promise.
 */
package go.meethour.io.MeetHourSDK.android.turbo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeFileDownloadSpec extends ReactContextBaseJavaModule implements TurboModule {

    public NativeFileDownloadSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * getName returns this constant, so changing it changes the name JavaScript must look up.
     */
    public static final String NAME = "FileDownload";
    @ReactMethod
    @com.facebook.proguard.annotations.DoNotStrip
    public abstract void downloadFile(String url, String fileName, Promise promise);
}
