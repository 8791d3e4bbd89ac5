/*
 * Checks that WiFiStatsModule resolves the current connection's RSSI, a signal level and the time
 * of reading. Robolectric's Wi-Fi shadows supply the connection.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WiFiStatsModuleTest {

    @Test
    public void getWiFiStatsResolvesTheConnectionsFigures() {
        WiFiStatsModule module = ReactTestHost.module(WiFiStatsModule.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-61);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The module reads this connection info from the system Wi-Fi service.
        shadowOf(wifi).setConnectionInfo(info);
        // Robolectric's calculateSignalLevel ignores the rssi: it gives this share of the top level.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);

        // Taken before the call, so the timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        RecordingPromise promise = new RecordingPromise();
        module.getWiFiStats(promise);
        ReadableMap stats = (ReadableMap) promise.value;
        assertEquals(-61, stats.getInt("rssi"));
        // The level comes from the share set above, not from the RSSI of -61.
        assertEquals(2, stats.getInt("signal"));
        double timestamp = stats.getDouble("timestamp");
        // Wall-clock milliseconds, which must fall between the call's start and its end.
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
    }
}
