/*
 * Static helpers that run delete, query and insert calls against the ImageExtraStore images-info
 * URI. Every query uses the same seven-column projection. Each method catches
 * UnsupportedOperationException, logs it and returns 0 or null instead of throwing, so callers
 * must check for a null cursor and close any cursor they receive. getImageExtraCount builds a LIKE
 * filter from folder URIs and counts rows through getImageExtraCursor. getOrientation
 * reads a single orientation value directly.
 */
package com.velnenor.musicslideshow.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;

import java.util.ArrayList;

/*
 * Wraps access to ImageExtra content provider. 
 */
public class ImageExtraManager {
    private static final String TAG = "[Music-Slideshow] ImageExtraManager";

    // Get access to images extra table
    private static final String[] PROJECTION_IMAGES_EXTRA = new String[] {
            ImageExtraStore.ImagesInfo.IMAGE_ID,
            ImageExtraStore.ImagesInfo.DATA,
            ImageExtraStore.ImagesInfo.DATE_MODIFIED,
            ImageExtraStore.ImagesInfo.DATE_TAKEN,
            ImageExtraStore.ImagesInfo.LATITUDE,
            ImageExtraStore.ImagesInfo.LONGITUDE,
            ImageExtraStore.ImagesInfo.META_DATA};

    /**
     * Delete records belongs to the image specified
     * 
     * @param cr ContentResolver
     * @param imageId The image id to delete
     * @return The number of deleted records.
     */
    public static final int deleteImages(ContentResolver cr, long imageId) {
        // The id is a long, so concatenating it gives a numeric literal: 42 becomes "image_id =
        // 42".
        String where = ImageExtraStore.ImagesInfo.IMAGE_ID + " = " + imageId;

        return deleteImages(cr, where);
    }


    /**
     * Delete records that belongs to the images specified
     * 
     * @param cr ContentResolver
     * @param where Where condition
     * @return The number of deleted records.
     */
    public static final int deleteImages(ContentResolver cr, String where) {
        int result = 0;
        Uri url = ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI;

        try {
            // Selection args are always null here, so the where string must carry its values
            // inline.
            result = cr.delete(url, where, null);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, ex);
        }

        return result;
    }


    /**
     * Get all images extra records
     * 
     * @param cr ContentResolver
     * @return Cursor All the image extra recodes .
     */
    public static final Cursor getImageExtraCursor(ContentResolver cr) {
        Cursor result = null;
        Uri uri = ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI;

        try {
            // Passes no selection and no sort, so this asks for every row in the provider's
            // default order.
            result = query(cr, uri, PROJECTION_IMAGES_EXTRA, null, null, null);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, ex);
        }

        return result;
    }


    /**
     * Get all images extra records that satisfy the where condition.
     * 
     * @param cr ContentResolver
     * @param where Where condition
     * @param selectionArgs Arguments of the where condition
     * @return Cursor All the image extra recodes .
     */
    public static final Cursor getImageExtraCursor(ContentResolver cr, String where,
            String[] selectionArgs) {
        Cursor result = null;
        Uri uri = ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI;

        try {
            result = query(cr, uri, PROJECTION_IMAGES_EXTRA, where, selectionArgs, null);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, ex);
        }

        return result;
    }

    /**
     * Get number of all records that belong to the given folders
     * 
     * @param cr ContentResolver
     * @param imageFolders Folders to count images in
     * @param includeSubfolders Whether images in subfolders are counted
     * @return long The number of records.
     */
    public static final long getImageExtraCount(ContentResolver cr,
            ArrayList<Uri> imageFolders, boolean includeSubfolders) {
        // Counted as an int and widened to the long return type; the value comes from
        // Cursor.getCount.
        int result = 0;
        Cursor cur = null;
        // create condition string from folders
            String condition = null;
            // A null list leaves condition null, so the query has no filter and counts every row.
            if (imageFolders != null) {
                for (Uri folder : imageFolders) {
                    String fDir = folder.toString().trim();
                    // Entries that are blank after trimming are skipped and add nothing to the
                    // filter.
                    if (fDir.length() > 0) {
                        // quotes are doubled so the path stays inside the SQL literal
                        String escaped = folder.toString().replace("'", "''");
                        // Each folder adds one parenthesised group, and groups are joined with OR.
                        // With includeSubfolders false, "/sdcard/DCIM" becomes "(_data like
                        // '/sdcard/DCIM%' AND _data not like '/sdcard/DCIM%/%' )".
                        if (condition != null) {
                            condition += " OR (_data like '" + escaped + "%'";
                        } else {
                            condition = "(_data like '" + escaped + "%'";
                        }
                        if (!includeSubfolders) {
                            condition += " AND _data not like '" + escaped + "%/%' ";
                        }
                        condition += ")";
                    }
                }
            }

            // Values are already inlined in the condition, so selectionArgs is null.
            cur = getImageExtraCursor(cr, condition, null);

        if (cur != null) {
            // The cursor is closed right after counting; a null cursor from a failed query gives
            // 0.
            result = cur.getCount();
        
            cur.close();
        }
        return result;
    }

    /**
     * Get all images extra records that satisfy the where condition, sorted
     * in the given order.
     * 
     * @param cr ContentResolver
     * @param where Where condition
     * @param selectionArgs Arguments of the where condition
     * @param order Sort order, can be ascending or descending
     * @return Cursor All the image extra recodes .
     */
    public static final Cursor getImageExtraCursor(ContentResolver cr, String where,
            String[] selectionArgs, String order) {
        Cursor result = null;
        Uri uri = ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI;

        try {
            // order is passed straight through as the sort clause; null leaves the provider's
            // default order.
            result = query(cr, uri, PROJECTION_IMAGES_EXTRA, where, selectionArgs, order);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, ex);
        }

        return result;
    }

    /**
     * Insert images records
     * 
     * @param cr ContentResolver
     * @return The new URI of the inserted record
     */
    public static final Uri insertImages(ContentResolver cr, ContentValues values) {
        Uri result = null;
        Uri url = ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI;
        try {
            // result stays null if the provider rejects the insert.
            result = cr.insert(url, values);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, ex);
        }
        return result;
    }

    /**
     * Returns the orientation int for imageId. The id is bound through a ?
     * argument, and 0 comes back when there is no cursor, no matching row or no orientation
     * column.
     */
    public static int getOrientation(ContentResolver cr, long imageId) {
        final String[] projection = {
                ImageExtraStore.ImagesInfo.ORIENTATION
        };
        final String selection = ImageExtraStore.ImagesInfo.IMAGE_ID + "=?";

        int ret = 0;

        Cursor cursor = null;
        try {

            cursor = cr.query(
                    ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI
                    , projection
                    , selection
                    , new String[] { Long.toString(imageId) }
                    , null );

            if( cursor == null ) {

                return ret;
            }

            // Only the first matching row is read; any further rows are ignored.
            if ( !cursor.moveToFirst() ) {

                return ret;
            }

            int column = cursor.getColumnIndex( ImageExtraStore.ImagesInfo.ORIENTATION );
            if(column == -1) {
                return ret;
            }

            ret = cursor.getInt( column );

        } catch( UnsupportedOperationException e ) {

            Log.w(TAG, e);
        } finally {

            // The finally block also runs on the early returns above, so the cursor is closed on
            // every path.
            if( cursor != null ) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Returns null instead of throwing when cr is null or the provider refuses the query, which
     * lets the public callers pass the result on unchanged.
     */
    private static final Cursor query(ContentResolver cr
            , Uri uri
            , String[] projection
            , String selection
            , String[] selectArgs
            , String sort) {

        Cursor c = null;
        if (cr != null) {
            try {
                c = cr.query(uri, projection, selection, selectArgs, sort);
            } catch (UnsupportedOperationException ex) {
                Log.w(TAG, ex);
            }
        }

        return c;
    }
}
