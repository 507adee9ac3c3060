/*
 * Host stand-in for the Photo Analyzer app (package com.velnenor.photoanalyzer), which the app
 * talks to but which can't be had here: its image-extra provider (table imagesinfo), its setting
 * provider (one row), its analysis service and its two setting screens. The service turns the
 * MediaStore images into imagesinfo rows whose meta_data blob carries the image size, from which
 * the native framing stand-in works out a frame. While the setting row has photo analysis off,
 * the service analyses nothing.
 */
package stubs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

import java.nio.ByteBuffer;

public final class PhotoAnalyzerStub {
    public static final String PACKAGE = "com.velnenor.photoanalyzer";

    public static final String ACTION_ANALYSIS =
            "com.velnenor.photoanalyzer.intent.action.REQUEST_PHOTO_ANALYSIS";

    public static final String SERVICE = "com.velnenor.photoanalyzer.service.PhotoAnalyzerService";

    /** Tag at the start of each meta_data blob: width and height follow as big-endian ints. */
    public static final int META_MAGIC = 0x51535331;

    private PhotoAnalyzerStub() {
    }

    /** The image-extra provider: one imagesinfo row per analysed image. */
    public static class ImageExtraProvider extends SqlProvider {
        @Override
        protected String[] schema() {
            return new String[] {"CREATE TABLE imagesinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " image_id INTEGER, _data TEXT, date_modified INTEGER, datetaken INTEGER,"
                    + " latitude DOUBLE, longitude DOUBLE, orientation INTEGER, meta_data BLOB,"
                    + " storage_id INTEGER)"};
        }

        @Override
        protected String[] target(Uri uri) {
            return new String[] {"imagesinfo", null};
        }
    }

    /** The setting provider: one row; a fresh install is "first time" with analysis enabled. */
    public static class SettingProvider extends SqlProvider {
        @Override
        public boolean onCreate() {
            super.onCreate();
            ContentValues v = new ContentValues();
            v.put(SettingStore.SettingColumns.PHOTO_ANALYSIS_FIRST_TIME, SettingStore.Setting.TRUE);
            v.put(SettingStore.SettingColumns.PHOTO_ANALYSIS_ENABLE, SettingStore.Setting.TRUE);
            v.put(SettingStore.SettingColumns.FACE_ANALYSIS_FIRST_TIME, SettingStore.Setting.TRUE);
            v.put(SettingStore.SettingColumns.FACE_ANALYSIS_ENABLE, SettingStore.Setting.TRUE);
            insert(SettingStore.Setting.CONTENT_URI, v);
            return true;
        }

        @Override
        protected String[] schema() {
            return new String[] {"CREATE TABLE setting (_id INTEGER PRIMARY KEY,"
                    + " photo_analysis_first_time INTEGER, photo_analysis_enable INTEGER,"
                    + " face_analysis_first_time INTEGER, face_analysis_enable INTEGER)"};
        }

        @Override
        protected String[] target(Uri uri) {
            return new String[] {"setting", null};
        }
    }

    /** Sets one column of the setting row, as the analyzer's setting screens do. */
    public static void setSetting(Context context, String column, boolean value) {
        ContentValues v = new ContentValues();
        v.put(column, value ? SettingStore.Setting.TRUE : SettingStore.Setting.FALSE);
        context.getContentResolver().update(SettingStore.Setting.CONTENT_URI, v, null, null);
    }

    /** The answer of the first-time screen: accepting it ends the first time. */
    public static int answerFirstTime(Context context, boolean accept) {
        if (accept) {
            setSetting(context, SettingStore.SettingColumns.PHOTO_ANALYSIS_FIRST_TIME, false);
            return Activity.RESULT_OK;
        }
        return Activity.RESULT_FIRST_USER;
    }

    /**
     * The analysis service's work: one imagesinfo row for each MediaStore image not analysed yet,
     * none while photo analysis is off in the setting row.
     * @return the number of rows written
     */
    public static int analyze(Context context) {
        int written = 0;
        Cursor setting = context.getContentResolver().query(SettingStore.Setting.CONTENT_URI,
                new String[] {SettingStore.SettingColumns.PHOTO_ANALYSIS_ENABLE}, null, null, null);
        boolean enabled = setting != null && setting.moveToFirst()
                && setting.getInt(0) == SettingStore.Setting.TRUE;
        if (setting != null) {
            setting.close();
        }
        if (!enabled) {
            return 0;
        }
        Cursor images = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        while (images != null && images.moveToNext()) {
            long id = images.getLong(images.getColumnIndexOrThrow("_id"));
            Cursor done = context.getContentResolver().query(
                    ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                    "image_id = ?", new String[] {Long.toString(id)}, null);
            boolean analysed = done != null && done.getCount() > 0;
            if (done != null) {
                done.close();
            }
            String path = images.getString(images.getColumnIndexOrThrow("_data"));
            int orientation = images.getInt(images.getColumnIndexOrThrow("orientation"));
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, size);
            if (analysed || size.outWidth <= 0) {
                continue;
            }
            boolean turned = orientation == 90 || orientation == 270;
            ContentValues v = new ContentValues();
            v.put("image_id", id);
            v.put("_data", path);
            for (String c : new String[] {"date_modified", "datetaken", "orientation"}) {
                v.put(c, images.getLong(images.getColumnIndexOrThrow(c)));
            }
            for (String c : new String[] {"latitude", "longitude"}) {
                v.put(c, images.getDouble(images.getColumnIndexOrThrow(c)));
            }
            v.put("meta_data", ByteBuffer.allocate(32).putInt(META_MAGIC)
                    .putInt(turned ? size.outHeight : size.outWidth)
                    .putInt(turned ? size.outWidth : size.outHeight).array());
            v.put("storage_id", 0);
            context.getContentResolver().insert(ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI, v);
            written++;
        }
        if (images != null) {
            images.close();
        }
        return written;
    }
}
