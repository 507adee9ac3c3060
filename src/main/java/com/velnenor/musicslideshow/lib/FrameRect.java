package com.velnenor.musicslideshow.lib;

/**
 * Rectangle Infomation
 */
public class FrameRect {
    /**
     * Absolute value of X position (Upper left position of
     * target rectangle).
     * Ranges realistic values 0 ... aspect ratio. One point
     * definition is not specified. The relative value with a
     * size to be input image is mapped instead.
     */
    public float x;

    /**
     * Absolute value of Y position (Upper left position of
     * target rectangle).
     * Ranges realistic values -1.0 ... 1.0. One point
     * definition is not specified. The relative value with a
     * size to be input image is mapped instead.
     */
    public float y;

    /**
     * Width of target rectangle.<br>
     * Ranges realistic values 0 ... 2.0. One point definition
     * is not specified. The relative value with a size to be
     * input image is mapped instead.<br>
     */
    public float width;

    /**
     * Height of target rectangle.<br>
     * Ranges realistic values 0 ... 2.0. One point definition
     * is not specified. The relative value with a size to be
     * input image is mapped instead.
     */
    public float height;
}
