/*
 * Stand-in for Google Analytics' EasyTracker, which can't be had here. It keeps only the members
 * that TrackingUtil calls and sends nothing: each tracked item is logged under the tag
 * "EasyTracker", so a run shows what was tracked.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";

    private static final EasyTracker sTracker = new EasyTracker();

    public static EasyTracker getTracker() {
        return sTracker;
    }

    public void setContext(Context context) {
        // the real tracker dispatches through the context; this one sends nothing
    }

    public void trackPageView(String page) {
        track("page " + page);
    }

    public void setCustomVar(int index, String name, String value, int scope) {
        track("var " + index + " " + name + "=" + value + " scope " + scope);
    }

    public void trackActivityStart(Activity activity) {
        track("start " + activity.getClass().getSimpleName());
    }

    public void trackActivityStop(Activity activity) {
        track("stop " + activity.getClass().getSimpleName());
    }

    public void trackActivityRetainNonConfigurationInstance() {
        track("retain");
    }

    public void trackEvent(String category, String action, String label, int value) {
        track("event " + category + "/" + action + "/" + label + "/" + value);
    }

    private void track(String item) {
        Log.i(TAG, item);
    }
}
