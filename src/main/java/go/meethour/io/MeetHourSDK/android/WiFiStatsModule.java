package go.meethour.io.MeetHourSDK.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import go.meethour.io.MeetHourSDK.android.turbo.NativeWiFiStatsSpec;

/**
 * Reports the current Wi-Fi connection's signal: rssi in dBm, the signal level 0 to 4, and when it was read.
 */
public class WiFiStatsModule extends NativeWiFiStatsSpec {

    // Levels 0 to 4, as the system's own signal bars.
    private static final int SIGNAL_LEVELS = 5;

    public WiFiStatsModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Resolves a map of rssi, signal and timestamp, where timestamp is wall-clock milliseconds.
     */
    @Override
    public void getWiFiStats(Promise promise) {
        WifiManager wifiManager = (WifiManager) getReactApplicationContext()
            .getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            promise.reject("NO_WIFI", "This device has no Wi-Fi service.");
            return;
        }
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            int rssi = info.getRssi();
            WritableMap stats = Arguments.createMap();
            stats.putInt("rssi", rssi);
            // Maps rssi onto levels 0 to SIGNAL_LEVELS - 1, with stronger signals higher: with 5
            // levels, -50 dBm gives 4.
            stats.putInt("signal", WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS));
            // A double, because the bridge map has no long type; milliseconds are exact in it.
            stats.putDouble("timestamp", System.currentTimeMillis());
            promise.resolve(stats);
        } catch (Exception e) {
            promise.reject("WIFI_STATS_ERROR", e);
        }
    }
}
