/*
 * Builds a FirstImageDecodeTask and applies all three of its parameter groups in one call, so
 * callers outside the package never use the package-private constructor or setParam methods.
 */
package com.velnenor.musicslideshow.database.firstimage;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

public class TaskFactory {

    /**
     * The class offers only the static factory.
     */
    private TaskFactory(){}

    /**
     * get FirstImageDecodeTask Instance function
     * 
     * @param context
     * @return FirstImageDecodeTask instance
     * @throws IllegalArgumentException
     *             if the context is null.
     * @throws IllegalArgumentException
     *             if the Listener is null.
     */
    public static FirstImageDecodeTask getInstance(Context context, int orientation,
            ArrayList<Uri> folders, boolean enableSubFolder,
            ArrayList<Long> sortedImageIdList, boolean isStartFromSelectMode,
            Uri startImage, int order,
            FirstImageDecodeTask.Listener listener) {
        // Only the context and the listener are checked. Null folders, a null id list or a null
        // start image are passed through as they are.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        FirstImageDecodeTask task = new FirstImageDecodeTask(context,orientation,order,listener);
        task.setParam(folders, enableSubFolder);
        task.setParam(startImage);
        task.setParam(isStartFromSelectMode, sortedImageIdList);
        return task;
    }
}
