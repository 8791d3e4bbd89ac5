package go.meethour.io.MeetHourSDK.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import go.meethour.io.MeetHourSDK.android.turbo.NativeFileDownloadSpec;
import com.facebook.react.bridge.ReactMethod;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a file from the given URL into the device's public Downloads folder using Android's
 * DownloadManager, and resolves only once the system reports the download as finished.
 */
public class FileDownloadModule extends NativeFileDownloadSpec {

    public FileDownloadModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module under this name, so renaming it breaks every caller.
        return "FileDownload";
    }

    @ReactMethod
    public void downloadFile(String url, String fileName, Promise promise) {
        try {
            // Only http and https are accepted because DownloadManager cannot fetch other schemes
            // such as file or content; the check happens before any system service is touched.
            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                promise.reject("INVALID_URL", "Only http(s) URLs can be downloaded.");
                return;
            }

            final Context context = getReactApplicationContext();
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                promise.reject("UNAVAILABLE", "DownloadManager is not available on this device.");
                return;
            }

            final Uri uri = Uri.parse(url);
            // The resolved name is used three times below, as the notification title, the file
            // name on disk and the value the Promise resolves with, so all three always match.
            final String resolvedName = resolveFileName(fileName, uri);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(resolvedName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Slashes were already replaced in the name, so the file lands directly in Downloads
            // and not in a subfolder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, resolvedName);

            // Hint the MIME type from the (user-visible) name when we can infer it.
            final String mimeType = mimeTypeOf(resolvedName);
            if (mimeType != null) {
                request.setMimeType(mimeType);
            }

            // Enqueueing can throw, so it lives inside the outer try as well.
            final long downloadId = downloadManager.enqueue(request);
            // The Promise is not settled here; it stays pending until the download reaches a final
            // state.
            awaitCompletion(context, downloadManager, downloadId, resolvedName, promise);
        } catch (Exception e) {
            // This also catches errors from parsing the URL or building the request, so the
            // Promise never stays pending on a synchronous failure.
            promise.reject("DOWNLOAD_ERROR", e);
        }
    }

    /**
     * Waits for the DownloadManager to finish {@code downloadId}, then resolves or rejects.
     *
     * <p>Resolution is tried in two places — once from the {@code DOWNLOAD_COMPLETE} receiver, and
     * once right after registering if the download has already reached a terminal state — guarded
     * by an {@link AtomicBoolean} so the Promise settles exactly once.
     */
    private void awaitCompletion(
        Context context,
        DownloadManager downloadManager,
        long downloadId,
        String resolvedName,
        Promise promise
    ) {
        final AtomicBoolean settled = new AtomicBoolean(false);

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The broadcast fires for every download in the system; -1 never matches a real
                // id, so foreign or malformed intents are ignored.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != downloadId) {
                    return;
                }
                try {
                    // Unregistering inside onReceive stops later completions from reaching this
                    // receiver; a second unregister throws, which is why it is caught.
                    ctx.unregisterReceiver(this);
                } catch (Exception ignored) {
                    // Already unregistered.
                }
                settle(downloadManager, downloadId, resolvedName, promise, settled);
            }
        };

        // DOWNLOAD_COMPLETE is sent by the system process, so the receiver must be exported to
        // receive it.
        ContextCompat.registerReceiver(
            context,
            receiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        );

        // Covers a download that finished before the receiver was registered: settle now.
        if (isTerminal(downloadManager, downloadId)) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
                // Receiver may not be registered (already fired via broadcast); harmless.
            }
            settle(downloadManager, downloadId, resolvedName, promise, settled);
        }
    }

    /**
     * Resolves or rejects the Promise with the final download state, at most once. Always rejects
     * rather than leaving the Promise pending if anything goes wrong reading the result.
     */
    private static void settle(
        DownloadManager downloadManager,
        long downloadId,
        String resolvedName,
        Promise promise,
        AtomicBoolean settled
    ) {
        // compareAndSet lets only the first caller continue, whether that is the receiver or the
        // terminal check.
        if (!settled.compareAndSet(false, true)) {
            return;
        }
        try (
            Cursor cursor =
                downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))
        ) {
            // A download removed from DownloadManager returns no row; rejecting here keeps the
            // Promise from hanging.
            if (cursor == null || !cursor.moveToFirst()) {
                promise.reject("DOWNLOAD_ERROR", "The download could not be found.");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                promise.resolve(resolvedName);
            } else {
                // On failure, the reason column holds the ERROR_ code from DownloadManager (or a
                // PAUSED_ code), and it is reported as a raw number.
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                promise.reject(
                    "DOWNLOAD_ERROR",
                    "The download did not complete (status " + status + ", reason " + reason + ")."
                );
            }
        } catch (Exception e) {
            promise.reject("DOWNLOAD_ERROR", e);
        }
    }

    /** Whether the download has reached a terminal state (successful or failed). */
    private static boolean isTerminal(DownloadManager downloadManager, long downloadId) {
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            return status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED;
        } catch (Exception e) {
            // Any query error counts as not terminal, which leaves settling to the broadcast.
            return false;
        }
    }

    /**
     * Resolves the visible file name from the caller-supplied name, falling back to the URL path
     * segment, then to a generic "download" label. Flattens any path separators so the result is a
     * plain filename.
     */
    private static String resolveFileName(String fileName, Uri uri) {
        // A null name or one made only of spaces becomes empty and falls through to the URL.
        // Separators are flattened in both, so "a/b.pdf" (or a segment "a%2Fb.pdf") becomes "a_b.pdf".
        String name = fileName == null ? "" : fileName.trim().replace('/', '_').replace('\\', '_');
        if (name.isEmpty()) {
            String lastPathSegment = uri.getLastPathSegment();
            name = lastPathSegment == null || lastPathSegment.trim().isEmpty()
                ? "download"
                : lastPathSegment.trim().replace('/', '_').replace('\\', '_');
        }
        return name;
    }

    @Nullable
    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A name with no dot or a trailing dot, such as "notes.", has no extension, so no MIME
        // hint is set.
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        String extension = fileName.substring(dot + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
