/*
 * Sends one message at each of the module's log levels through a planted Timber debug tree. It
 * reads them back from Robolectric's log under the module's class name, in the order they were
 * sent.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LogBridgeModuleTest {

    @After
    public void uproot() {
        // Timber's trees are global, so a tree planted here would otherwise keep logging for every
        // later test.
        Timber.uprootAll();
    }

    @Test
    public void eachLevelReachesTimberWithTheMessageAsGiven() {
        LogBridgeModule module = ReactTestHost.module(LogBridgeModule.class);
        Timber.plant(new Timber.DebugTree());
        module.trace("t");
        module.debug("d");
        module.info("i");
        // log is expected at INFO, and the %s must come out as written rather than be treated as a
        // format.
        module.log("100% done %s");
        module.warn("w");
        module.error("e");

        List<String> logged = new ArrayList<>();
        // The debug tree tags each entry with the calling class's name, which is why the tag is
        // LogBridgeModule.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogBridgeModule")) {
            logged.add(item.type + " " + item.msg);
        }
        assertEquals(Arrays.asList(
            Log.VERBOSE + " t", Log.DEBUG + " d", Log.INFO + " i",
            Log.INFO + " 100% done %s", Log.WARN + " w", Log.ERROR + " e"), logged);
    }
}
