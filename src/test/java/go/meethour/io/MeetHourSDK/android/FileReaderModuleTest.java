/*
 * Reads documents through FileReaderModule.readAsBase64 from a content provider that serves local
 * files. It checks the Base64 the module resolves and the rejection of a stream with no end.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileReaderModuleTest {

    /** Serves content://reader.docs/PATH as the file at PATH. */
    public static class Docs extends ContentProvider {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private RecordingPromise read(File file) {
        FileReaderModule reader = ReactTestHost.module(FileReaderModule.class);
        // Registered under the authority that the URI below names, before the module opens it.
        Robolectric.setupContentProvider(Docs.class, "reader.docs");
        RecordingPromise promise = new RecordingPromise();
        // The promise is returned without waiting, so the module must settle it before
        // readAsBase64 returns.
        reader.readAsBase64("content://reader.docs" + file.getAbsolutePath(), promise);
        return promise;
    }

    @Test
    public void readAsBase64ResolvesContentBase64WithoutLineBreaks() throws Exception {
        File file = File.createTempFile("bytes", ".bin");
        file.deleteOnExit();
        // The last two bytes encode to '+' and '/', the two signs of the standard alphabet beyond
        // letters and digits.
        Files.write(file.toPath(), new byte[]{0, 1, 2, (byte) 0xfb, (byte) 0xff});
        // Five bytes encode to eight characters, one of them padding; a line break anywhere would
        // fail the equality.
        assertEquals("AAEC+/8=", read(file).value);
    }

    @Test
    public void streamOver16MBRejectsFileTooLarge() {
        // An endless stream whose length the provider does not know, so only the reading limit stops it.
        assertEquals("FILE_TOO_LARGE", read(new File("/dev/zero")).code);
    }
}
