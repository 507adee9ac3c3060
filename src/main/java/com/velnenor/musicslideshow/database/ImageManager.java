/*
 * Static helpers over MediaStore.Images external content. Every query goes through a private query
 * method that returns null instead of throwing when the resolver or URI is missing or the provider
 * rejects the call. Methods that return a Cursor hand ownership to the caller. getFirstPath,
 * getDateTaken, getImageId and getImageCount close their cursors before returning. ImageInfo is a
 * plain holder that callers fill themselves; nothing in this class populates it.
 */
package com.velnenor.musicslideshow.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Wraps access to MediaStore.Images content provider.
 * 
 */
public class ImageManager {

    // Column list of MediaStore.Images table. Used for cursor.
    private static final String[] PROJECTION_IMAGES = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.DATE_MODIFIED};

    /**
     * Holds information of image.
     * <p>
     * This class is using internally to ImageManager database logic and reply on caller to prepare
     * the data from cursor or any other ways.
     */
    public static class ImageInfo {
        public long _id;
        public String path;
        public long dateTaken;
        public long dateModified;
        public long orientation;
        public double latitude;
        public double longitude;
    }


    /**
     * Retrieves all image recodes.
     * 
     * @param cr ContentResolver
     * @return Cursor The database result of all image records.
     */
    public static final Cursor getImageCursor(ContentResolver cr) {
        // An empty selection with no sort order asks the provider for every image row.
        return getImageCursor(cr, "", null);
    }


    /**
     * Retrieves all image recodes that satisfied the where condition and sorted
     * with sort order.
     * 
     * @param cr ContentResolver
     * @param where Where condition
     * @param sortOrder Sort order
     * @return Cursor The database result of image records retrieved.
     */
    public static final Cursor getImageCursor(ContentResolver cr, final String where,
            final String sortOrder) {
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // selectionArgs is always null, so where must embed its values as literals.
        return query(cr, uri, PROJECTION_IMAGES, where, null, sortOrder);
    }


    /**
     * Retrieves image recodes of the image specified.
     * 
     * @param cr ContentResolver
     * @param imageid Image id to retrieve
     * @return Cursor The database result of image records retrieved.
     */
    public static final Cursor getImageCursor(ContentResolver cr, final long imageid) {
        // For example, imageid 7 gives the selection "_id = 7", with no sort order.
        final String where = MediaStore.Images.Media._ID + " = " + imageid;
        return getImageCursor(cr, where, null);
    }


    /**
     * Generate an open cursor from the given uri.
     * 
     * @param cr ContentResolver
     * @param imgUri content uri
     * @return Cursor The database result of image records retrieved.
     */
    public static final Cursor getImageCursor(ContentResolver cr, final Uri imgUri) {
        // A null or blank imgUri makes query return null, not an exception.
        return query(cr, imgUri, PROJECTION_IMAGES, null, null, null);
    }

    /**
     * Returns the full path of the first image in the images list pointed by the cursor and closes
     * the cursor.
     * 
     * @param cursor Current cursor which will be closed at the end.
     * @return full path of the first image or null
     */
    private static String getFirstPath(final Cursor cursor) {
        String result = null;
        if (cursor != null) {
            // An empty cursor leaves result null, but the cursor is still closed below.
            if (cursor.moveToFirst()) {
                final int pathIndex = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                result = cursor.getString(pathIndex);
            }
            cursor.close();
        }
        return result;
    }


    /**
     * Get path of the first image in the media content pointed by media URI.
     * 
     * @param cr content resolver
     * @param mediaUri image/media URI
     * @return the path to the image retrieved from media database or null if
     *         media uri not found.
     */
    public static String getFistImagePath(ContentResolver cr, Uri mediaUri) {
        final Cursor cursor = getImageCursor(cr, mediaUri);
        // The cursor opened here is closed inside getFirstPath, so the caller has nothing to
        // release.
        return getFirstPath(cursor);
    }


    /**
     * Get Date taken of the media image pointed by Media URI
     * 
     * @param cr Media content resolver
     * @param mediaUri URI to image/video
     * @return long date taken or 0 when no such MediaUri found.
     */
    public static long getDateTaken(ContentResolver cr, final Uri mediaUri) {
        long datetaken = 0;
        final String dateTaken = MediaStore.Images.Media.DATE_TAKEN;
        // Projects only DATE_TAKEN, so the column index found below refers to that single column.
        final Cursor cursor = query(cr, mediaUri, new String[] {
                dateTaken
        }, null, null, null);
        if (cursor != null) {
            final int index = cursor
                    .getColumnIndex(dateTaken);
            // When there is no row, datetaken keeps 0, which also serves as the "not found" value.
            if (cursor.moveToFirst()) {
                datetaken = cursor.getLong(index);
            }
            cursor.close();
        }
        return datetaken;
    }


    /**
     * Get Image Id or 0 if no such MediaUri found.
     * 
     * @param cr ContentResolver
     * @param mediaUri image/media URI
     * @return the image id or 0
     */
    public static long getImageId(ContentResolver cr, final Uri mediaUri) {
        long id = 0;
        final String idName = MediaStore.Images.Media._ID;
        // Same single-column pattern as getDateTaken; id stays 0 when the URI matches nothing or
        // the query fails.
        final Cursor cursor = query(cr, mediaUri, new String[] {
                idName
        }, null, null, null);
        if (cursor != null) {
            final int index = cursor
                    .getColumnIndex(idName);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(index);
            }

            cursor.close();
        }

        return id;
    }



    /**
     * Get number of all records that belong to the given folders.
     *
     * @param cr ContentResolver
     * @return int The number of records.
     */
    public static int getImageCount(ContentResolver cr, ArrayList<Uri> imageFolders, boolean includeSubfolsers) {
        // Builds the same folder LIKE filter as ImageExtraManager.getImageExtraCount. With
        // subfolders included, "/a" and "/b" give "(_data like '/a%') OR (_data like '/b%')".
        int result = 0;
        Cursor cur = null;
        // create condition string from folders
        String condition = null;
        if (imageFolders != null) {
            for (Uri folder : imageFolders) {
                String fDir = folder.toString().trim();
                if (fDir.length() > 0) {
                    // quotes are doubled so the path stays inside the SQL literal
                    String escaped = folder.toString().replace("'", "''");
                    if (condition != null) {
                        condition += " OR (_data like '" + escaped + "%'";
                    } else {
                        condition = "(_data like '" + escaped + "%'";
                    }
                    if (!includeSubfolsers) {
                        condition += " AND _data not like '" + escaped + "%/%' ";
                    }
                    condition += ")";
                }
            }
        }
        // The sort order has no effect on the count; only getCount is read from the cursor.
        String order = MediaStore.Images.Media.DATE_TAKEN;

        cur = getImageCursor(cr, condition, order);

        if (cur != null) {
            result = cur.getCount();
            cur.close();
        }
        return result;
    }
    

    /**
     * Wraps cursor query. Using ContentResolver.query() behind.
     * 
     * @param cr ContentResolver
     * @param uri Table URI to be queried
     * @param projection Column names
     * @param selection Where string
     * @param selectArgs More where string
     * @param sort Sorting order
     * @return Cursor Database results
     */
    private static final Cursor query(final ContentResolver cr, final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectArgs, final String sort) {
        Cursor c = null;

        // A null resolver, a null URI or a URI that is blank after trimming skips the query and
        // yields null.
        if (cr != null && uri != null && uri.toString().trim().length() != 0) {
            try {
                // UnsupportedOperationException is swallowed without logging, and the method
                // returns null.
                c = cr.query(uri, projection, selection, selectArgs, sort);
            } catch (final UnsupportedOperationException ex) {
                // ignored, null is returned
            }
        }

        return c;
    }

}
