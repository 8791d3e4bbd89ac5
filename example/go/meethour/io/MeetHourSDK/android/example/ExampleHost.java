/*
 * Registers a content provider, starts ExampleHostActivity, gets FilePickerModule from the shared
 * React instance and calls pickFile with a promise that prints how it settles. It then takes the
 * activity that pickFile started for a result and answers it with RESULT_OK and a URI into that
 * provider. After that it takes the host down. Progress is only printed, never asserted.
 */
package go.meethour.io.MeetHourSDK.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.Promise;

import go.meethour.io.MeetHourSDK.android.FilePickerModule;
import go.meethour.io.MeetHourSDK.android.MeetHourActivityDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the example host under Robolectric (the Android host here) and picks a file as the app's JavaScript
 * would: the document picker is answered with a file that this class serves. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Must match both the provider registration and the authority in the URI sent back as the
     * picker's result, or that URI names no registered provider.
     */
    private static final String AUTHORITY = "example.files";

    /** Serves one document, report.pdf of 2048 bytes. */
    public static class Files extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI, projection, selection and order: every query returns the same
            // one-row cursor, with the display name first and the size in bytes second.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"report.pdf", 2048L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void run() {
        Robolectric.setupContentProvider(Files.class, AUTHORITY);
        // setup() takes the activity through create, start and resume, so its fragment is added
        // before the module is looked up.
        ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        System.out.println("host started: " + host.get().getClass().getSimpleName());

        FilePickerModule picker = MeetHourActivityDelegate.getReactInstanceManager(host.get())
            .getCurrentReactContext()
            .getNativeModule(FilePickerModule.class);
        picker.pickFile(new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("pickFile resolved: " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println("pickFile rejected: " + code + " " + message);
            }

            @Override
            public void reject(String code, Throwable throwable) {
                // Routes to the two-string form, so every reject prints one line; a throwable with
                // no message prints null.
                reject(code, throwable.getMessage());
            }

            @Override
            public void reject(String code, String message, Throwable throwable) {
                reject(code, message);
            }
        });

        ShadowActivity shadow = shadowOf(host.get());
        // The picker must have been started for a result; if it was not, this returns null and the
        // test stops here with an exception.
        Intent pickerIntent = shadow.getNextStartedActivityForResult().intent;
        System.out.println("picker opened: " + pickerIntent.getAction() + " " + pickerIntent.getType());
        // Robolectric delivers this to the activity's onActivityResult with the request code it
        // was started with, and ExampleHostActivity forwards it to MeetHourActivityDelegate; the
        // URI names the Files provider registered above.
        shadow.receiveResult(pickerIntent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://" + AUTHORITY + "/report.pdf")));

        host.pause().stop().destroy();
        System.out.println("host destroyed");
    }
}
