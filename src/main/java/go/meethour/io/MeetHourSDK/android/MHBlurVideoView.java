package go.meethour.io.MeetHourSDK.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.oney.WebRTCModule.EglUtils;

import java.lang.reflect.Method;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * A {@link TextureView} that renders a participant's live video through {@link MHBlurDrawer} into a
 * small render target, with optional "cover" backdrop cropping.
 * <p>
 * The video track is looked up through {@code WebRTCModule.getStreamForReactTag(streamURL)}, and this
 * view's {@link EglRenderer} is built on the shared {@link EglUtils#getRootEglBaseContext() root} EGL
 * context. The view adds itself as a sink of that track.
 * <p>
 * <b>Backdrop ("cover") behaviour.</b> When {@code backdrop} is set, the view locates the largest
 * on-screen {@link SurfaceViewRenderer} that overlaps it and computes which part of that video lies
 * under this view ({@link #crop}, as left/top/right/bottom fractions 0..1). Each frame is then cropped
 * to that part and scaled to the render size with {@code cropAndScale}. The crop is recomputed on
 * layout changes, on prop changes and at most every {@link #CROP_CHECK_INTERVAL_MS} while frames arrive.
 * <p>
 * Lifecycle: the renderer's EGL surface is bound to this view's {@link SurfaceTexture} in
 * {@link #onSurfaceTextureAvailable} and torn down in {@link #onSurfaceTextureDestroyed}.
 */
public class MHBlurVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    // The render target is the view size divided by this factor.
    private static final int DOWNSCALE = 16;
    // Bounds for the render target size; the aspect ratio is preserved.
    private static final int MIN_SAMPLE = 8;
    private static final int MAX_SAMPLE = 48;
    // Frame rate limit for the renderer.
    private static final float MAX_FPS = 15f;

    private static final float[] WHOLE_FRAME = {0f, 0f, 1f, 1f};
    // Minimum crop span, so very small or off-screen tiles still get a usable crop.
    private static final float MIN_CROP = 0.06f;
    // How often to re-derive the cover crop while frames arrive (layout only).
    private static final long CROP_CHECK_INTERVAL_MS = 500;
    private static final int ATTACH_RETRIES = 8;
    private static final long ATTACH_RETRY_MS = 250;

    @Nullable private String streamURL;
    private boolean backdrop;
    private boolean mirror;

    /**
     * Cover crop as {@code (left, top, right, bottom)}, each in 0..1 of the video as the sibling video
     * view shows it (mirror applied); {@link #WHOLE_FRAME} when nothing is cropped. Written on the UI
     * thread and read on the frame thread, hence volatile.
     */
    private volatile float[] crop = WHOLE_FRAME;

    // Render resolution derived from the view size by sampleSize(); also the cropAndScale output size.
    private volatile int sampleW;
    private volatile int sampleH;

    // State
    @Nullable private SurfaceTexture surface;
    private final VideoSink sink = new VideoSink() {
        @Override public void onFrame(VideoFrame frame) { MHBlurVideoView.this.onFrame(frame); }
    };
    @Nullable private EglRenderer renderer;
    @Nullable private VideoTrack videoTrack;
    private long lastCropCheckMs;
    private int attachRetries;
    private final Runnable retryAttach = new Runnable() {
        @Override public void run() { attachTrack(); }
    };

    public MHBlurVideoView(Context context) {
        super(context);
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    // ---- props ----

    /** Sets the stream URL (the react tag of the stream to show). Re-attaches on change. */
    public void setStreamURL(@Nullable String url) {
        if (url == null ? streamURL == null : url.equals(streamURL)) return;
        detachTrack();
        streamURL = url;
        attachTrack();
    }

    /** Enables/disables the "cover" backdrop crop. */
    public void setBackdrop(boolean enabled) {
        if (backdrop == enabled) return;
        backdrop = enabled;
        updateCrop();
    }

    /** Whether the sibling video is shown mirrored, so the backdrop crop matches it. */
    public void setMirror(boolean mirrored) {
        if (mirror == mirrored) return;
        mirror = mirrored;
        updateCrop();
    }

    /** Detaches the track and releases the renderer. */
    public void dispose() {
        detachTrack();
        stopRenderer();
        // A disposed view keeps its props, but it will not render again until a new surface
        // arrives.
        surface = null;
    }

    // ---- TextureView ----

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        surface = st;
        startRenderer(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        // Rebuild the renderer for the new size.
        detachTrack();
        stopRenderer();
        surface = st;
        startRenderer(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        detachTrack();
        stopRenderer();
        surface = null;
        // Returning true tells TextureView that the SurfaceTexture may be released, since the
        // renderer that drew into it is gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        // Each texture update throttles layout-only crop rechecks to one per
        // CROP_CHECK_INTERVAL_MS, which catches sibling movement without layout callbacks.
        if (!backdrop) return;
        long now = SystemClock.uptimeMillis();
        if (now - lastCropCheckMs < CROP_CHECK_INTERVAL_MS) return;
        lastCropCheckMs = now;
        updateCrop();
    }

    // ---- renderer lifecycle ----

    private void startRenderer(int w, int h) {
        // This is a no-op while a renderer already exists, so callers that want a resize must stop
        // the renderer first.
        if (renderer != null || surface == null) return;
        if (w <= 0 || h <= 0) return;
        EglBase.Context shared = EglUtils.getRootEglBaseContext();
        if (shared == null) return; // base not set up yet
        int[] dim = sampleSize(w, h);
        sampleW = dim[0];
        sampleH = dim[1];
        // The texture buffer is set to the small sample size, and TextureView stretches it back to
        // the view's bounds.
        surface.setDefaultBufferSize(sampleW, sampleH);
        EglRenderer r = new EglRenderer("MHBlurVideoView");
        try {
            r.init(shared, EglBase.CONFIG_RGBA, new MHBlurDrawer());
            r.createEglSurface(surface);
        } catch (Throwable t) {
            try { r.release(); } catch (Throwable ignored) { }
            return;
        }
        // The renderer lays out frames to the sample aspect, so cropped frames sized ow x oh fill
        // the target without letterboxing.
        r.setLayoutAspectRatio((float) sampleW / sampleH);
        r.setFpsReduction(MAX_FPS);
        renderer = r;
        // The crop and the attach wait until a renderer exists, because onFrame and attachTrack
        // both do nothing without one.
        updateCrop();
        attachTrack();
    }

    private void stopRenderer() {
        EglRenderer r = renderer;
        renderer = null;
        if (r != null) {
            try { r.release(); } catch (Throwable ignored) { }
        }
    }

    /** Evenly scales (w, h). */
    private static int[] sampleSize(int w, int h) {
        // Example: a 1080x1920 view gives 67.5x120. The larger side is capped to 48, giving 27x48,
        // and rounding returns 27x48. For a 100x100 view, 6.25 is raised to 8x8.
        float sw = Math.max(1f, w / (float) DOWNSCALE);
        float sh = Math.max(1f, h / (float) DOWNSCALE);
        // Clamp the larger side to MAX_SAMPLE (downscale, keeps aspect).
        float maxSide = Math.max(sw, sh);
        if (maxSide > MAX_SAMPLE) {
            float scale = MAX_SAMPLE / maxSide;
            sw *= scale;
            sh *= scale;
        }
        // Clamp the smaller side to MIN_SAMPLE (upscale — still preserves aspect).
        float minSide = Math.min(sw, sh);
        // This runs after the MAX clamp, so a very thin view can end up with its larger side above
        // MAX_SAMPLE. Preserving aspect takes priority over the upper bound.
        if (minSide < MIN_SAMPLE) {
            float scale = MIN_SAMPLE / minSide;
            sw *= scale;
            sh *= scale;
        }
        return new int[]{Math.max(1, Math.round(sw)), Math.max(1, Math.round(sh))};
    }

    // ---- track attach ----

    private void attachTrack() {
        // Attaching is idempotent. It needs a renderer, a URL and no current track, so duplicate
        // calls never add the sink twice.
        if (renderer == null || videoTrack != null || streamURL == null) return;
        VideoTrack track = resolveVideoTrack(streamURL);
        if (track == null) {
            // The stream / track may not be registered yet when props arrive - retry
            if (attachRetries < ATTACH_RETRIES) {
                attachRetries++;
                postDelayed(retryAttach, ATTACH_RETRY_MS);
            }
            return;
        }
        try {
            track.addSink(sink);
            videoTrack = track;
            attachRetries = 0;
        } catch (Throwable ignored) { }
    }

    private void detachTrack() {
        // A pending retry is cancelled first so it cannot re-attach after this detach or after a
        // URL change.
        removeCallbacks(retryAttach);
        attachRetries = 0;
        VideoTrack t = videoTrack;
        videoTrack = null;
        if (t != null) {
            try { t.removeSink(sink); } catch (Throwable ignored) { }
        }
    }

    // ---- backdrop crop (layout-only; uses the sibling video view's frame) ----

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) updateCrop();
    }

    /**
     * Recomputes the cover crop from the sibling video ({@link SurfaceViewRenderer}) under this view,
     * using only on-screen layout geometry. Resets to the whole frame when {@code backdrop} is off, and
     * keeps the previous crop when no laid-out sibling is found. With {@code mirror} the horizontal span
     * is flipped.
     */
    private void updateCrop() {
        if (!backdrop) { crop = WHOLE_FRAME; return; }
        View video = findVideoView();
        // The previous crop is kept until both views have a size, rather than falling back to the
        // whole frame.
        if (video == null || getWidth() <= 0 || getHeight() <= 0) return;
        float vw = video.getWidth(), vh = video.getHeight();
        // Wait until the sibling video view is laid out.
        if (vw <= 0 || vh <= 0) return;
        int[] bo = new int[2];
        int[] vo = new int[2];
        getLocationOnScreen(bo);
        video.getLocationOnScreen(vo);
        // Fractions can fall outside 0..1 when this view extends past the video; clampSpan folds
        // them back in.
        float cl = (bo[0] - vo[0]) / vw;
        float ct = (bo[1] - vo[1]) / vh;
        float cr = cl + getWidth() / vw;
        float cb = ct + getHeight() / vh;
        if (mirror) {
            // The video is shown mirrored, so flip the horizontal span.
            float mirroredLeft = 1f - cr;
            float mirroredRight = 1f - cl;
            cl = mirroredLeft;
            cr = mirroredRight;
        }
        float[] x = clampSpan(cl, cr);
        float[] y = clampSpan(ct, cb);
        crop = new float[]{x[0], y[0], x[1], y[1]};
    }

    /** Clamp [a..b] to [0..1] and ensure a minimum span for very small or off-screen tiles. */
    private static float[] clampSpan(float a, float b) {
        float c = Math.max(0f, Math.min(1f, a));
        float d = Math.max(0f, Math.min(1f, b));
        if (d - c < MIN_CROP) {
            // Spans touching an edge grow inward from that edge. Other spans grow about their
            // midpoint to the MIN_CROP width.
            if (c <= 0f) d = MIN_CROP;
            else if (d >= 1f) c = 1f - MIN_CROP;
            else {
                float m = (c + d) / 2f;
                c = Math.max(0f, m - MIN_CROP / 2f);
                d = c + MIN_CROP;
            }
        }
        return new float[]{c, d};
    }

    /** Finds the largest on-screen {@link SurfaceViewRenderer} overlapping this view. */
    private View findVideoView() {
        View root = getRootView();
        if (!(root instanceof ViewGroup)) return null;
        int[] bo = new int[2];
        getLocationOnScreen(bo);
        return findVideoView((ViewGroup) root, bo[0], bo[1], bo[0] + getWidth(), bo[1] + getHeight(), null);
    }

    /** Recursive scan for the largest {@link SurfaceViewRenderer} overlapping the given screen rect. */
    private static View findVideoView(ViewGroup group, int bl, int bt, int br, int bb, View best) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SurfaceViewRenderer) {
                if (child.getWidth() > 0 && child.getHeight() > 0 && overlaps(child, bl, bt, br, bb)) {
                    // The first SurfaceViewRenderer found wins ties in area. Its own children are
                    // not searched.
                    if (best == null || child.getWidth() * child.getHeight()
                            > best.getWidth() * best.getHeight()) best = child;
                }
            } else if (child instanceof ViewGroup) {
                best = findVideoView((ViewGroup) child, bl, bt, br, bb, best);
            }
        }
        return best;
    }

    private static boolean overlaps(View v, int bl, int bt, int br, int bb) {
        int[] o = new int[2];
        v.getLocationOnScreen(o);
        return o[0] < br && o[0] + v.getWidth() > bl && o[1] < bb && o[1] + v.getHeight() > bt;
    }

    // ---- per-frame cover crop ----

    /** Crops the frame to the cover crop and scales it to the render size. */
    private void onFrame(VideoFrame source) {
        EglRenderer r = renderer;
        if (r == null) return;
        // The crop is read once so a concurrent updateCrop on the UI thread cannot change it
        // partway through this frame.
        float[] c = crop; // (left, top, right, bottom) fractions of the displayed (rotated, mirrored) frame
        // This is an identity check on purpose: only the shared WHOLE_FRAME array means no crop,
        // and any freshly computed crop is a new array, even if it covers 0..1.
        if (c == WHOLE_FRAME) {
            // No crop: hand the frame over untouched.
            r.onFrame(source);
            return;
        }
        VideoFrame.Buffer src = source.getBuffer();
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0) return;
        // Convert the displayed-frame crop into the buffer's own (unrotated) basis.
        int rotation = ((source.getRotation() % 360) + 360) % 360;
        float left = c[0];
        float top = c[1];
        float right = c[2];
        float bottom = c[3];
        float bufferLeft;
        float bufferRight;
        float bufferTop;
        float bufferBottom;
        // The crop is in displayed coordinates but cropAndScale works on the raw buffer. For
        // example, with a rotation of 90, a display span of left 0.2 and right 0.5 becomes buffer
        // rows from 0.5 to 0.8 down.
        switch (rotation) {
            case 90:
                bufferLeft = top;
                bufferRight = bottom;
                bufferTop = 1f - right;
                bufferBottom = 1f - left;
                break;
            case 180:
                bufferLeft = 1f - right;
                bufferRight = 1f - left;
                bufferTop = 1f - bottom;
                bufferBottom = 1f - top;
                break;
            case 270:
                bufferLeft = 1f - bottom;
                bufferRight = 1f - top;
                bufferTop = left;
                bufferBottom = right;
                break;
            default:
                bufferLeft = left;
                bufferRight = right;
                bufferTop = top;
                bufferBottom = bottom;
                break;
        }
        // The origin is clamped to at least one pixel inside the buffer, and the size below is
        // clamped to what is left, so cropAndScale always gets a region of at least 1x1 that lies
        // within the buffer.
        int x = Math.max(0, Math.min(w - 1, Math.round(bufferLeft * w)));
        int y = Math.max(0, Math.min(h - 1, Math.round(bufferTop * h)));
        int cw = Math.max(1, Math.min(w - x, Math.round((bufferRight - bufferLeft) * w)));
        int ch = Math.max(1, Math.min(h - y, Math.round((bufferBottom - bufferTop) * h)));
        // A 90°/270° frame is scaled before it is rotated, so the output size is swapped to match the
        // render target after rotation.
        boolean buffPortrait = rotation == 90 || rotation == 270;
        int ow = Math.max(1, buffPortrait ? sampleH : sampleW);
        int oh = Math.max(1, buffPortrait ? sampleW : sampleH);
        VideoFrame.Buffer out = null;
        try {
            out = src.cropAndScale(x, y, cw, ch, ow, oh);
            r.onFrame(new VideoFrame(out, source.getRotation(), source.getTimestampNs()));
        } catch (Throwable t) {
            // Fall back to the uncropped frame.
            r.onFrame(source);
        } finally {
            // The cropped buffer is released after the renderer has been handed the new frame. The
            // source frame is left alone because its caller owns it.
            if (out != null) out.release();
        }
    }

    /**
     * Resolve the live {@link VideoTrack} for the stream via {@code WebRTCModule}
     * ({@code getStreamForReactTag}), returning its first video track.
     */
    @SuppressLint("PrivateApi")
    @Nullable
    private VideoTrack resolveVideoTrack(String reactTag) {
        try {
            Context ctx = getContext();
            // The view's context may wrap the ReactContext, but only one level of wrapping is
            // unwrapped.
            if (!(ctx instanceof ReactContext)) ctx = ((ContextWrapper) ctx).getBaseContext();
            if (!(ctx instanceof ReactContext)) return null;
            // The module is reached by reflection because getStreamForReactTag is not public. Any
            // failure here yields null, which the attach retry treats as not registered yet.
            Class<?> moduleClass = Class.forName("com.oney.WebRTCModule.WebRTCModule");
            Object module = ((ReactContext) ctx).getNativeModule(moduleClass.asSubclass(NativeModule.class));
            if (module == null) return null;
            Method get = moduleClass.getDeclaredMethod("getStreamForReactTag", String.class);
            get.setAccessible(true);
            Object stream = get.invoke(module, reactTag);
            if (!(stream instanceof MediaStream)) return null;
            List<VideoTrack> tracks = ((MediaStream) stream).videoTracks;
            // Only the first video track of the stream is shown.
            return tracks.isEmpty() ? null : tracks.get(0);
        } catch (Throwable t) {
            return null;
        }
    }
}
