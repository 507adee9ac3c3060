/*
 * Holds a metadata byte array with the allocation size reported next to it. It is one of the two
 * inputs that PhotoAnalyzer.searchFraming accepts, and both public fields are filled in from
 * outside.
 */
package com.velnenor.musicslideshow.lib;

/**
 * The container which contains metadata and its size.
 * @see PhotoAnalyzer#analyzePhoto(Image)
 * @see PhotoAnalyzer#searchFraming(ImageMeta, CalibParam)
 */
public class ImageMeta {
    /**
     * Size of this buffer. Does not mean a pure metadata size but a malloc size and
     * the reallocation is done internally.
     */
    public int bufferSize;

    /**
     * Metadata that holds image analysis information
     */
    public byte[] meta;

    /**
     * Get the metadata buffer size. Does not mean pure metadata size.
     * @return Buffer size
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Get the metadata.<br>
     * Get only when 0 <bufferSize (initial value nullptr when not used)
     * @return Metadata.
     */
    public byte[] getMeta() {
        // Returns a copy, so changes the caller makes to the result do not reach the stored array.
        return meta.clone();
    }
}
