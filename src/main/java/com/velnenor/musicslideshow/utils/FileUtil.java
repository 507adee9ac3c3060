/*
 * Static path helpers built on java.io.File: splitting the directory from a path, checking and
 * creating directories, and deleting a directory tree by recursing into subdirectories when a
 * plain delete fails.
 */
package com.velnenor.musicslideshow.utils;

import java.io.File;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Get the folder which file locates from file path.
     *
     * @param path : the file path
     * @return the folder which file locates, or empty string if path has no separator
     */
    public static String getDirectory(String path) {
        String dir = "";

        {
            // Only '/' is searched. "/sdcard/pics/a.jpg" gives "/sdcard/pics"; "a.jpg" has no
            // slash and gives ""; "/a.jpg" also gives "" because the slash is at index 0. A null
            // path throws NullPointerException.
            int pos = path.lastIndexOf('/');
            if(pos >= 0) {
                dir = path.substring(0, pos);
            }
        }

        return dir;
    }

    /**
     * Checks whether the path points to a directory.
     *
     * @param path File path.
     * @return <code>true</code> if the path points to a directory else <code>false</code>.
     */
    public static boolean isDirectoryExist(String path) {
        File file = new File(path);
        return file.isDirectory();
    }

    /**
     * Create a directory.
     *
     * @param dirPath Path of directory.
     * @return <code>true</code> if directory is created successfully else <code>false</code>.
     */
    public static boolean createDirectory(String dirPath) {
        File file = new File(dirPath);
        // mkdirs also creates missing parents, and it returns false when the directory already
        // exists, so false is not always a failure.
        return file.mkdirs();
    }

    /**
     * Delete a directory.
     *
     * @param dirPath Path of directory.
     * @return <code>true</code> if directory is deleted successfully else <code>false</code>.
     */
    public static boolean forceDeleteDirectory(String dirPath) {
        boolean isDeletionSucceeded = false;
        File file = new File(dirPath);

        if (file.exists()) {
            if (file.isDirectory()) {
                // A plain delete succeeds only on an empty directory; when it fails, the children
                // are removed first.
                isDeletionSucceeded = file.delete();

                if (!isDeletionSucceeded) {
                    // listFiles returns null when the directory can't be listed, which skips
                    // straight to the result check.
                    File[] fileList = file.listFiles();

                    if (fileList != null) {
                        for (File subFile : fileList) {
                            if (subFile.isDirectory()) {
                                // The flag is overwritten by each child, so the parent is retried
                                // only when the last child handled was deleted.
                                isDeletionSucceeded = forceDeleteDirectory(subFile.getAbsolutePath());
                            } else if (subFile.isFile()) {
                                isDeletionSucceeded = subFile.delete();
                            }
                        }
                    }

                    if (isDeletionSucceeded) {
                        isDeletionSucceeded = file.delete();
                    }
                }
            } else {
                // A non-directory is deleted directly; a path that doesn't exist returns false.
                isDeletionSucceeded = file.delete();
            }
        }

        return isDeletionSucceeded;
    }
}
