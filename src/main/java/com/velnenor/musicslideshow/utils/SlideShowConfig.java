package com.velnenor.musicslideshow.utils;

/**
 * Holds Debug Mode settings of the app.
 */
public final class SlideShowConfig {
    /** Project name used for logs Tag. */
    public static final String PROJECT_NAME = "[Music-Slideshow] ";

    /** Enables/disables debug mode. */
    public static final boolean DEBUG = false;

    /** Enables/disables tracking. */
    public static final boolean TRACKING_ENABLED = true;

    /** Enables/disables non-operation timer setting. */
    public static final boolean DESABLE_NON_OPERATION_TIMER = false;

    /** The value of non-operation timer (ms). */
    public static final long NON_OPERATION_TIMER_VALUE = 2 * 60 * 60 * 1000;
}
