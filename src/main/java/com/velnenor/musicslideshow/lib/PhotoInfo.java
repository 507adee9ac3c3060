/*
 * Immutable description of one photo for SlideShowCreator.createSlideshowRecipe. It holds three
 * URLs for different sizes, a framing priority from QssPriority, a millisecond timestamp, a WGS84
 * position and optional analysis metadata from PhotoAnalyzer.analyzePhoto. The constructor copies
 * the metadata into a private ByteBuffer, and getMeta hands it back as a byte array, or null when
 * none was given.
 */
package com.velnenor.musicslideshow.lib;

import java.nio.ByteBuffer;

/**
 * Photo information to create slide show recipe.
 * @see SlideShowCreator#createSlideshowRecipe(int, java.util.ArrayList)
 */
public class PhotoInfo {
    private static final String TAG = "[Music-Slideshow] PhotoInfo";

    /**
     * Priority of photo framing.
     */
    public static class QssPriority {
        /**
         * Should use the image always
         */
        public static final int QSS_PRIORITY_HIGH = 0;

        /**
         * Smart crop
         */
        public static final int QSS_PRIORITY_LOW = 1;
    }

    /**
     * URL for small size photo.
     */
    private String mUrlSmall;

    /**
     * URL for medium size photo.
     */
    private String mUrlMedium;

    /**
     * URL for large size photo.
     */
    private String mUrlLarge;

    /**
     * Priority of photo framing when photo showed in slideshow.
     */
    private int mPriority = QssPriority.QSS_PRIORITY_LOW;

    /**
     * The time stamp of the photo file in millisecond.
     */
    private long mTime;

    /**
     * WGS84 latitude of where photo taken in the world.
     */
    private double mLatitude;

    /**
     * WGS84 longitude of where photo taken in the world.
     */
    private double mLongitude;

    /**
     * Analized photo information who contains photo size and further data.
     */
    private ByteBuffer mMeta = null;

    /**
     * Constructor of PhotoInfo.
     * @param urlSmall URL for small size photo.
     * @param urlMedium URL for medium size photo.
     * @param urlLarge URL for large size photo.
     * @param priority Priority of photo framing when photo showed in slideshow.
     * @param time The time stamp of the photo file in millisecond.
     * @param latitude WGS84 latitude of where photo taken in the world.
     * @param longitude WGS84 longitude of where photo taken in the world.
     * @param meta Analized photo information.
     * @see QssPriority
     */
    public PhotoInfo(String urlSmall, String urlMedium, String urlLarge, int priority,
            long time, double latitude, double longitude, byte[] meta) {
        mUrlSmall = urlSmall;
        mUrlMedium = urlMedium;
        mUrlLarge = urlLarge;
        // The priority is stored unchecked, so values other than QSS_PRIORITY_HIGH and
        // QSS_PRIORITY_LOW pass through to whatever reads getPriority.
        mPriority = priority;
        mTime = time;
        mLatitude = latitude;
        mLongitude = longitude;

        // A null or zero-length array leaves mMeta null, so getMeta later returns null rather than
        // an empty array; passing new byte[0], for example, comes back as null.
        if (meta != null && meta.length > 0) {
            // A heap buffer of exactly the input length is allocated and filled, which detaches
            // the stored bytes from the caller's array, so later edits to that array do not change
            // this PhotoInfo.
            mMeta = ByteBuffer.allocate(meta.length);
            // put moves the position to the limit, but getMeta reads through array(), which
            // ignores position, so no flip is needed.
            mMeta.put(meta);
        }
    }

    /**
     * Retrieve the URL for small size photo.
     * @return URL for small size photo.
     */
    public String getUrlSmall() {
        return mUrlSmall;
    }

    /**
     * Retrieve the URL for medium size photo.
     * @return URL for medium size photo.
     */
    public String getUrlMedium() {
        return mUrlMedium;
    }

    /**
     * Retrieve the URL for large size photo.
     * @return URL for large size photo.
     */
    public String getUrlLarge() {
        return mUrlLarge;
    }

    /**
     * Retrieve the priority of photo framing when photo showed in slideshow.
     * @return Priority of photo framing.
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * Retrieve the time stamp of the photo file in millisecond.
     * @return The time stamp of the photo file.
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Retrieve the WGS84 latitude of where photo taken in the world.
     * @return WGS84 latitude of where photo taken.
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Retrieve the WGS84 longitude of where photo taken in the world
     * @return WGS84 longitude of where photo taken.
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Retrieve analized photo information.
     * @return Analized photo information.
     */
    public byte[] getMeta() {
        // array() returns the buffer's backing array itself, not a copy, so a caller that modifies
        // the result changes the metadata held by this object.
        return (mMeta == null) ? null : mMeta.array();
    }
}
