/*
 * Drives FileDownloadModule.downloadFile against Robolectric's download manager. A request is
 * enqueued and finish() plays the system's completion broadcast. Each test then checks how the
 * promise settles, what name and destination the request got, or that an invalid URL enqueues
 * nothing.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadModuleTest {

    /**
     * Only recorded and compared; the shadow fetches nothing, and finish() supplies the outcome.
     */
    private static final String URL = "http://localhost:8080/a/b.pdf";
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));

    /** The system finishes the last enqueued download with this status and broadcasts it. */
    private DownloadManager.Request finish(int status) {
        // Assumes the shadow numbers requests from zero in enqueue order, so one enqueued request
        // has id 0; call this only after a download was enqueued.
        long id = downloads.getRequestCount() - 1;
        DownloadManager.Request request = downloads.getRequest(id);
        shadowOf(request).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the queued broadcast so the module's receiver settles the promise before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void downloadResolvesFlattenedNameWhenSystemReportsItDone() {
        RecordingPromise promise = new RecordingPromise();
        ReactTestHost.module(FileDownloadModule.class).downloadFile(URL, "a/b.pdf", promise);
        // Enqueueing alone must not settle the promise.
        assertFalse(promise.isSettled());

        DownloadManager.Request request = finish(DownloadManager.STATUS_SUCCESSFUL);
        // The slash in a/b.pdf becomes an underscore, giving a_b.pdf.
        assertEquals("a_b.pdf", promise.value);
        assertEquals(URL, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/a_b.pdf"));
    }

    @Test
    public void fileUrlRejectsInvalidUrlWithoutEnqueueing() {
        RecordingPromise promise = new RecordingPromise();
        ReactTestHost.module(FileDownloadModule.class).downloadFile("file:///sdcard/b.pdf", "b.pdf", promise);
        assertEquals("INVALID_URL", promise.code);
        // Relies on each test starting with no recorded requests.
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void failedDownloadRejectsWithStatusAndReason() {
        RecordingPromise promise = new RecordingPromise();
        ReactTestHost.module(FileDownloadModule.class).downloadFile(URL, "b.pdf", promise);
        finish(DownloadManager.STATUS_FAILED);
        assertEquals("DOWNLOAD_ERROR", promise.code);
        // Robolectric's download shadow keeps no reason; its cursor reports 0.
        assertTrue(promise.message, promise.message.contains("status 16, reason 0"));
    }
}
