/*
 * Runs synthetic I420 frames through the processor that VirtualBackgroundModule registers under
 * "virtualBackground", on a single worker thread, and checks the output pixels. The figure must be
 * kept, and the background must be blurred to the stripes' mean or replaced by an image's colour.
 * The tests cover starting, switching with updateConfig, an image that fails to decode, stopping,
 * and stopping while a frame is in progress. Native graphics mode gives real Bitmap encoding and
 * decoding, so the test images are actual PNGs.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.oney.WebRTCModule.videoEffects.ProcessorProvider;
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * Frames through the "virtualBackground" processor, as WebRTC's frame thread passes them. The frame: a white
 * figure (columns 8..47, rows 12..51) on a dark background of vertical stripes four pixels wide, luma 16 and 45,
 * both under the mask's 0.2 confidence, so the stripes are all background.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VirtualBackgroundModuleTest {
    /**
     * Frames are 128 × 64; each chroma plane is half that in both directions, 64 × 32.
     */
    private static final int W = 128, H = 64;
    /**
     * One thread, reused for every frame in a test, so frames never run on the test's own thread.
     */
    private final ExecutorService frameThread = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        // Interrupts any frame still running, so a stuck processor does not outlive the test.
        frameThread.shutdownNow();
    }

    @Test
    public void blurKeepsTheFigureAndSmoothsTheBackground() throws Exception {
        VirtualBackgroundModule module = ReactTestHost.module(VirtualBackgroundModule.class);
        RecordingPromise supported = new RecordingPromise();
        module.isSupported(supported);
        // Support is resolved as Boolean true, compared with equals against the boxed value.
        assertEquals(true, supported.value);

        module.startProcessing(JavaOnlyMap.of("backgroundType", "blur"));
        // The processor is looked up after start, since startProcessing is what puts it in the
        // registry.
        assertBlurredWithFigure(process(ProcessorProvider.getProcessor("virtualBackground")));
    }

    @Test
    public void imageReplacesTheBackground() throws Exception {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4 × 4 solid red PNG inside a data URI, in Base64 with no line breaks.
        String uri = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        VirtualBackgroundModule module = ReactTestHost.module(VirtualBackgroundModule.class);
        module.startProcessing(JavaOnlyMap.of("backgroundType", "image", "imageUri", uri));
        // Red in BT.601: Y 82, U 90, V 240.
        assertImageBehindFigure(ProcessorProvider.getProcessor("virtualBackground"), 82, 90, 240);
    }

    @Test
    public void updateConfigSwitchesFromBlurToAnImageFile() throws Exception {
        Bitmap green = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00FF00);
        File file = File.createTempFile("background", ".png");
        file.deleteOnExit();
        try (FileOutputStream png = new FileOutputStream(file)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        VirtualBackgroundModule module = ReactTestHost.module(VirtualBackgroundModule.class);
        module.startProcessing(JavaOnlyMap.of("backgroundType", "blur"));
        VideoFrameProcessor processor = ProcessorProvider.getProcessor("virtualBackground");
        // The first frame is blurred, which shows the blur config took effect before the update.
        assertBlurredWithFigure(process(processor));

        module.updateConfig(JavaOnlyMap.of("backgroundType", "image", "imageUri", "file://" + file.getAbsolutePath()));
        // Green in BT.601: Y 144, U 54, V 34.
        assertImageBehindFigure(processor, 144, 54, 34);
    }

    @Test
    public void anImageThatDoesNotDecodeReachesJavaScriptAndTheBackgroundIsBlurred() throws Exception {
        ReactApplicationContext context = ReactTestHost.newReactContext();
        VirtualBackgroundModule module = context.getNativeModule(VirtualBackgroundModule.class);
        module.startProcessing(JavaOnlyMap.of("backgroundType", "image",
            "imageUri", "data:text/plain;base64," + Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP)));

        Object[] event = null;
        // Polls every 20 ms for up to ten seconds, because the error is reported from the thread
        // that loads the image.
        for (long end = System.nanoTime() + 10_000_000_000L; event == null && System.nanoTime() < end; ) {
            Thread.sleep(20);
            for (Object[] call : context.getJSModuleCalls()) {
                // Each recorded call holds the module, the method, then the arguments; the event
                // name is emit's first argument.
                if ("emit".equals(call[1]) && "VirtualBackgroundError".equals(call[2])) event = call;
            }
        }
        assertNotNull("no VirtualBackgroundError event", event);
        assertEquals("RCTDeviceEventEmitter", event[0]);
        // With no image decoded, frames fall back to the blur.
        assertBlurredWithFigure(process(ProcessorProvider.getProcessor("virtualBackground")));
    }

    @Test
    public void stopRemovesTheProcessorAndEndsTheOneBuiltBefore() throws Exception {
        VirtualBackgroundModule module = ReactTestHost.module(VirtualBackgroundModule.class);
        module.startProcessing(JavaOnlyMap.of("backgroundType", "blur"));
        VideoFrameProcessor before = ProcessorProvider.getProcessor("virtualBackground");
        // The processor produces frames while it is running.
        assertNotNull(process(before));

        module.stopProcessing();
        assertNull(ProcessorProvider.getProcessor("virtualBackground"));
        // After stop, the processor that was in use returns null for any frame instead of
        // processing it.
        assertNull(frameThread.submit(() -> before.process(frame(), null)).get());
    }

    @Test
    public void stopWaitsForTheFrameInFlight() throws Exception {
        VirtualBackgroundModule module = ReactTestHost.module(VirtualBackgroundModule.class);
        module.startProcessing(JavaOnlyMap.of("backgroundType", "blur"));
        VideoFrameProcessor processor = ProcessorProvider.getProcessor("virtualBackground");
        // inFlight tells the test that the frame has reached its timestamp read; stopped releases
        // that read once stopProcessing has returned, or after 500 ms.
        CountDownLatch inFlight = new CountDownLatch(1), stopped = new CountDownLatch(1);
        // The timestamp is first read when the composite is turned back into a frame; there the frame thread
        // gives stopProcessing up to half a second to run.
        VideoFrame paused = new VideoFrame(frame().getBuffer(), 0, 1000L) {
            @Override
            public long getTimestampNs() {
                // Only the first read pauses; later reads return at once.
                if (inFlight.getCount() > 0) {
                    inFlight.countDown();
                    try {
                        stopped.await(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.getTimestampNs();
            }
        };
        Future<VideoFrame> out = frameThread.submit(() -> processor.process(paused, null));
        // stopProcessing is called only once the frame is known to be inside the processor.
        assertTrue("the frame did not reach its timestamp", inFlight.await(10, TimeUnit.SECONDS));
        module.stopProcessing();
        stopped.countDown();

        // A frame already being processed when stop is called must still come out, fully
        // composited.
        assertNotNull("the frame in flight was lost", out.get());
        assertBlurredWithFigure(out.get().getBuffer().toI420());
    }

    private static VideoFrame frame() {
        // Luma is 235 inside the figure. Outside it, four-pixel stripes give 16 where col / 4 is
        // even and 45 where it is odd, so columns 0..3 are 16, columns 4..7 are 45, and so on.
        ByteBuffer y = ByteBuffer.allocateDirect(W * H);
        for (int row = 0; row < H; row++) {
            for (int col = 0; col < W; col++) {
                boolean figure = col >= 8 && col < 48 && row >= 12 && row < 52;
                y.put((byte) (figure ? 235 : col / 4 % 2 == 0 ? 16 : 45));
            }
        }
        // Each put moved the buffer's position to its end; rewinding sets it back to zero, so the
        // wrapped planes are read from their start.
        y.rewind();
        ByteBuffer u = ByteBuffer.allocateDirect(W * H / 4), v = ByteBuffer.allocateDirect(W * H / 4);
        // U and V are 128 everywhere, meaning no colour, so any chroma away from 128 in the output
        // came from the processor.
        for (int i = 0; i < W * H / 4; i++) {
            u.put((byte) 128);
            v.put((byte) 128);
        }
        u.rewind();
        v.rewind();
        // The luma stride is W and each chroma stride is W / 2; there is no release callback,
        // rotation is 0 and the timestamp is 1000 ns.
        return new VideoFrame(JavaI420Buffer.wrap(W, H, y, W, u, W / 2, v, W / 2, null), 0, 1000L);
    }

    /** The frame through the processor on a thread that is not the main one; its output's I420 planes. */
    private VideoFrame.I420Buffer process(VideoFrameProcessor processor) throws Exception {
        // Submitted to the frame thread and waited on, so processing never runs on the test's main
        // thread.
        VideoFrame out = frameThread.submit(() -> processor.process(frame(), null)).get();
        assertNotNull("no frame came back", out);
        // The output keeps the input's size; the pixel checks below index by W and H.
        assertEquals(W, out.getBuffer().getWidth());
        assertEquals(H, out.getBuffer().getHeight());
        return out.getBuffer().toI420();
    }

    /**
     * The image loads on a thread of its own, and until it has, the background is blurred: frames go through until
     * their V plane away from the figure is the image's, then that region must be the image's colour (y, u, v).
     */
    private void assertImageBehindFigure(VideoFrameProcessor processor, int y, int u, int v) throws Exception {
        VideoFrame.I420Buffer out = process(processor);
        // Keeps sending fresh frames while the mean V away from the figure is more than 2 from the
        // image's, for up to ten seconds. It then checks whatever the last frame holds.
        for (long end = System.nanoTime() + 10_000_000_000L; Math.abs(chroma(out.getDataV(), out.getStrideV()) - v) > 2
                && System.nanoTime() < end; ) {
            Thread.sleep(20);
            out = process(processor);
        }
        for (int row = 0; row < H; row++) {
            // Every luma sample in columns 96..127 must match the image's Y within 2.
            for (int col = 96; col < W; col++) assertEquals(y, y(out, col, row), 2);
        }
        assertEquals(u, chroma(out.getDataU(), out.getStrideU()), 2);
        assertEquals(v, chroma(out.getDataV(), out.getStrideV()), 2);
        assertFigureKept(out);
    }

    private static int y(VideoFrame.I420Buffer b, int col, int row) {
        // Masked to 0..255, since Java bytes are signed.
        return b.getDataY().get(row * b.getStrideY() + col) & 0xFF;
    }

    /** The mean of a chroma plane over the columns from 96 on, far from the figure. */
    private static double chroma(ByteBuffer plane, int stride) {
        double sum = 0;
        // Chroma rows 0..31 and columns 48..63 cover luma columns 96..127, which gives 32 × 16 =
        // 512 samples, the divisor below.
        for (int row = 0; row < H / 2; row++) {
            for (int col = 48; col < W / 2; col++) sum += plane.get(row * stride + col) & 0xFF;
        }
        return sum / (H / 2 * 16);
    }

    private static void assertFigureKept(VideoFrame.I420Buffer out) {
        // Rows 24..39 and columns 20..35 lie at least 12 pixels inside the figure's bounds, clear
        // of any softened edge.
        for (int row = 24; row < 40; row++) {
            for (int col = 20; col < 36; col++) {
                assertEquals("figure at " + col + "," + row, 235, y(out, col, row), 2);
            }
        }
    }

    /** Away from the figure (columns 96 on), the stripes (16 and 45) come back flat, grey, at about their mean. */
    private static void assertBlurredWithFigure(VideoFrame.I420Buffer out) {
        assertFigureKept(out);
        int min = 255, max = 0;
        double level = 0;
        for (int row = 0; row < H; row++) {
            // Columns 96..127 are 32 wide, so the mean below divides by 64 × 32 = 2048 samples.
            for (int col = 96; col < W; col++) {
                min = Math.min(min, y(out, col, row));
                max = Math.max(max, y(out, col, row));
                level += y(out, col, row);
            }
        }
        // Unblurred, the stripes would span 16..45; once smoothed, all samples must lie within 4
        // of each other.
        assertTrue("stripes not smoothed: " + min + ".." + max, max - min <= 4);
        // Columns 96..127 hold equal numbers of 16 and 45 stripes, so their mean is (16 + 45) / 2
        // = 30.5.
        assertEquals("not the stripes' mean", 30.5, level / (H * 32), 5);
        // Blur leaves the chroma neutral, unlike an image background.
        assertEquals(128, chroma(out.getDataV(), out.getStrideV()), 2);
    }
}
