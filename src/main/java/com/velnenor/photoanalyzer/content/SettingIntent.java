/*
 * Declares the action strings, result codes and boolean extra keys for launching the setting
 * screens and reading what they return. A caller starts an activity with one of the two actions,
 * then in onActivityResult compares the result code with the two RESULT constants and reads the
 * EXTRA_SETTING booleans from the returned intent.
 */
package com.velnenor.photoanalyzer.content;

import android.app.Activity;

/**
 * This class defines constant for ACTIONS of Setting activity.
 */
public final class SettingIntent {

    /**
     * Result code in response to the ACTION_SHOW_FIRST_TIME. The user pressed Next button or
     * check-box in the pop-up.
     */
    public static final int RESULT_OK_BY_USER = Activity.RESULT_OK;

    /**
     * Result code in response to the ACTION_SHOW_FIRST_TIME. The user pressed Cancel button.
     */
    public static final int RESULT_CANCEL_BY_USER = Activity.RESULT_FIRST_USER;

    /**
     * Boolean Extra for defined ACTION. When an Intent returns from a Setting Activity,
     * this result will show the Face Recognition setting.
     */
    public static final String EXTRA_SETTING_FACE_ANALYSIS = "setting-face-analysis";

    /**
     * Boolean Extra for defined ACTION. When an Intent returns from a Setting Activity,
     * this result will show the Photo Analyzer setting.
     */
    public static final String EXTRA_SETTING_PHOTO_ANALYSIS = "setting-photo-analysis";


    /**
     * Activity Action: Show Setting For a First-Time-User.
     * This Pop-up might correspond to each function, such as Face Recognition,
     * Photo Analyzer, etc.
     * Result codes like Activity.RESULT_OK are returned in onActivityResult() methods.
     */
    public static final String ACTION_SHOW_FIRST_TIME =
            "com.velnenor.photoanalyzer.intent.action.SHOW_FIRST_TIME";

    /**
     * Activity Action: Show Setting For Configuration.
     * Result codes like Activity.RESULT_OK are returned in onActivityResult() methods.
     */
    public static final String ACTION_SHOW_CONFIGURATION_SETTING =
            "com.velnenor.photoanalyzer.intent.action.SHOW_CONFIGURATION_SETTING";

    /**
     * The private constructor means the class only holds constants and is never instantiated.
     */
    private SettingIntent() {
    }
}
