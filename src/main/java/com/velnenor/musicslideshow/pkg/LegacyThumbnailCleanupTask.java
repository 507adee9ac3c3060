/*
 * Background thread that deletes files left by an earlier version of the app. It first empties the
 * thumbnails folder, then removes the thumbnails and work folders, then a database file. Each step
 * runs only if the previous one succeeded and the task is still running. The listener gets
 * onComplete only when all three steps succeed; failure or cancellation ends the task silently.
 */
package com.velnenor.musicslideshow.pkg;

import android.content.Context;

import com.velnenor.musicslideshow.utils.SlideshowConstants;

import java.io.File;

/**
 * Task to delete old folders and old thumbnails created by the old slideshow app.
 */
public class LegacyThumbnailCleanupTask extends Thread {

    private static final String TAG = "[Music-Slideshow] MusicSlideshowUpgradeTask";
    /**
     * Volatile because cancel writes it from another thread while run reads it on this one.
     */
    private volatile boolean mIsRunning = false;
    private Context mContext;
    private Listener mListener;
    private static final int SUCCESS = 0;
    private static final int FAILURE = 1;
    private static final boolean DEBUG = false;

    /**
     * Interface definition of listener providing calback on performing tasks
     */
    public interface Listener {

       /**
        * Callback called when all tasks have been performed
        */
        void onComplete();
    }

    /**
     * Constructor of LegacyThumbnailCleanupTask
     *
     * @param context A reference to the application context.
     * @param listener Listener who provides callback on performing tasks
     */
    public LegacyThumbnailCleanupTask(Context context, Listener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        mContext = context;
        mListener = listener;
    }

    @Override
    public final void start() {
        // The flag is set before the thread starts so run sees true. Calling run directly without
        // start leaves it false, so nothing is deleted and onComplete is never called.
        mIsRunning = true;
        super.start();
    }

    @Override
    public void run() {

        int ret = deleteOldThubmnails();

        if (ret != SUCCESS) {
            return;
        }

        ret = deleteDirectories();

        if (ret != SUCCESS) {
            return;
        }

        ret = deleteDatabase();

        if (ret != SUCCESS) {
            return;
        }

        mListener.onComplete();
    }

    /** {@hide} */
    public void cancel() {
        // The steps stop on the flag, not on the interrupt, because none of them checks the
        // interrupt status.
        mIsRunning = false;
        interrupt();
    }

    private int deleteOldThubmnails() {
        int ret = SUCCESS;
        File dir = new File(SlideshowConstants.THUMBNAILS_DIR);
        if (dir != null) {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (File file : fileList) {

                    // A cancel here can still return SUCCESS, but deleteDirectories then sees the
                    // cleared flag and returns FAILURE, so run stops without calling onComplete.
                    if (mIsRunning == false) {
                        return ret;
                    }

                    // One failed delete marks the step failed, but the loop keeps going so as many
                    // files as possible are removed.
                    if (file.exists() && !file.delete()) {
                        ret = FAILURE;
                    }
                }
            }
        }
        return ret;
    }

    private int deleteDirectories() {

        if (mIsRunning == false) {
            return FAILURE;
        }

        File dir = new File(SlideshowConstants.THUMBNAILS_DIR);
        // File.delete removes only an empty directory, which is why its contents are cleared
        // first; a folder that is already missing counts as success.
        if (!dir.exists() || dir.delete()) {

            dir = new File(SlideshowConstants.WORK_DIR);
            if (!dir.exists() || dir.delete()) {
                return SUCCESS;

            } else {
                return FAILURE;
            }
        } else {
            return FAILURE;
        }
    }

    private int deleteDatabase() {

        if (mIsRunning == false) {
            return FAILURE;
        }

        // Resolved inside the app's own database folder; a missing file counts as success.
        File db = mContext.getDatabasePath(SlideshowConstants.LEGACY_DATABASE_NAME);
        if (!db.exists() || db.delete()) {
            return SUCCESS;

        } else {
            return FAILURE;
        }
    }
}
