/*
 * Lets the React side pick one openable document through the system document picker, and settles a
 * Promise with its content URI plus its display name and size when the provider reports them.
 * pickFile keeps the Promise in a field and launches the picker. onActivityResult matches the
 * request code, builds the result map and clears the field; it is reached because the constructor
 * registers this module as an activity event listener. A reported size over 100 MB rejects the
 * pick, while a file with no size column passes unchecked.
 */
package go.meethour.io.MeetHourSDK.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import go.meethour.io.MeetHourSDK.android.turbo.NativeFilePickerSpec;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class FilePickerModule extends NativeFilePickerSpec implements ActivityEventListener {

  private static final int PICK_FILE = 1001;
  /**
   * 100 MiB is 104,857,600 bytes. It is compared only against the size the provider reports, never
   * against bytes actually read.
   */
  private static final long MAX_FILE_SIZE_BYTES = 100L * 1024L * 1024L;
  /**
   * Holds the Promise of the pick in progress, or null when none is pending. Each branch below
   * that settles it also nulls it, so a later result for the same request code is ignored.
   */
  private Promise pickerPromise;

  public FilePickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Without this registration onActivityResult would never run and the Promise would stay
    // pending.
    reactContext.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return "FilePicker";
  }

  @ReactMethod
  public void pickFile(Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity not available");
      return;
    }

    // Only one pick is tracked at a time; a second call before a result settles the pending
    // Promise as cancelled, and the next result goes to the new one.
    if (pickerPromise != null) {
      pickerPromise.reject("CANCELLED", "Another pick was started");
    }
    pickerPromise = promise;

    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // Any MIME type is allowed, but CATEGORY_OPENABLE limits the choice to documents that can be
    // opened as a stream.
    intent.setType("*/*");
    activity.startActivityForResult(intent, PICK_FILE);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent intent) {
    // Results for other request codes belong to other listeners and are left alone.
    if (requestCode != PICK_FILE || pickerPromise == null) return;

    if (resultCode != Activity.RESULT_OK || intent == null) {
      pickerPromise.reject("CANCELLED", "User cancelled");
      pickerPromise = null;
      return;
    }

    Uri uri = intent.getData();
    if (uri == null) {
      pickerPromise.reject("PICKER_ERROR", "No file selected");
      pickerPromise = null;
      return;
    }

    WritableMap result = Arguments.createMap();
    result.putString("uri", uri.toString());

    // Optional: try read name + size
    Cursor cursor = getReactApplicationContext()
      .getContentResolver()
      .query(uri, null, null, null, null);

    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

          if (nameIndex != -1 && !cursor.isNull(nameIndex)) {
            result.putString("name", cursor.getString(nameIndex));
          }

          if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
            long size = cursor.getLong(sizeIndex);
            // For example, 104,857,601 bytes is rejected and exactly 104,857,600 is accepted.
            if (size > MAX_FILE_SIZE_BYTES) {
              pickerPromise.reject("FILE_TOO_LARGE", "File size exceeds 100 MB limit");
              pickerPromise = null;
              return;
            }
            // The bridge map has no long type, so the size goes in as a double. Values up to 2^53
            // stay exact.
            result.putDouble("size", size);
          }
        }
      } finally {
        cursor.close();
      }
    }

    pickerPromise.resolve(result);
    pickerPromise = null;
  }

  @Override
  public void onNewIntent(Intent intent) {}
}
