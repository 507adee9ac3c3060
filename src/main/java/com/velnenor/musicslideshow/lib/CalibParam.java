/*
 * Mutable parameter holder passed, with an image or its metadata, to PhotoAnalyzer.searchFraming.
 * Callers set the public fields directly, and the getters only read them back. A new instance
 * starts in normal calibration mode with a magnification limit of 1.0, and its aspect ratio is 0
 * until one is assigned.
 */
package com.velnenor.musicslideshow.lib;

/**
 * Parameter who will be referenced by Face/Sky search.
 */
public class CalibParam {
    /**
     * Calibration mode.
     */
    public int mode = PhotoAnalyzer.CalibMode.QSS_CA_NORMAL;

    /**
     * Aspect ratio who will be used in search. Usually it will be:<br>
     * 4:3  = 1.33333<br>
     *  16:9 = 1.77777
     */
    public float aspectRatio;

    /**
     * Magnification limit.
     */
    public float magnificationLimit = 1.0f;

    /**
     * Retrieve the calibration mode.<br>
     * The calibration mode is same as {@link PhotoAnalyzer.CalibMode}.
     * @return Calibration mode.
     * @see PhotoAnalyzer.CalibMode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Retrieve the aspect ratio.
     * @return Aspect ratio.
     */
    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Retrieve the magnification limit.
     * @return Magnification limit.
     */
    public float getMagnificationLimit() {
        return magnificationLimit;
    }
}
