/*
 * Java front end to the native slideshow engine, which turns music metadata and a photo list into
 * a recipe file. Each public method forwards unchanged to a private native method. The only Java
 * field is mNativeContext, so anything one call sets and a later call reads, such as the recipe
 * folder or the music information, is held natively. A run configures the engine, passes the
 * MusicInfo, calls createSlideshowRecipe with a theme and photos, reads getLastPhotoIndex, and
 * ends with release.
 */
package com.velnenor.musicslideshow.lib;

import android.util.Log;

import java.util.ArrayList;

/**
 * A slideshow creator take a list of photos and background music, which is used to create slide show scenario.
 *
 * Before requesting creating a slide show, the setups API should be called to initialize the slide show creator.
 * In order to create a slide show, the following API should be called in order:<br>
 * <pre>
 * - {@link #setup()} or {@link #setQssConfigFile(String)}<br>
 * - {@link #setRecipeFilePath(String)}<br>
 * - {@link #setMusicInfo(MusicInfo)}<br>
 * - {@link #createSlideshowRecipe(int, ArrayList)}<br>
 * - {@link #getLastPhotoIndex()}<br>
 * </pre>
 *
 * Once the slide show is created, a xml file which describes the slide show will be generated at the specified
 * path.
 */
public class SlideShowCreator {
    /**
     * Log tag used only when the superclass finalizer throws.
     */
    private static final String TAG = "[Music-Slideshow] SlideShowCreator";

    static {
        // The same libraries as PhotoAnalyzer loads, so that the native methods are bound even
        // when PhotoAnalyzer has not been used.
        System.loadLibrary("SlideshowCreator");
        System.loadLibrary("PhotoAnalyzer");
        System.loadLibrary("slide_show_creator_jni");
    }

    /**
     * Constant of slideshow theme IDs.
     */
    public static class ThemeId {

        /**
         * Specifies automatic theme selection. If this Id is input, the theme is automatically selected in accordance with the music genre.
         */
        public static final int THEME_AUTO     = 0;

        /**
         * Specifies Basic Theme.
         */
        public static final int THEME_BASIC    = 1;

        /**
         * Specifies Simple Theme.
         */
        public static final int THEME_SIMPLE   = 2;

        /**
         * Specifies Monochrome Theme.
         */
        public static final int THEME_MONOCHROME = 3;

        /**
         * Specifies Lighbox Theme.
         */
        public static final int THEME_LIGHTBOX = 4;

        /**
         * Specifies Active3D Theme.
         */
        public static final int THEME_ACTIVE3D = 5;

        /**
         * Specifies People Theme.
         */
        public static final int THEME_PEOPLE   = 6;

        /**
         * Specifies Neon Theme.
         */
        public static final int THEME_NEON     = 7;

        /**
         * Specifies Grid Theme.
         */
        public static final int THEME_GRID     = 8;

        /**
         * Maximum value of these constants.
         * @hide
         */
        public static final int THEME_MAX      = 9;
    }

    // Do not alter the order as it should match with native structure
    /** Native context pointer which is used inernally */
    protected int mNativeContext;

    /**
     * Common set up.
     */
    public void setup() {
        // Java keeps no fields other than mNativeContext, so any state created here is held
        // natively.
        nativeSetup();
    }

    /**
     * Set the QuailtyAdvice config file (everseed_qss.bin) path.
     * @param qssPath Full path of the QuailtyAdvice config file.
     */
    public void setQssConfigFile(String qssPath) {
        // Per the class documentation, this may stand in for setup at the start of the sequence;
        // the path is forwarded unchecked.
        nativeSetQssConfigFile(qssPath);
    }

    /**
     * Set the recipe file forlder path which the encoder uses to generate slide show scenario external header.
     * @param recipeFilePath Full path of the recipe file.
     */
    public void setRecipeFilePath(String recipeFilePath) {
        // This folder is where createSlideshowRecipe writes its file, so it has to be set before
        // that call; the path is not checked on the Java side.
        nativeSetRecipeFilePath(recipeFilePath);
    }

    /**
     * Set music information.
     * @param musicInfo Information of the music file that will be played with the slideshow.
     * @see MusicInfo
     */
    public void setMusicInfo(MusicInfo musicInfo) {
        // The MusicInfo reference goes to native code with no null check on the Java side.
        nativeSetMusicInfo(musicInfo);
    }

    /**
     * Create slide show recipe. Once the metadata of the music file is set and images are loaded, this method should be called
     * to generate the slide show recipe.
     * @param themeId Theme of slideshow styles. Specifies automatic theme selection. If THEME_AUTO is specified, theme is automatically selected corresponding to the musician.
     * @param photoList A list of photos which will be in the slideshow.
     * @return A name of slide show recipe file which is generated at recipeFilePath or null for error.
     *
     * @see ThemeId
     * @see PhotoInfo
     */
    public String createSlideshowRecipe(int themeId, ArrayList<PhotoInfo> photoList) {
        // Per the contract, this returns only the recipe file name, which sits in the folder given
        // to setRecipeFilePath. A null result signals failure, and the Java side throws nothing.
        // themeId is not range-checked here; the documented inputs are THEME_AUTO through
        // THEME_GRID.
        return nativeCreateSlideshowRecipe(themeId, photoList);
    }

    /**
     * Get index of the last photo actually pasted in slide show.
     * @return Index of that last pasted photo, -1 for none.
     */
    public int getLastPhotoIndex() {
        // Read after createSlideshowRecipe per the documented order; -1 means no photo was placed,
        // so callers must handle it before using the value as an index.
        return nativeGetLastPhotoIndex();
    }

    /**
     * Common release.
     */
    public void release() {
        // Explicit release of native resources; finalize makes its own native call later, when the
        // object is collected.
        nativeRelease();
    }

    /**
     * Runs on the finalizer thread. A Throwable from Object.finalize is logged instead of
     * propagated, so nativeFinalize is still reached.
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
     * Native implementation for setting the recipe file forlder path.
     * @param recipeFilePath Full path of the recipe file.
     */
    private native void nativeSetRecipeFilePath(String recipeFilePath);

    /**
     * Native implementation for setting the music information.
     * @param musicInfo MusicInfo instance contains detailed information of the music file.
     * @see MusicInfo
     */
    private native void nativeSetMusicInfo(MusicInfo musicInfo);

    /**
     * Native implementation for creating slide show scenario.
     * @param themeId Theme of slideshow styles. Specifies automatic theme selection. If THEME_AUTO is specified, theme is automatically selected corresponding to the musician.
     * @param photoList A list of photos which will be in the slideshow.
     * @return A name of slide show recipe file which is generated at recipeFilePath or null for error.
     * @see ThemeId
     * @see PhotoInfo
     */
    private native String nativeCreateSlideshowRecipe(int themeId, ArrayList<PhotoInfo> photoList);

    /**
     * Native implementation for getting index of the last photo actually pasted in slide show.
     * @return Index of that photo, -1 for none.
     */
    private native int nativeGetLastPhotoIndex();

    /**
     * Native common release.
     */
    private native void nativeRelease();

    /**
     * Native finalize.
     */
    private native void nativeFinalize();
}
