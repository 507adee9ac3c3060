/*
 * Defines the setting provider's authority, the URI of its single setting table and the table's
 * four column names, along with the integers that stand for true and false.
 */
package com.velnenor.photoanalyzer.provider.setting;

import android.net.Uri;

public class SettingStore {

    public static final String AUTHORITY = "com.velnenor.photoanalyzer.provider.setting";
    public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    /**
     * Column names of the setting table.
     */
    public interface SettingColumns {
        public static final String PHOTO_ANALYSIS_FIRST_TIME = "photo_analysis_first_time";
        public static final String PHOTO_ANALYSIS_ENABLE = "photo_analysis_enable";
        public static final String FACE_ANALYSIS_FIRST_TIME = "face_analysis_first_time";
        public static final String FACE_ANALYSIS_ENABLE = "face_analysis_enable";
    }

    /**
     * Gives access to the setting URI.
     */
    public static class Setting implements SettingColumns {

        public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "setting");

        public static final int TRUE = 1;
        /**
         * FALSE is -1, not 0, so a stored 0 matches neither constant.
         */
        public static final int FALSE = -1;

        /**
         * This class cannot be instantiated.
         */
        private Setting() {
        }
    }

    /**
     * This class cannot be instantiated.
     */
    private SettingStore() {
    }

}
