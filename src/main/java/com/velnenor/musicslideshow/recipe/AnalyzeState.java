/*
 * Stores a single analysis state code in the app's default shared preferences, so any component
 * with a Context can read it and code in this package can update it. Every write is checked
 * against the four constants.
 */
package com.velnenor.musicslideshow.recipe;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The state of photo analyze.
 * @hide
 */
public class AnalyzeState {

    private static final String TAG = "[Music-Slideshow] AnalyzeState";

    /**
     * Slideshow creator is ongoing
     * @see #getState(Context)
     */
    public static final int ONGOING = 0;

    /**
     * All photos have been analyzed.
     * @see #getState(Context)
     */
    public static final int DONE = 1;

    /**
     * SlideShowCreator#createSlideshowRecipe() is not performed due to no-memory error..
     * @see #getState(Context)
     */
    public static final int NO_MEMORY = 2;

    /**
     * SlideShowCreator#createSlideshowRecipe() is not performed due to error.
     * @see #getState(Context)
     */
    public static final int ERROR = 3;

    private static final String ANALYZE_STATE_KEY = "analyze-state";

    /**
     * Private so the class is only ever used through its static methods.
     */
    private AnalyzeState() {
    }

    /**
     * Get the state of photo analyze.
     * @param context A reference to the application context.
     * @return A state of photo analysis. When there is no call to setState(), return ONGOING.
     * @see #ONGOING
     * @see #DONE
     * @see #NO_MEMORY
     * @see #ERROR
     */
    public static int getState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is absent until the first setState, so a fresh install reads ONGOING.
        return prefs.getInt(ANALYZE_STATE_KEY, AnalyzeState.ONGOING);
    }

    private static void checkState(int state) {
        // Accepts only 0 through 3; a state of 4, for example, throws IllegalArgumentException
        // before anything is written.
        if (state == AnalyzeState.ONGOING
                || state == AnalyzeState.DONE
                || state == AnalyzeState.NO_MEMORY
                || state == AnalyzeState.ERROR) {
            return;
        }
        throw new IllegalArgumentException("unexpected analyze state : " + state);
    }

    /**
     * Set the state of photo analyze.
     * @param context A reference to the application context.
     * @param state A state of photo analysis.
     */
    static void setState(Context context, int state) {
        checkState(state);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ANALYZE_STATE_KEY, state);
        // commit writes synchronously and reports failure by returning false. That failure is only
        // logged, so the caller is not told and getState keeps returning the previous value.
        if (!editor.commit()) {
            Log.e(TAG, "failed to set analyze state");
        }
    }
}
