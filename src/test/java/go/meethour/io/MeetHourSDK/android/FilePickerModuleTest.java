/*
 * Drives FilePickerModule.pickFile through a Robolectric host activity and a fake document
 * provider, then checks how its promise settles. startHost registers the provider, builds a fresh
 * React context and resumes the host, which gives the module a current activity. pick captures the
 * intent the module starts for a result and sends a chosen document back through the host. The
 * provider reads a document's size and name from its URI path, so each test sets the size through
 * the path it passes.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import go.meethour.io.MeetHourSDK.android.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilePickerModuleTest {

    /** Serves content://picker.docs/SIZE/NAME as a document of that name and size. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), Long.parseLong(uri.getPathSegments().get(0))});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ExampleHostActivity host;
    private FilePickerModule picker;
    /**
     * The intent the module last started for a result, kept by pick for the assertions on how the
     * picker was opened.
     */
    private Intent opened;

    private void startHost() {
        // Registered under the authority that the picked URIs use, before the module resolves any
        // of them.
        Robolectric.setupContentProvider(Docs.class, "picker.docs");
        ReactApplicationContext context = ReactTestHost.newReactContext();
        // setup() takes the activity up to resumed, which makes it the React context's current
        // activity; the module needs one to start the picker.
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        picker = context.getNativeModule(FilePickerModule.class);
    }

    /** Picks a file; the host gets the picker's result, with the document at path, back. */
    private RecordingPromise pick(int resultCode, String path) {
        RecordingPromise promise = new RecordingPromise();
        picker.pickFile(promise);
        ShadowActivity activity = shadowOf(host);
        // Throws if the module started no activity for a result, so a picker that was never
        // launched fails here.
        opened = activity.getNextStartedActivityForResult().intent;
        // The result reaches the host activity the way the system would return it. The promise is
        // read straight after, so the module must settle it before receiveResult returns.
        activity.receiveResult(opened, resultCode, new Intent().setData(Uri.parse("content://picker.docs/" + path)));
        return promise;
    }

    @Test
    public void pickFileOpensDocumentPickerAndResolvesPickedFile() {
        startHost();
        ReadableMap file = (ReadableMap) pick(Activity.RESULT_OK, "2048/report.pdf").value;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", opened.getType());
        assertEquals("content://picker.docs/2048/report.pdf", file.getString("uri"));
        assertEquals("report.pdf", file.getString("name"));
        // The size comes back as a JavaScript number, so it is read as a double.
        assertEquals(2048, file.getDouble("size"), 0);
    }

    @Test
    public void pickFileRejectsCancelAndFileOver100MB() {
        startHost();
        // A cancelled result is rejected even though it still carries a document.
        assertEquals("CANCELLED", pick(Activity.RESULT_CANCELED, "2048/report.pdf").code);
        // 104857601 is 100 × 1024 × 1024 + 1, one byte over the limit named in the test.
        assertEquals("FILE_TOO_LARGE", pick(Activity.RESULT_OK, "104857601/big.bin").code);
    }

    @Test
    public void pickFileWithoutActivityRejectsNoActivity() {
        RecordingPromise promise = new RecordingPromise();
        // A fresh context in which no activity was ever resumed, so there is nothing to start the
        // picker from.
        ReactTestHost.module(FilePickerModule.class).pickFile(promise);
        assertEquals("NO_ACTIVITY", promise.code);
    }
}
