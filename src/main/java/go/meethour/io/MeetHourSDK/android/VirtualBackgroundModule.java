package go.meethour.io.MeetHourSDK.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import go.meethour.io.MeetHourSDK.android.turbo.NativeVirtualBackgroundSpec;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import com.oney.WebRTCModule.videoEffects.ProcessorProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import timber.log.Timber;

/**
 * Virtual Background Module for Android
 * Technique: ML Kit's segmenter flags who is the person; the mask's per-pixel confidence floats do the tight edge cut.
 *
 * Features:
 * - ML Kit Selfie Segmentation for person detection
 * - Per-pixel alpha from confidence for smooth edges
 * - Blur background or custom image replacement
 * - Integration with WebRTC video pipeline via ProcessorProvider
 * - Handles rotation and scaling of the background image
 */
public class VirtualBackgroundModule extends NativeVirtualBackgroundSpec {

    private static final String TAG = "VirtualBackground";
    private static final String MODULE_NAME = "VirtualBackgroundModule";

    // Background types
    private static final String BG_TYPE_BLUR = "blur";
    private static final String BG_TYPE_IMAGE = "image";

    private final ReactApplicationContext reactContext;

    private Segmenter segmenter;
    private volatile boolean isProcessing = false;
    // Held by the frame thread through each frame, and by stopProcessing while it releases what frames use
    private final ReentrantLock frameLock = new ReentrantLock();

    private String backgroundType = BG_TYPE_BLUR;
    private int blurValue = 8;
    private Bitmap backgroundImage;

    private float temporalSmoothing = 0.3f;
    private float[] prevMaskConfidences;
    private int prevMaskWidth;
    private int prevMaskHeight;

    // ---- Reusable drawing buffers to avoid per-frame allocations ----
    private Bitmap maskBitmap;
    private Paint maskPaint;
    private Paint blurPaint;
    private Bitmap resultBitmap;       // Final output frame
    private Canvas resultCanvas;
    private Bitmap foregroundBitmap;   // Raw camera frame with transparent background
    private Canvas foregroundCanvas;

    // Pre-scale mask buffer: reused to avoid Bitmap.createScaledBitmap per frame
    private Bitmap scaledMaskBitmap;
    private Canvas scaledMaskCanvas;

    // Blur buffer: reused for the downscale-blur-upscale approach
    private Bitmap blurSmallBitmap;
    private Canvas blurSmallCanvas;

    // Reusable buffers for YUV conversion buffer (avoids allocation per frame)
    private Bitmap inputBitmapPool;

    // Last successfully-composited output frame, used as fallback when segmentation drops frames
    private Bitmap lastGoodBitmap;
    private Canvas lastGoodCanvas;
    private long lastGoodAtMs;
    private static final long LAST_GOOD_MAX_AGE_MS = 3000;

    // Pre-allocated pixel arrays (reused across frames, reallocated if size changes)
    private int[] argbPixels;           // Output pixels for YUV->RGB conversion
    private int[] outArgbPixels;        // Source pixels for bitmapToVideoBuffer
    private int[] maskPixelsArr;        // Mask alpha pixels
    private byte[] yPlaneArr;           // YUV Y plane
    private byte[] uPlaneArr;           // YUV U plane
    private byte[] vPlaneArr;           // YUV V plane
    private float[] confidencesBuffer;  // Segmentation confidence values
    private byte[] outYArr;             // Output Y plane
    private byte[] outUArr;             // Output U plane
    private byte[] outVArr;             // Output V plane

    // Reusable Matrix instances (avoids allocation per frame)
    private Matrix bgMatrix;            // Background image transform
    private Matrix maskScaleMatrix;     // Mask upscale transform
    private Matrix downscaleMatrix;      // Input downscale for blur
    private Matrix upscaleMatrix;       // Blur result upscale

    // Mask blur temp buffer (avoids clone per frame)
    private int[] maskBlurTmp;

    // Thread-safe pool of direct Y/U/V buffers; a set is returned to the pool
    // when WebRTC releases the frame wrapping it.
    private final ConcurrentLinkedQueue<ByteBuffer[]> yuvBufferPool = new ConcurrentLinkedQueue<>();

    // Frame counter for alternating segmentation (skip every other frame when reusing temporal smoothing)
    private int frameCount;
    private static final int SEGMENTATION_INTERVAL = 2; // Segment every Nth frame

    // Pre-allocated blur working buffers
    private int[] blurPixels;
    private int[] blurTmp;

    // ============== Lifecycle ==============

    public VirtualBackgroundModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Required for NativeEventEmitter
    }

    @ReactMethod
    public void removeListeners(double count) {
        // Required for NativeEventEmitter
    }

    // ============== Availability ==============

    @ReactMethod
    public void isSupported(Promise promise) {
        // Selfie segmentation works on API 24+
        promise.resolve(Build.VERSION.SDK_INT >= 24);
    }

    // ============== Control Methods ==============

    @ReactMethod
    public void startProcessing(ReadableMap config) {
        Timber.d("%s: Starting processing with config: %s", TAG, config.toString());

        // Parse configuration
        backgroundType = config.hasKey("backgroundType") ? config.getString("backgroundType") : BG_TYPE_BLUR;
        blurValue = config.hasKey("blurValue") ? config.getInt("blurValue") : 8;

        if (config.hasKey("temporalSmoothing")) {
            temporalSmoothing = (float) config.getDouble("temporalSmoothing");
        } else {
            temporalSmoothing = 0.3f;
        }

        if (config.hasKey("maskBlurRadius")) {
            maskBlurRadius = config.getInt("maskBlurRadius");
        } else {
            maskBlurRadius = 8;
        }

        // Initialize segmenter
        initSegmenter();

        // Initialize paints
        initPaints();

        // Get track ID for media stream track registration
        String trackId = config.hasKey("trackId") ? config.getString("trackId") : null;

        // The flag is set before the processor is registered, so the first frames delivered are
        // processed and are not returned as null.
        isProcessing = true;

        // Register with WebRTC video pipeline
        registerVideoProcessor(trackId);

        // Load background image if needed (async)
        if (BG_TYPE_IMAGE.equals(backgroundType) && config.hasKey("imageUri")) {
            String imageUri = config.getString("imageUri");
            String assetPath = config.hasKey("assetPath") ? config.getString("assetPath") : "";
            // The callback runs on the loader thread. On failure it switches backgroundType to
            // blur, so the next frames blur instead of drawing nothing behind the person.
            loadBackgroundImage(imageUri, assetPath, success -> {
                if (!success) {
                    // Fall back to blur if image fails to load
                    backgroundType = BG_TYPE_BLUR;
                    Timber.w("%s: Image load failed \u2014 falling back to blur", TAG);
                }
            });
        }
    }

    @ReactMethod
    public void stopProcessing() {
        Timber.d("%s: Stopping processing", TAG);
        isProcessing = false;
        unregisterVideoProcessor();

        // A frame still in flight finishes before the segmenter, bitmaps and arrays are released.
        frameLock.lock();
        try {
            if (segmenter != null) {
                segmenter.close();
                segmenter = null;
            }

            // Recycle bitmaps
            recycleBitmap(backgroundImage);
            backgroundImage = null;
            recycleBitmap(maskBitmap);
            maskBitmap = null;
            recycleBitmap(resultBitmap);
            resultBitmap = null;
            resultCanvas = null;
            recycleBitmap(foregroundBitmap);
            foregroundBitmap = null;
            foregroundCanvas = null;
            recycleBitmap(scaledMaskBitmap);
            scaledMaskBitmap = null;
            scaledMaskCanvas = null;
            recycleBitmap(blurSmallBitmap);
            blurSmallBitmap = null;
            blurSmallCanvas = null;
            recycleBitmap(inputBitmapPool);
            inputBitmapPool = null;
            recycleBitmap(lastGoodBitmap);
            lastGoodBitmap = null;
            lastGoodCanvas = null;
            lastGoodAtMs = 0L;

            // Null out pre-allocated arrays so they're re-created with the right size next time
            prevMaskConfidences = null;
            confidencesBuffer = null;
            argbPixels = null;
            outArgbPixels = null;
            maskPixelsArr = null;
            yPlaneArr = null;
            uPlaneArr = null;
            vPlaneArr = null;
            outYArr = null;
            outUArr = null;
            outVArr = null;

            // Null out Matrix objects (will be re-created lazily)
            bgMatrix = null;
            maskScaleMatrix = null;
            downscaleMatrix = null;
            upscaleMatrix = null;
            maskBlurTmp = null;

            // Clear the buffer pool (will be re-populated on next use)
            yuvBufferPool.clear();

            // Reset frame counter
            frameCount = 0;
        } finally {
            frameLock.unlock();
        }
    }

    /**
     * Helper to safely recycle a Bitmap.
     */
    private static void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    @ReactMethod
    public void updateConfig(ReadableMap config) {
        if (config.hasKey("backgroundType")) {
            backgroundType = config.getString("backgroundType");
        }
        if (config.hasKey("blurValue")) {
            blurValue = config.getInt("blurValue");
        }
        if (BG_TYPE_IMAGE.equals(backgroundType) && config.hasKey("imageUri")) {
            String imageUri = config.getString("imageUri");
            String assetPath = config.hasKey("assetPath") ? config.getString("assetPath") : "";
            // There is no fallback callback here. On failure the type stays "image", and
            // processFrame then draws the blur branch whenever backgroundImage is null.
            loadBackgroundImage(imageUri, assetPath, null);
        }
    }

    // ============== Segmenter Setup ==============

    private void initSegmenter() {
        // Any previous client is closed before it is replaced. Repeated startProcessing calls
        // would otherwise leave earlier segmenters open.
        if (segmenter != null) {
            segmenter.close();
        }

        SelfieSegmenterOptions options = new SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            .enableRawSizeMask()
            .build();

        segmenter = Segmentation.getClient(options);
    }

    private void initPaints() {
        // Mask paint uses DST_IN to keep only the person area
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Blur paint with anti-aliasing and bitmap filtering
        blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Load background image asynchronously. The optional callback is invoked
     * on the background thread after loading completes (success or failure).
     */
    private void loadBackgroundImage(@Nullable String uri, @Nullable String assetPath, @Nullable ImageLoadCallback callback) {
        // A null or empty URI fails synchronously on the caller's thread, while every other result
        // is reported from the loader thread.
        if (uri == null || uri.isEmpty()) {
            if (callback != null) callback.onComplete(false);
            return;
        }

        // Load image on background thread to avoid blocking UI
        new Thread(() -> {
            try {
                Bitmap loaded = null;

                // Handle data URIs (base64 images)
                if (uri.startsWith("data:")) {
                    int commaIdx = uri.indexOf(',');
                    if (commaIdx > 0) {
                        String base64Data = uri.substring(commaIdx + 1);
                        byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
                        loaded = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    }
                }
                // Handle HTTP/HTTPS URIs (remote URLs)
                else if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(uri);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(8000);
                        conn.setDoInput(true);
                        conn.connect();

                        try (InputStream in = conn.getInputStream()) {
                            loaded = BitmapFactory.decodeStream(in);
                        }
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
                // Handle file:///android_asset/ URIs
                else if (uri.startsWith("file:///android_asset/")) {
                    // Android asset file URI - extract path and load from assets
                    String assetFilePath = uri.substring("file:///android_asset/".length());
                    ReactApplicationContext ctx = getReactApplicationContext();
                    InputStream in = ctx.getAssets().open(assetFilePath);
                    loaded = BitmapFactory.decodeStream(in);
                    in.close();
                }
                // Handle asset:// URIs (e.g., asset:///images/virtual-background/image.jpg)
                else if (uri.startsWith("asset://")) {
                    String assetFilePath = uri.substring("asset://".length());
                    // Remove leading slash if present
                    if (assetFilePath.startsWith("/")) {
                        assetFilePath = assetFilePath.substring(1);
                    }
                    // Try loading from assets using AssetManager
                    loaded = loadFromAssetManager(assetFilePath);
                    // If that fails and it looks like a drawable name, try drawable resources
                    if (loaded == null && assetFilePath.contains("drawable")) {
                        loaded = loadFromDrawableResource(assetFilePath);
                    }
                } else if (uri.startsWith("file://")) {
                    loaded = BitmapFactory.decodeFile(uri.substring("file://".length()));
                } else {
                    // Try as drawable resource (for require() calls converted to resource names)
                    // The URI might be a resource name like "android.resource://package/drawable/name"
                    // or just a drawable name
                    if (uri.contains("drawable")) {
                        loaded = loadFromDrawableResource(uri);
                    } else {
                        // Try as file path
                        loaded = BitmapFactory.decodeFile(uri);
                    }
                }

                // If main loading failed and we have an assetPath fallback, try asset manager
                if (loaded == null && assetPath != null && !assetPath.isEmpty()) {
                    loaded = loadFromAssetManager(assetPath);
                }

                // If still nothing, try common asset paths and drawable names derived from the URI
                if (loaded == null) {
                    loaded = loadFromAssetsFallback(uri);
                }

                if (loaded != null) {
                    // Cap size to 1280x720
                    if (loaded.getWidth() > 1280 || loaded.getHeight() > 720) {
                        float scale = Math.min(1280f / loaded.getWidth(), 720f / loaded.getHeight());
                        int newWidth = (int) (loaded.getWidth() * scale);
                        int newHeight = (int) (loaded.getHeight() * scale);
                        Bitmap scaled = Bitmap.createScaledBitmap(loaded, newWidth, newHeight, true);
                        loaded.recycle();
                        loaded = scaled;
                    }

                    // Swap the background image atomically
                    synchronized (VirtualBackgroundModule.this) {
                        if (backgroundImage != null && !backgroundImage.isRecycled()) {
                            backgroundImage.recycle();
                        }
                        backgroundImage = loaded;
                    }
                    Timber.d("%s: Background image loaded successfully", TAG);
                    if (callback != null) callback.onComplete(true);
                } else {
                    Timber.w("%s: Failed to decode background image from %s", TAG, uri);
                    sendErrorEvent("Failed to decode background image");
                    if (callback != null) callback.onComplete(false);
                }
            } catch (Exception e) {
                Timber.e(e, "%s: Failed to load background image from %s", TAG, uri);
                sendErrorEvent("Failed to load background image");
                if (callback != null) callback.onComplete(false);
            }
        }).start();
    }

    /**
     * Try to load image from Android assets using AssetManager.
     */
    @Nullable
    private Bitmap loadFromAssetManager(String assetPath) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            InputStream in = ctx.getAssets().open(assetPath);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (Exception e) {
            // Asset not found - this is expected for many paths, so log at debug level
            Timber.d("%s: Could not load from assets: %s", TAG, assetPath);
            return null;
        }
    }

    /**
     * Try to load image from Android drawable resources.
     * Handles resource names like "drawable-name", "name", or full resource paths.
     */
    @Nullable
    private Bitmap loadFromDrawableResource(String path) {
        try {
            // Try to extract drawable name from the path
            String resourceName = path;

            // Strip directories
            if (resourceName.contains("/")) {
                int lastSlash = resourceName.lastIndexOf('/');
                resourceName = resourceName.substring(lastSlash + 1);
            }
            if (resourceName.contains(".")) {
                // Remove file extension
                int lastDot = resourceName.lastIndexOf('.');
                resourceName = resourceName.substring(0, lastDot);
            }

            // Get drawable resource ID
            ReactApplicationContext ctx = getReactApplicationContext();
            int resourceId = ctx.getResources().getIdentifier(
                resourceName,
                "drawable",
                ctx.getPackageName()
            );

            if (resourceId != 0) {
                return BitmapFactory.decodeResource(ctx.getResources(), resourceId);
            }
        } catch (Exception e) {
            // Resource not found - log at debug level
            Timber.d("%s: Could not load from drawable resources: %s", TAG, path);
        }
        return null;
    }

    /**
     * As a last resort, attempt common relative asset names used in the app.
     */
    @Nullable
    private Bitmap loadFromAssetsFallback(String uri) {
        // Extract a potential file name from the URI
        String filename = uri;
        int lastSlash = filename.lastIndexOf('/');
        if (lastSlash >= 0) filename = filename.substring(lastSlash + 1);
        int queryIdx = filename.indexOf('?');
        if (queryIdx >= 0) filename = filename.substring(0, queryIdx);

        // Try with common virtual-background directory
        String[] pathsToTry = {
            "images/virtual-background/" + filename,
            filename,
            "virtual-background/" + filename
        };

        ReactApplicationContext ctx = getReactApplicationContext();
        for (String path : pathsToTry) {
            try {
                InputStream in = ctx.getAssets().open(path);
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                if (bmp != null) {
                    Timber.d("%s: Loaded image from fallback path: %s", TAG, path);
                    return bmp;
                }
            } catch (Exception ignored) {
                // Continue to next path
            }
        }

        // Last resort: try loading as drawable resource by name (without extension)
        String resName = filename;
        int dotIdx = resName.lastIndexOf('.');
        if (dotIdx >= 0) resName = resName.substring(0, dotIdx);
        // Convert hyphen to underscore for drawable resource naming
        resName = resName.replace('-', '_');
        try {
            int resId = ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
            if (resId != 0) {
                Timber.d("%s: Loaded image from drawable resource: %s", TAG, resName);
                return BitmapFactory.decodeResource(ctx.getResources(), resId);
            }
        } catch (Exception ignored) {
            // Resource not found
        }
        return null;
    }

    /**
     * Callback interface for async image loading completion.
     */
    private interface ImageLoadCallback {
        void onComplete(boolean success);
    }

    // ============== Frame Processing ==============

    @Nullable
    public Bitmap processFrame(@NonNull Bitmap inputBitmap, int frameRotation) {
        if (!isProcessing || segmenter == null) {
            return null;
        }

        final int width = inputBitmap.getWidth();
        final int height = inputBitmap.getHeight();

        // Decide whether to run segmentation this frame (every Nth frame for perf with temporal smoothing)
        frameCount++;
        // Segmentation runs on every frame until the first mask exists, then only on even frames.
        // Odd frames reuse prevMaskConfidences, which halves ML Kit calls.
        boolean runSegmentation = (prevMaskConfidences == null) || (frameCount % SEGMENTATION_INTERVAL == 0);

        int maskWidth = prevMaskWidth;
        int maskHeight = prevMaskHeight;

        if (runSegmentation) {
            // Segment in the frame's native orientation; rotation is
            // handled when rendering the background below.
            InputImage inputImage = InputImage.fromBitmap(inputBitmap, 0);

            // Process with ML Kit (synchronous with timeout)
            SegmentationMask mask = null;
            try {
                Task<SegmentationMask> task = segmenter.process(inputImage);
                // The 500 ms wait blocks the WebRTC frame thread. On a timeout or error the
                // previous mask is reused if one exists, and the method returns null only before
                // any mask has been produced.
                mask = Tasks.await(task, 500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Timber.w(e, "%s: Segmentation failed", TAG);
                // If we have a previous mask, skip to reuse it
                if (prevMaskConfidences == null) {
                    return null;
                }
            }

            if (mask != null) {
                // New segmentation result: update confidences
                ByteBuffer maskBuffer = mask.getBuffer();
                maskWidth = mask.getWidth();
                maskHeight = mask.getHeight();

                int maskSize = maskWidth * maskHeight;

                // Reuse buffer if size matches, otherwise reallocate
                if (confidencesBuffer == null || confidencesBuffer.length != maskSize) {
                    confidencesBuffer = new float[maskSize];
                }

                ((Buffer) maskBuffer).rewind();
                maskBuffer.asFloatBuffer().get(confidencesBuffer, 0, maskSize);
                ((Buffer) maskBuffer).rewind();

                // Temporal smoothing: blend with previous confidence mask (reduces flickering)
                if (prevMaskConfidences != null &&
                    prevMaskConfidences.length == maskSize &&
                    prevMaskWidth == maskWidth &&
                    prevMaskHeight == maskHeight) {
                    // Exponential moving average: s weights the old mask. For example, s=0.3,
                    // prev=1.0 and new=0.0 gives 0.3. Blending happens only when the mask size is
                    // unchanged; otherwise the raw mask is stored as the new baseline.
                    final float s = temporalSmoothing;
                    final float sInv = 1f - s;
                    for (int i = 0; i < maskSize; i++) {
                        confidencesBuffer[i] = s * prevMaskConfidences[i] + sInv * confidencesBuffer[i];
                    }
                }

                // Store current confidence mask (and its dimensions) for next frame
                if (prevMaskConfidences == null || prevMaskConfidences.length != maskSize) {
                    prevMaskConfidences = new float[maskSize];
                }
                System.arraycopy(confidencesBuffer, 0, prevMaskConfidences, 0, maskSize);
                prevMaskWidth = maskWidth;
                prevMaskHeight = maskHeight;
            }
        }

        // If we have no confidence mask at all (first frame + segmentation failed), bail
        if (prevMaskConfidences == null) {
            return null;
        }

        // Actual mask dimensions
        final int maskSize = maskWidth * maskHeight;

        // Convert confidence -> alpha using smoothstep for soft edges
        if (maskBitmap == null || maskBitmap.getWidth() != maskWidth ||
            maskBitmap.getHeight() != maskHeight) {
            recycleBitmap(maskBitmap);
            maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        }

        // Build alpha mask with per-pixel soft edges using confidence floats
        // Low thresholds create more foreground area
        final float MIN_T = 0.2f;
        final float MAX_T = 0.70f;

        if (maskPixelsArr == null || maskPixelsArr.length != maskSize) {
            maskPixelsArr = new int[maskSize];
        }
        // Reuse last segmentation result if we skipped this frame
        final float[] conf = runSegmentation ? confidencesBuffer : prevMaskConfidences;

        for (int i = 0; i < maskSize; i++) {
            float v = conf[i];
            int a;
            // Smoothstep ramp between 0.2 and 0.7. For example, v=0.45 gives t=0.5, which gives
            // 0.5, so alpha is 128. Values at or below 0.2 are fully transparent and values at or
            // above 0.7 are opaque.
            if (v <= MIN_T) a = 0;
            else if (v >= MAX_T) a = 255;
            else {
                float t = (v - MIN_T) / (MAX_T - MIN_T);
                // smoothstep: t*t*(3-2*t)
                a = Math.round(255f * (t * t * (3f - 2f * t)));
            }
            // Only alpha carries the mask. RGB is white because the DST_IN transfer mode uses only
            // source alpha.
            maskPixelsArr[i] = (a << 24) | 0x00FFFFFF;
        }
        maskBitmap.setPixels(maskPixelsArr, 0, maskWidth, 0, 0, maskWidth, maskHeight);

        // Blur the mask in-place for smooth edges (only when radius is meaningful)
        if (maskBlurRadius > 0) {
                // The box-blur radius is half of maskBlurRadius, with a minimum of 1. For example,
                // the default 8 gives 4.
                applyBoxBlurToMask(maskBitmap, maskPixelsArr, maskWidth, maskHeight, Math.max(1, maskBlurRadius / 2));
        }

        // Pre-scale the mask bitmap to match the frame dimensions (reuse buffer)
        if (scaledMaskBitmap == null || scaledMaskBitmap.getWidth() != width ||
            scaledMaskBitmap.getHeight() != height) {
            recycleBitmap(scaledMaskBitmap);
            scaledMaskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            scaledMaskCanvas = new Canvas(scaledMaskBitmap);
        }
        scaledMaskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (maskScaleMatrix == null) {
            maskScaleMatrix = new Matrix();
        }
        maskScaleMatrix.setScale(
            (float) width / maskWidth,
            (float) height / maskHeight
        );
        scaledMaskCanvas.drawBitmap(maskBitmap, maskScaleMatrix, blurPaint);

        // Create result bitmap (reused)
        if (resultBitmap == null || resultBitmap.getWidth() != width || resultBitmap.getHeight() != height) {
            recycleBitmap(resultBitmap);
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            resultCanvas = new Canvas(resultBitmap);
        }

        // Create/reuse foreground bitmap for masked person (no merged drawing)
        if (foregroundBitmap == null || foregroundBitmap.getWidth() != width || foregroundBitmap.getHeight() != height) {
            recycleBitmap(foregroundBitmap);
            foregroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            foregroundCanvas = new Canvas(foregroundBitmap);
        }

        // Clear output
        resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Draw background for result frame
        if (BG_TYPE_IMAGE.equals(backgroundType) && backgroundImage != null) {
            // Background image replacement (guarded by the same lock used when swapping the image)
            synchronized (this) {
                if (backgroundImage != null && !backgroundImage.isRecycled()) {
                    if (bgMatrix == null) {
                        bgMatrix = new Matrix();
                    }
                    float imgW = backgroundImage.getWidth();
                    float imgH = backgroundImage.getHeight();
                    // Account for frame rotation: swap dimensions at 90/270
                    int absRot = Math.abs(frameRotation) % 360;
                    float effectiveW = (absRot == 90 || absRot == 270) ? imgH : imgW;
                    float effectiveH = (absRot == 90 || absRot == 270) ? imgW : imgH;
                    // A cover fit: the larger scale fills the whole frame and crops the overflow.
                    // At 90 or 270 degrees the image's width and height swap roles.
                    float scale = Math.max(width / effectiveW, height / effectiveH);
                    float cx = imgW / 2f;
                    float cy = imgH / 2f;
                    // Match rendered frame geometry: center, undo rotation, scale, move to frame center.
                    bgMatrix.setTranslate(-cx, -cy);
                    if (frameRotation != 0) bgMatrix.postRotate(-frameRotation);
                    bgMatrix.postScale(scale, scale);
                    bgMatrix.postTranslate(width / 2f, height / 2f);
                    resultCanvas.drawBitmap(backgroundImage, bgMatrix, null);
                }
            }
        } else {
            // Blur background using downscale-blur-upscale approach:
            // 1. Downscale to 1/4 size with bilinear filtering
            // 2. Apply box blur at the small size (16x fewer pixels)
            // 3. Upscale back with bilinear filtering
            int smallW = Math.max(4, width / 4);
            int smallH = Math.max(4, height / 4);

            // Create small buffer sized to frame dimensions (independent of mask size)
            if (blurSmallBitmap == null || blurSmallBitmap.getWidth() != smallW || blurSmallBitmap.getHeight() != smallH) {
                recycleBitmap(blurSmallBitmap);
                blurSmallBitmap = Bitmap.createBitmap(smallW, smallH, Bitmap.Config.ARGB_8888);
                blurSmallCanvas = new Canvas(blurSmallBitmap);
            }
            blurSmallCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (downscaleMatrix == null) {
                downscaleMatrix = new Matrix();
            }
            downscaleMatrix.setScale(
                (float) smallW / width,
                (float) smallH / height
            );
            blurSmallCanvas.drawBitmap(inputBitmap, downscaleMatrix, blurPaint);

            // Apply in-place box blur at the small size
            // Radius is half the blur value, capped at a quarter of the small width (minimum 2)
            int blurRadius = Math.max(2, Math.min(blurValue / 2, smallW / 4));
            applyBoxBlurToRGB(blurSmallBitmap, smallW, smallH, blurRadius);

            // Upscale blurred background back to full resolution
            if (upscaleMatrix == null) {
                upscaleMatrix = new Matrix();
            }
            upscaleMatrix.setScale(
                (float) width / smallW,
                (float) height / smallH
            );
            resultCanvas.drawBitmap(blurSmallBitmap, upscaleMatrix, blurPaint);
        }

        // Produce foreground with alpha mask first, then draw it over the background.
        // Using foregroundCanvas to avoid skewing alpha on merged result.
        foregroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        foregroundCanvas.drawBitmap(inputBitmap, 0, 0, null);
        // DST_IN keeps the camera pixels scaled by the mask alpha, so the background stays
        // transparent here.
        foregroundCanvas.drawBitmap(scaledMaskBitmap, 0, 0, maskPaint);
        resultCanvas.drawBitmap(foregroundBitmap, 0, 0, null);

        return resultBitmap;
    }

    /**
     * This is the default only until startProcessing sets it. updateConfig never changes it.
     */
    private int maskBlurRadius = 8;

    /**
     * Simple separable box blur applied in-place to the mask bitmap's alpha channel.
     * Uses a reused temporary buffer: zero allocations at steady state.
     */
    private void applyBoxBlurToMask(Bitmap bitmap, int[] pixels, int w, int h, int radius) {
        // Both passes read from tmp, the horizontal result, and write into pixels. The copy at the
        // end of the pass makes the second pass blur the already-blurred mask.
        if (radius <= 0) return;
        if (maskBlurTmp == null || maskBlurTmp.length != pixels.length) {
            maskBlurTmp = new int[pixels.length];
        }
        int[] tmp = maskBlurTmp;

        // Two horizontal + vertical passes
        for (int pass = 0; pass < 2; pass++) {
            // Blur horizontally
            for (int y = 0; y < h; y++) {
                int off = y * w;
                int sum = 0, count = 0;
                // The running window starts with radius+1 samples, since none lie left of x=0.
                // count tracks the true number of samples, so edges average over fewer pixels
                // instead of padding with zeros.
                for (int x = 0; x <= radius && x < w; x++) {
                    sum += (pixels[off + x] >>> 24);
                    count++;
                }
                for (int x = 0; x < w; x++) {
                    // count stays at least 1 because sample x itself is always in the window when
                    // it is read.
                    int a = sum / count;
                    tmp[off + x] = (a << 24) | 0x00FFFFFF;
                    int xPlus = x + radius + 1;
                    int xMinus = x - radius;
                    if (xPlus < w) {
                        sum += (pixels[off + xPlus] >>> 24);
                        count++;
                    }
                    if (xMinus >= 0) {
                        sum -= (pixels[off + xMinus] >>> 24);
                        count--;
                    }
                }
            }
            // Blur vertically
            for (int x = 0; x < w; x++) {
                int sum = 0, count = 0;
                for (int y = 0; y <= radius && y < h; y++) {
                    sum += (tmp[y * w + x] >>> 24);
                    count++;
                }
                for (int y = 0; y < h; y++) {
                    int a = sum / count;
                    pixels[y * w + x] = (a << 24) | 0x00FFFFFF;
                    int yPlus = y + radius + 1;
                    int yMinus = y - radius;
                    if (yPlus < h) {
                        sum += (tmp[yPlus * w + x] >>> 24);
                        count++;
                    }
                    if (yMinus >= 0) {
                        sum -= (tmp[yMinus * w + x] >>> 24);
                        count--;
                    }
                }
            }
            // Copy the pass result into tmp before the next pass
            if (pass < 1) {
                System.arraycopy(pixels, 0, tmp, 0, pixels.length);
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    // ============== Full RGB Box Blur (in-place) ==============

    /**
     * Apply a box blur to the RGB channels; output pixels are fully opaque.
     * Operates in-place using pre-allocated buffers.
     * Uses 3 passes for a good Gaussian approximation.
     */
    private void applyBoxBlurToRGB(Bitmap bitmap, int w, int h, int radius) {
        if (radius <= 0) return;

        final int size = w * h;
        if (blurPixels == null || blurPixels.length != size) {
            blurPixels = new int[size];
        }
        if (blurTmp == null || blurTmp.length != size) {
            blurTmp = new int[size];
        }

        bitmap.getPixels(blurPixels, 0, w, 0, 0, w, h);

        // 3 passes for better Gaussian approximation
        for (int pass = 0; pass < 3; pass++) {
            // Horizontal pass: blur each row, write to blurTmp using running sums
            for (int y = 0; y < h; y++) {
                int off = y * w;
                int sumR = 0, sumG = 0, sumB = 0, count = 0;
                // Initialize window
                for (int x = 0; x <= radius && x < w; x++) {
                    int c = blurPixels[off + x];
                    sumR += (c >> 16) & 0xFF;
                    sumG += (c >> 8) & 0xFF;
                    sumB += c & 0xFF;
                    count++;
                }
                for (int x = 0; x < w; x++) {
                    int avgR = sumR / count;
                    int avgG = sumG / count;
                    int avgB = sumB / count;
                    blurTmp[off + x] = 0xFF000000 | (avgR << 16) | (avgG << 8) | avgB;
                    int addX = x + radius + 1;
                    int remX = x - radius;
                    if (addX < w) { int c = blurPixels[off + addX]; sumR += (c >> 16) & 0xFF; sumG += (c >> 8) & 0xFF; sumB += c & 0xFF; count++; }
                    if (remX >= 0) { int c = blurPixels[off + remX]; sumR -= (c >> 16) & 0xFF; sumG -= (c >> 8) & 0xFF; sumB -= c & 0xFF; count--; }
                }
            }
            // Vertical pass: blur each column, read from blurTmp, write to blurPixels
            for (int x = 0; x < w; x++) {
                int sumR = 0, sumG = 0, sumB = 0, count = 0;
                for (int y = 0; y <= radius && y < h; y++) {
                    int c = blurTmp[y * w + x];
                    sumR += (c >> 16) & 0xFF; sumG += (c >> 8) & 0xFF; sumB += c & 0xFF;
                    count++;
                }
                for (int y = 0; y < h; y++) {
                    int avgR = sumR / count;
                    int avgG = sumG / count;
                    int avgB = sumB / count;
                    blurPixels[y * w + x] = 0xFF000000 | (avgR << 16) | (avgG << 8) | avgB;
                    int addY = y + radius + 1;
                    int remY = y - radius;
                    if (addY < h) { int c = blurTmp[addY * w + x]; sumR += (c >> 16) & 0xFF; sumG += (c >> 8) & 0xFF; sumB += c & 0xFF; count++; }
                    if (remY >= 0) { int c = blurTmp[remY * w + x]; sumR -= (c >> 16) & 0xFF; sumG -= (c >> 8) & 0xFF; sumB -= c & 0xFF; count--; }
                }
            }
        }

        bitmap.setPixels(blurPixels, 0, w, 0, 0, w, h);
    }

    // ============== WebRTC Integration ==============

    private void registerVideoProcessor(@Nullable String trackId) {
        try {
            final String processorName = "virtualBackground";

            ProcessorProvider.addProcessor(processorName, () -> (frame, textureHelper) -> {
                if (!isProcessing) {
                    return null;
                }

                frameLock.lock();
                try {
                    VideoFrame.I420Buffer i420Buffer = frame.getBuffer().toI420();
                    int frameWidth = i420Buffer.getWidth();
                    int frameHeight = i420Buffer.getHeight();

                    // Prepare input bitmap
                    if (inputBitmapPool == null || inputBitmapPool.getWidth() != frameWidth ||
                        inputBitmapPool.getHeight() != frameHeight) {
                        recycleBitmap(inputBitmapPool);
                        inputBitmapPool = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                    }

                    // Convert I420 to bitmap
                    yuvToBitmap(i420Buffer, inputBitmapPool);
                    i420Buffer.release();

                    // Process frame through segmentation pipeline
                    Bitmap processed = processFrame(inputBitmapPool, frame.getRotation());

                    if (processed == null) {
                        // A null from processFrame means no mask exists yet, segmentation is
                        // stopped, or segmentation failed on the first frame. In those cases the
                        // last composite is resent if it is under 3 seconds old and has the same
                        // size as the incoming frame. Otherwise null is returned.
                        return reuseLastGoodFrame(frame);
                    }

                    // The cache is filled only from a fresh composite. A frame that was itself
                    // reused never refreshes lastGoodAtMs, so a stalled pipeline stops reusing
                    // frames after LAST_GOOD_MAX_AGE_MS.
                    rememberLastGoodFrame(processed);

                    // Convert result bitmap back to VideoFrame
                    // We need to create a new frame with the processed bitmap
                    VideoFrame.Buffer outputBuffer = bitmapToVideoBuffer(processed, frame.getTimestampNs());

                    // The incoming rotation is passed through unchanged. The pixels stay in the
                    // sensor's orientation, and the background image was already counter-rotated
                    // in processFrame to match.
                    return new VideoFrame(outputBuffer, frame.getRotation(), frame.getTimestampNs());
                } catch (Exception e) {
                    Timber.w(e, "%s: Frame processing error", TAG);
                    // Fall back to the last known-good frame, or null if there is none.
                    return reuseLastGoodFrame(frame);
                } finally {
                    frameLock.unlock();
                }
            });
        } catch (Exception e) {
            Timber.e(e, "%s: Failed to register video processor", TAG);
            // Signal failure to JS layer so it can disable the feature
            sendErrorEvent("Failed to register video frame processor");
        }
    }

    private void rememberLastGoodFrame(@NonNull Bitmap processed) {
        try {
            int w = processed.getWidth();
            int h = processed.getHeight();
            if (lastGoodBitmap == null || lastGoodBitmap.getWidth() != w || lastGoodBitmap.getHeight() != h) {
                recycleBitmap(lastGoodBitmap);
                lastGoodBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                lastGoodCanvas = new Canvas(lastGoodBitmap);
            }
            lastGoodCanvas.drawBitmap(processed, 0, 0, null);
            lastGoodAtMs = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            Timber.w(e, "%s: Could not cache last good frame", TAG);
        }
    }

    @Nullable
    private VideoFrame reuseLastGoodFrame(@NonNull VideoFrame frame) {
        try {
            if (lastGoodBitmap == null || lastGoodBitmap.isRecycled()) return null;
            // elapsedRealtime is monotonic, so wall-clock changes cannot make an old frame look
            // fresh.
            if (SystemClock.elapsedRealtime() - lastGoodAtMs > LAST_GOOD_MAX_AGE_MS) return null;
            // The cached bitmap must match the frame exactly. After a resolution change, the stale
            // composite is dropped instead of being sent at the wrong size.
            if (lastGoodBitmap.getWidth() != frame.getBuffer().getWidth() ||
                lastGoodBitmap.getHeight() != frame.getBuffer().getHeight()) {
                return null;
            }

            VideoFrame.Buffer buffer = bitmapToVideoBuffer(lastGoodBitmap, frame.getTimestampNs());
            return new VideoFrame(buffer, frame.getRotation(), frame.getTimestampNs());
        } catch (Exception e) {
            Timber.w(e, "%s: Could not reuse last good frame", TAG);
            return null;
        }
    }

    private void unregisterVideoProcessor() {
        try {
            ProcessorProvider.removeProcessor("virtualBackground");
        } catch (Exception e) {
            Timber.w(e, "%s: Failed to unregister video processor", TAG);
        }
    }

    // ============== Bitmap Conversion Helpers ==============

    /**
     * Convert I420 buffer to a reusable Bitmap.
     * Uses scratch int[] + setPixels for fast bulk copy instead of setPixel.
     */
    private void yuvToBitmap(VideoFrame.I420Buffer i420, Bitmap output) {
        int width = i420.getWidth();
        int height = i420.getHeight();

        final int pixelCount = width * height;
        if (argbPixels == null || argbPixels.length != pixelCount) {
            argbPixels = new int[pixelCount];
        }

        // Extract Y, U, V planes into managed byte arrays so that we never
        // keep references to transient native buffers that may be recycled elsewhere.
        ByteBuffer yBuf = i420.getDataY();
        ByteBuffer uBuf = i420.getDataU();
        ByteBuffer vBuf = i420.getDataV();
        int yStride = i420.getStrideY();
        int uStride = i420.getStrideU();
        int vStride = i420.getStrideV();

        int ySize = yBuf.remaining();
        // The plane arrays only grow, using a < check, because the buffer may be larger than
        // stride*height. An array from a larger earlier frame is reused as is.
        if (yPlaneArr == null || yPlaneArr.length < ySize) {
            yPlaneArr = new byte[ySize];
        }
        ((Buffer) yBuf).position(0);
        yBuf.get(yPlaneArr, 0, ySize);
        ((Buffer) yBuf).rewind();

        int uSize = uBuf.remaining();
        if (uPlaneArr == null || uPlaneArr.length < uSize) {
            uPlaneArr = new byte[uSize];
        }
        ((Buffer) uBuf).position(0);
        uBuf.get(uPlaneArr, 0, uSize);
        ((Buffer) uBuf).rewind();

        int vSize = vBuf.remaining();
        if (vPlaneArr == null || vPlaneArr.length < vSize) {
            vPlaneArr = new byte[vSize];
        }
        ((Buffer) vBuf).position(0);
        vBuf.get(vPlaneArr, 0, vSize);
        ((Buffer) vBuf).rewind();

        for (int row = 0; row < height; row++) {
            // Strides can exceed the width because of row padding. Offsets must use the stride,
            // while output rows use the plain width.
            int yOff = row * yStride;
            // Each chroma sample covers a 2x2 luma block, so both row and column are halved (>>1)
            // to index U and V.
            int uvRow = row >> 1;
            int uOff = uvRow * uStride;
            int vOff = uvRow * vStride;
            int outOff = row * width;

            for (int col = 0; col < width; col++) {
                int y = (yPlaneArr[yOff + col] & 0xFF) - 16;
                int u = (uPlaneArr[uOff + (col >> 1)] & 0xFF) - 128;
                int v = (vPlaneArr[vOff + (col >> 1)] & 0xFF) - 128;

                // BT.601 YUV->RGB: R=1.164(Y-16)+1.596(V-128), G=...-0.391(U-128)-0.813(V-128), B=...+2.018(U-128)
                int c298 = 298 * y;
                // Coefficients are the BT.601 factors scaled by 256, for example 1.164*256 ≈ 298.
                // Adding 128 before >>8 rounds to nearest. For example, Y=235 with neutral chroma
                // gives (298*219+128)>>8 = 255.
                int r = (c298 + 409 * v + 128) >> 8;
                int g = (c298 - 100 * u - 208 * v + 128) >> 8;
                int b = (c298 + 516 * u + 128) >> 8;

                if (r < 0) r = 0; else if (r > 255) r = 255;
                if (g < 0) g = 0; else if (g > 255) g = 255;
                if (b < 0) b = 0; else if (b > 255) b = 255;

                argbPixels[outOff + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }

        output.setPixels(argbPixels, 0, width, 0, 0, width, height);
    }

    /**
     * Convert Bitmap back to VideoFrame buffer.
     * Uses getPixels for fast bulk copy.
     */
    private VideoFrame.Buffer bitmapToVideoBuffer(Bitmap bitmap, long timestampNs) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        final int pixelCount = width * height;
        if (outArgbPixels == null || outArgbPixels.length != pixelCount) {
            outArgbPixels = new int[pixelCount];
        }
        bitmap.getPixels(outArgbPixels, 0, width, 0, 0, width, height);

        int ySize = width * height;
        // Chroma dimensions round up, so odd sizes still cover the last column and row. For
        // example, 641x481 gives uvWidth 321, uvHeight 241 and uvSize 77361.
        int uvWidth = (width + 1) / 2;
        int uvHeight = (height + 1) / 2;
        int uvSize = uvWidth * uvHeight;

        // Thread-safe buffer pool: poll from concurrent pool, allocate if exhausted
        ByteBuffer[] yuv = yuvBufferPool.poll();
        // Only the Y and U capacities are checked. V is always allocated together with U at the
        // same size, so a matching U implies a matching V.
        if (yuv == null || yuv[0].capacity() != ySize || yuv[1].capacity() != uvSize) {
            yuv = new ByteBuffer[]{
                ByteBuffer.allocateDirect(ySize),
                ByteBuffer.allocateDirect(uvSize),
                ByteBuffer.allocateDirect(uvSize)
            };
        }
        // Reset position before reuse
        ((Buffer) yuv[0]).clear();
        ((Buffer) yuv[1]).clear();
        ((Buffer) yuv[2]).clear();
        ByteBuffer yBuf = yuv[0], uBuf = yuv[1], vBuf = yuv[2];

        if (outYArr == null || outYArr.length != ySize) outYArr = new byte[ySize];
        if (outUArr == null || outUArr.length != uvSize) outUArr = new byte[uvSize];
        if (outVArr == null || outVArr.length != uvSize) outVArr = new byte[uvSize];

        int yI = 0;
        int uvI = 0;

        for (int row = 0; row < height; row++) {
            int rowOff = row * width;
            // 4:2:0 subsampling: one U/V sample is taken from the top-left pixel of each 2x2
            // block, without averaging. Only even rows and even columns write chroma, so uvI ends
            // at exactly uvWidth*uvHeight.
            boolean uvRow = (row & 1) == 0;

            for (int col = 0; col < width; col++) {
                int argb = outArgbPixels[rowOff + col];
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;

                // BT.601 RGB->YUV: Y=0.299R+0.587G+0.114B, U=-0.169R-0.331G+0.5B+128, V=0.5R-0.419G-0.081B+128
                outYArr[yI++] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16, 0, 255);
                if (uvRow && ((col & 1) == 0)) {
                    outUArr[uvI] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128, 0, 255);
                    outVArr[uvI] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128, 0, 255);
                    uvI++;
                }
            }
        }

        // Bulk put: no per-pixel ByteBuffer round-trips
        yBuf.put(outYArr, 0, ySize);
        uBuf.put(outUArr, 0, uvSize);
        vBuf.put(outVArr, 0, uvSize);
        ((Buffer) yBuf).flip();
        ((Buffer) uBuf).flip();
        ((Buffer) vBuf).flip();

        // Wrap buffers in JavaI420Buffer and return to pool when WebRTC calls release()
        ByteBuffer[] poolReturn = yuv;
        return JavaI420Buffer.wrap(
            width, height,
            yBuf, width,
            uBuf, uvWidth,
            vBuf, uvWidth,
            () -> {
                // The release callback returns this Y/U/V set to the pool, where the next
                // bitmapToVideoBuffer call can poll it. A set whose capacities no longer match the
                // frame size is discarded on poll instead of being reused.
                yuvBufferPool.offer(poolReturn);
            }
        );
    }

    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    // ============== Event Emission ==============

    private void sendErrorEvent(String message) {
        WritableMap params = Arguments.createMap();
        params.putString("message", message);
        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("VirtualBackgroundError", params);
        } catch (Exception e) {
            Timber.w(e, "%s: Failed to send error event to JS", TAG);
        }
    }
}
