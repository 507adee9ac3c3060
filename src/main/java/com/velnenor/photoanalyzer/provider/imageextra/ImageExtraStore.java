/*
 * Builds content URIs and column names for the provider under AUTHORITY. Every URI is
 * CONTENT_AUTHORITY_SLASH followed by a volume segment and a table segment. Columns reuse
 * MediaStore image names and add three of their own.
 */
package com.velnenor.photoanalyzer.provider.imageextra;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;

public class ImageExtraStore {

    public static final String AUTHORITY = "com.velnenor.photoanalyzer.provider.imageextra";
    public static final String MEDIAEXTRA_SCANNER_VOLUME = "volume";
    public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    /**
     * The shared fields carry MediaStore's own strings, so a projection written for MediaStore
     * images matches these names.
     */
    public interface ImagesInfoColumns extends BaseColumns {
        public static final String DATA = ImageColumns.DATA;
        public static final String _ID = ImageColumns._ID;
        public static final String DATE_MODIFIED = MediaColumns.DATE_MODIFIED;
        public static final String DATE_TAKEN = ImageColumns.DATE_TAKEN;
        public static final String LATITUDE = ImageColumns.LATITUDE;
        public static final String LONGITUDE = ImageColumns.LONGITUDE;
        public static final String ORIENTATION = ImageColumns.ORIENTATION;
        public static final String IMAGE_ID = "image_id";
        public static final String META_DATA = "meta_data";
        public static final String STORAGE_ID = "storage_id";
    }

    public static class ImagesInfo implements ImagesInfoColumns {
        /**
         * Both URIs are built once, at class initialisation, through getContentUri.
         */
        public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");
        public static final Uri INTERNAL_CONTENT_URI = getContentUri("internal");

        public static Uri getContentUri(String volumeName) {
            // The volume name is concatenated as given, so a null argument becomes the literal
            // segment "null".
            return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/" + "imagesinfo");
        }
    }

    public static Uri getMediaExtraScannerUri() {
        // The volume segment is fixed to "none", unlike the per-volume imagesinfo URIs.
        return Uri.parse(CONTENT_AUTHORITY_SLASH + "none"
                + "/" + "mediaextra_scanner");
    }

}
