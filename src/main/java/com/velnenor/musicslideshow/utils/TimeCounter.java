/*
 * Records the wall-clock time at construction and reports the milliseconds elapsed since then on
 * each counter call.
 */
package com.velnenor.musicslideshow.utils;

/**
 * Measures elapsed time.
 *
 */
public class TimeCounter {

    private long start = 0;

    /**
     * Constructor.
     */
    public TimeCounter() {
        start = System.currentTimeMillis();
    }

    /**
     * Calculate elapsed time.
     *
     * @return elapsed time since the instance of TimeCounter is created.
     */
    public long counter() {
        // Uses currentTimeMillis, so a change of the system clock shifts the result.
        return System.currentTimeMillis() - start;
    }

}
