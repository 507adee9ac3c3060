/*
 * Holds the app's fixed paths, file names, sizes and request codes, and lazily caches the private
 * files directory. The path getters call getInternalDir first to fill that cache, then append a
 * file name to it. PaUtils uses these same names when it builds recipe names and copies assets.
 */
package com.velnenor.musicslideshow.utils;

import android.content.Context;
import android.os.Environment;

/**
 * SlideshowConstants is holding all constants required for task completion.
 */
public class SlideshowConstants {
    /**
     * Evaluated once, when the class loads, from the external storage root at that moment;
     * THUMBNAILS_DIR and THUMBNAILS_DYNAMIC_DIR are built from it.
     */
    public static final String WORK_DIR = Environment.getExternalStorageDirectory() +
            "/Android/data/com.velnenor.musicslideshow/";
    /**
     * Working directory for cache files.
     */
    public static final String THUMBNAILS_DIR = WORK_DIR + "cache/";
    /**
     * Working directory for temp files.
     */
    public static final String THUMBNAILS_DYNAMIC_DIR = WORK_DIR + "temp/";
    public static final String THUMBNAIL_EXTENSION = "";
    /**
     * 400 * 1024 = 409,600 bytes.
     */
    public static final long THUMBNAIL_SIZE = 400 * 1024;
    public static final int THUMBNAIL_QUALITY = 100;
    /**
     * Longer and shorter edge lengths, 960 and 540, a 16:9 ratio.
     */
    public static final int THUMBNAIL_LONGER_LENGTH = 960;
    public static final int THUMBNAIL_SHORTER_LENGTH = 540;
    public static final int SPECIFYING_DENSITY_DPI = 160;

    /**
     * The four request codes are the distinct values 1 to 4.
     */
    public static final int PICK_REQUEST_PLAYLIST = 2;
    public static final int PICK_REQUEST_TRACK = 1;
    public static final int REQUEST_CODE_PHOTO_ANALYZER = 3;
    public static final int REQUEST_CODE_PHOTO_ANALYSIS = 4;

    public static final int KILO_BYTE = 1024;

    // Name of Quick Slideshow Settings(qss.conf) file.
    public static final String QSS_FILE_NAME = "qss.conf";
    // Name of preset music file.
    public static final String PRESET_MUSIC_FILE_NAME = "preset_music.3gp";
    // Name of smfmf for preset music file.
    public static final String PRESET_MUSIC_SMFMF_FILE_NAME = "preset_music.3gp.smfmf";

    // Minimum duration to use for slideshow in milliseconds.
    public static final int SUPPORT_MINIMUM_DURATION = 10000;

    public static final String PACKAGE_NAME_PHOTOANALYZER = "com.velnenor.photoanalyzer";

    /**
     * Filled by the first getInternalDir call and never reset, so the first context's files path
     * is reused by every later call whatever context is passed.
     */
    private static String INTERNAL_DIR = null;

    public static final String LEGACY_DATABASE_NAME = "external.db";

    // FPS option for final output.
    public static final int XSS_RENDERER_FPS = -1;

    public static final int SELECT_FOLDER_ITEM_CAMERA = 0;
    public static final int SELECT_FOLDER_ITEM_SPECIFIC = 1;

    /**
     * Get internal directory path.
     * @param context
     *            context for getting value.
     * @return absolute path of internal folder.
     */
    public static String getInternalDir(Context context) {
        if (null == INTERNAL_DIR) {
            // The trailing slash lets callers append a bare file name directly, e.g. ".../files/"
            // + "qss.conf".
            INTERNAL_DIR = context.getFilesDir().getAbsolutePath() + "/";
        }
        return INTERNAL_DIR;
    }

    /**
     * Get path of qss.conf.
     * @param context
     *            context for getting value.
     * @return path of qss.conf.
     */
    public static String getQssFilePath(Context context) {
        // Called only to fill INTERNAL_DIR; without it a first call here would read null and
        // return "nullqss.conf".
        SlideshowConstants.getInternalDir(context);
        return INTERNAL_DIR + SlideshowConstants.QSS_FILE_NAME;
    }

    /**
     * Get path of preset music file.
     * @param context
     *            context for getting value.
     * @return path of preset music file.
     */
    public static String getPresetMusicFilePath(Context context) {
        SlideshowConstants.getInternalDir(context);
        return INTERNAL_DIR + SlideshowConstants.PRESET_MUSIC_FILE_NAME;
    }

    /**
     * Get path of preset music smfmf.
     * @param context
     *            context for getting value.
     * @return path of preset music smfmf.
     */
    public static String getPresetMusicSmfmfPath(Context context) {
        SlideshowConstants.getInternalDir(context);
        return INTERNAL_DIR + SlideshowConstants.PRESET_MUSIC_SMFMF_FILE_NAME;
    }
}
