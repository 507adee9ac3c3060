/*
 * Java front end to a native photo analysis engine: each public method forwards straight to a
 * private native counterpart, and the Java side keeps no state besides mNativeContext. A caller
 * typically runs setup, optionally setQssConfigFile, then analyzePhoto to get metadata bytes. It
 * then calls searchFraming with either an image or an ImageMeta plus a CalibParam to get a
 * FrameRect, and ends with release. Loading the shared libraries in the static initializer makes
 * the native methods bindable before any instance exists. CalibMode values are what
 * CalibParam.mode holds; PixelOrder lists pixel layouts as int constants.
 */
package com.velnenor.musicslideshow.lib;

import android.util.Log;

/**
 * Photo analyzer that provide the metadata of image. To get the metadata use PhotoAnalyzer#analyzePhoto()<br>
 * To reduce the size of metadata use PhotoAnalyzer#searchFraming()<br>
 *
 * The metadata contains some information of
 *     - Position of faces that are appeared in the image<br>
 *     - Position of the sky<br>
 *     - Aspect ratio, achievement of this image<br>
 *     - etc<br>
 *
 * @see #analyzePhoto(Image)
 * @see #searchFraming(Image, CalibParam)
 */
public class PhotoAnalyzer {
    /**
     * Log tag used only when the superclass finalizer throws.
     */
    private static final String TAG = "[Music-Slideshow] PhotoAnalyzer";

    static {
        // Slide show creator support
        System.loadLibrary("SlideshowCreator");
        // Each library is loaded once, when the class is first initialized. If one is missing,
        // loadLibrary throws UnsatisfiedLinkError, class initialization fails, and no native
        // method here can be called.
        System.loadLibrary("PhotoAnalyzer");
        System.loadLibrary("slide_show_creator_jni");
    }

    /**
     * Calibration mode is mode that hints to the photo analysis engine from
     * the application side.
     * @hide
     */
    public static class CalibMode {
        /**
         * Considering when applied to the design of a balanced composition.
         */
        public static final int QSS_CA_THIRDS = 0;

        /**
         * Considering when applied to the design of a balanced composition
         * having a strong visual impact.
         */
        public static final int QSS_CA_CONTRAST = 1;

        /**
         * Should be considered when certain characters or objects horizontally,
         * applied to the design of a balanced composition.<br>
         * Like a banner, newspaper and more and more shoot document.
         */
        public static final int QSS_CA_CONTRAST_DIAGONAL = 2;

        /**
         * Considering when applied to the design of a balanced composition.<br>
         * The composition of an aspect ratio 4:3.
         */
        public static final int QSS_CA_HINOMARU = 3;

        /**
         * Normal calibration
         */
        public static final int QSS_CA_NORMAL = 4;


        /** Cannot use as the Calibration mode */
        public static final int QSS_CA_MAX = 5;
    }

    /**
     * Color pixel format
     */
    public static class PixelOrder {
        /** Grayscale. */
        public static final int QSS_PIXEL_ORDER_GRAY = 0;
        /** Color order R - G - B. */
        public static final int QSS_PIXEL_ORDER_RGB = 1;
        /** Color order B - G - R. */
        public static final int QSS_PIXEL_ORDER_BGR = 2;
        /** Color order A - R - G - B. */
        public static final int QSS_PIXEL_ORDER_ARGB = 3;
        /** Color order A - B - G - R. */
        public static final int QSS_PIXEL_ORDER_ABGR = 4;
        /** Color order R - G - B - A. */
        public static final int QSS_PIXEL_ORDER_RGBA = 5;
        /** Color order B - G - R - A. */
        public static final int QSS_PIXEL_ORDER_BGRA = 6;
        /** Color order int32 A - R - G - B. */
        public static final int QSS_PIXEL_ORDER_INT32_ARGB = 7;
    }

    // Do not alter the order as it should match with native structure
    /** Native context pointer which is used internally */
    protected int mNativeContext;

    /**
     * Common setup.
     */
    public void setup() {
        // No Java field is touched here; whatever setup state exists is held on the native side.
        nativeSetup();
    }

    /**
     * Set the QuailtyAdvice config file(everseed_qss.bin) path.
     * @param qssPath Full path of the QuailtyAdvice config file.
     */
    public void setQssConfigFile(String qssPath) {
        // The path is passed through unchanged, without checking on the Java side that the file
        // exists or is readable.
        nativeSetQssConfigFile(qssPath);
    }

    /**
     * Get analyze results in meta buffer.<br>
     * <br>
     * Because it may give rise to out of memory error.<br>
     * Consider returning in the direction to increase the buffer automatically<br>
     * if you want to store the analytical results on the native side.<br>
     * Also, if the buffer size is sufficiently large, no need to get the realloc.<br>
     *<br>
     * Biffer already reallocated, reallocated buffer size is set to bufferSize.<br>
     * If the bufferSize <0 means an error in realloc.<br>
     * (Memory originally allocated in the buffer is not cleared<br>
     * when realloc failure).<br>
     * Realloc is not done if the analytical result will not fit into the buffer.<br>
     * <br>
     * After analysis, the cause of error such as a file is locked, the meta buffer is empty
     * @param img Analyzed image.
     * @return Image meta who represent the result.
     */
    public byte[] analyzePhoto(Image img) {
        // Returns the byte array produced natively, which per the contract above may be empty
        // after a failed analysis. PhotoInfo keeps no buffer for a null or empty array, so such a
        // result ends up as no metadata there.
        return nativeAnalyzePhoto(img);
    }

    /**
     * Using the meta analysis results available from an easy piece,
     * search for the best frame in various interesting position.
     * @param img Analysis image.
     * @param calib Calibration parameter who will be referenced when framing.
     * @return Rectangle who represent the framing.
     */
    public FrameRect searchFraming(Image img, CalibParam calib) {
        // Computes framing directly from the image, for callers that have no stored metadata yet.
        return nativeSearchFraming(img, calib);
    }

    /**
     * Using the meta analysis results available from an easy piece,
     * search for the best frame in various interesting position.
     * @param meta Result of analyze.
     * @param calib Calibration parameter who will be referenced when framing.
     * @return Rectangle who represent the framing.
     */
    public FrameRect searchFraming(ImageMeta meta, CalibParam calib) {
        // Overload that reuses metadata from an earlier analysis instead of the image. Java picks
        // the overload at compile time from the static type of the first argument, so a bare null
        // literal needs a cast to compile.
        return nativeSearchFraming(meta, calib);
    }

    /**
     * Common release.
     */
    public void release() {
        // Explicit release; finalize makes a separate native call when the object is collected, so
        // both paths reach native code.
        nativeRelease();
    }

    /**
     * Runs on the finalizer thread when the object is collected. A Throwable from the superclass
     * finalizer is logged rather than propagated, so nativeFinalize still runs afterwards.
     */
    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
        nativeFinalize();
    }

    /**
     * Native common setup.
     */
    private native void nativeSetup();

    /**
     * Native implementation for setting the QuailtyAdvice config file.
     * @param qssPath Full path of the QuailtyAdvice config file.
     */
    private native void  nativeSetQssConfigFile(String qssPath);

    /**
     * Native implementation for analyzing photo.
     * @param img Analyzed image.
     * @return Image meta who represent the result.
     */
    private native byte[] nativeAnalyzePhoto(Image img);

    /**
     * Native implementation for searching framing.
     * @param img Analysis image.
     * @param calib Calibration parameter.
     * @return Rectangle who represent the framing.
     */
    private native FrameRect nativeSearchFraming(Image img, CalibParam calib);

    /**
     * Native implementation for searching framing.
     * @param meta Result of analyze.
     * @param calib Calibration parameter.
     * @return Rectangle who represent the framing.
     */
    private native FrameRect nativeSearchFraming(ImageMeta meta, CalibParam calib);

    /**
     * Native common release.
     */
    private native void nativeRelease();

    /**
     * Native finalize.
     */
    private native void nativeFinalize();
}
