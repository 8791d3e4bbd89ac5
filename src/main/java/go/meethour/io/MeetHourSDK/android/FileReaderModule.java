/*
 * Reads the content behind a URI and resolves the Promise with it as one Base64 string, refusing
 * sources over 16 MiB. The size is checked twice. The first check uses the asset descriptor length
 * when the provider gives one. The second counts bytes while streaming, so an unknown or wrong
 * length still cannot push the buffer past the limit. readAllBytesWithLimit signals overflow with
 * IllegalArgumentException, which becomes FILE_TOO_LARGE; other failures become READ_ERROR.
 */
package go.meethour.io.MeetHourSDK.android;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import go.meethour.io.MeetHourSDK.android.turbo.NativeFileReaderSpec;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileReaderModule extends NativeFileReaderSpec {

    /**
     * 16 MiB is 16,777,216 bytes. Base64 output at that size is 22,369,624 characters.
     */
    private static final long MAX_BASE64_SOURCE_BYTES = 16L * 1024L * 1024L;
    private static final int BUFFER_SIZE = 32 * 1024;

    public FileReaderModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "FileReader";
    }

    @ReactMethod
    public void readAsBase64(String uriString, Promise promise) {
        try {
            Uri uri = Uri.parse(uriString);
            ContentResolver resolver = getReactApplicationContext().getContentResolver();

            // -1 marks an unknown length. It never exceeds the limit, so such files rely on the
            // streaming check.
            long knownLength = -1;
            try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r")) {
                if (afd != null) {
                    knownLength = afd.getLength();
                }
            } catch (Exception ignored) {
                // Some providers don't expose size metadata; fallback to stream-size check.
            }

            if (knownLength > MAX_BASE64_SOURCE_BYTES) {
                promise.reject(
                    "FILE_TOO_LARGE",
                    "File is too large to convert to Base64 safely on mobile."
                );
                return;
            }

            try (InputStream inputStream = resolver.openInputStream(uri)) {
                if (inputStream == null) {
                    promise.reject("READ_ERROR", "Unable to open input stream for URI.");
                    return;
                }

                byte[] bytes = readAllBytesWithLimit(inputStream, MAX_BASE64_SOURCE_BYTES);
                // NO_WRAP leaves out line breaks, so the result is a single line.
                String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                promise.resolve(base64);
            }
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException that reaches here is reported as too large, not only
            // the one from the read limit.
            promise.reject("FILE_TOO_LARGE", e.getMessage(), e);
        } catch (Exception e) {
            promise.reject("READ_ERROR", e);
        }
    }

    private static byte[] readAllBytesWithLimit(InputStream inputStream, long maxBytes) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;

        while ((read = inputStream.read(buffer)) != -1) {
            // The total is checked before the chunk is written, so the buffer never holds more
            // than maxBytes. Exactly maxBytes is accepted, and one byte more throws.
            total += read;
            if (total > maxBytes) {
                throw new IllegalArgumentException("File exceeds the maximum supported size for Base64 conversion.");
            }
            outputStream.write(buffer, 0, read);
        }

        return outputStream.toByteArray();
    }
}
