// Stand-in for ML Kit vision's InputImage (selfie segmentation is not served, and the served InputImage needs ML
// Kit's runtime, which starts only inside a packaged app; see README): an image given to a detector.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * rotationDegrees is ignored here, unlike ML Kit.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    /** The image's pixels, for the segmenter. */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
