/*
 * Decides whether a music track has an accompanying smfmf file by requiring two signals. First,
 * the media extra provider must be able to open a stream for the track's audio id. Second, a file
 * must exist at the path derived from the music file path under external storage. getSmfmfPath
 * builds that path, and the private overloads each test one of the two signals.
 */
package com.velnenor.musicslideshow.utils;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.sonyericsson.mediaextra.provider.MediaExtraStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets smfmf file paths for music and checks whether they exist.
 *
 */
public class SmfmfPathGetter {
    private static final String TAG = "[Music-Slideshow] SmfmfPathGetter";

    /**
     * No leading or trailing slash: getSmfmfPath adds the slash before this folder and expects the
     * music path to supply the one after it.
     */
    private static final String SMFMF_FILE_FOLDER =
        "Android/data/com.sonyericsson.mediaextra.provider/smfmf";

    /**
     * Gets smfmf file path of specific music.
     * @param musicFilePath
     *                  The path of the music file.
     * @return
     *                  The path of smfmf file.
     */
    public static String getSmfmfPath(final String musicFilePath) {
        String extPath = Environment.getExternalStorageDirectory().
            getAbsolutePath();
        StringBuffer buffer = new StringBuffer();
        buffer.append(extPath);
        buffer.append("/");
        buffer.append(SMFMF_FILE_FOLDER);
        // Appended directly, so musicFilePath should start with "/": "/Music/a.mp3" gives
        // "<storage>/Android/data/com.sonyericsson.mediaextra.provider/smfmf/Music/a.mp3.smfmf".
        buffer.append(musicFilePath);
        buffer.append(".smfmf");
        return buffer.toString();
    }

    /**
     * Get the specific music has smfmf or not.
     * @param context
     *              The context which you want to use.
     * @param audioid
     *              The audioid of music.
     * @param musicPath
     *              The music path which you want to check.
     * @return true if music has smfmf, otherwise false.
     */
    public static boolean hasSmfmf(Context context, long audioid, String musicPath) {
        boolean hasSmfmf = false;
        // The provider is checked first and && short-circuits, so the file system is checked only
        // when the provider opens a stream.
        if (hasSmfmf(context, audioid) && hasSmfmf(musicPath)) {
            hasSmfmf = true;
        }
        return hasSmfmf;
    }

    /**
     * Check if smfmf for specific music is existing.
     *
     * @param musicFilePath
     *              The music path which you want to check.
     * @return
     *              Whether smfmf file is exist.
     */
    private static boolean hasSmfmf(final String musicFilePath) {
        boolean hasSmfmf = false;
        String smfmfPath = getSmfmfPath(musicFilePath);

        if (PaUtils.isFileExists(smfmfPath)) {
            hasSmfmf = true;
        }

        return hasSmfmf;
    }

    /**
     * Check if smfmf for specific music is existing.
     *
     * @param context
     *              The context which you want to use.
     * @param audioId
     *              Audio ID.
     * @return
     *              Whether smfmf file is exist.
     */
    private static boolean hasSmfmf(final Context context, final long audioId) {
        boolean hasSmfmf = false;
        // The audio id becomes the last path segment of the provider's content uri.
        Uri uri = ContentUris.withAppendedId(MediaExtraStore.SmfmfInfo.EXTERNAL_CONTENT_URI, audioId);
        try {
            // Opening the stream is itself the existence test; a FileNotFoundException or a null
            // stream both mean no smfmf.
            InputStream is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                return hasSmfmf;
            }
            try {
                // Nothing is read; the stream is closed at once, and a close failure does not
                // change the answer.
                is.close();
            } catch (IOException e) {
                // Nothing to do if failed to close the stream.
            }
            hasSmfmf = true;
        } catch (FileNotFoundException e) {
            return hasSmfmf;
        }

        return hasSmfmf;
    }

}
