/*
 * Static helper over the shared EasyTracker instance: each method fetches the tracker and forwards
 * a page view, an event, an activity start or stop, or a custom variable. For an activity,
 * setContext runs first, handing the tracker its context and filling custom variable slots 1 and 2
 * with the app version and platform build; trackLaunchParameter fills slot 3. Methods that take a
 * context are gated by isTrackingEnable, while trackEvent, trackVersion and trackBuild call the
 * tracker directly. The nested enums supply the three values that make up a page name.
 */
package com.velnenor.musicslideshow.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.velnenor.musicslideshow.utils.SlideShowConfig;

/**
 * Util class for Google analytics
 */
public class TrackingUtil {

    private static final String TAG = "TrackingUtil";

    private static final String BUILD_NAME = "build";
    /**
     * Slot numbers passed to setCustomVar: 1 for version, 2 for build, 3 for launch parameters.
     */
    private static final int CUSTOM_VAR_IND_1 = 1;
    private static final int CUSTOM_VAR_IND_2 = 2;
    private static final int CUSTOM_VAR_IND_3 = 3;
    private static final String LAUNCH_PARAM = "LaunchParam";
    /**
     * Passed as the scope argument of every setCustomVar call in this class.
     */
    private static final int SCOPE_SESSION = 2;
    private static final String VERSION_NAME = "version";

    /**
     * Strings exposed for callers building events and launch parameters; nothing in this class
     * reads them.
     */
    public static final String EVENT_CATEGORY_FACE_DETECT_FIRST_DIALOG = "faceDetectFirstDialog";
    public static final String PARAM_ON = "On";
    public static final String PARAM_OFF = "Off";
    public static final String EVENT_ACTION_TAPPED = "tapped";

    public static final String DATE_ORDER = "Date";
    public static final String REVERSE_DATE_ORDER = "Reverse";

    public static final String EVENT_CATEGORY_CHANGE_PA_SETTING = "changePaSetting";
    public static final String EVENT_ACTION_CANCELLED = "cancelled";
    public static final String EVENT_ACTION_CHANGE_TO_ENABLE = "disable -> enable";
    public static final String EVENT_ACTION_CHANGE_TO_DISABLE = "enable -> disable";

    public static final String EVENT_CATEGORY_VOLUME_ICON = "volumeIcon";

    /**
     * Private constructor, since the class holds only static members.
     */
    private TrackingUtil() {
    }

    /**
     * Tracks the page name set as theme - music - folder
     *
     * @param context The context
     * @param musicVal music type
     * @param themeVal theme type
     * @param folderVal folder type
     */
    public static void trackPage(Context context, MusicValue musicVal, ThemeValue themeVal,
            FolderValue folderVal) {
        if (isTrackingEnable(context)) {
            EasyTracker easyTracker = EasyTracker.getTracker();
            // The readable labels are joined: ZOOM_GRID, TRACK and FOLDER_CAMERA give
            // "zoom and grid - track - CAMERA ALBUMS".
            easyTracker.trackPageView(themeVal.getValue() + " - " + musicVal.getValue() + " - "
                    + folderVal.getValue());
        }
    }

    /**
     * Tracks the launch parameter
     *
     * @param context The context
     * @param openingFrom Opening From
     * @param openingSlideshow Opening Slideshow
     * @param selectSetting Select Setting
     * @param autoPlay Autoplay
     * @param startImage Start Image
     * @param orderBy Order By
     * @param selectFolder Select Folder
     */
    public static void trackLaunchParameter(Context context, String openingFrom,
            String openingSlideshow, String selectSetting, String autoPlay, String startImage,
            String orderBy, String selectFolder) {
        if (isTrackingEnable(context)) {
            // Seven values joined with "/" in parameter order, for example "a/b/c/d/e/f/g"; a null
            // argument becomes the text "null".
            String val = openingFrom + "/" + openingSlideshow + "/" + selectSetting + "/"
                    + autoPlay + "/" + startImage + "/" + orderBy + "/" + selectFolder;
            EasyTracker easyTracker = EasyTracker.getTracker();
            // Stored as a session-scoped custom variable in slot 3 under the key "LaunchParam".
            easyTracker.setCustomVar(CUSTOM_VAR_IND_3, LAUNCH_PARAM, val, SCOPE_SESSION);
        }
    }

    /**
     * Sets the context and tracks version and build
     *
     * @param context The context
     */
    public static void setContext(Context context) {
        if (isTrackingEnable(context)) {
            // Fallback that stays in place when the package lookup throws.
            String versionName = "unknown";

            try {
                // Flags 0 requests basic package info, which is enough for versionName.
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                versionName = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            EasyTracker easyTracker = EasyTracker.getTracker();
            // The tracker needs this context before trackActivityStart can report anything.
            easyTracker.setContext(context);
            trackVersion(versionName);
            // Build.ID is the platform's build identifier string.
            trackBuild(Build.ID);
        }
    }

    /**
     * Check whether the tracking is enabled or not
     *
     * @param context The context
     * @return true: enable, false: disable
     */
    public static boolean isTrackingEnable(Context context) {
        // TRACKING_ENABLED is true, so every guarded call in this class reaches the tracker.
        return SlideShowConfig.TRACKING_ENABLED;
    }

    /**
     * Tracks the start of the activity
     *
     * @param context The context
     */
    static void trackActivityStart(Activity context) {
        // Package-private; called from TrackedActivity.onStart.
        if (isTrackingEnable(context)) {
            EasyTracker easyTracker = EasyTracker.getTracker();
            easyTracker.trackActivityStart(context);
        }
    }

    /**
     * Tracks the stop of the activity
     *
     * @param context The context
     */
    static void trackActivityStop(Activity context) {
        // Package-private; called from TrackedActivity.onStop.
        if (isTrackingEnable(context)) {
            EasyTracker easyTracker = EasyTracker.getTracker();
            easyTracker.trackActivityStop(context);
        }
    }

    /**
     * Tracks the retaining of the non-configuration instance
     *
     * @param context The context
     */
    static void trackRetainNonConfigurationInstance(Context context) {
        if (isTrackingEnable(context)) {
            EasyTracker easyTracker = EasyTracker.getTracker();
            // The context is used only for the enable check; the tracker call itself takes no
            // argument.
            easyTracker.trackActivityRetainNonConfigurationInstance();
        }
    }

    /**
     * Tracks the version name
     *
     * @param version The version name
     */
    private static void trackVersion(String version) {
        EasyTracker easyTracker = EasyTracker.getTracker();
        // Session-scoped custom variable in slot 1.
        easyTracker.setCustomVar(CUSTOM_VAR_IND_1, VERSION_NAME, version, SCOPE_SESSION);
    }

    /**
     * Tracks the build
     *
     * @param buildId The build id
     */
    private static void trackBuild(String buildId) {
        EasyTracker easyTracker = EasyTracker.getTracker();
        easyTracker.setCustomVar(CUSTOM_VAR_IND_2, BUILD_NAME, buildId, SCOPE_SESSION);
    }

    public static void trackEvent(String category, String action, String label, int value) {
        EasyTracker easyTracker = EasyTracker.getTracker();
        // Unlike the methods that take a context, this sends the event with no isTrackingEnable
        // check.
        easyTracker.trackEvent(category, action, label, value);
    }

    /*
     * Theme value
     */
    public enum ThemeValue {
        /**
         * Each constant carries a readable label returned by getValue; toString still yields the
         * constant name.
         */
        ZOOM_GRID("zoom and grid"),
        SPIN_FLIP("spin and flip"),
        THREE_D("3D frames"),
        FADE("fade"),
        OTHER("other");

        /**
         * Set once by the constructor, so the null initializer is always overwritten.
         */
        private String mValue = null;

        private ThemeValue(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return this.mValue;
        }
    };

    /*
     * Music value
     */
    public enum MusicValue {
        TRACK("track"),
        PLAYLIST("playlist"),
        PRESET("preset"),
        OTHER("other");

        private String mValue = null;

        private MusicValue(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return this.mValue;
        }
    };

    /*
     * Folder value
     */
    public enum FolderValue {
        /**
         * Labels are the strings getValue returns, kept exactly as written.
         */
        FOLDER_CAMERA("CAMERA ALBUMS"),
        FOLDER_OWN("sensme-slideshow"),
        OTHER("other");

        private String mValue = null;

        private FolderValue(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return this.mValue;
        }
    };

}
