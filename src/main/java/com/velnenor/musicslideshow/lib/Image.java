/*
 * Plain holder of a bitmap's pixels for the native photo analyzer: ImageUtil.buildImage fills it
 * and PhotoAnalyzer hands it on.
 */
package com.velnenor.musicslideshow.lib;

/**
 * Image data
 */
public class Image {
    /**
     * Width of the image in pixels.
     */
    public int width;

    /**
     * Height of the image in pixels.
     */
    public int height;

    /**
     * Row pitch in bytes.
     */
    public int pitch;

    /**
     * Pixel order, one of {@link PhotoAnalyzer.PixelOrder}.
     */
    public int order;

    /**
     * Pixels as bytes, or null when bufInt32 holds them.
     */
    public byte[] buf;

    /**
     * Pixels as packed ints, or null when buf holds them.
     */
    public int[] bufInt32;
}
