/*
 * Builds the lists the React instance asks for: ten native modules and one view manager, all newly
 * created on each call and bound to the given context.
 */
package go.meethour.io.MeetHourSDK.android;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the SDK's native modules and its native view with React Native.
 */
public class MeetHourReactPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so a new module is added by listing it in this
        // call.
        return Arrays.asList(
            new AndroidSettingsModule(reactContext),
            new FileDownloadModule(reactContext),
            new FilePickerModule(reactContext),
            new FileReaderModule(reactContext),
            new JavaScriptSandboxModule(reactContext),
            new LogBridgeModule(reactContext),
            new PictureInPictureModule(reactContext),
            new ProximityModule(reactContext),
            new VirtualBackgroundModule(reactContext),
            new WiFiStatsModule(reactContext)
        );
    }

    @NonNull
    @Override
    public List<ViewManager<?>> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // singletonList cannot grow, so a second view manager needs a different list.
        return Collections.singletonList(new MHBlurVideoViewManager());
    }
}
