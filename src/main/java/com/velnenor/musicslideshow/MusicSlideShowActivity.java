/*
 * Plays a music slideshow from launch intents, or from a default folder intent built when the
 * activity is started without an action or with the MAIN action. Playback runs in five steps. It
 * parses the intent into image source fields, asks CreateRecipeService for a recipe file and
 * receives the result by broadcast in RecipeIntentReciver. A ThumbnailCreatorThread then writes
 * thumbnails, and the recipe is handed to an XssRendererView that draws into a WebView. Renderer
 * progress is kept in mRendererState (not prepared, preparing, prepared, readying, ready, play,
 * pause, finalizing), and most play and pause decisions check it first. The mini player calls back
 * through updated(), which decides whether to create a recipe, promote a pending one or resume.
 * Lifecycle methods register and unregister receivers, mute or restore the music stream for silent
 * play, and set the keep-screen-on flag while playing unless an HDMI session is in use.
 */
package com.velnenor.musicslideshow;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.draratro.xsp.XssRecipeParser;
import com.draratro.xsp.XssRendererView;
import com.draratro.xsp.XssRendererViewListener;
import com.velnenor.musicslideshow.database.ImageExtraManager;
import com.velnenor.musicslideshow.database.ImageManager;
import com.velnenor.musicslideshow.database.firstimage.FirstImageDecodeTask;
import com.velnenor.musicslideshow.database.firstimage.TaskFactory;
import com.velnenor.musicslideshow.lib.SlideShowCreator;
import com.velnenor.musicslideshow.pkg.LegacyThumbnailCleanupTask;
import com.velnenor.musicslideshow.recipe.CreateRecipeService;
import com.velnenor.musicslideshow.recipe.CreateRecipeService.CreateRecipeRequest;
import com.velnenor.musicslideshow.recipe.CreateRecipeService.CreateRecipeResult;
import com.velnenor.musicslideshow.recipe.CreateRecipeService.CreateRecipeServiceDetailInfo;
import com.velnenor.musicslideshow.service.util.PhotoAnalyzerServiceUtil;
import com.velnenor.musicslideshow.settings.RecipeInfo;
import com.velnenor.musicslideshow.settings.SettingsInfo;
import com.velnenor.musicslideshow.settings.SettingsUtil;
import com.velnenor.musicslideshow.storageutil.StorageUtilityImp;
import com.velnenor.musicslideshow.tracker.TrackedActivity;
import com.velnenor.musicslideshow.tracker.TrackingUtil;
import com.velnenor.musicslideshow.utils.FileUtil;
import com.velnenor.musicslideshow.utils.ImageUtil;
import com.velnenor.musicslideshow.utils.PaUtils;
import com.velnenor.musicslideshow.utils.SlideShowConfig;
import com.velnenor.musicslideshow.utils.SlideshowConstants;
import com.velnenor.musicslideshow.utils.SlideshowUtil;
import com.velnenor.photoanalyzer.content.SettingIntent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This activity shows Slideshow.
 */
public class MusicSlideShowActivity extends TrackedActivity implements
        MusicSlideShowMiniPlayer.MiniPlayerObserver {

    private static final String TAG = "[Music-Slideshow] MusicSlideShowActivity";

    /**
     * Root of external storage with a trailing slash; the slideshow folder name from resources is
     * appended to it in onPrepareOptionsMenu, initSlideshowDirectoryOnCreate and
     * createImageFolder.
     */
    private static final String MOUNT_PATH_SDCARD = Environment
            .getExternalStorageDirectory().toString() + "/";

    /** Muted volume */
    private static final int VOLUME_MUTE = 0;

    /**
     * Monitor for the finalize handshake: finishSlideshow and releaseRendererView wait on it until
     * the renderer's onFinalizeFinished callback sets mFinalizeFinished and calls notifyAll.
     */
    private final Object mLock = new Object();

    /** Preference key of the application version name. */
    private static final String KEY_APPLICATION_VERION_NAME = "version_name";

    /** System UI visibility flag used while the slideshow is in full screen */
    private static final int SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION = 0x00000008;

    /** WebView instance using rendering */
    private WebView mWebView = null;

    /** ImageView instance using first view */
    private ImageView mImageView = null;

    /** FlickerWorkaroundView instance to resolve flicker problem */
    private View mFlickerWorkaround = null;

    /** ProgressBar instance to show progress status. */
    private ProgressBar mProgressBar = null;

    /** Handler for post thread. */
    private Handler mHandler = new Handler();

    /** Music title */
    private String mTitle = null;

    /** Renderer instance */
    private XssRendererView mRendererView = null;

    /** recipe file path of playing now. */
    private String mRecipePath = null;

    /** next recipe file path. (it will play next recipe file) */
    private String mPendingRecipePath = null;

    /**
     * Id of the outstanding recipe request, taken from System.currentTimeMillis() in
     * createRecipeServiceIntent. RecipeIntentReciver acts only on a result carrying the same id
     * and then resets this to 0, so 0 means no request is awaited; updated() relies on that to
     * tell an in-flight request apart.
     */
    private long mRecipeRequestId = 0;

    /**
     * Stays null when getActionBar returns none, in which case showMiniPlayer changes nothing.
     */
    private ActionBar mActionBar = null;

    /** base layout for adding action bar */
    private FrameLayout mBaseLayout = null;

    /** for adding WebView */
    private FrameLayout mWebViewLayout = null;

    /** layout for adding first view and progress bar */
    private RelativeLayout mOverlapLayout = null;

    /**
     * True from the end of onResume until onPause; the runnable queued by postPlay checks it so
     * playback never starts on an activity that has already paused.
     */
    private volatile boolean mIsActivityActive = false;

    /**
     * Set by onPause and postPause and cleared at the start of updated(); a postPlay runnable
     * still queued when it is set does nothing, so a pause that arrives after a play request wins.
     */
    private volatile boolean mIsCancel = false;

    /**
     * True when startCreateRecipe begins a fresh recipe and false for the chained recipe from
     * startCreateNextRecipe; updated() hides the mini player only in the first case.
     */
    private volatile boolean mIsFirst = true;

    /**
     * Non-null while the start animation of the first image runs; imageViewinvalidate ignores new
     * bitmaps meanwhile, and cancelAnimation hides the first image once it ends.
     */
    private Animation mStartAnim = null;

    /** music player view (control border) */
    private View mMiniPlayerView = null;

    /** music player instance for control border */
    private MusicSlideShowMiniPlayer mMiniPlayer = null;

    /** for operating music player */
    private MusicSlideShowMiniPlayer.MiniPlayerController mMiniPlayerController = null;

    /**
     * Guarded by mLock: cleared just before postFinalize and set by the renderer's
     * onFinalizeFinished callback.
     */
    private volatile boolean mFinalizeFinished = false;

    /** recreate recipe index (music) */
    private int mLastMusicIndex = 0;

    /** recreate recipe index (photo) */
    private int mLastImageIndex = 0;

    /** Settings' value of each item. */
    private SettingsInfo mSettings = null;

    /** Info of the last requested recipe */
    private RecipeInfo mRecipeInfo = null;

    /**
     * Folder URIs of the image source, each ending with "/" because getTargetImageFolder and
     * createImageFolder both add the slash. Empty means no folder source; both builders return a
     * list, so it is not null after onCreate.
     */
    private ArrayList<Uri> mImageFolders = null;

    /**
     * Whether folders are scanned recursively; changeImageFolder forces true for the camera folder
     * and false for the specific folder.
     */
    private boolean mEnableSubFolder = true;

    /**
     * MediaStore ids from the IMAGES extra, sorted by date taken; empty unless the intent carried
     * a selection.
     */
    private ArrayList<Long> mSortedImageIdList = null;

    /**
     * Set by getSortedImageIdList when the intent has a non-empty IMAGES list; it selects the
     * id-list branch in createRecipeServiceIntent when no folders are given.
     */
    private boolean mIsStartFromSelectMode = false;

    /**
     * Image the slideshow should start from; startCreateRecipe maps it to an index in
     * mSortedImageIdList and also passes it to the service.
     */
    private Uri mStartImage = null;

    /**
     * DATE_ORDER or REVERSE_DATE_ORDER from the intent, or 0 for intents of another action.
     */
    private int mImageOrder = 0;

    /**
     * When true, onResume starts playback once and clears it; onCreate and checkNewRequest also
     * skip the first image view while it is set.
     */
    private volatile boolean mAutoPlay = false;

    /**
     * Last effective launch intent, possibly the generated default; folder-setting mode and auto
     * play are read from it, and checkNewRequest compares a new intent against it before it is
     * replaced.
     */
    private Intent mLatestIntent = null;

    private BroadcastReceiver mHdmiStateReceiver = null;

    private RecipeIntentReciver mRecipeIntentReceiver = null;

    private BroadcastReceiver mHeadsetReceiver = null;

    /**
     * Two-thread pool that runs first-image decode tasks; recreated by addFirstImageView and shut
     * down in onDestroy.
     */
    private ExecutorService mExecutorService = null;

    private FirstImageDecodeTask mFirstImageDecodeTask = null;

    /**
     * Last known orientation; onConfigurationChanged rebuilds the layout only when the new value
     * differs.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * The single tracked dialog. Every show method first dismisses the previous one through
     * hideCurrentDialog, and each dismiss listener clears the field only if it still points to the
     * same dialog.
     */
    private Dialog mCurrentDialog = null;

    /**
     * State machine of the renderer; lifecycle methods, key handling and the audio focus listener
     * switch on it.
     */
    private RendererState mRendererState = new RendererState();

    private AudioManager.OnAudioFocusChangeListener mAudioFocuChangeListener = null;

    /**
     * True means paused; mirrors the mini player's play/pause state and drives the keep-screen-on
     * flag through changeKeepScreen(!mPausing).
     */
    private boolean mPausing = true;

    /**
     * While true, changeKeepScreen does nothing, so the flags set just before an HDMI session stay
     * as they are.
     */
    private boolean mHdmiConnecting = false;

    /**
     * Any press on the WebView or the first image hides the mini player and action bar; returning
     * true consumes the event so those views do not handle the touch themselves.
     */
    private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showMiniPlayer(false);
            }

            return true;
        }
    };

    /**
     * Fetched in onCreate and used by every volume getter and setter for the music stream.
     */
    private AudioManager mAudioManager;

    /**
     * A quarter of the stream's maximum volume, computed with integer division at the end of
     * onCreate (a maximum of 15 gives 3); used when unmuting with no saved volume.
     */
    private int mAudioVolumeForGoodUX = VOLUME_MUTE;

    /**
     * Volume captured before this activity mutes the stream, restored when silent play ends in
     * onPause, on audio focus loss or from the volume action button.
     */
    private int mAudioVolumeToBeResumed = VOLUME_MUTE;

    /**
     * Once the user changes the volume, silent play no longer mutes on resume nor restores on
     * pause.
     */
    private boolean mIsVolumeChangedByUser = false;

    /**
     * True while the stream is muted on behalf of silent play or the volume button.
     */
    private boolean mSilentPlay = false;

    /**
     * Set in onCreateOptionsMenu; setVolumeIcon does nothing while it is still null.
     */
    Menu mMenu;

    VolumeChangedBroadcastReceiver mVolumeChangedReceiver = null;

    /**
     * Photo analysis setting snapshotted before opening its settings screen, compared with the new
     * value in onActivityResult.
     */
    private boolean mIsPhotoAnalysisEnable = false;

    private LegacyThumbnailCleanupTask mLegacyThumbnailCleanupTask = null;

    /**
     * When the legacy thumbnail cleanup completes, stores the current version name so
     * deleteOldThumbnails, which runs only while the stored value is the default "0", does not
     * start the cleanup again.
     */
    private LegacyThumbnailCleanupTask.Listener mListener = new LegacyThumbnailCleanupTask.Listener() {
        @Override
        public void onComplete() {
            // Posted to the main handler, so the preference write runs on the main thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    final PackageInfo packageInfo;
                    // If the package info cannot be read, nothing is stored and the cleanup runs
                    // again on the next resume.
                    try {
                        packageInfo = getPackageManager().getPackageInfo(
                                getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.w(TAG, "packag name is unavailable");
                        return;
                    }

                    final String currentVersionName = packageInfo.versionName;
                    final SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(KEY_APPLICATION_VERION_NAME,
                            currentVersionName);
                    // commit() writes synchronously and returns false on failure; a failed write
                    // only logs.
                    if (!editor.commit()) {
                        Log.w(TAG, "cannot commit to sharedpreference");
                    }

                }
            });
        }
    };

    /**
     * Set by checkNewRequest when a new intent changes the image source, order, start image or
     * auto play; updated() then discards existing recipe files and requests a new recipe.
     */
    boolean mNewRequest = false;

    /**
     * When true, the next ThumbnailCreatorThread wipes the thumbnail directory before creating
     * thumbnails, then clears this flag; set whenever the image source changes.
     */
    private boolean mShallRemoveThumbnail = true;

    /**
     * Thumbnail thread of the latest recipe; stopped and joined before a new one starts and in
     * onDestroy.
     */
    private ThumbnailCreatorThread mLastThread = null;

    /**
     * Handles a relaunch of the running activity: the new intent is compared with the current one,
     * the image folders may be reloaded from settings, and the volume state is reset for the new
     * launch.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        Intent intent = newIntent;

        // An intent with no action, or the MAIN action, is replaced by the default folder-mode
        // intent, so a launcher start behaves like a folder slideshow.
        if (intent.getAction() == null
                || intent.getAction().equals(Intent.ACTION_MAIN)) {
            intent = createSmartConnectModeIntent();
        }

        // Must run before mLatestIntent is replaced, because checkNewRequest reads the previous
        // intent's extras for comparison.
        checkNewRequest(intent);

        boolean isExtraFolderMode = intent.getBooleanExtra(
                "com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", false);
        // In folder-setting mode the folders come from the stored folder choice, replacing the
        // list checkNewRequest may have set.
        if (isExtraFolderMode) {
            changeImageFolder(SettingsUtil.getFolderId(getApplicationContext()));
        }

        mLatestIntent = intent;

        trackLaunchParameter();

        // Re-captures the volume to restore and mutes again if the new intent asks for silent
        // play.
        initMusicVolume(intent);
    }

    /**
     * The decode task may call back off the main thread, so the bitmap is forwarded through
     * imageViewinvalidateInMainThread.
     */
    private FirstImageDecodeTask.Listener mFirstImageCreateTaskListener = new FirstImageDecodeTask.Listener() {
        @Override
        public void onCompletion(int orientation, Bitmap bitmap) {
            MusicSlideShowActivity.this.imageViewinvalidateInMainThread(orientation,
                    bitmap);
        }
    };

    /**
     * Builds the view tree and reads the launch parameters. buildMiniView must run first because
     * it creates mBaseLayout as the content view, which loadRendererView and requestLayout then
     * add to; the overlap layout is added last so it covers the WebView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mOrientation = getResources().getConfiguration().orientation;

        // Stores the display size with the longer side first for ImageUtil.
        getDisplayInfo();

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = getIntent();

        if (intent.getAction() == null
                || intent.getAction().equals(Intent.ACTION_MAIN)) {
            intent = createSmartConnectModeIntent();
        }

        mImageFolders = getTargetImageFolder(intent);

        // Creates the slideshow root folder if missing; in folder-setting mode also loads
        // mImageFolders and mEnableSubFolder from the stored folder choice.
        initSlideshowDirectoryOnCreate(intent);

        // In folder-setting mode the sub-folder flag was already set by changeImageFolder, so the
        // intent extra is not read.
        if (!intent.hasExtra(("com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE"))) {
            mEnableSubFolder = getEnableSubFolder(intent);
        }
        mImageOrder = getImageOrder(intent);
        // Also sets mIsStartFromSelectMode, which addFirstImageView below passes to the decode
        // task.
        mSortedImageIdList = getSortedImageIdList(intent, mImageOrder);
        mStartImage = getStartImageUri(intent);
        mAutoPlay = getAutoPlaySetting(intent);

        // get settings info.
        mSettings = SettingsUtil.getSettingsInfo(MusicSlideShowActivity.this
                .getApplicationContext());

        // Starts with the mini player paused and the screen allowed to turn off.
        buildMiniView();

        loadRendererView();

        buildOverlapViews();

        requestLayout();

        // The progress bar stays hidden until a recipe is requested.
        hideProgress();

        // With auto play the first image is skipped, because playback starts straight away in
        // onResume.
        if (!mAutoPlay) {
            addFirstImageView();
        }

        buildActionBar();

        mLatestIntent = intent;

        trackLaunchParameter();

        initMusicVolume(intent);

        // Read only after initMusicVolume, which may already have muted the stream; this value
        // comes from the maximum, not the current volume.
        mAudioVolumeForGoodUX = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4;
    }

    /**
     * Restarts the inactivity timer on every touch or key, so the automatic pause fires only after
     * a full quiet period.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        cancelNonOperationTimer();
        setNonOperationTimer();
    }

    /**
     * Acts on key-down only. Media keys are consumed here (ret true); navigation and menu keys
     * show or hide the mini player and still reach super, so focus moves normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // If the theme button already has focus, down hides the mini player; from any
                // other control it shows it.
                Button themeButton = (Button) mMiniPlayerView
                        .findViewById(R.id.slide_show_theme);
                if (themeButton.isFocused()) {
                    showMiniPlayer(false);
                } else {
                    showMiniPlayer(true);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // Menu shows the player and focuses play/pause only while the system UI is
                // suppressed, that is while the player is hidden.
                if (mBaseLayout.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE) {
                    showMiniPlayer(true);
                    mMiniPlayerView.findViewById(R.id.play_pause_button)
                            .requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showMiniPlayer(true);
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Acting only when the repeat count is 0 makes a held key toggle once instead of
                // on every repeat.
                if (event.getRepeatCount() == 0) {
                    // Each branch keeps three things in step: the renderer through updated(), the
                    // mini player button and mPausing.
                    if (mPausing == false) {
                        updated(true);
                        mMiniPlayerController.changeToPauseStatus(false);
                        mPausing = true;
                    } else {
                        updated(false);
                        mMiniPlayerController.changeToPauseStatus(true);
                        mPausing = false;
                    }
                    // Example: pressing play/pause while paused calls updated(false), sets
                    // mPausing false, and so keeps the screen on.
                    changeKeepScreen(!mPausing);
                }
                ret = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play and pause keys act only when they change the state, so a repeated play
                // while playing does nothing.
                if (mPausing == true) {
                    updated(false);
                    mMiniPlayerController.changeToPauseStatus(true);
                    mPausing = false;
                    changeKeepScreen(true);
                }
                ret = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (mPausing == false) {
                    updated(true);
                    mMiniPlayerController.changeToPauseStatus(false);
                    mPausing = true;
                    changeKeepScreen(false);
                }
                ret = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Stop ends the activity rather than pausing.
                this.finish();
                ret = true;
                break;
            default:
                break;

            }
        }

        // Keys not consumed above, including navigation keys, go to the default dispatch.
        if (ret == false) {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * Prepares each return to the foreground. It may start the photo analyzer's first-run screen
     * and checks that the chosen track or playlist still exists, falling back to the default music
     * if not. It then registers receivers and applies silent play, and either starts auto play or
     * shows the paused mini player.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // May leave for the analyzer's first-time screen; its result is handled in
        // onActivityResult.
        processPhotoAnalyzer();

        deleteOldThumbnails();

        if (mSettings.isFromLibrary) {
            mTitle = SettingsUtil.getMusicTitle(
                    MusicSlideShowActivity.this.getApplicationContext(),
                    mSettings.musicUri);

            // Falls back only when a non-blank track URI is stored and that track no longer
            // exists; a blank URI keeps the default music.
            if ((mSettings.musicUri != null && mSettings.musicUri.trim()
                    .length() > 0)
                    && !PaUtils.isTargetMusicExisting(
                            MusicSlideShowActivity.this.getApplicationContext(),
                            mSettings.musicUri)) {
                SettingsUtil
                        .setDefaultMusic(MusicSlideShowActivity.this
                                .getApplicationContext());
                mTitle = MusicSlideShowActivity.this
                        .getString(R.string.mslideshow_dialog_select_music_list_default_txt);
                // Settings are re-read so mSettings holds the default music just written.
                mSettings = SettingsUtil.getSettingsInfo(MusicSlideShowActivity.this
                        .getApplicationContext());
            }

        } else {
            // check existence of the selected playlist
            mTitle = SettingsUtil.getPlaylistName(MusicSlideShowActivity.this
                    .getContentResolver(), mSettings.playlists);
            // A playlist whose name cannot be resolved, or resolves blank, is treated as deleted.
            if (mTitle == null || mTitle.trim().length() == 0) {
                SettingsUtil
                        .setDefaultMusic(MusicSlideShowActivity.this
                                .getApplicationContext());
                mTitle = MusicSlideShowActivity.this
                        .getString(R.string.mslideshow_dialog_select_music_list_default_txt);
                mSettings = SettingsUtil.getSettingsInfo(MusicSlideShowActivity.this
                        .getApplicationContext());
            }
        }

        // The mini player shows the resolved title and the current theme name.
        mMiniPlayerController.onUpdatedMusicTitle(mTitle);
        mMiniPlayerController.onUpdatedSlideshowTheme(SettingsUtil.getThemeName(
                MusicSlideShowActivity.this.getApplicationContext(),
                mSettings.themeid));

        registerHdmiStateReceiver();
        registerHeadsetReceiver();

        // Mutes again only while silent play is in effect and the user has not touched the volume
        // since the launch.
        if (mSilentPlay && !mIsVolumeChangedByUser) {
            setVolumeOfMusicStream(VOLUME_MUTE);
            setVolumeIcon(true);
            mSilentPlay = true;
        }

        // The icon follows the real stream volume, whichever branch ran above.
        setVolumeIcon(getVolumeOfMusicStream() == VOLUME_MUTE);
        registerVolumeChangedReceiver();

        // Auto play is one-shot; clearing it first means a later resume shows the paused player
        // instead.
        if (mAutoPlay) {
            mAutoPlay = false;
            hideCurrentDialog();
            try {
                // Playback starts only after the photo analyzer's first launch has finished. If
                // that package cannot be found the exception is swallowed, and the UI below still
                // goes full screen without starting.
                final Context paContext = createPackageContext(
                        SlideshowConstants.PACKAGE_NAME_PHOTOANALYZER, Context.CONTEXT_IGNORE_SECURITY);
                if (!PaUtils.isFirstTimeLaunched(paContext)) {
                    updated(false); // start slideshow
                    mMiniPlayerController.changeToPauseStatus(true);
                    mPausing = false;
                }
            } catch (PackageManager.NameNotFoundException e) {

            }

            // Full-screen playback: action bar hidden and navigation suppressed.
            if (mActionBar != null) {
                mActionBar.hide();
                mBaseLayout.setSystemUiVisibility(SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION);
            }
            mMiniPlayerView.setVisibility(View.INVISIBLE);
        } else {
            mMiniPlayerController.changeToPauseStatus(false);

            showMiniPlayer(true);

            mPausing = true;

            // Shows again a dialog that onStop only hid.
            if (mCurrentDialog != null) {
                mCurrentDialog.show(); // show current Dialog Box
            }
        }

        // Screen stays on only if auto play left the slideshow running.
        changeKeepScreen(!mPausing);

        // Cancels any leftover start animation, which also hides the first image.
        cancelAnimation();

        mIsActivityActive = true;

    }

    /**
     * Stops the inactivity timer and the legacy cleanup, marks the activity inactive and cancels
     * pending play requests. The recipe receiver is switched to its pausing handler, so a recipe
     * that finishes while paused is kept as pending rather than started.
     */
    @Override
    protected void onPause() {
        super.onPause();

        cancelNonOperationTimer();

        if (mLegacyThumbnailCleanupTask != null) {
            mLegacyThumbnailCleanupTask.cancel();
            mLegacyThumbnailCleanupTask = null;
        }

        mIsActivityActive = false;
        mIsCancel = true;

        registerRecipeReceiverInPausing();

        int rendererStatus = mRendererState.getRendererState();
        // Only a playing renderer needs an explicit pause; in the other listed states only the
        // progress bar is hidden, and finalizing falls to the default.
        switch (rendererStatus) {
        case RendererState.S_NOT_PREPARED:
        case RendererState.S_PREPARING:
        case RendererState.S_PREPARED:
        case RendererState.S_RENDERER_READYING:
        case RendererState.S_RENDERER_READY:
        case RendererState.S_PAUSE:
            hideProgress();
            break;
        case RendererState.S_PLAY:
            pauseRendering();
            mMiniPlayerController.changeToPauseStatus(false);
            mPausing = true;
            changeKeepScreen(false);
            break;
        default:
            break;
        }

        unregisterHdmiStateReceiver();
        unregisterHeadsetReceiver();
        unregisterVolumeChangedReceiver();

        // Gives back the volume saved before silent play muted the stream, unless the user changed
        // it meanwhile.
        if (mSilentPlay && !mIsVolumeChangedByUser) {
            setVolumeOfMusicStream(mAudioVolumeToBeResumed);
            mSilentPlay = false;
        }
    }

    /**
     * Hides rather than dismisses, so mCurrentDialog stays set and onResume can show it again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mCurrentDialog != null) {
            mCurrentDialog.hide();
        }
    }

    /**
     * Routes results from three kinds of screen: track and playlist pickers go to the mini player,
     * and the photo analyzer's first-time screen either starts its service or ends the activity.
     * The analysis settings screen is tracked only when the setting actually changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case SlideshowConstants.PICK_REQUEST_TRACK:
        case SlideshowConstants.PICK_REQUEST_PLAYLIST:
            Context context = getApplicationContext();
            if (mMiniPlayer != null) {
                mMiniPlayer.onActivityResult(context, requestCode, resultCode, data);
            }
            break;
        case SlideshowConstants.REQUEST_CODE_PHOTO_ANALYZER:
            if (resultCode == SettingIntent.RESULT_OK_BY_USER) {
                final PhotoAnalyzerServiceUtil serviceUtil = new PhotoAnalyzerServiceUtil(
                        this.getApplicationContext());
                serviceUtil.startService();
                // Re-reading auto play from the latest intent lets the following onResume start
                // the slideshow that the first-time screen interrupted.
                mAutoPlay = getAutoPlaySetting(mLatestIntent);
            } else if (resultCode == SettingIntent.RESULT_CANCEL_BY_USER) {
                trackFirstDetectDialog();
                // Declining the analyzer's first-time screen ends the slideshow.
                finish();
            }
            break;
        case SlideshowConstants.REQUEST_CODE_PHOTO_ANALYSIS:
            if (resultCode == RESULT_OK) {
                boolean newPhotoAnalysisEnable = PaUtils
                        .isPhotoAnalysisEnable(this.getApplicationContext());
                if (newPhotoAnalysisEnable != mIsPhotoAnalysisEnable) {
                    trackChangePhotoAnalysisSetting(newPhotoAnalysisEnable);
                }
            }
            break;
        default:
            Log.w(TAG, "requestCode is wrong");
            break;
        }
    }

    /**
     * Tears down in dependency order. The recipe receiver goes first so no result arrives
     * mid-teardown, and the renderer is finalized before its WebView is destroyed. Then the recipe
     * file is deleted, drawables are unbound, the executor and thumbnail thread are stopped, and
     * the thumbnail directory is deleted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        final PaUtils utils = new PaUtils();

        unregisterRecipeReceiver();

        // Release WebView.
        releaseRendererView();
        // Must follow releaseRendererView, which still needs mRendererView to post the finalize.
        cleanupWebView();

        if (mAudioFocuChangeListener != null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                    .abandonAudioFocus(mAudioFocuChangeListener);
            mAudioFocuChangeListener = null;
        }

        if (mMiniPlayer != null) {
            mMiniPlayer.release();
            mMiniPlayer = null;
        }

        if (mRecipePath != null) {
            // The recipe file is a working file, removed once it is no longer played.
            boolean bRet = PaUtils.deleteFile(mRecipePath);
            if (!bRet) {
                Log.w(TAG, "recipe file is not deleted");
            }
            mRecipePath = null;
        }

        if (mFlickerWorkaround != null) {
            utils.unbindDrawables(mFlickerWorkaround);
            mFlickerWorkaround = null;
        }

        if (mImageView != null) {
            utils.unbindDrawables(mImageView);
            mImageView = null;
        }

        if (mBaseLayout != null) {
            if (mMiniPlayerView != null) {
                utils.unbindDrawables(mMiniPlayerView);
                mBaseLayout.removeView(mMiniPlayerView);
                mMiniPlayerView = null;
            }
            utils.unbindDrawables(mBaseLayout);
            mBaseLayout = null;
        }

        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }

        if (mLastThread != null) {
            // finish() sets the stop flag and joins, so this blocks until the thread leaves its
            // current photo.
            if (mLastThread.isAlive()) {
                mLastThread.finish();
            }
        }
        mLastThread = null;

        clearThumbnail();
    }

    /**
     * Brings the renderer back to S_PREPARED so a new recipe can be initialized. A loaded renderer
     * is finalized and waited for; if a finalize is already running, only the wait happens.
     * Not-prepared and preparing states are left as they are. Blocks the calling thread until
     * onFinalizeFinished.
     */
    private void releaseRendererView() {
        final int status = mRendererState.getRendererState();

        switch (status) {
        case RendererState.S_PREPARED:
        case RendererState.S_RENDERER_READYING:
        case RendererState.S_RENDERER_READY:
        case RendererState.S_PLAY:
        case RendererState.S_PAUSE:
            finishSlideshow();
            break;
        case RendererState.S_FINALIZING:
            // Loops on the flag so a spurious wakeup does not end the wait early; interrupts are
            // ignored.
            synchronized (mLock) {
                while (!mFinalizeFinished) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            mRendererState.setRendererState(RendererState.S_PREPARED);
            break;
        default:
            break;
        }
    }

    /**
     * Keeps the menu so setVolumeIcon can reach the volume item later, and shows the mute icon if
     * the stream is already silent.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        mMenu = menu;

        if (getVolumeOfMusicStream() == VOLUME_MUTE) {
            setVolumeIcon(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Recomputed each time the menu opens: the autoplay item appears only in folder-setting mode
     * and is disabled if the slideshow root folder does not exist. Face detection is enabled only
     * when some activity resolves its settings intent.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean isExtraFolderMode = mLatestIntent.getBooleanExtra(
                "com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", false);

        // Autoplay
        menu.findItem(R.id.autoplay).setVisible(isExtraFolderMode);

        if (isExtraFolderMode) {
            String pathToSlideshowRoot = MOUNT_PATH_SDCARD
                    + getResources().getString(
                            R.string.mslideshow_strings_folder_name_sensme_slideshow_txt);
            File sensmeRootDir = new File(pathToSlideshowRoot);
            if (!sensmeRootDir.exists()) {
                menu.findItem(R.id.autoplay).setEnabled(false);
            }
        }

        final Intent intent = new Intent(
                SettingIntent.ACTION_SHOW_CONFIGURATION_SETTING);
        intent.putExtra(SettingIntent.EXTRA_SETTING_PHOTO_ANALYSIS,
                true);

        // Face detection setting
        if (!SlideshowUtil
                .isTargetIntentAvailable(getApplicationContext(), intent)) {
            menu.findItem(R.id.face_detection_setting)
                    .setEnabled(false);
        } else {
            menu.findItem(R.id.face_detection_setting)
                    .setEnabled(true);
        }

        return true;
    }

    /**
     * 最初の画像を表示するImageViewを生成する
     */
    private void addFirstImageView() {
        // Clears the previous bitmap before the view is shown again.
        hideFirstImage();
        mImageView.setVisibility(View.VISIBLE);

        // A fresh pool replaces any earlier one, and any earlier decode task is cancelled, so
        // decoding starts from the current image source.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }

        mExecutorService = Executors.newFixedThreadPool(2);

        if (mFirstImageDecodeTask != null) {
            mFirstImageDecodeTask.cancel();
            mFirstImageDecodeTask = null;
        }

        // The task receives all image source fields and the current orientation; its bitmap is
        // applied only if the orientation still matches when it arrives.
        mFirstImageDecodeTask = TaskFactory.getInstance(
                this.getApplicationContext(),
                mOrientation,
                mImageFolders,
                mEnableSubFolder,
                mSortedImageIdList,
                mIsStartFromSelectMode,
                mStartImage,
                mImageOrder,
                mFirstImageCreateTaskListener
                );
        mExecutorService.submit(mFirstImageDecodeTask);
    }

    /**
     * cleanup webview
     */
    private void cleanupWebView() {
        final PaUtils utils = new PaUtils();
        if (mWebViewLayout != null) {
            mWebViewLayout.removeView(mWebView);
        }
        if (mWebView != null) {
            mWebView.stopLoading();
            utils.unbindDrawables(mWebView);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        mRendererView = null;
    }

    /**
     * status of renderer is playing or paused or starting
     * @return true is status of renderer is playing, paused or starting
     */
    private boolean isStartingPlayOrPlaying() {
        final int status = mRendererState.getRendererState();
        boolean bRet = false;

        switch (status) {
        case RendererState.S_RENDERER_READYING:
        case RendererState.S_RENDERER_READY:
        case RendererState.S_PLAY:
            bRet = true;
            break;
        default:
            break;
        }
        return bRet;
    }

    /**
     * Obtains display information and save as ImageUtil's parameter
     */
    private void getDisplayInfo() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        int w = size.x;
        int h = size.y;
        if (w < h) {
            int temp = w;
            w = h;
            h = temp;
        }
        ImageUtil.setDisplaySize(w, h);
    }

    /**
     * Builds the default slideshow intent from the stored folder choice: folder-setting mode,
     * reverse date order and silent play. Each folder URI has its trailing slash removed;
     * getTargetImageFolder adds it back when the intent is parsed.
     */
    private Intent createSmartConnectModeIntent() {
        final ArrayList<Uri> folders = new ArrayList<Uri>();
        final ArrayList<Uri> tempFolderList = createImageFolder();
        if (tempFolderList != null) {
            for (Uri folder : tempFolderList) {
                // URIs without a trailing slash are dropped; createImageFolder appends one to
                // every path it builds.
                if (folder.toString().endsWith("/")) {
                    String path = folder.toString();
                    Uri folderPath = Uri.parse(path.substring(0, path.length() - 1));
                    folders.add(folderPath);
                }
            }
        }

        final Intent intent = new Intent();
        intent.setAction("com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW");
        intent.putExtra("com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", true);
        intent.putParcelableArrayListExtra("com.velnenor.musicslideshow.intent.extra.IMAGE_FOLDER",
                folders);
        intent.putExtra("com.velnenor.musicslideshow.intent.extra.IMAGE_ORDER",
                CreateRecipeRequest.REVERSE_DATE_ORDER);
        intent.putExtra("com.velnenor.musicslideshow.intent.extra.SILENT_PLAY", true);

        final KeyguardManager km = (KeyguardManager) getApplicationContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // Auto play is turned off while the keyguard restricts input, so nothing starts playing on
        // a locked screen.
        boolean isLock = km.inKeyguardRestrictedInputMode();

        if(isLock){
            intent.putExtra("com.velnenor.musicslideshow.intent.extra.AUTO_PLAY", false);
        } else {
            intent.putExtra("com.velnenor.musicslideshow.intent.extra.AUTO_PLAY", true);
        }
        return intent;
    }

    /**
     * get target image folders through intent.
     * @return list of folders that have photo files
     */
    private ArrayList<Uri> getTargetImageFolder(Intent intent) {

        ArrayList<Uri> folders = new ArrayList<Uri>();
        if ("com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW".equals(intent.getAction())) {
            List<Uri> tmp = intent
                    .getParcelableArrayListExtra("com.velnenor.musicslideshow.intent.extra.IMAGE_FOLDER");
            if (tmp != null) {
                folders = new ArrayList<Uri>();
                for (Uri folder : tmp) {
                    if (!folder.toString().endsWith("/")) {
                        String folderPath = folder.toString() + "/";
                        folders.add(Uri.parse(folderPath));
                    } else {
                        folders.add(folder);
                    }
                }
            }
        }
        return folders;
    }

    /**
     * Defaults to true both for other actions and when the extra is absent.
     */
    private boolean getEnableSubFolder(Intent intent) {

        boolean enableSubFolder = true;
        if ("com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW".equals(intent.getAction())) {
            enableSubFolder = intent.getBooleanExtra(
                    "com.velnenor.musicslideshow.intent.extra.ENABLE_SUB_FOLDER", true);
        }
        return enableSubFolder;
    }

    /**
     * Turns the IMAGES extra into MediaStore ids sorted by date taken, newest first for reverse
     * order. It also resets mIsStartFromSelectMode and sets it again when the extra is non-empty,
     * even if no URI yields a usable id.
     */
    private ArrayList<Long> getSortedImageIdList(Intent intent, int imageOrder) {

        final ArrayList<Long> sortedImageIdList = new ArrayList<Long>();
        mIsStartFromSelectMode = false;
        if ("com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW".equals(intent.getAction())) {
            List<Uri> imageList = intent
                    .getParcelableArrayListExtra("com.velnenor.musicslideshow.intent.extra.IMAGES");
            if ((imageList != null) && (imageList.size() > 0)) {
                mIsStartFromSelectMode = true;
                StringBuffer where = new StringBuffer();

                for (Uri uri : imageList) {
                    // Only URIs under the external images content URI are considered; others are
                    // skipped.
                    if (uri.toString().startsWith(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                    .toString())) {
                        // only numeric ids are put into the selection
                        final String imageId = uri.getLastPathSegment();
                        // Only all-digit ids are accepted, because they are written unquoted into
                        // the selection text.
                        if (imageId == null || !imageId.matches("[0-9]+")) {
                            continue;
                        }
                        // Two URIs ending in 12 and 34 produce "_id IN ( 12 , 34 ) ".
                        if (where.length() == 0) {
                            where.append("_id IN ( ");
                            where.append(imageId);
                        } else {
                            where.append(" , ");
                            where.append(imageId);
                        }
                    }
                }

                if (where.length() != 0) {
                    where.append(" ) ");
                    String sort = "datetaken";
                    if (imageOrder == CreateRecipeRequest.REVERSE_DATE_ORDER) {
                        sort += " desc";
                    }
                    // The query returns ids in sorted order, so the list order is the playback
                    // order; a null cursor leaves the list empty.
                    Cursor cursor = ImageManager.getImageCursor(
                            getContentResolver(), where.toString(), sort);
                    if (cursor != null) {
                        final int indexId = cursor
                                .getColumnIndex("_id");
                        while (cursor.moveToNext()) {
                            long imageid = cursor.getLong(indexId);
                            sortedImageIdList.add(imageid);
                        }
                        cursor.close();
                    }
                }
            }
        }
        return sortedImageIdList;
    }

    /**
     * Returns 0 for other actions, or DATE_ORDER when the extra is missing.
     */
    private int getImageOrder(Intent intent) {
        int order = 0;

        if ("com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW".equals(intent.getAction())) {
            order = intent.getIntExtra("com.velnenor.musicslideshow.intent.extra.IMAGE_ORDER",
                    CreateRecipeRequest.DATE_ORDER);
        }

        return order;
    }

    private Uri getStartImageUri(Intent intent) {
        Uri uri = null;

        if ("com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW".equals(intent.getAction())) {
            uri = intent
                    .getParcelableExtra("com.velnenor.musicslideshow.intent.extra.SLIDESHOW_START_POSITION");
        }
        return uri;
    }

    /**
     * Auto play is honoured only for the slideshow action and defaults to off.
     */
    private boolean getAutoPlaySetting(Intent intent) {
        boolean autoPlay = false;

        if ("com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW".equals(intent.getAction())) {
            autoPlay = intent.getBooleanExtra(
                    "com.velnenor.musicslideshow.intent.extra.AUTO_PLAY", false);
        }

        return autoPlay;
    }

    /**
     * Build MiniPlayer View.
     */
    private void buildMiniView() {
        mBaseLayout = new FrameLayout(this);
        mBaseLayout.setBackgroundColor(Color.BLACK);
        mBaseLayout.setSystemUiVisibility(SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION);
        setContentView(mBaseLayout);

        mMiniPlayerView = getLayoutInflater().inflate(R.layout.miniplayer, null);
        mMiniPlayer = new MusicSlideShowMiniPlayer(this, mMiniPlayerView);
        mMiniPlayer.addMiniPlayerOberver(this);
        mMiniPlayerController = mMiniPlayer.getMiniPlayerController();
        mMiniPlayerController.changeToPauseStatus(false);

        mPausing = true;

        changeKeepScreen(false);
    }

    /**
     * Build RendererView.
     */
    private void loadRendererView() {
        mRendererState.setRendererState(RendererState.S_NOT_PREPARED);
        mWebView = new WebViewImpl(this);
        // Not focusable, so D-pad focus stays on the mini player controls.
        mWebView.setFocusable(false);
        mWebView.setOnTouchListener(mViewTouchListener);

        // The container is created once and reused when the renderer is reloaded.
        if (mWebViewLayout == null) {
            mWebViewLayout = new FrameLayout(this);
            mBaseLayout.addView(mWebViewLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mWebViewLayout.addView(mWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mRendererView = new XssRendererView(mWebView,
                new XssRendererViewListener() {

                    public void onPrepareFinished() {
                        mRendererState.setRendererState(RendererState.S_PREPARED);
                    }

                    public void onPrepareError() {
                        Log.w(TAG, "onPrepareError() .");
                        mRendererState.setRendererState(RendererState.S_NOT_PREPARED);
                    }

                    public void onRendererReady() {
                        mRendererState.setRendererState(RendererState.S_RENDERER_READY);
                        postPlay();
                    }

                    public void onMusicFinished() {
                        // The end of a track starts the next recipe rather than stopping.
                        reloadRenderViewAndStartNextRecipe();
                    }

                    public void onFinalizeFinished() {
                        synchronized (mLock) {
                            mFinalizeFinished = true;
                            mLock.notifyAll();
                        }
                    }

                    public void onError(final String type, final String message) {
                        Log.w(TAG, "onError() type:" + type + "/ message:"
                                + message);
                        // A failed initialize drops back to prepared so the next recipe can
                        // initialize again.
                        if (mRendererState.getRendererState() == RendererState.S_RENDERER_READYING) {
                            mRendererState.setRendererState(RendererState.S_PREPARED);
                        }
                        // The error arrives from the renderer, so UI changes run on the main
                        // thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Only a music load error is handled; a playing slideshow is
                                // paused with a toast.
                                if ("error_load_music"
                                        .equals(type)) {
                                    if (mPausing == false) {
                                        postPause(); // update pause state
                                        mMiniPlayerController
                                                .changeToPauseStatus(false); // squeeze player

                                        mPausing = true;

                                        SlideshowUtil.showToast(
                                                MusicSlideShowActivity.this
                                                        .getApplicationContext(),
                                                MusicSlideShowActivity.this
                                                        .getString(R.string.mslideshow_toast_err_current_music_unavailable_msg_txt));

                                        changeKeepScreen(false);

                                    }
                                    // Dropping the recipe path and info makes the next play
                                    // request create a fresh recipe if nothing is pending or in
                                    // flight.
                                    mRecipePath = null;
                                    mRecipeInfo = null;
                                }

                            }
                        });
                    }
                });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // On tablets both density arguments are SPECIFYING_DENSITY_DPI; on other devices the
        // second argument is the display's actual densityDpi.
        if (SlideshowUtil.isTablet(getApplicationContext())) {
            mRendererView.setForceDpiSetting(true, SlideshowConstants.SPECIFYING_DENSITY_DPI,
                    SlideshowConstants.SPECIFYING_DENSITY_DPI);
        } else {
            mRendererView.setForceDpiSetting(true, SlideshowConstants.SPECIFYING_DENSITY_DPI,
                    metrics.densityDpi);
        }
        mRendererView.prepare();
        // The state becomes preparing only after prepare() is posted; onPrepareFinished or
        // onPrepareError then moves it on.
        mRendererState.setRendererState(RendererState.S_PREPARING);
    }

    /**
     * Creates the overlay views only; requestLayout attaches and sizes them.
     */
    private void buildOverlapViews() {
        mOverlapLayout = new RelativeLayout(this);

        // A black view that can cover the renderer; startSlideshow shows it and postPlay hides it
        // a second after play starts.
        mFlickerWorkaround = new View(this);
        mFlickerWorkaround.setBackgroundColor(Color.BLACK);

        mImageView = new ImageView(this);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setOnTouchListener(mViewTouchListener);

        mProgressBar = new ProgressBar(getApplicationContext(), null,
                android.R.attr.progressBarStyleLarge);
    }

    /**
     * If the analyzer package has a first-time screen and has not been launched before, that
     * screen is started for a result; otherwise the analyzer service is started. A missing
     * analyzer package is only logged.
     */
    private void processPhotoAnalyzer() {
        final Intent paIntent = new Intent(SettingIntent.ACTION_SHOW_FIRST_TIME);
        paIntent.putExtra(SettingIntent.EXTRA_SETTING_PHOTO_ANALYSIS, true);
        paIntent.setPackage(SlideshowConstants.PACKAGE_NAME_PHOTOANALYZER);
        if (SlideshowUtil.isTargetIntentAvailable(getApplicationContext(), paIntent)) {
            try {
                final Context paContext = createPackageContext(SlideshowConstants.PACKAGE_NAME_PHOTOANALYZER,
                        Context.CONTEXT_IGNORE_SECURITY);
                if(PaUtils.isFirstTimeLaunched(paContext)) {
                    // Closing an earlier activity started with the same request code keeps
                    // repeated resumes from stacking first-time screens.
                    finishActivity(SlideshowConstants.REQUEST_CODE_PHOTO_ANALYZER);
                    startActivityForResult(paIntent, SlideshowConstants.REQUEST_CODE_PHOTO_ANALYZER);
                } else {
                    final PhotoAnalyzerServiceUtil serviceUtil = new PhotoAnalyzerServiceUtil(
                            this.getApplicationContext());
                    serviceUtil.startService();
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "photo analyzer is not found");
            }
        }
    }

    /**
     * delete old thumbnails
     */
    private void deleteOldThumbnails() {
        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        final String versionName = sharedPreferences.getString(
                KEY_APPLICATION_VERION_NAME, "0");

        if (versionName.equals("0")) {
            if (mLegacyThumbnailCleanupTask == null) {
                mLegacyThumbnailCleanupTask = new LegacyThumbnailCleanupTask(
                        getApplicationContext(), mListener);
            }
            mLegacyThumbnailCleanupTask.start();
        }
    }

    /**
     * Rebuilds the overlay at the current screen size: the overlap layout is detached and emptied,
     * then refilled with the flicker view at the bottom, the first image above it and the centred
     * progress bar on top. It is re-added last so it covers the WebView layout; called on create
     * and on each orientation change.
     */
    private void requestLayout() {
        mBaseLayout.removeView(mOverlapLayout);
        mOverlapLayout.removeAllViews();

        RelativeLayout.LayoutParams fwparam = new RelativeLayout.LayoutParams(getScreenWidth(), getScreenHeight());
        mOverlapLayout.addView(mFlickerWorkaround, fwparam);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(getScreenWidth(), getScreenHeight());
        mOverlapLayout.addView(mImageView, param);

        RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mOverlapLayout.addView(mProgressBar, progressParam);

        RelativeLayout.LayoutParams param_layout = new RelativeLayout.LayoutParams(getScreenWidth(), getScreenHeight());
        mBaseLayout.addView(mOverlapLayout, param_layout);
    }

    /**
     * Called from the renderer's music-finished callback and posted to the main thread. Deletes
     * the finished recipe file, requests the next recipe and shows progress while it is built.
     */
    private void reloadRenderViewAndStartNextRecipe() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    // cleanup last recipe file
                    if (mRecipePath != null) {
                        boolean bRet = PaUtils.deleteFile(mRecipePath);
                        if (!bRet) {
                            Log.w(TAG, "recipe file is not deleted");
                        }

                        mRecipePath = null;
                    }

                    // recreate next recipe file
                    startCreateNextRecipe(mSettings);

                    // show progress bar during creating recipe file
                    showProgressIfNecessary();

                    // save recipe info.
                    if (mRecipeInfo != null) {
                        // Storing the index in mRecipeInfo lets a later startCreateRecipe resume
                        // from this photo.
                        mRecipeInfo.mImageIndex = mLastImageIndex;
                    }
                }
            });
        }
    }

    /**
     * True shows the action bar, the visible system UI and the mini player; false hides all three
     * and suppresses navigation. While the action bar is hidden the argument is ignored and the
     * player is always shown. Nothing changes when there is no action bar.
     */
    private void showMiniPlayer(boolean isMiniPlayer) {

        if (mActionBar != null) {
            if (mActionBar.isShowing()) { // ActionBar is displayed
                if (isMiniPlayer == false) { // hide mini player
                    mActionBar.hide();
                    if (mWebView != null) {
                        mWebView.setSystemUiVisibility(SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION);
                    }
                    mBaseLayout.setSystemUiVisibility(SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION);
                    mMiniPlayerView.setVisibility(View.INVISIBLE);
                } else { // show mini player
                    mActionBar.show();
                    if (mWebView != null) {
                        mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    mBaseLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    mMiniPlayerView.setVisibility(View.VISIBLE);
                    // Brought to front so it stays above the overlap layout.
                    mMiniPlayerView.bringToFront();
                }
            } else { // ActionBar is not displayed
                mActionBar.show();
                if (mWebView != null) {
                    mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                mBaseLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // On first show the mini player view is attached to the base layout and play/pause
                // takes focus.
                if (mBaseLayout.indexOfChild(mMiniPlayerView) == -1) {
                    mBaseLayout.addView(mMiniPlayerView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mMiniPlayerView.findViewById(R.id.play_pause_button)
                            .requestFocus();
                    mMiniPlayerView.setVisibility(View.VISIBLE);
                } else {
                    mMiniPlayerView.setVisibility(View.VISIBLE);
                    mMiniPlayerView.bringToFront();
                }
            }
        }
    }

    /**
     * The action bar starts hidden; showMiniPlayer reveals it.
     */
    private void buildActionBar() {
        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setIcon(R.drawable.mslideshow_app_icon_icn);
            mActionBar.setTitle(getString(R.string.mslideshow_application_name_action_bar_txt));
            mActionBar.hide();
        }
    }

    /**
     * create recipe process.
     */
    private void startCreateRecipe() {
        mIsFirst = true;

        registerRecipeReceiverInPlaying();

        final SettingsInfo settingsInfo = SettingsUtil.getSettingsInfo(MusicSlideShowActivity.this
                .getApplicationContext());
        // The start photo comes from the previous recipe info if there is one. Otherwise, in
        // select mode, it is the start image's position in the sorted list: list [5, 9, 12] with
        // start image id 9 gives 1.
        if (mRecipeInfo != null) {
            mLastImageIndex = mRecipeInfo.mImageIndex;
        } else if (mIsStartFromSelectMode && mStartImage != null) {
            final long startImageId = ImageManager.getImageId(getContentResolver(), mStartImage);
            int index = mSortedImageIdList.indexOf(startImageId);
            // An id missing from the list (-1) leaves the previous index unchanged.
            if (index != -1) {
                mLastImageIndex = index;
            }
        }

        // The music index is not changed here; callers reset it when the music changed.
        final Intent intent = createRecipeServiceIntent(settingsInfo, mLastImageIndex, mLastMusicIndex);

        if (mStartImage != null) {
            intent.putExtra(CreateRecipeRequest.EXTRA_START_IMAGE, mStartImage.toString());
        }

        startService(intent);
    }

    /**
     * create the recipe following the current one.
     */
    private void startCreateNextRecipe(SettingsInfo settings) {
        mIsFirst = false;

        if (!settings.isFromLibrary) {
            int playlistCount = SettingsUtil.getPlaylistsMusicCount(
                    MusicSlideShowActivity.this.getContentResolver(),
                    settings.playlists);
            mLastMusicIndex++;
            if (mLastMusicIndex >= playlistCount) {
                mLastMusicIndex = 0;
            }
        } else {
            mLastMusicIndex = 0;
        }

        registerRecipeReceiverInPlaying();

        final Intent intent = createRecipeServiceIntent(settings,
                mLastImageIndex, mLastMusicIndex);

        startService(intent);
    }

    /**
     * Builds the request for CreateRecipeService. The image source has this priority: folders if
     * any, else selected ids in select mode, else only the sub-folder flag. The order is
     * normalised to DATE_ORDER or REVERSE_DATE_ORDER, and theme and resume indices are added.
     */
    private Intent createRecipeServiceIntent(SettingsInfo settings,
    		int photoIndex, int musicIndex){

        final Intent intent = new Intent(this.getApplicationContext(), CreateRecipeService.class);

        if (mImageFolders.size() > 0) {
            intent.putExtra(CreateRecipeRequest.EXTRA_IMAGE_FOLDERS, mImageFolders);
            intent.putExtra(CreateRecipeRequest.EXTRA_ENABLE_SUB_FOLDER, mEnableSubFolder);
        } else if (mIsStartFromSelectMode) {
            if (mSortedImageIdList != null && mSortedImageIdList.size() > 0) {
                int size = mSortedImageIdList.size();
                long[] imageids = new long[size];
                for (int i = 0; i < size; i++) {
                    imageids[i] = mSortedImageIdList.get(i);
                }
                intent.putExtra(CreateRecipeRequest.EXTRA_SORTED_IMAGEID_LIST, imageids);
            }
            // Selected images come without sub-folder scanning and are marked as select mode.
            intent.putExtra(CreateRecipeRequest.EXTRA_ENABLE_SUB_FOLDER, false);
            intent.putExtra(CreateRecipeRequest.EXTRA_IS_START_FROM_SELECT_MODE, true);
        } else {
            intent.putExtra(CreateRecipeRequest.EXTRA_ENABLE_SUB_FOLDER, mEnableSubFolder);
        }
        if (mImageOrder == CreateRecipeRequest.REVERSE_DATE_ORDER) {
            intent.putExtra(CreateRecipeRequest.EXTRA_IMAGE_ORDER,
                    CreateRecipeRequest.REVERSE_DATE_ORDER);
        } else {
            intent.putExtra(CreateRecipeRequest.EXTRA_IMAGE_ORDER,
                    CreateRecipeRequest.DATE_ORDER);
        }
        intent.putExtra(CreateRecipeRequest.EXTRA_THEME_ID, settings.themeid);
        intent.putExtra(CreateRecipeRequest.EXTRA_LAST_PHOTO_INDEX, photoIndex);
        intent.putExtra(CreateRecipeRequest.EXTRA_LAST_MUSIC_INDEX, musicIndex);

        // Each call replaces the outstanding id, so the receiver ignores the result of any earlier
        // request.
        mRecipeRequestId = System.currentTimeMillis();
        intent.putExtra(CreateRecipeRequest.ID, mRecipeRequestId);

        return intent;
    }

    /**
     * Registered once per resume, guarded by the null check; unregistered in onPause.
     */
    private void registerHdmiStateReceiver() {
        if (mHdmiStateReceiver == null) {
            mHdmiStateReceiver = new HdmiStateBroadcastReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
            registerReceiver(mHdmiStateReceiver, filter);
        }
    }

    private void unregisterHdmiStateReceiver() {
        if (mHdmiStateReceiver != null) {
            unregisterReceiver(mHdmiStateReceiver);
            mHdmiStateReceiver = null;
        }
    }

    /**
     * Register HeadsetBroadcastReceiver.
     */
    private void registerHeadsetReceiver() {
        if (mHeadsetReceiver == null) {
            mHeadsetReceiver = new HeadsetBroadcastReceiver(
                    mMiniPlayerController);
            final IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mHeadsetReceiver, filter);
        }
    }

    /**
     * Unregister HeadsetBroadcastReceiver.
     */
    private void unregisterHeadsetReceiver() {
        if (mHeadsetReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // that case is ignored.
                unregisterReceiver(mHeadsetReceiver);
            } catch (IllegalArgumentException e) {
                // Do nothing.
            }
            mHeadsetReceiver = null;
        }
    }

    /**
     * Register RecipeIntentReceiver when START play
     */
    private void registerRecipeReceiverInPlaying() {
        if (mRecipeIntentReceiver == null) {
            mRecipeIntentReceiver = new RecipeIntentReciver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(CreateRecipeResult.ACTION);
            registerReceiver(mRecipeIntentReceiver, filter);
        }
        mRecipeIntentReceiver.setIntentHandler(new PlayingRecipeIntentHandler());
    }

    /**
     * Register RecipeIntentReceiver when PAUSE
     */
    private void registerRecipeReceiverInPausing() {
        // Same receiver as in playing mode, but with a handler that keeps a finished recipe as
        // pending instead of playing it.
        if (mRecipeIntentReceiver == null) {
            mRecipeIntentReceiver = new RecipeIntentReciver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(CreateRecipeResult.ACTION);
            registerReceiver(mRecipeIntentReceiver, filter);
        }
        mRecipeIntentReceiver.setIntentHandler(new PausingRecipeIntentHandler());
    }

    /**
     * Unregister RecipeIntentReceiver
     */
    private void unregisterRecipeReceiver() {
        // The handler is cleared before unregistering so nothing can run it during teardown.
        if (mRecipeIntentReceiver != null) {
            mRecipeIntentReceiver.setIntentHandler(null);
            unregisterReceiver(mRecipeIntentReceiver);
            mRecipeIntentReceiver = null;
        }
    }

    /**
     * Home finishes the activity; other items open dialogs or settings. The volume item toggles
     * mute: muting saves the current volume, and unmuting restores the saved volume, or a quarter
     * of the maximum if none was saved.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            return true;
        case R.id.autoplay:
            showSelectFolderDlg();
            break;
        case R.id.face_detection_setting:
            showFaceDetectionSettingDlg();
            break;
        case R.id.information:
            showInformationDlg();
            break;
        case R.id.action_button_volume:
            // The volume receiver is unregistered while the stream is changed here and registered
            // again afterwards.
            unregisterVolumeChangedReceiver();

            if (getVolumeOfMusicStream() == VOLUME_MUTE) {
                // Example: saved volume 7 restores 7; saved 0 with a maximum of 15 restores 3.
                if (mAudioVolumeToBeResumed != VOLUME_MUTE) {
                    setVolumeOfMusicStream(mAudioVolumeToBeResumed);
                } else {
                    setVolumeOfMusicStream(mAudioVolumeForGoodUX);
                }
                mSilentPlay = false;
            } else {
                mAudioVolumeToBeResumed = getVolumeOfMusicStream();
                setVolumeOfMusicStream(VOLUME_MUTE);
                mSilentPlay = true;
            }

            // Marks the volume as user-controlled, so silent play stops muting or restoring it.
            mIsVolumeChangedByUser = true;

            registerVolumeChangedReceiver();
            setVolumeIcon(getVolumeOfMusicStream() == VOLUME_MUTE);
            TrackingUtil.trackEvent(TrackingUtil.EVENT_CATEGORY_VOLUME_ICON,
                    TrackingUtil.EVENT_ACTION_TAPPED,
                    "volume changed to : "
                            + getVolumeOfMusicStream(), 0);
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Restarts the inactivity timer and, on an orientation change, rebuilds the overlay and
     * decodes the first image again for the new orientation if it is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cancelNonOperationTimer();
        setNonOperationTimer();

        final int newOrientation = newConfig.orientation;
        if (mOrientation != newOrientation) {
            mOrientation = newOrientation;
            requestLayout();
            if (mImageView.getVisibility() == View.VISIBLE) {
                // Clears the bitmap for the old orientation; imageViewinvalidate drops results
                // whose orientation no longer matches.
                mImageView.setImageBitmap(null);
                mFirstImageDecodeTask = TaskFactory.getInstance(
                        this.getApplicationContext(),
                        mOrientation,
                        mImageFolders,
                        mEnableSubFolder,
                        mSortedImageIdList,
                        mIsStartFromSelectMode,
                        mStartImage,
                        mImageOrder,
                        mFirstImageCreateTaskListener
                        );
                if (mExecutorService == null) {
                    mExecutorService = Executors.newFixedThreadPool(2);
                }

                mExecutorService.submit(mFirstImageDecodeTask);
            }
            // requestLayout re-adds the overlay on top, so a visible mini player is brought back
            // in front of it.
            if (mActionBar != null && mActionBar.isShowing()) {
                mMiniPlayerView.bringToFront();
            }
        }
    }

    /**
     * called when the first thumbnails of the recipe are ready
     */
    private void onNotifyPreloadFinished() {
        // change status for starting slideshow
        mRendererState.setRendererState(RendererState.S_PREPARED);

        startSlideshow(mRecipePath);
    }

    /**
     * Abandons the current recipe: deletes its file, resets renderer and player to the paused,
     * not-prepared state, then shows a dialog for NO_MEMORY or a failure toast for anything else.
     */
    private void onNotifyPrepareError(int error) {
        if (mRecipePath != null) {
            boolean bRet = PaUtils.deleteFile(mRecipePath);
            if (!bRet) {
                Log.w(TAG, "recipe file is not deleted");
            }

            mRecipePath = null;
        }

        mRecipeInfo = null;

        mRendererState.setRendererState(RendererState.S_NOT_PREPARED);
        mMiniPlayerController.changeToPauseStatus(false);

        mPausing = true;

        changeKeepScreen(false);

        hideProgress();

        // show toast for can't start slideshow
        switch (error) {
        case CreateRecipeServiceDetailInfo.NO_MEMORY:
            showMemoryFullDialog();
            break;
        case CreateRecipeServiceDetailInfo.FAILED_TO_CREATE_THUMBNAILS:
            SlideshowUtil.showToast(this.getApplicationContext(),
                    getString(R.string.mslideshow_toast_err_start_show_failed_txt));
            break;
        default:
            SlideshowUtil.showToast(this.getApplicationContext(),
                    getString(R.string.mslideshow_toast_err_start_show_failed_txt));
            break;
        }
    }

    /**
     * Finishes the activity and also moves its task to the back.
     */
    @Override
    public void onBackPressed() {
        finish();
        this.moveTaskToBack(true);
    }

    /**
     * pause RendererView via the handler
     */
    public final void postPause() {
        // Register to receive intent
        registerRecipeReceiverInPausing();

        mIsCancel = true;
        mHandler.post(new Runnable() {
            public void run() {
                pauseRendering();
            }
        });
    }

    /**
     * Replaces the cached settings; updated() compares them with mRecipeInfo to decide whether a
     * new recipe is needed.
     */
    public void setSettingsInfo(SettingsInfo updated) {
        mSettings = updated;
    }

    public void setPauseStatus(boolean pausing) {
        mPausing = pausing;
    }

    /**
     * set Timer that pauses the slideshow after a long time without operation.
     */
    private void setNonOperationTimer() {
        cancelNonOperationTimer();
        mTimer = new Timer();
        mTimerHandlerRunnable = new TimerHandlerRunnable();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mTimerHandlerRunnable);
            }
        }, SlideShowConfig.NON_OPERATION_TIMER_VALUE);
    }

    /**
     * cancel the Timer set by setNonOperationTimer().
     */
    private void cancelNonOperationTimer() {
        // cancel() stops the timer thread and purge() drops its cancelled tasks.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (mTimerHandlerRunnable != null) {
            // A runnable already posted by the timer but not yet run is removed too.
            mHandler.removeCallbacks(mTimerHandlerRunnable);
            mTimerHandlerRunnable = null;
        }
    }

    /**
     * After the inactivity period a playing slideshow is paused and the mini player shown; a
     * paused one is left alone.
     */
    private class TimerHandlerRunnable implements Runnable {
        @Override
        public void run() {
            if (mPausing == false) {
                pauseRendering();
                mMiniPlayerController.changeToPauseStatus(false);
                mPausing = true;
                changeKeepScreen(false);

                showMiniPlayer(true);
            }
        }
    };

    private Timer mTimer;

    private TimerHandlerRunnable mTimerHandlerRunnable;

    /**
     * Sets or clears keep-screen-on, but changes nothing while an HDMI session is in use.
     */
    public void changeKeepScreen(boolean keep) {
        if(!mHdmiConnecting) {
            if (keep) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Carries the decoded bitmap and the orientation it was decoded for to the main thread.
     */
    private class ImageViewinvalidate implements Runnable {
        int mOrientation;

        public ImageViewinvalidate(int orientation, Bitmap bitmap) {
            mOrientation = orientation;
            mBitmap = bitmap;
        }

        private Bitmap mBitmap = null;

        public void run() {
            imageViewinvalidate(mOrientation, mBitmap);
        }
    }

    private void imageViewinvalidateInMainThread(int orientation, Bitmap bitmap) {
        mHandler.post(new ImageViewinvalidate(orientation, bitmap));
    }

    /**
     * Applies a decoded first image only if the bitmap exists, the image view is still visible, no
     * start animation is running and the orientation has not changed since decoding.
     */
    private void imageViewinvalidate(int orientation, Bitmap bitmap) {
        if ((bitmap != null) && (mImageView != null)
                && (mImageView.getVisibility() == View.VISIBLE)
                && (mStartAnim == null)) {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == orientation) {
                mImageView.setImageBitmap(bitmap);
                mImageView.invalidate();
            }
        }
    }

    /**
     * Hides progress and pauses only a renderer that is readying, ready or playing; otherwise the
     * state stays as it is.
     */
    private void pauseRendering() {
        hideProgress();
        if (mRendererView != null && isStartingPlayOrPlaying()) {
            mRendererView.postPause();
            mRendererState.setRendererState(RendererState.S_PAUSE);
        }
    }

    /**
     * Plays only from ready or pause, and then sets the mini player, mPausing and the screen flag
     * to playing.
     */
    private void playRendering() {
        if (mRendererView != null && (mRendererState.getRendererState() == RendererState.S_RENDERER_READY ||
                mRendererState.getRendererState() == RendererState.S_PAUSE)) {
            mRendererView.postPlay();
            mRendererState.setRendererState(RendererState.S_PLAY);
            mMiniPlayerController.changeToPauseStatus(true);
            mPausing = false;
            changeKeepScreen(true);
        }
    }

    /**
     * Plain information dialog, tracked as the current dialog.
     */
    private void showInformationDlg() {
        hideCurrentDialog();
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.mslideshow_dialog_information_title_txt));
        ad.setMessage(getString(R.string.mslideshow_dialog_information_msg_txt));
        ad.setNeutralButton(android.R.string.ok, null);
        // Show Dialog Box
        mCurrentDialog = ad.show();
        mCurrentDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mCurrentDialog == dialog) {
                            mCurrentDialog = null;
                        }
                    }
                });
    }

    /**
     * Shown when the user's own slideshow folder has no photos.
     */
    private void showNoPhotoDlg() {
        hideCurrentDialog();
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.mslideshow_strings_dialog_photo_stand_folder_empty_title_txt));
        ad.setMessage(getString(R.string.mslideshow_strings_dialog_photo_stand_folder_empty_text_txt));
        ad.setNeutralButton(android.R.string.ok, null);
        // Show Dialog Box
        mCurrentDialog = ad.show();
        mCurrentDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mCurrentDialog == dialog) {
                            mCurrentDialog = null;
                        }
                    }
                });
    }

    /**
     * Snapshots the photo analysis setting, then opens its settings screen; onActivityResult
     * compares the two values.
     */
    private void showFaceDetectionSettingDlg() {
        mIsPhotoAnalysisEnable = PaUtils.isPhotoAnalysisEnable(getApplicationContext());

        final Intent intent = new Intent(
                SettingIntent.ACTION_SHOW_CONFIGURATION_SETTING);
        intent.putExtra(SettingIntent.EXTRA_SETTING_PHOTO_ANALYSIS,
                true);
        startActivityForResult(intent, SlideshowConstants.REQUEST_CODE_PHOTO_ANALYSIS);
    }

    /**
     * Initializes the renderer with a recipe after finalizing any previous one, which blocks until
     * finalize completes. The screen size is passed; on tablets it is scaled by
     * SPECIFYING_DENSITY_DPI / densityDpi, multiplying first so integer division loses less. The
     * flicker view covers the WebView until postPlay hides it.
     */
    private void startSlideshow(String recipePath) {
        if (mRendererView != null && recipePath != null) {
            final Display display = getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            int w = getScreenWidth();
            int h = getScreenHeight();

            releaseRendererView();

            if (SlideshowUtil.isTablet(getApplicationContext())) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                w = w * SlideshowConstants.SPECIFYING_DENSITY_DPI / metrics.densityDpi;
                h = h * SlideshowConstants.SPECIFYING_DENSITY_DPI / metrics.densityDpi;
            }

            // The renderer answers with onRendererReady, which moves the state to ready and posts
            // play.
            mRendererView.postInitialize(recipePath, w, h, SlideshowConstants.XSS_RENDERER_FPS);
            mRendererState.setRendererState(RendererState.S_RENDERER_READYING);

            showFlickerWorkaround();
        }

    }

    /**
     * Parses the recipe and starts a new thumbnail thread for its photos; when enough are ready,
     * the thread calls onNotifyPreloadFinished, which starts the renderer.
     */
    private void startSlideShowWaitingForPrepared(String recipePath) {

        mRendererState.setRendererState(RendererState.S_PREPARING);

        XssRecipeParser recipeParser = new XssRecipeParser();
        recipeParser.setRecipe(recipePath);

        // The previous thread is stopped and joined first, so only one writes thumbnails at a
        // time.
        if (mLastThread != null) {
            if (mLastThread.isAlive()) {
                mLastThread.finish();
            }
        }

        ThumbnailCreatorThread imageThread = new ThumbnailCreatorThread(
                recipeParser);
        imageThread.start();
        mLastThread = imageThread;
    }

    /**
     * Tablets use the raw width. Phones with a navigation bar in landscape get a 16:9 width from
     * the height: 1776x1080 gives 1080 * 16 / 9 = 1920.
     */
    private int getScreenWidth() {
        final Display dis = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        dis.getSize(size);

        int width = size.x;
        if (!SlideshowUtil.isTablet(getApplicationContext())) {
            if (SlideshowUtil.hasNavigationBar(getApplicationContext())) {
                if (size.x < size.y) {
                    width = size.x;
                } else {
                    width = size.y * 16 / 9;
                }
            } else {
                width = size.x;
            }
        }

        return width;
    }

    /**
     * Mirror of getScreenWidth: a phone with a navigation bar in portrait at 1080x1776 gets 1080 *
     * 16 / 9 = 1920 as height.
     */
    private int getScreenHeight() {
        final Display dis = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        dis.getSize(size);

        int height = size.y;
        if (!SlideshowUtil.isTablet(getApplicationContext())) {
            if (SlideshowUtil.hasNavigationBar(getApplicationContext())) {
                if (size.x < size.y) {
                    height = size.x * 16 / 9;
                } else {
                    height = size.y;
                }
            } else {
                height = size.y;
            }
        }

        return height;
    }

    /**
     * Finalizes the renderer and blocks on mLock until onFinalizeFinished sets the flag, then
     * marks the renderer prepared again. The flag is cleared before postFinalize so an earlier
     * completion cannot end the wait early.
     */
    private void finishSlideshow() {
        mRendererState.setRendererState(RendererState.S_FINALIZING);
        if (mRendererView != null) {
            mFinalizeFinished = false;
            mRendererView.postFinalize();
        }
        synchronized (mLock) {
            while (!mFinalizeFinished) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        mRendererState.setRendererState(RendererState.S_PREPARED);
    }

    /**
     * handles the result of recipe creation.
     */
    private interface RecipeIntentHandler {

        public void handle(Context context, Intent intent);

    }

    /**
     * Result handler while playing. On success it stores the resume indices and recipe path and
     * starts thumbnails; if the service reports unusable music, it falls back to the default music
     * and updates the title. On failure it reports the reason and returns to the paused state.
     * Settings are reloaded either way.
     */
    private class PlayingRecipeIntentHandler implements RecipeIntentHandler {

        /**
         * start the created recipe or report the failure.
         */
        @Override
        public void handle(Context context, Intent intent) {
            final String recipePath = intent
                    .getStringExtra(CreateRecipeResult.EXTRA_RECIPE_PATH);
            final int detailInfo = intent
                    .getIntExtra(CreateRecipeResult.EXTRA_DETAIL_INFO,
                            CreateRecipeServiceDetailInfo.FAILED_TO_CREATE_RECIPE);
            if (detailInfo == CreateRecipeServiceDetailInfo.SUCCESS) {
                mLastImageIndex = intent.getIntExtra(
                        CreateRecipeResult.EXTRA_LAST_PHOTO_INDEX, 0);
                mLastMusicIndex = intent.getIntExtra(
                        CreateRecipeResult.EXTRA_LAST_MUSIC_INDEX, 0);
                mRecipePath = recipePath;

                startSlideShowWaitingForPrepared(recipePath);

                long intentMusicId = intent.getLongExtra(
                        CreateRecipeResult.EXTRA_MUSIC_ID, 0);
                // For library music an id of 0 in the result, while a track URI is stored, makes
                // the stored track count as unavailable.
                if (mSettings.isFromLibrary) {
                    if (intentMusicId == 0) {
                        if ((mSettings.musicUri != null)
                                && (mSettings.musicUri.trim().length() > 0)) {
                            long settingsMusicId = Long.parseLong(Uri.parse(
                                    mSettings.musicUri).getLastPathSegment());
                            if (intentMusicId != settingsMusicId) {
                                SlideshowUtil
                                        .showToast(
                                                MusicSlideShowActivity.this
                                                        .getApplicationContext(),
                                                MusicSlideShowActivity.this
                                                        .getString(R.string.mslideshow_toast_err_current_music_unavailable_msg_txt));
                                SettingsUtil.setDefaultMusic(MusicSlideShowActivity.this
                                        .getApplicationContext());

                                mTitle = MusicSlideShowActivity.this
                                        .getString(R.string.mslideshow_dialog_select_music_list_default_txt);

                                mSettings = SettingsUtil
                                        .getSettingsInfo(MusicSlideShowActivity.this
                                                .getApplicationContext());

                                // The recipe info is rebuilt with the default music so the next
                                // comparison in updated() does not request another recipe.
                                mRecipeInfo = new RecipeInfo(
                                        mSettings.themeid,
                                        mSettings.musicUri,
                                        mSettings.playlists,
                                        mLastImageIndex,
                                        mSettings.settingFolderId);

                                mMiniPlayerController.onUpdatedMusicTitle(mTitle);
                            }
                        }
                    }
                } else {
                    // For playlists a music id of -1 means the playlist could not supply a track.
                    if (intentMusicId == -1) {
                        SlideshowUtil
                                .showToast(
                                        MusicSlideShowActivity.this
                                                .getApplicationContext(),
                                        MusicSlideShowActivity.this
                                                .getResources()
                                                .getString(
                                                        R.string.mslideshow_toast_err_current_music_unavailable_msg_txt));
                        SettingsUtil.setDefaultMusic(MusicSlideShowActivity.this
                                .getApplicationContext());

                        mTitle = MusicSlideShowActivity.this
                                .getString(R.string.mslideshow_dialog_select_music_list_default_txt);
                        mSettings = SettingsUtil
                                .getSettingsInfo(MusicSlideShowActivity.this
                                        .getApplicationContext());
                        mRecipeInfo = new RecipeInfo(
                                mSettings.themeid,
                                mSettings.musicUri,
                                mSettings.playlists,
                                mLastImageIndex,
                                mSettings.settingFolderId);
                        mMiniPlayerController.onUpdatedMusicTitle(mTitle);

                    }
                }

            } else {
                String text = null;
                boolean bShowDialog = false;
                switch (detailInfo) {
                case CreateRecipeServiceDetailInfo.NO_MEMORY:
                    showMemoryFullDialog();
                    break;
                case CreateRecipeServiceDetailInfo.NO_IMAGES:
                    // A missing-photos error in folder-setting mode with the user's own folder
                    // selected gets a dialog; every other missing-photos case gets a toast.
                    boolean isFolderSelectMode = mLatestIntent.getBooleanExtra(
                            "com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", false);
                    boolean isOwnFolder = SettingsUtil.getFolderId(getApplicationContext())
                            == SlideshowConstants.SELECT_FOLDER_ITEM_SPECIFIC;
                    if (isFolderSelectMode && isOwnFolder) {
                        bShowDialog = true;
                    } else {
                        text = getString(R.string.mslideshow_toast_err_no_photos_found_txt);
                    }
                    break;
                case CreateRecipeServiceDetailInfo.AUDIO_DURATION_TOO_SHORT:
                    text = getString(R.string.mslideshow_toast_err_current_music_unavailable_msg_txt);
                    break;
                case CreateRecipeServiceDetailInfo.NO_THUMBNAILS:
                    text = getString(R.string.mslideshow_toast_err_analyze_ongoing_txt);
                    break;
                case CreateRecipeServiceDetailInfo.DISABLE_PHOTOANALYZER:
                    text = getString(R.string.mslideshow_strings_photoanalyzer_is_disable_txt);
                    break;
                case CreateRecipeServiceDetailInfo.NO_PHOTOANALYZER:
                    text = getString(R.string.mslideshow_strings_photoanalyzer_is_not_found_txt);
                    break;
                case CreateRecipeServiceDetailInfo.DISABLE_PHOTO_ANALYSIS:
                    text = getString(R.string.mslideshow_strings_toast_err_enable_bg_analyze_txt);
                    break;
                default:
                    text = getString(R.string.mslideshow_toast_err_start_show_failed_txt);
                    break;
                }

                // The dialog takes precedence; NO_MEMORY leaves text null because its dialog was
                // already shown.
                if (bShowDialog) {
                    showNoPhotoDlg();
                } else if (text != null) {
                    SlideshowUtil.showToast(MusicSlideShowActivity.this
                            .getApplicationContext(), text);
                }

                // Clearing the recipe info makes the next play request start from scratch.
                mRecipeInfo = null;
                mMiniPlayerController.changeToPauseStatus(false);
                mPausing = true;
                changeKeepScreen(false);

                hideProgress();
            }

            mSettings = SettingsUtil.getSettingsInfo(context);

            if (detailInfo == CreateRecipeServiceDetailInfo.SUCCESS) {
                trackSlideshowPage(mSettings);
            }
        }

    }

    /**
     * Result handler while paused: a successful recipe is kept as pending for the next play, only
     * if its music is usable. That means library music with a non-zero id, or id 0 with a blank
     * track URI, or a playlist whose id is not -1. Failed results are ignored.
     */
    private class PausingRecipeIntentHandler implements RecipeIntentHandler {

        /**
         * keep the created recipe for the next play.
         */
        @Override
        public void handle(Context context, Intent intent) {

            final String recipePath = intent
                    .getStringExtra(CreateRecipeResult.EXTRA_RECIPE_PATH);
            final int detailInfo = intent
                    .getIntExtra(CreateRecipeResult.EXTRA_DETAIL_INFO,
                            CreateRecipeServiceDetailInfo.FAILED_TO_CREATE_RECIPE);

            if (detailInfo == CreateRecipeServiceDetailInfo.SUCCESS) {
                final long intentMusicId = intent
                        .getLongExtra(CreateRecipeResult.EXTRA_MUSIC_ID, 0);

                if (mSettings.isFromLibrary) {
                    if (intentMusicId != 0) {
                        mLastImageIndex = intent.getIntExtra(CreateRecipeResult.EXTRA_LAST_PHOTO_INDEX, 0);
                        mLastMusicIndex = intent.getIntExtra(CreateRecipeResult.EXTRA_LAST_MUSIC_INDEX, 0);

                        mPendingRecipePath = recipePath;
                    } else {
                        if ((mSettings.musicUri != null)
                                && (mSettings.musicUri.trim().length() == 0)) {
                            mLastImageIndex = intent.getIntExtra(CreateRecipeResult.EXTRA_LAST_PHOTO_INDEX, 0);
                            mLastMusicIndex = intent.getIntExtra(CreateRecipeResult.EXTRA_LAST_MUSIC_INDEX, 0);

                            mPendingRecipePath = recipePath;
                        }
                    }

                } else {
                    if (intentMusicId != -1) {
                        mLastImageIndex = intent.getIntExtra(CreateRecipeResult.EXTRA_LAST_PHOTO_INDEX, 0);
                        mLastMusicIndex = intent.getIntExtra(CreateRecipeResult.EXTRA_LAST_MUSIC_INDEX, 0);

                        mPendingRecipePath = recipePath;
                    }
                }
            }

            mSettings = SettingsUtil.getSettingsInfo(context);

            if (detailInfo == CreateRecipeServiceDetailInfo.SUCCESS) {
                trackSlideshowPage(mSettings);
            }
        }

    }

    /**
     * Receives recipe results. Only the reply to the current request is handled: its id is
     * cleared, the handler runs once, and the receiver unregisters itself, so each request needs a
     * new registration.
     */
    private class RecipeIntentReciver extends BroadcastReceiver {

        private RecipeIntentHandler mIntentHandler = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                long id = intent.getLongExtra(CreateRecipeResult.ID, 0);
                // A reply with a different id belongs to a superseded request; it is ignored and
                // the receiver stays registered.
                if (id == mRecipeRequestId) {
                    mRecipeRequestId = 0;

                    if (mIntentHandler != null) {
                        mIntentHandler.handle(context, intent);
                        mIntentHandler = null;
                    }

                    // Stop receive ealier request
                    unregisterRecipeReceiver();
                }
            }
        }

        /**
         * Synchronized with onReceive so the handler cannot be swapped halfway through a result.
         */
        public void setIntentHandler(RecipeIntentHandler handler) {
            synchronized (this) {
                mIntentHandler = handler;
            }
        }

    }

    /**
     * Check whether the settings differ from the last requested recipe
     * @param settings last settings in this application
     * @param recipeInfo last requested recipe info
     * @return if true, startCreateRecipe(); called
     */
    private boolean isNeededStartCreateNewRecipe(SettingsInfo settings,
                                                 RecipeInfo recipeInfo) {
        boolean bRet = false;

        if (settings != null && recipeInfo != null) {
            if (settings.themeid != recipeInfo.mThemeid) {
                bRet = true;
            }

            if (settings.musicUri == null) {
                if (recipeInfo.mMusicUri != null) {
                    bRet = true;
                }
            } else if (!settings.musicUri.equals(recipeInfo.mMusicUri)) {
                bRet = true;
            }

            if (settings.playlists == null) {
                if (recipeInfo.mPlaylists != null) {
                    bRet = true;
                }
            } else if (!settings.playlists.equals(recipeInfo.mPlaylists)) {
                bRet = true;
            }

            if (settings.settingFolderId != recipeInfo.mSettingFolderId) {
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * change slideshow status.
     */
    @Override
    public void updated(boolean pausing) {
        mIsCancel = false;

        if (pausing) {
            showMiniPlayer(true);

            postPause();
        } else {

            // Nothing to play: no recipe, no pending recipe and no request in flight.
            if (mRecipePath == null && mPendingRecipePath == null
                    && mRecipeRequestId == 0) {
                startCreateRecipe();
                mRecipeInfo = new RecipeInfo(mSettings.themeid,
                        mSettings.musicUri, mSettings.playlists, mLastImageIndex, mSettings.settingFolderId);

                showProgressIfNecessary();

                if (mIsFirst) {
                    showMiniPlayer(false);
                }
                if (mNewRequest == true) {
                    mNewRequest = false;
                }

            } else if (isNeededStartCreateNewRecipe(mSettings, mRecipeInfo)
                    || mNewRequest) {

                mNewRequest = false;
                if (mRecipePath != null) {
                    boolean bRet = PaUtils.deleteFile(mRecipePath);
                    if (!bRet) {
                        Log.w(TAG, "recipe file is not deleted");
                    }

                    mRecipePath = null;
                }
                mPendingRecipePath = null;
                // Music changed
                if (mSettings.playlists != null
                        && mRecipeInfo.mPlaylists != null) {
                    if (!mSettings.playlists.equals(mRecipeInfo.mPlaylists)) {
                        mLastMusicIndex = 0;
                    }
                } else {
                    if (mStartImage == null) {
                        mLastMusicIndex = 0;
                    }
                }

                // A folder change forces the thumbnail directory to be wiped before new thumbnails
                // are made.
                if (mSettings.settingFolderId != mRecipeInfo.mSettingFolderId) {
                    mShallRemoveThumbnail = true;
                }

                startCreateRecipe();
                // The new recipe info records the index startCreateRecipe just used, then the
                // working index restarts at 0.
                mRecipeInfo = new RecipeInfo(mSettings.themeid,
                        mSettings.musicUri, mSettings.playlists, mLastImageIndex, mSettings.settingFolderId);
                mLastImageIndex = 0;
                showProgressIfNecessary();

                if (mIsFirst) {
                    showMiniPlayer(false);
                }

            } else {

                // A request is already in flight, for example one made while paused; switching the
                // handler to playing makes its result start playback.
                if (mRecipeRequestId != 0) {

                    mRecipePath = null;

                    mPendingRecipePath = null;
                    registerRecipeReceiverInPlaying();
                    showProgressIfNecessary();
                    showMiniPlayer(false);
                } else {
                    // A recipe finished while paused is promoted to current and its thumbnails are
                    // built.
                    if (mPendingRecipePath != null) {
                        mRecipePath = mPendingRecipePath;
                        mPendingRecipePath = null;

                        startSlideShowWaitingForPrepared(mRecipePath);

                        showMiniPlayer(false);

                        showProgressIfNecessary();

                    } else {
                        // The current recipe is still loaded, so the renderer only resumes.
                        postPlay();
                        showMiniPlayer(false);
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog supplied by the mini player in place of the current one and tracks it the
     * same way.
     */
    @Override
    public void requestShowingDialog(Dialog dialog) {
        hideCurrentDialog();
        dialog.show();
        mCurrentDialog = dialog;
        mCurrentDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mCurrentDialog == dialog) {
                            mCurrentDialog = null;
                        }
                    }
                });
    }

    /**
     * Replaces the dismiss listener with an empty one before dismissing and clears the field
     * directly.
     */
    private void hideCurrentDialog() {
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            /* do nothing */

                        }
                    });
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
    }

    /**
     * Posted play request that runs only if no pause was requested since, the activity is active
     * and a recipe exists. It requests audio focus, starts rendering, hides the flicker view and
     * progress a second later and animates the first image away.
     */
    private final void postPlay() {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mIsCancel && mIsActivityActive && mRecipePath != null) {
                    // Acquire the AUDIO FOCUS
                    final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // The old focus listener is abandoned before a new one is requested, so only
                    // one is registered.
                    if (mAudioFocuChangeListener != null) {
                        audioManager.abandonAudioFocus(mAudioFocuChangeListener);
                        mAudioFocuChangeListener = null;
                    }
                    mAudioFocuChangeListener = new AudioFocusChangeListener();
                    audioManager.requestAudioFocus(mAudioFocuChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);

                    playRendering();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideFlickerWorkaround();
                            hideProgress();
                        }
                    }, 1000);
                    startAnimation();
                }
            }
        });
    }

    /**
     * Handles only permanent focus loss, pausing like onPause and ending silent play; transient
     * losses are ignored.
     */
    private class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                registerRecipeReceiverInPausing();
                final int status = mRendererState.getRendererState();
                switch (status) {
                case RendererState.S_NOT_PREPARED:
                case RendererState.S_PREPARING:
                case RendererState.S_PREPARED:
                case RendererState.S_RENDERER_READYING:
                case RendererState.S_RENDERER_READY:
                case RendererState.S_PAUSE:
                    hideProgress();
                    break;
                case RendererState.S_PLAY:
                    pauseRendering();
                    mMiniPlayerController.changeToPauseStatus(false);
                    mPausing = true;
                    changeKeepScreen(false);
                    break;
                default:
                    break;
                }

                // restore the volume muted by silent play
                if (getVolumeOfMusicStream() == VOLUME_MUTE
                        && !mIsVolumeChangedByUser && mSilentPlay) {
                    setVolumeOfMusicStream(mAudioVolumeToBeResumed);
                    setVolumeIcon(false);
                    mSilentPlay = false;
                }
            }
        }
    }

    /**
     * Tracks HDMI use: while in use the screen flag is cleared and left alone; when it ends, the
     * flag is set again if the slideshow is playing.
     */
    private class HdmiStateBroadcastReceiver extends BroadcastReceiver {
        public HdmiStateBroadcastReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals("com.sonyericsson.intent.action.HDMI_EVENT")) {
                final String state = intent.getStringExtra("com.sonyericsson.intent.extra.HDMI_STATE");
                if (state != null) {
                    // The flag is cleared before changeKeepScreen, so the call is not ignored.
                    if (state.equals("HDMI_OFF")) {
                        mHdmiConnecting = false;
                        if(mPausing != true) {
                            changeKeepScreen(true);
                        }
                    } else if (state.equals("HDMI_IN_USE")) {
                        changeKeepScreen(false);
                        mHdmiConnecting = true;
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver to handle intents regarding headset.
     */
    private class HeadsetBroadcastReceiver extends BroadcastReceiver {

        private MusicSlideShowMiniPlayer.MiniPlayerController mPlayerController;

        /** Headphone plugged? */
        private boolean mIsPlugged = false;

        /**
         * Constructor.
         *
         * @param controller
         *            A mini player controller which will be manipulated when
         *            intents are received.
         */
        public HeadsetBroadcastReceiver(MusicSlideShowMiniPlayer.MiniPlayerController controller) {
            // Throws for a null controller; registerHeadsetReceiver passes the one created in
            // buildMiniView.
            if (controller == null) {
                throw new IllegalArgumentException("MiniPlayerController is null");
            }

            mPlayerController = controller;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If headphone unplugged
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                updated(true);
                mPlayerController.changeToPauseStatus(false);

                mPausing = true;

                changeKeepScreen(false);
            }

            // Plug status changed
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A state of 1 is a plug; any other value while plugged counts as an unplug.
                final int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    // New plug
                    mIsPlugged = true;
                    cancelNonOperationTimer();
                    setNonOperationTimer();
                } else if (mIsPlugged) {
                    // Unplugged
                    mIsPlugged = false;
                }
            }
        }

    }

    /**
     * Starts the start animation on the visible first image, once; when it ends, cancelAnimation
     * is posted to the handler and hides the image.
     */
    private void startAnimation() {
        if (mImageView.getVisibility() == View.VISIBLE
                && (mStartAnim == null)) {
            mStartAnim = AnimationUtils.loadAnimation(this, R.anim.start_animation);
            mStartAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    ;
                }

                public void onAnimationRepeat(Animation animation) {
                    ;
                }

                public void onAnimationEnd(Animation animation) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            cancelAnimation();
                        }
                    });
                }
            });
            mImageView.startAnimation(mStartAnim);
        }
    }

    /**
     * Cancels the animation and hides the first image; does nothing when no animation is set.
     */
    private void cancelAnimation() {
        if (mStartAnim != null) {
            mStartAnim.cancel();
            mStartAnim = null;
            hideFirstImage();
        }
    }

    private void showFlickerWorkaround() {
        if (mFlickerWorkaround != null) {
            mFlickerWorkaround.setVisibility(View.VISIBLE);
        }
    }

    private void hideFlickerWorkaround() {
        if (mFlickerWorkaround != null) {
            mFlickerWorkaround.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true in every case, so showProgressIfNecessary always shows the bar.
     */
    private boolean isNecessaryShowingProgress() {
        return true;
    }

    private void showProgressIfNecessary() {
        if (isNecessaryShowingProgress()) {
            showProgress();
        }
    }

    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Releases the bitmap as well as hiding the view.
     */
    private void hideFirstImage() {
        if (mImageView != null) {
            mImageView.setImageBitmap(null);
            mImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Compares a new intent with the current launch state and sets mNewRequest on any difference.
     * Folder, sub-folder and selection changes also force a thumbnail wipe; order and start image
     * changes do not. A new request deletes recipe files, resets request id and indices and
     * restores the first image screen. Auto play always hides the UI.
     */
    private void checkNewRequest(Intent intent) {
        mNewRequest = false;

        ArrayList<Uri> newImageFolders = getTargetImageFolder(intent);
        // Folder-setting mode with no folders in the intent falls back to the stored folder
        // choice.
        if (newImageFolders != null
                && newImageFolders.size() == 0
                && intent.getBooleanExtra(
                        "com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", false)) {
            newImageFolders = createImageFolder();
        }

        int newFolderNum = newImageFolders.size();
        int oldFolderNum = mImageFolders.size();

        // Equal counts are compared position by position, so [A/, B/] and [B/, A/] count as a
        // change.
        if (oldFolderNum == newFolderNum) {
            Uri[] newArray = new Uri[newFolderNum];
            newImageFolders.toArray(newArray);
            Uri[] oldArray = new Uri[oldFolderNum];
            mImageFolders.toArray(oldArray);

            for (int i = 0; i < newFolderNum; i++) {
                String newPath = newArray[i].toString();
                String oldPath = oldArray[i].toString();

                if (!newPath.equals(oldPath)) {
                    mImageFolders = newImageFolders;
                    mNewRequest = true;
                    mShallRemoveThumbnail = true;
                    break;
                }
            }
        } else {
            mImageFolders = newImageFolders;
            mNewRequest = true;
            mShallRemoveThumbnail = true;
        }

        final boolean enableSubFolder = getEnableSubFolder(intent);
        boolean isFolderSettingModeOld = mLatestIntent
                .getBooleanExtra(
                        "com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", false);
        boolean isFolderSettingModeNew = intent
                .getBooleanExtra(
                        "com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", false);
        // The sub-folder flag is compared only when folder-setting mode itself differs between the
        // two intents.
        if (isFolderSettingModeOld != isFolderSettingModeNew) {
            if(enableSubFolder != mEnableSubFolder) {
                mEnableSubFolder = enableSubFolder;
                mNewRequest = true;
                mShallRemoveThumbnail = true;
            }
        }

        int newOrder = getImageOrder(intent);
        if (newOrder != mImageOrder) {
            mImageOrder = newOrder;
            mNewRequest = true;
        }

        final ArrayList<Long> sortedImageIdList = getSortedImageIdList(intent, mImageOrder);

        if (isInputImagesChanged(mSortedImageIdList, sortedImageIdList)) {
            mSortedImageIdList = sortedImageIdList;
            mNewRequest = true;
            mShallRemoveThumbnail = true;
        }

        Uri startImageUri = getStartImageUri(intent);
        // The start image counts as changed when both are set and differ, or when exactly one is
        // set.
        if (startImageUri != null && mStartImage != null) {
            if (!startImageUri.toString().equals(mStartImage.toString())) {
                mStartImage = startImageUri;
                mNewRequest = true;
            }
        } else if (startImageUri != null
                || (mStartImage != null)) {
            mStartImage = startImageUri;
            mNewRequest = true;
        }

        mAutoPlay = getAutoPlaySetting(intent);
        // mLatestIntent is still the previous intent here, so this compares old and new auto play.
        if(mAutoPlay != getAutoPlaySetting(mLatestIntent)){
            mNewRequest = true;
        }

        if (mNewRequest) {
            PaUtils.deleteFile(mRecipePath);
            mRecipePath = null;
            PaUtils.deleteFile(mPendingRecipePath);
            mPendingRecipePath = null;
            // Resetting the id makes the receiver ignore the reply to the superseded request.
            mRecipeRequestId = 0;
            mLastMusicIndex = 0;
            mLastImageIndex = 0;
            if (mStartAnim != null) {
                mStartAnim.cancel();
                mStartAnim = null;
            }
            hideFirstImage();
            if (mActionBar != null && mActionBar.isShowing()) {
                mActionBar.hide();
                mBaseLayout.setSystemUiVisibility(SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION);
            }
            mMiniPlayerView.setVisibility(View.INVISIBLE);

            // Without auto play the flicker view hides the old frame and the first image of the
            // new source is decoded.
            if(!mAutoPlay) {
                showFlickerWorkaround();
                addFirstImageView();
            }
            hideCurrentDialog();
        }

        if(mAutoPlay) {
            if (mActionBar != null && mActionBar.isShowing()) {
                mActionBar.hide();
                mBaseLayout.setSystemUiVisibility(SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION);
            }
            mMiniPlayerView.setVisibility(View.INVISIBLE);
            showFlickerWorkaround();
        }
    }

    /**
     * Both null counts as unchanged and exactly one null as changed; otherwise the lists must
     * match in size and element by element. Example: [1, 2] against [2, 1] is changed.
     */
    private boolean isInputImagesChanged(ArrayList<Long> oldImageList,
            ArrayList<Long> newImageList) {
        boolean bIsInputImagesChanged = false;
        if (oldImageList != null && newImageList != null) {
            if (oldImageList.size() == newImageList.size()) {
                int size = oldImageList.size();
                for (int i = 0; i < size; i++) {
                    if (!oldImageList.get(i).equals(newImageList.get(i))) {
                        bIsInputImagesChanged = true;
                        break;
                    }
                }
            } else {
                bIsInputImagesChanged = true;
            }
        } else if ((oldImageList == null && newImageList != null)
                || (oldImageList != null && newImageList == null)) {
            bIsInputImagesChanged = true;
        }

        return bIsInputImagesChanged;
    }

    /**
     * Shown when thumbnails do not fit in storage or the service reports no memory.
     */
    private void showMemoryFullDialog(){
        hideCurrentDialog();
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.mslideshow_dialog_err_phone_memory_full_title_txt);
        ad.setMessage(R.string.mslideshow_dialog_err_phone_memory_full_msg_txt);
        ad.setPositiveButton(android.R.string.ok, null);
        mCurrentDialog = ad.show();
        mCurrentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mCurrentDialog == dialog) {
                    mCurrentDialog = null;
                }
            }
        });
    }

    /**
     * Maps settings to tracking values. Library music with a non-empty URI counts as a track and
     * an empty URI as the preset; a null URI also counts as a track, since "".equals(null) is
     * false. Playlists count as playlist. Folder is own folder in folder mode with the specific
     * folder, camera otherwise in folder mode, and other outside it.
     */
    private void trackSlideshowPage(SettingsInfo settings) {
        if (settings != null) {
            TrackingUtil.MusicValue music = TrackingUtil.MusicValue.OTHER;
            if (settings.isFromLibrary) {
                if (!"".equals(settings.musicUri)) {
                    music = TrackingUtil.MusicValue.TRACK;
                } else {
                    music = TrackingUtil.MusicValue.PRESET;
                }
            } else {
                music = TrackingUtil.MusicValue.PLAYLIST;
            }

            TrackingUtil.ThemeValue theme = TrackingUtil.ThemeValue.OTHER;
            switch (settings.themeid) {
            case SlideShowCreator.ThemeId.THEME_BASIC:
                theme = TrackingUtil.ThemeValue.FADE;
                break;
            case SlideShowCreator.ThemeId.THEME_ACTIVE3D:
                theme = TrackingUtil.ThemeValue.THREE_D;
                break;
            case SlideShowCreator.ThemeId.THEME_PEOPLE:
                theme = TrackingUtil.ThemeValue.SPIN_FLIP;
                break;
            case SlideShowCreator.ThemeId.THEME_GRID:
                theme = TrackingUtil.ThemeValue.ZOOM_GRID;
                break;
            default:
                theme = TrackingUtil.ThemeValue.OTHER;
                break;
            }
            TrackingUtil.FolderValue folder = TrackingUtil.FolderValue.FOLDER_CAMERA;
            if (mLatestIntent
                    .getBooleanExtra(
                            "com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", false)) {
                if (SettingsUtil.getFolderId(getApplicationContext())
                        == SlideshowConstants.SELECT_FOLDER_ITEM_SPECIFIC) {
                    folder = TrackingUtil.FolderValue.FOLDER_OWN;
                }
            } else {
                folder = TrackingUtil.FolderValue.OTHER;
            }
            TrackingUtil.trackPage(getApplicationContext(), music, theme, folder);
        }
    }

    /**
     * Each launch parameter is reported as on or off from the current fields, with the image order
     * as a separate value.
     */
    private void trackLaunchParameter() {
        String selectFolder = TrackingUtil.PARAM_OFF;
        String subFolder = TrackingUtil.PARAM_OFF;
        String selectImages = TrackingUtil.PARAM_OFF;
        String autoPlay = TrackingUtil.PARAM_OFF;
        String setStartImage = TrackingUtil.PARAM_OFF;
        String imageOrder = TrackingUtil.DATE_ORDER;
        String specifyingSettingFolder = TrackingUtil.PARAM_OFF;
        if (mImageFolders != null && mImageFolders.size() != 0) {
            selectFolder = TrackingUtil.PARAM_ON;
        }
        if (mEnableSubFolder) {
            subFolder = TrackingUtil.PARAM_ON;
        }
        if (mSortedImageIdList != null && mSortedImageIdList.size() != 0) {
            selectImages = TrackingUtil.PARAM_ON;
        }
        if (getAutoPlaySetting(mLatestIntent)) {
            autoPlay = TrackingUtil.PARAM_ON;
        }
        if (mStartImage != null && !mStartImage.toString().equals("")) {
            setStartImage = TrackingUtil.PARAM_ON;
        }
        if (mImageOrder == CreateRecipeRequest.REVERSE_DATE_ORDER) {
            imageOrder = TrackingUtil.REVERSE_DATE_ORDER;
        }
        if (mLatestIntent.getBooleanExtra(
                "com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", false)) {
           specifyingSettingFolder = TrackingUtil.PARAM_ON;
        }
        TrackingUtil.trackLaunchParameter(getApplicationContext(),
                selectFolder, subFolder, selectImages, autoPlay, setStartImage, imageOrder,
                specifyingSettingFolder);
    }

    private void trackFirstDetectDialog() {
        TrackingUtil.trackEvent(TrackingUtil.EVENT_CATEGORY_FACE_DETECT_FIRST_DIALOG,
                TrackingUtil.EVENT_ACTION_CANCELLED,
                null, 0);
    }

    private void trackChangePhotoAnalysisSetting(boolean newValue) {
        String action = TrackingUtil.EVENT_ACTION_CHANGE_TO_DISABLE;
        if (newValue) {
            action = TrackingUtil.EVENT_ACTION_CHANGE_TO_ENABLE;
        }
        TrackingUtil.trackEvent(TrackingUtil.EVENT_CATEGORY_CHANGE_PA_SETTING,
                action, null, 0);
    }

    /**
     * Deletes the dynamic thumbnail directory; the WebView cache is cleared through runOnUiThread
     * because this also runs on the thumbnail thread.
     */
    private void clearThumbnail() {
        FileUtil.forceDeleteDirectory(SlideshowConstants.THUMBNAILS_DYNAMIC_DIR);

        if (mWebView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.clearCache(true);
                }
            });
        }
    }

    /**
     * Creates the slideshow root folder if missing; if that fails, the stored folder choice falls
     * back to the camera folder. In folder-setting mode the image folders are then loaded from the
     * stored choice.
     */
    private void initSlideshowDirectoryOnCreate(Intent intent) {
        String pathToSlideshowRoot = MOUNT_PATH_SDCARD
                + getResources().getString(
                        R.string.mslideshow_strings_folder_name_sensme_slideshow_txt);
        File sensmeRootDir = new File(pathToSlideshowRoot);
        if (!sensmeRootDir.exists()) {
            sensmeRootDir.setWritable(true);
            if(!sensmeRootDir.mkdir()) {
                SettingsUtil.putFolderId(getApplicationContext(),
                        SlideshowConstants.SELECT_FOLDER_ITEM_CAMERA);
                SettingsUtil.commit();
            }
        }

        boolean isExtraFolderMode = intent.getBooleanExtra(
                "com.velnenor.musicslideshow.intent.extra.FOLDER_SETTING_MODE", false);
        if (isExtraFolderMode) {
            changeImageFolder(SettingsUtil.getFolderId(getApplicationContext()));
        }
    }

    /**
     * Pauses the slideshow and offers the folder choice with the stored value preselected. A
     * changed choice is stored, settings are reloaded and the folders rebuilt; the differing
     * folder id then makes the next play request build a new recipe.
     */
    private void showSelectFolderDlg() {
        hideCurrentDialog();
        // Pause musicslideshow before dialog.
        postPause();
        mMiniPlayerController.changeToPauseStatus(false);
        setPauseStatus(true);
        changeKeepScreen(false);
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.mslideshow_op_set_autoplay_txt));
        ad.setNegativeButton(android.R.string.cancel, null);
        String[] items = getResources().getStringArray(
                R.array.select_folder_list);
        ad.setSingleChoiceItems(items, SettingsUtil.getFolderId(
                MusicSlideShowActivity.this.getApplicationContext()), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                final int oldPos = SettingsUtil.getFolderId(
                        MusicSlideShowActivity.this.getApplicationContext());
                int newPos = SlideshowConstants.SELECT_FOLDER_ITEM_CAMERA;
                // Any position other than camera or specific maps to camera.
                switch (which) {
                case SlideshowConstants.SELECT_FOLDER_ITEM_CAMERA:
                case SlideshowConstants.SELECT_FOLDER_ITEM_SPECIFIC:
                    newPos = which;
                    break;
                }
                if (oldPos != newPos) {
                    SettingsUtil.putFolderId(
                            MusicSlideShowActivity.this.getApplicationContext(), newPos);
                    SettingsUtil.commit();

                    mSettings = SettingsUtil.getSettingsInfo(MusicSlideShowActivity.this
                            .getApplicationContext());
                    changeImageFolder(newPos);
                }
                // The dialog is cancelled through the handler rather than inside the click
                // callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                    }
                });
            }
        });
        mCurrentDialog = ad.show();
        mCurrentDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mCurrentDialog == dialog) {
                            mCurrentDialog = null;
                        }
                    }
                });
    }

    /**
     * Rebuilds the folders from the stored choice; the camera folder is scanned with sub-folders,
     * the specific folder without.
     */
    private void changeImageFolder(int folderPos) {
        mImageFolders.clear();
        mImageFolders = createImageFolder();
        switch (folderPos) {
        case SlideshowConstants.SELECT_FOLDER_ITEM_CAMERA:
            mEnableSubFolder = true;
            break;
        case SlideshowConstants.SELECT_FOLDER_ITEM_SPECIFIC:
            mEnableSubFolder = false;
            break;
        }
    }

    /**
     * Returns an empty list when the settings hold folder id -1. The camera choice gives the DCIM
     * folder, plus the SD card's DCIM when the card is supported and available; the specific
     * choice gives the slideshow root folder. Every path ends with "/".
     */
    private ArrayList<Uri> createImageFolder() {
        final ArrayList<Uri> tmp = new ArrayList<Uri>();
        if (mSettings == null) {
            mSettings = SettingsUtil.getSettingsInfo(getApplicationContext());
        }
        if (mSettings.settingFolderId != -1) {
            final int folderpos = SettingsUtil.getFolderId(getApplicationContext());
            switch (folderpos) {
            case SlideshowConstants.SELECT_FOLDER_ITEM_CAMERA:
                String path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).toString() + "/";
                tmp.add(Uri.parse(path));
                StorageUtilityImp storageUtility = new StorageUtilityImp(this);
                if (storageUtility.isSupportSdCard() && storageUtility.isSdCardAvailable()){
                    String extCardPath =
                        storageUtility.getSdCardPath() + "/" + Environment.DIRECTORY_DCIM +"/";
                    tmp.add(Uri.parse(extCardPath));
                }
                break;
            case SlideshowConstants.SELECT_FOLDER_ITEM_SPECIFIC:
                path = MOUNT_PATH_SDCARD
                        + getResources().getString(
                                R.string.mslideshow_strings_folder_name_sensme_slideshow_txt)
                        + "/";
                tmp.add(Uri.parse(path));
                break;
            default:
                break;
            }
        }
        return tmp;
    }

    /**
     * Resets the volume state for a launch: the current volume is saved for restoring, and silent
     * play mutes the stream.
     */
    private void initMusicVolume(Intent intent) {
        mIsVolumeChangedByUser = false;

        mAudioVolumeToBeResumed = getVolumeOfMusicStream();

        mSilentPlay = false;
        if (intent.getBooleanExtra("com.velnenor.musicslideshow.intent.extra.SILENT_PLAY", false)) {
            setVolumeOfMusicStream(VOLUME_MUTE);
            mSilentPlay = true;
        }
    }

    private void setVolumeOfMusicStream(int volume) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private int getVolumeOfMusicStream() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void setVolumeIcon(boolean isVolumeMute) {
        if (mMenu != null) {
            final MenuItem volumeItem = mMenu.findItem(R.id.action_button_volume);
            if (volumeItem != null) {
                if (isVolumeMute) {
                    volumeItem.setIcon(R.drawable.mslideshow_acttionbar_vol_off_icn);
                } else {
                    volumeItem.setIcon(R.drawable.mslideshow_acttionbar_vol_on_icn);
                }
            }
        }
    }

    private void registerVolumeChangedReceiver() {
        if (mVolumeChangedReceiver == null) {
            mVolumeChangedReceiver = new VolumeChangedBroadcastReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(mVolumeChangedReceiver, filter);
        }
    }

    private void unregisterVolumeChangedReceiver() {
        if (mVolumeChangedReceiver != null) {
            unregisterReceiver(mVolumeChangedReceiver);
            mVolumeChangedReceiver = null;
        }
    }

    /**
     * Follows music stream volume broadcasts to keep the icon right. Any change marks the volume
     * as user-controlled, and muting from outside sets the volume to restore to a quarter of the
     * maximum.
     */
    private class VolumeChangedBroadcastReceiver extends
            android.content.BroadcastReceiver {
        public VolumeChangedBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                final int streamType = intent.getIntExtra(
                        "android.media.EXTRA_VOLUME_STREAM_TYPE",
                        AudioManager.STREAM_MUSIC);
                if (streamType == AudioManager.STREAM_MUSIC) {
                    final int volume = intent.getIntExtra(
                            "android.media.EXTRA_VOLUME_STREAM_VALUE",
                            VOLUME_MUTE);
                    final int prevVolume = intent.getIntExtra(
                            "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
                    setVolumeIcon(volume == VOLUME_MUTE);
                    // A broadcast with an unchanged value, or no previous value (-1 differs from
                    // any volume), is not filtered separately.
                    if (volume != prevVolume) {
                    	mIsVolumeChangedByUser = true;
                        if (volume == VOLUME_MUTE) {
                            mAudioVolumeToBeResumed = mAudioVolumeForGoodUX;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates missing thumbnails for the recipe's photos, one every TIMER_INTERVAL ms. It
     * announces the preload once the photos shown within THUMBNAIL_PRELOAD_TIME ms exist, and
     * stops early when finish() sets the flag.
     */
    class ThumbnailCreatorThread extends Thread {

        /** thumbnail preloading time. unit = msec. */
        static final long THUMBNAIL_PRELOAD_TIME = 10000;

        static final int TIMER_INTERVAL = 30;

        private boolean bFinished = false;

        private XssRecipeParser mParser = null;

        ThumbnailCreatorThread(XssRecipeParser aParser) {
            this.setPriority(NORM_PRIORITY);
            mParser = aParser;
        }

        @Override
        public void run() {
            Vector<XssRecipeParser.Photo> vecPhoto = mParser.getPhotoList();
            int index = 0;
            boolean bPreloadFinished = false;

            File file = new File(SlideshowConstants.THUMBNAILS_DYNAMIC_DIR);
            // Worst-case space is photo count times THUMBNAIL_SIZE; it is checked against the
            // usable space of the thumbnail directory.
            long neededStorageSize = vecPhoto.size() * SlideshowConstants.THUMBNAIL_SIZE;
            // The directory is wiped when the image source changed or space is short; if space is
            // still short after the wipe, NO_MEMORY is reported and the thread ends.
            if (mShallRemoveThumbnail || neededStorageSize > file.getUsableSpace()) {

                MusicSlideShowActivity.this.clearThumbnail();
                FileUtil.createDirectory(SlideshowConstants.THUMBNAILS_DYNAMIC_DIR);

                if (neededStorageSize > file.getUsableSpace()) {
                    // call onNotifyPrepareError() via UI Thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onNotifyPrepareError(CreateRecipeServiceDetailInfo.NO_MEMORY);
                        }
                    });
                    return;
                } else {
                    mShallRemoveThumbnail = false;
                }
            }

            while (!bFinished && index < vecPhoto.size()) {
                XssRecipeParser.Photo photo = vecPhoto.elementAt(index);
                long imageId = getImageId(photo);

                String thumbnailPath = photo.url;
                String originalPath = buildOriginalPath(imageId);

                // Photos without a MediaStore row are skipped, including the preload check for
                // them.
                if (originalPath == null) {
                    index++;
                    continue;
                }
                final File f = new File(photo.url);
                if (!f.exists()) {
                    final String dirPath = FileUtil.getDirectory(thumbnailPath);
                    if (!FileUtil.isDirectoryExist(dirPath)) {
                        FileUtil.createDirectory(dirPath);
                    }
                    // Only missing thumbnails are created; existing files from an earlier run are
                    // reused.
                    resizeImage(imageId, originalPath, thumbnailPath);
                }

                // check preload
                if (!bFinished && !bPreloadFinished
                        && ((index == (vecPhoto.size() - 1)) ||
                                (vecPhoto.elementAt(index + 1).time > THUMBNAIL_PRELOAD_TIME))) {
                    // call onNotifyPreloadFinished() via UI Thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onNotifyPreloadFinished();
                        }
                    });
                    bPreloadFinished = true;
                }

                try {
                    sleep(TIMER_INTERVAL);
                } catch (InterruptedException e) {

                }

                index++;
            }
            File mediaStorageDir = new File(SlideshowConstants.THUMBNAILS_DYNAMIC_DIR);
            File[] listFile = mediaStorageDir.listFiles();

            // An empty directory after the loop means no thumbnail was written; a missing
            // directory (null list) reports nothing.
            if (listFile != null && listFile.length <= 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        onNotifyPrepareError(CreateRecipeServiceDetailInfo.FAILED_TO_CREATE_THUMBNAILS);
                    }
                });
            }
        }

        /**
         * Sets the stop flag and waits for the thread to exit; interrupts are ignored.
         */
        void finish() {
            bFinished = true;
            try {
                join();
            } catch (InterruptedException e) {

            }
        }

        /**
         * Scales the original to THUMBNAIL_LONGER_LENGTH on its longer side using the MediaStore
         * orientation and writes a JPEG; false if decoding or storing fails.
         */
        private boolean resizeImage(long originalImageId, String srcPath, String dstPath) {
            final int orientation = ImageExtraManager.getOrientation(
                    getContentResolver(),
                    originalImageId);
            Bitmap bitmap = ImageUtil.resizeImage(srcPath,
                    orientation,
                    SlideshowConstants.THUMBNAIL_LONGER_LENGTH);
            boolean bRet = false;
            if (bitmap == null) {
                bRet = false;
            } else {
                bRet = ImageUtil.storeJpeg(bitmap, dstPath);
            }
            return bRet;
        }
    }

    /**
     * Reads the file path of the MediaStore image row; null if no row or cursor is returned.
     */
    private String buildOriginalPath(long imageId) {
        String originalPath = null;
        try {
            final Cursor cursor = ImageManager.getImageCursor(
                    getContentResolver(),
                    imageId);
            if (cursor != null) {
                final int indexId = cursor.getColumnIndex("_data");
                if (cursor.moveToFirst()) {
                    originalPath = cursor.getString(indexId);
                }
                cursor.close();
            }
        } catch (NumberFormatException e) {
        }

        return originalPath;
    }

    /**
     * Thumbnail paths are the dynamic directory followed by the image id, so removing the
     * directory prefix leaves the number: dir + "123" gives 123.
     */
    private long getImageId(XssRecipeParser.Photo photo) {
        return Long.valueOf(photo.url.replace(SlideshowConstants.THUMBNAILS_DYNAMIC_DIR, ""));
    }

    /**
     * WebView that tells the renderer its drawing size on layout changes, using the same sizing
     * rules as startSlideshow.
     */
    private class WebViewImpl extends WebView {

        private int mPrevW = 0;

        private int mPrevH = 0;

        public WebViewImpl(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);

            int newW;
            int newH;

            if (SlideshowUtil.isTablet(getApplicationContext())) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                newW = w * SlideshowConstants.SPECIFYING_DENSITY_DPI / metrics.densityDpi;
                newH = h * SlideshowConstants.SPECIFYING_DENSITY_DPI / metrics.densityDpi;
            } else {
                newW = getScreenWidth();
                newH = getScreenHeight();
            }

            // The renderer is notified only when the computed size differs from the last one sent.
            if (mPrevW != newW || mPrevH != newH) {
                mRendererView.postSizeChanged(newW, newH);
                mPrevW = newW;
                mPrevH = newH;
            }
        }
    }
}
