/*
 * Static UI helpers: one shared toast for messages, package manager checks on whether an intent
 * can be handled, and device traits read from resources or the view configuration. Every public
 * method rejects null arguments with IllegalArgumentException before doing any work. The only
 * state is the toast kept across calls.
 */
package com.velnenor.musicslideshow.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.velnenor.musicslideshow.R;

import java.util.List;

/**
 * Utility class for Music Slideshow.
 *
 */
public class SlideshowUtil {

    /**
     * Created once from the first context passed in and reused afterwards, so a new message
     * replaces the text of the same toast instead of queuing another toast.
     */
    private static Toast sToast = null;

    /**
     * Private constructor. Do not construct.
     */
    private SlideshowUtil() {
    }

    /**
     * To show toast.
     * @param context The Activity context.
     * @param text Message what to show.
     *
     * @exception IllegalArgumentException If the context or the text is null.
     */
    public static void showToast(final Context context, final String text) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (text == null) {
            throw new IllegalArgumentException("text is null");
        }

        if (sToast == null) {
            // Made with empty text only to obtain the instance; the real text is set on every call
            // just below, and LENGTH_LONG applies to all later messages. The static toast keeps
            // the application context, not an activity.
            sToast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_LONG);
        }

        sToast.setText(text);
        sToast.show();

    }

    /**
     * This API checks that there is target activity to handle the intent on the device or not.
     *
     * @param context The Activity context.
     * @param intent The intent what to check.
     * @return Return true if there is activity to handle the intent, otherwise return false.
     *
     * @exception IllegalArgumentException If the context or the intent is null.
     */
    public static boolean isTargetIntentAvailable(final Context context, final Intent intent) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }

        final PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity could launch.
        final List<ResolveInfo> list = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // A null list is treated the same as an empty one.
        return (list != null && 0 < list.size());
    }

    /**
     * This API checks target service component is enable or not.
     *
     * @param context The Activity context.
     * @param intent The intent what to check.
     * @return Return true if there is enable service to handle the intent, otherwise return false.
     *
     * @exception IllegalArgumentException If the context or the intent is null.
     */
    public static boolean isTargetServiceEnable(final Context context, final Intent intent) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }

        final PackageManager pm = context.getPackageManager();
        // GET_META_DATA only adds each service's meta-data to the results; the answer depends only
        // on whether anything resolved.
        final List<ResolveInfo> list = pm.queryIntentServices(intent,
                PackageManager.GET_META_DATA);

        return (list != null && 0 < list.size());
    }

    /**
     * To check device is tablet or not.
     *
     * @param context Activity context
     * @return Return true If Tablet, else return false.
     *
     * @exception IllegalArgumentException If the context is null.
     */
    public static boolean isTablet(final Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // The answer comes from a boolean resource, not from measuring the screen, so it follows
        // whichever resource variant the current configuration selects.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * To check activity has navigation bar or not.
     *
     * @param context Activity context
     * @return Return true If Activity has navigation bar, else return false.
     *
     * @exception IllegalArgumentException If the context is null.
     */
    public static boolean hasNavigationBar(final Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Inferred rather than measured: a device without a permanent menu key is assumed to show
        // an on-screen navigation bar.
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

}
