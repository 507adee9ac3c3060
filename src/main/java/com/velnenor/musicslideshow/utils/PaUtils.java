/*
 * Gathers static helpers the slideshow code calls for storage, files and system queries. The three
 * load methods look for a file in the app's private files directory and copy the asset of the same
 * name there through copyFileToInternalStorage only when the file is absent. createRecipeName and
 * the load methods take their directory and file names from SlideshowConstants. That class's
 * cached internal directory is the only state shared with other code. The remaining methods each
 * make a single query to external storage state, StatFs, the package manager, the activity manager
 * or a content provider, and turn the answer into a boolean, number or path.
 */
package com.velnenor.musicslideshow.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.musicslideshow.database.MediaAudioManager;
import com.velnenor.musicslideshow.lib.SlideShowCreator;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A common utility class.
 *
 */
public final class PaUtils {
    /**
     * The constants for mount state.
     *
     */
    static final class MountState {
        /**
         * Plain int codes rather than an enum; checkMediaMounted returns exactly one of these two
         * values.
         */
        static final int MOUNTED = 1;
        static final int UNMOUNTED = 2;
    }

    /**
     * Key for whether photo analysis is enabled or not.
     */
    public static final String KEY_PHOTO_ANALYZE_ENABLE = "photo_analyze_enable";

    private static final String TAG = "[Music-Slideshow] PaUtils";
    private static final boolean DEBUG = false;

    /**
     * The check for if the media is mounted or not.
     *
     * @return MountState.MOUNTED or MountState.UNMOUNTED
     */
    public static int checkMediaMounted() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED_READ_ONLY is accepted too, so MOUNTED means the storage can be read, not
        // that it can be written; any other state, such as removed or shared, yields UNMOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return MountState.MOUNTED;
        } else {
            return MountState.UNMOUNTED;
        }
    }

    /**
     * Creates the Music Slideshow directory for thumbnail files when it does not exist.
     */
    public static void createMusicSlideshowDir() {
        // The path lies under external storage (WORK_DIR plus "cache/"), so creating it depends on
        // that storage being available.
        File thumbnailDir = new File(SlideshowConstants.THUMBNAILS_DIR);
        // mkdirs also creates missing parents such as WORK_DIR; a failure is only logged, so
        // callers are not told and later writes into the directory may find it absent.
        if (!thumbnailDir.exists() && !thumbnailDir.mkdirs()) {
            Log.w(TAG, "Creates the directory failed. " + thumbnailDir.getAbsolutePath());
        }
    }

    /**
     * Loads qss.conf file to internal storage if it had not been loaded yet.
     *
     * @param context The Context to get resources.
     */
    public static void loadQssConfFileToInternalStorage(Context context) {
        String filePath = context.getFilesDir().getAbsolutePath();
        File file = new File(filePath, SlideshowConstants.QSS_FILE_NAME);
        // Only existence is checked, not size or content, so any file already present is never
        // replaced and a changed asset is not picked up.
        if (!file.exists()) {
            copyFileToInternalStorage(context, SlideshowConstants.QSS_FILE_NAME);
        }
    }

    /**
     * Loads preset music file to internal storage if it had not been loaded yet.
     *
     * @param context The Context to get resources.
     */
    public static void loadPresetMusicFileToInternalStorage(Context context) {
        String filePath = context.getFilesDir().getAbsolutePath();
        File file = new File(filePath, SlideshowConstants.PRESET_MUSIC_FILE_NAME);
        // Same copy-once rule as the qss.conf loader, applied to the preset music file.
        if (!file.exists()) {
            copyFileToInternalStorage(context, SlideshowConstants.PRESET_MUSIC_FILE_NAME);
        }
    }

    /**
     * Loads preset music smfmf file to internal storage if it had not been loaded yet.
     *
     * @param context The Context to get resources.
     */
    public static void loadSmfmfFileToInternalStorage(Context context) {
        String filePath = context.getFilesDir().getAbsolutePath();
        File file = new File(filePath, SlideshowConstants.PRESET_MUSIC_SMFMF_FILE_NAME);
        // Same copy-once rule for the preset music's companion .smfmf file, which is copied
        // independently of the music file itself.
        if (!file.exists()) {
            copyFileToInternalStorage(context, SlideshowConstants.PRESET_MUSIC_SMFMF_FILE_NAME);
        }
    }

    /**
     * Create recipe file name.
     *
     * @param context The context to inform SlideshowConstants of the ApplicationContext.
     * @param themeid The id of theme type.
     * @param recipeId The id of the recipe.
     * @return The recipe file path.
     */
    public static String createRecipeName(final Context context, int themeid, int recipeId) {
        // Builds <internal dir>recipe_<THEME><recipeId>.xml; for example themeid 3 and recipeId 12
        // give ".../files/recipe_MONOCHROME12.xml".
        StringBuffer recipeFileName = new StringBuffer();
        // getInternalDir returns the files path with a trailing slash, so no separator is added
        // before "recipe_".
        recipeFileName.append(SlideshowConstants.getInternalDir(context));
        recipeFileName.append("recipe_");

        switch (themeid) {
            case SlideShowCreator.ThemeId.THEME_SIMPLE:
                recipeFileName.append("SIMPLE");
                break;

            case SlideShowCreator.ThemeId.THEME_MONOCHROME:
                recipeFileName.append("MONOCHROME");
                break;

            case SlideShowCreator.ThemeId.THEME_LIGHTBOX:
                recipeFileName.append("LIGHTBOX");
                break;

            case SlideShowCreator.ThemeId.THEME_ACTIVE3D:
                recipeFileName.append("ACTIVE3D");
                break;

            case SlideShowCreator.ThemeId.THEME_PEOPLE:
                recipeFileName.append("PEOPLE");
                break;

            case SlideShowCreator.ThemeId.THEME_NEON:
                recipeFileName.append("NEON");
                break;

            case SlideShowCreator.ThemeId.THEME_GRID:
                recipeFileName.append("GRID");
                break;

            // Any themeid outside 2 to 8, including 0, 1 and negatives, falls back to BASIC, so an
            // unknown theme still yields a name rather than an error.
            default:
                recipeFileName.append("BASIC");
                break;
        }
        // The id follows the theme with no separator: themeid 5 and recipeId 1 give
        // "recipe_ACTIVE3D1.xml".
        recipeFileName.append(recipeId);
        recipeFileName.append(".xml");
        return recipeFileName.toString();
    }

    /**
     * Deletes a file of given file path.
     *
     * @param filePath A file path.
     * @return True if it's deleted, false if the file does not exist or can't be deleted.
     */
    public static boolean deleteFile(String filePath) {
        boolean canDelete = false;

        // A null path returns false without touching the file system; File.delete also returns
        // false for a missing file or a non-empty directory.
        if (filePath != null) {
            File file = new File(filePath);
            canDelete = file.delete();
        }
        return canDelete;
    }

    /**
     * This function provides judgement of meta data has Exif or not.
     * @param meta A meta data byte array.
     * @return Return true if the meta data has Exif, else false.
     */
    public static boolean checkImageMeta(byte[] meta) {
        boolean ret = false;
        // Null or empty arrays are rejected up front and logged; otherwise the array counts as
        // valid when any of its first 20 bytes (all of them, if it is shorter) is non-zero.
        if (meta != null && meta.length != 0) {
            for (int i = 0; i < 20 && i < meta.length; ++i) {
                if (meta[i] != 0) {
                    ret = true;
                    break;
                }
            }
            // All of those leading bytes being zero is treated as abnormal metadata, logged, and
            // reported as false.
            if (!ret) {
                Log.w(TAG, "meta data is abnormal.");
            }
        } else {
            Log.w(TAG, "meta is null.");
        }
        return ret;
    }

    /**
     * Requests pause music playback to music app.
     *
     * @param context activity context
     */
    public static void pauseMusic(Context context) {
        // sendBroadcast returns without any reply, so the caller cannot learn whether any player
        // received the pause command.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);
    }

    /**
     * Gets available size of the storage.
     *
     * @param path
     *            file path gotten through Storage API.
     * @return available storage size in byte.
     */
    @SuppressWarnings("deprecation")
    public static long getStorageAvailableSize(String path) {
        // StatFs throws IllegalArgumentException for a path it cannot stat, so the path must point
        // to mounted, existing storage.
        StatFs fs = new StatFs(path);
        // The cast to long comes before the multiplication so the product is computed in 64 bits:
        // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000 bytes, past the int limit
        // of 2,147,483,647.
        return fs.getBlockSize() * (long) fs.getAvailableBlocks();
    }

    /**
     * To check, if there is a target music in MediaAudio database.
     *
     * @param context The context of activity.
     * @param targetUri The uri of target music.
     * @return true if target exists, else false.
     */
    public static boolean isTargetMusicExisting(Context context, String targetUri) {
        boolean ret = false;

        if (targetUri != null && targetUri.trim().length() > 0) {
            // The id is the uri's last path segment, e.g. ".../audio/media/42" gives 42; a
            // non-integer segment, or a uri with no path, makes parseInt throw
            // NumberFormatException, which is not caught here.
            long musicId = Integer.parseInt(Uri.parse(targetUri).getLastPathSegment());
            // The id is a parsed number, so the concatenated selection contains only digits after
            // "_id = ".
            String selection = "_id = " + musicId;
            ContentResolver cResolver = context.getContentResolver();
            Cursor cursor = MediaAudioManager.getCursorAudio(cResolver, selection, null);
            if (cursor != null) {
                // Exactly one matching row counts as existing; zero rows or a null cursor leave
                // the result false.
                if (cursor.getCount() == 1) {
                    ret = true;
                }
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Unbinds Drawable Callback.
     *
     * @param view
     *            View to unbind drawables.
     */
    public void unbindDrawables(View view) {
        // Clearing each background drawable's callback drops its reference back to its view; the
        // recursion repeats this for every descendant.
        Drawable drawable = view.getBackground();

        if (drawable != null) {
            drawable.setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            final int size = group.getChildCount();
            // The count is read once before the loop; the loop only recurses and does not add or
            // remove children, so it stays valid.
            for (int i = 0; i < size; i++) {
                unbindDrawables(group.getChildAt(i));
            }
            // Removal comes after the loop because once the group is emptied its children can no
            // longer be reached through getChildAt.
            group.removeAllViews();
        }
    }

    /**
     * Copies a file from assets to Internal Storage.
     */
    static void copyFileToInternalStorage(Context context, String fileName) {
        AssetManager manager = context.getAssets();
        InputStream in = null;
        FileOutputStream out = null;
        int fileLength = 0;
        // 10 KB copy buffer; read returns how many bytes it filled, so only that many are written
        // each pass and the final partial chunk is not padded.
        byte[] buf = new byte[10240];
        try {
            in = manager.open(fileName);
            // openFileOutput creates or truncates the file of the same name in the app's files
            // directory, the same location the load methods check for existence.
            out = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            while ((fileLength = in.read(buf)) != -1) {
                out.write(buf, 0, fileLength);
            }
            out.flush();
        } catch (FileNotFoundException e) {
            // A missing asset is only logged; the caller gets no signal.
            Log.w(TAG, e);
        } catch (IOException e) {
            // An I/O error mid-copy removes the partial file, so the next load copies it again.
            Log.w(TAG, e);
            context.deleteFile(fileName);
        } finally {
            // Each stream is closed separately and only if it was opened, so when opening the
            // asset fails, out is still null and is skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing to do if failed to close the buffer.
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Nothing to do if failed to close the buffer.
                }
            }
        }
    }

    /**
     * Copies a file from assets to the given path.
     *
     * @param context The Context.
     * @param inFileName The filename in assets.
     * @param outFilePath The path of the output file.
     */
    static void copyFile(Context context, String inFileName, String outFilePath) {
        // Unlike copyFileToInternalStorage, the destination is any path the caller names, not the
        // app's files directory.
        AssetManager manager = context.getAssets();
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = manager.open(inFileName);
            // Without append mode this truncates an existing file; if the parent directory does
            // not exist the constructor throws FileNotFoundException, which is logged below.
            out = new FileOutputStream(outFilePath);
            byte[] buf = new byte[SlideshowConstants.KILO_BYTE];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            // Errors are only logged, as in copyFileToInternalStorage; the method has no return
            // value to report them.
            Log.w(TAG, e);
        } catch (IOException e) {
            Log.w(TAG, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing to do if failed to close the buffer.
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Nothing to do if failed to close the buffer.
                }
            }
        }
    }

    /**
     * Check valid music file for slideshow or not.
     * The music is invalid if its duration is less than SUPPORT_MINIMUM_DURATION.
     *
     * @param musicDuration The duration of audio.
     * @return boolean True is valid, False is invalid the music file.
     */
    public static boolean isAvailableMusic(long musicDuration) {
        boolean ret = false;
        // SUPPORT_MINIMUM_DURATION is 10000 ms and the comparison is inclusive: 9999 gives false,
        // 10000 gives true.
        if (musicDuration >= SlideshowConstants.SUPPORT_MINIMUM_DURATION) {
            ret = true;
        }
        return ret;
    }

    /**
     * Check if files are exist.
     * @param filePath The filepath.
     * @return Return true if the file is exist, else false.
     */
    public static boolean isFileExists(String filePath) {
        boolean isFileExists = false;

        // A null path gives false; otherwise the answer is File.exists, which is true for
        // directories as well as files.
        if (filePath != null) {
            File file = new File(filePath);
            isFileExists = file.exists();
        }

        return isFileExists;
    }

    /**
     * To check, if specific package is installed or not.
     *
     * @param context Context.
     * @param packageName Package name to check
     * @return True if specific package is installed, false not.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        boolean isInstalled = true;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Only whether NameNotFoundException is thrown matters; the returned info is discarded
            // and flags 0 ask for nothing extra.
            packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * To check service is running or not.
     *
     * @param context Context
     * @param className Class name of service
     * @return Return true if running, else false.
     */
    public boolean isServiceRunning(Context context, ComponentName className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped list.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        if (serviceList != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                // The component must match and started must be set, so a service that is only
                // bound, not started, is not reported as running.
                if (serviceInfo != null && className.equals(serviceInfo.service)
                        && serviceInfo.started) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    /**
     * It is for a check
     * that it is first time starting  photoanalyzer or photoanalysis. ( 1st time or not )
     * @param context Activity context.
     * @return return true if 1st time, else false.
     */
    public static boolean isFirstTimeLaunched(final Context context) {
        // A null context is rejected before any provider query is made.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        String[] projection = { SettingStore.Setting.PHOTO_ANALYSIS_FIRST_TIME };
        ContentResolver cResolver = context.getContentResolver();
        // Queries the setting provider for one column with no selection; only the first row is
        // read.
        Cursor cursor = cResolver.query(
                SettingStore.Setting.CONTENT_URI, projection,
                null, null, null);
        // -1 means no value was read, and it remains when the cursor is null or empty or lacks the
        // column.
        int firstTime = -1;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int colIdx = cursor
                        .getColumnIndex(SettingStore.Setting.PHOTO_ANALYSIS_FIRST_TIME);
                if (colIdx != -1) {
                    firstTime = cursor.getInt(colIdx);
                }
            }
        } finally {
            // The finally block closes the cursor even if reading the column throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // A stored 1 and every other read value, for example 0, give true; only -1, meaning
        // nothing was readable, gives false. Every branch below overwrites this initial value.
        boolean isFirstTime = true;
        if (firstTime == SettingStore.Setting.TRUE) {
            isFirstTime = true;
        } else if (firstTime == SettingStore.Setting.FALSE) {
            // No value could be read from the setting provider.
            isFirstTime = false;
        } else {
            isFirstTime = true;
        }
        return isFirstTime;
    }

    /**
     * To check auto editing is enable or not.
     *
     * @param context Activity context
     * @return Return true If auto editing is enable, else return false.
     */
    public static boolean isPhotoAnalysisEnable(final Context context) {
        // A null context is rejected before any provider query is made.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        String[] projection = { SettingStore.Setting.PHOTO_ANALYSIS_ENABLE };
        ContentResolver cResolver = context.getContentResolver();
        Cursor cursor = cResolver.query(
                SettingStore.Setting.CONTENT_URI, projection,
                null, null, null);
        // -1 remains when the cursor is null or empty or lacks the column.
        int photoAnalysisEnable = -1;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int colIdx = cursor
                        .getColumnIndex(SettingStore.Setting.PHOTO_ANALYSIS_ENABLE);
                if (colIdx != -1) {
                    photoAnalysisEnable = cursor.getInt(colIdx);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        boolean isEnable = false;
        // Only an exact 1 enables; 0, -1 and any other stored value give false, so an unreadable
        // setting counts as disabled.
        if (photoAnalysisEnable == SettingStore.Setting.TRUE) {
            isEnable = true;
        }
        return isEnable;
    }
}
