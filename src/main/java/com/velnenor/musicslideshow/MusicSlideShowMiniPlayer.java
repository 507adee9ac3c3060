/*
 * Runs the mini player strip shown over the slideshow, which has a play/pause button, a
 * music-title button and a theme button. Clicks forward pause and keep-screen state to the
 * activity. Dialogs are built here but shown only through the registered MiniPlayerObserver. The
 * inner MiniPlayerController is the only code that writes mIsDisplayPause and swaps the play/pause
 * image. The music and theme dialogs write the choice through SettingsUtil, commit it, push a
 * freshly read SettingsInfo to the activity and relabel their button. Music pickers started here
 * report back through onActivityResult with request code 1 for a track and 2 for a playlist.
 * Nothing here can be used after release().
 */
package com.velnenor.musicslideshow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velnenor.musicslideshow.settings.SettingsInfo;
import com.velnenor.musicslideshow.lib.SlideShowCreator;
import com.velnenor.musicslideshow.settings.SettingsUtil;
import com.velnenor.musicslideshow.utils.PaUtils;
import com.velnenor.musicslideshow.utils.SlideshowConstants;
import com.velnenor.musicslideshow.utils.SlideshowUtil;

public class MusicSlideShowMiniPlayer {
    private static final String PACKAGE_NAME_MUSIC = "com.sonyericsson.music";
    private static final String ACTION_MUSIC_PICK = "android.intent.action.PICK";
    /**
     * Row positions in the theme list. The theme dialog maps them to theme ids (0→8, 1→6, 2→5,
     * 3→1), and getThemeIndex maps the ids back.
     */
    private static final int THEME_SELECT_DIALOG_BASIC = 3;
    private static final int THEME_SELECT_DIALOG_ACTIVE3D = 2;
    private static final int THEME_SELECT_DIALOG_PEOPLE = 1;
    private static final int THEME_SELECT_DIALOG_GRID = 0;
    /**
     * Row positions in the music list. getMusicIndex derives the preselected row from the stored
     * settings.
     */
    private static final int MUSIC_SELECT_DIALOG_PRESET = 2;
    private static final int MUSIC_SELECT_DIALOG_PLAYLISTS = 1;
    private static final int MUSIC_SELECT_DIALOG_TRACK = 0;
    private static final String TAG = "[Music-Slideshow] MusicSlideShowMiniPlayer";
    private Button mPlayPauseButton = null;
    private Button mMuiscTitle;
    private Button mSlideshowTheme;
    private MiniPlayerController mMiniPlayerController;
    private MiniPlayerObserver mMiniPlayerOberver;
    private MusicSlideShowActivity mActivity;
    private Context mContext;
    /**
     * Holds the last argument passed to changeToPauseStatus. Every click handler reads it right
     * after the controller has updated it.
     */
    private boolean mIsDisplayPause = false;
    /**
     * Created on the constructing thread. The dialogs use it to post dialog.cancel(), so the
     * cancel runs after the choice callback has returned.
     */
    private Handler mHandler  = new Handler();

    /**
     * Implemented anonymously in the constructor. The host gets it through getMiniPlayerController
     * to keep the button image and the labels in step with playback.
     */
    public interface MiniPlayerController {
        public void changeToPauseStatus(boolean isPause);
        public void onUpdatedMusicTitle(String title);
        public void onUpdatedSlideshowTheme(String title);
    }

    /**
     * Only one observer is held at a time. Dialogs are handed to requestShowingDialog and never
     * shown here, so an observer has to be registered before a music or theme click.
     */
    public interface MiniPlayerObserver {
        public void updated(boolean isPause);
        public void requestShowingDialog(Dialog dialog);
    }

    public MusicSlideShowMiniPlayer(MusicSlideShowActivity activity, View root) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();

        LinearLayout layout = (LinearLayout) root.findViewById(R.id.mini_player);
        // Returning true consumes every touch on the strip, so touches are not passed on to the
        // views behind it.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mPlayPauseButton = (Button) root.findViewById(R.id.play_pause_button);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mMiniPlayerOberver) {
                    mMiniPlayerOberver.updated(mIsDisplayPause);
                }
                mMiniPlayerController.changeToPauseStatus(!mIsDisplayPause);
                if (null != mActivity) {
                    mActivity.setPauseStatus(!mIsDisplayPause);
                    mActivity.changeKeepScreen(mIsDisplayPause);
                }
            }
        });

        // Both builders run before mMiniPlayerController is assigned below. This is fine because
        // only their click listeners use it, and those fire later.
        buildThemeSelectionDlg(root);
        buildMusicSelectionDlg(root);

        mMiniPlayerController = new MiniPlayerController() {
            @Override
            public void changeToPauseStatus(boolean isPause) {
                if (isPause) {
                    mPlayPauseButton.setBackgroundResource(
                            R.drawable.mslideshow_playview_pause_selector);
                    mIsDisplayPause = true;
                } else {
                    mPlayPauseButton.setBackgroundResource(
                            R.drawable.mslideshow_playview_play_selector);
                    mIsDisplayPause = false;
                }
            }

            @Override
            public void onUpdatedMusicTitle(String title) {
                // A null title leaves the current label unchanged.
                if (title != null) {
                    mMuiscTitle.setText(title);
                }
            }

            @Override
            public void onUpdatedSlideshowTheme(String title) {
                mSlideshowTheme.setText(title);
            }
        };
    }

    /**
     * Unbinds drawables, clears click listeners and drops every view and host reference. The null
     * checks mean a second call skips the button steps. mHandler is kept, so dialog cancels that
     * were already posted still run.
     */
    public void release() {

        PaUtils paUtils = new PaUtils();
        if (null != mPlayPauseButton) {
            paUtils.unbindDrawables(mPlayPauseButton);
            mPlayPauseButton.setOnClickListener(null);
            mPlayPauseButton = null;
        }

        if (null != mMuiscTitle) {
            paUtils.unbindDrawables(mMuiscTitle);
            mMuiscTitle.setOnClickListener(null);
            mMuiscTitle = null;
        }

        if (null != mSlideshowTheme) {
            paUtils.unbindDrawables(mSlideshowTheme);
            mSlideshowTheme.setOnClickListener(null);
            mSlideshowTheme = null;
        }

        mMiniPlayerController = null;
        mMiniPlayerOberver = null;
        mActivity = null;
        mContext = null;
    }

    /**
     * Replaces any observer registered earlier; it does not add to a list.
     */
    public void addMiniPlayerOberver(MiniPlayerObserver oberver) {
        mMiniPlayerOberver = oberver;
    }

    public MiniPlayerController getMiniPlayerController() {
        return mMiniPlayerController;
    }

    /**
     * Handles only request codes 1 (track picker) and 2 (playlist picker); any other code is
     * ignored. A track result counts only if its action is PICK. It is stored as library music and
     * the playlist is cleared. A playlist result stores the result's data string and clears the
     * music URI.
     */
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case SlideshowConstants.PICK_REQUEST_TRACK:
                if ((null != resultIntent)
                        && ACTION_MUSIC_PICK.equals(resultIntent.getAction())) {
                    Uri musicUri = resultIntent.getData();

                    // Puts the values, commits, and only then rereads the settings, so the
                    // activity receives the committed state.
                    SettingsUtil.putIsFromLibrary(context, true);
                    SettingsUtil.putMusicUri(context, musicUri.toString());
                    SettingsUtil.putPlaylists(context, "");
                    SettingsUtil.commit();
                    if (mActivity != null) {
                        mActivity.setSettingsInfo(SettingsUtil.getSettingsInfo(mContext));
                    }
                    // The label comes from a title lookup on the stored URI and not from the
                    // result intent itself.
                    mMuiscTitle.setText(SettingsUtil.getMusicTitle(context, musicUri.toString()));
                }
                break;
            case SlideshowConstants.PICK_REQUEST_PLAYLIST:
                if (resultIntent != null) {

                    SettingsUtil.putIsFromLibrary(context, false);
                    SettingsUtil.putMusicUri(context, "");
                    SettingsUtil.putPlaylists(context, resultIntent.getDataString());
                    SettingsUtil.commit();
                    if (mActivity != null) {
                        mActivity.setSettingsInfo(SettingsUtil.getSettingsInfo(mContext));
                    }
                    // The playlist name is resolved through the content resolver from the same
                    // data string that was stored above.
                    mMuiscTitle.setText(SettingsUtil.getPlaylistName(context
                            .getContentResolver(), resultIntent.getDataString()));
                }
                break;
        }
    }

    /**
     * Binds the music-title button. A click pauses playback, then builds a single-choice dialog
     * whose preselected row comes from getMusicIndex.
     */
    private void buildMusicSelectionDlg(View root) {
        mMuiscTitle = (Button) root.findViewById(R.id.muisc_title);
        mMuiscTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mActivity.postPause();
                // changeToPauseStatus(false) sets the flag false, so the next lines pass
                // setPauseStatus(true) and changeKeepScreen(false).
                mMiniPlayerController.changeToPauseStatus(false);

                if (null != mActivity) {
                    mActivity.setPauseStatus(!mIsDisplayPause);
                    mActivity.changeKeepScreen(mIsDisplayPause);
                }

                final Context context = v.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.mslideshow_dialog_select_music_title_txt));
                String[] musicArray = context.getResources().getStringArray(R.array.play_music_entries_list);
                builder.setSingleChoiceItems(musicArray, getMusicIndex(context),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int chooseIndex) {
                                // The picker intent is limited to the music package, and its MIME
                                // type selects a track or a playlist picker. Before starting it,
                                // isTargetIntentAvailable is checked. If no picker is found, the
                                // code falls back to the default music, relabels the button and
                                // shows a toast.
                                Intent musicIntent = new Intent(
                                        ACTION_MUSIC_PICK);
                                musicIntent.setPackage(PACKAGE_NAME_MUSIC);
                                switch (chooseIndex) {
                                    case MUSIC_SELECT_DIALOG_TRACK:
                                        musicIntent.setType("vnd.android.cursor.dir/track");
                                        if(SlideshowUtil.isTargetIntentAvailable(
                                                mContext, musicIntent)){
                                            // Request code 1 routes the result to the track branch
                                            // of onActivityResult.
                                            mActivity.startActivityForResult(
                                                    musicIntent, SlideshowConstants.PICK_REQUEST_TRACK);
                                        }else{
                                            SettingsUtil.setDefaultMusic(mContext);
                                            if (mActivity != null) {
                                                mActivity.setSettingsInfo(SettingsUtil
                                                        .getSettingsInfo(mContext));
                                            }
                                            mMuiscTitle
                                                    .setText(mContext
                                                            .getString(R.string.mslideshow_dialog_select_music_list_default_txt));
                                            SlideshowUtil
                                                    .showToast(
                                                            mContext,
                                                            mContext.getString(
                                                            R.string.mslideshow_toast_err_current_music_unavailable_msg_txt));
                                        }
                                        break;
                                    case MUSIC_SELECT_DIALOG_PLAYLISTS:
                                        musicIntent.setType("vnd.android.cursor.dir/playlist");
                                        if(SlideshowUtil.isTargetIntentAvailable(
                                                mContext, musicIntent)){
                                            // Request code 2 routes the result to the playlist
                                            // branch of onActivityResult.
                                            mActivity.startActivityForResult(
                                                    musicIntent, SlideshowConstants.PICK_REQUEST_PLAYLIST);
                                        }else{
                                            SettingsUtil.setDefaultMusic(mContext);
                                            if (mActivity != null) {
                                                mActivity.setSettingsInfo(SettingsUtil
                                                        .getSettingsInfo(mContext));
                                            }
                                            mMuiscTitle
                                                    .setText(mContext
                                                            .getString(R.string.mslideshow_dialog_select_music_list_default_txt));
                                            SlideshowUtil
                                                    .showToast(
                                                            mContext,
                                                            mContext.getString(
                                                            R.string.mslideshow_toast_err_current_music_unavailable_msg_txt));
                                        }
                                        break;
                                    case MUSIC_SELECT_DIALOG_PRESET:
                                        // The preset row needs no external picker. It resets to
                                        // the default music, and the label is looked up with an
                                        // empty URI.
                                        SettingsUtil.setDefaultMusic(mContext);
                                        if (mActivity != null) {
                                            mActivity.setSettingsInfo(SettingsUtil
                                                    .getSettingsInfo(mContext));
                                        }
                                        mMuiscTitle.setText(SettingsUtil.getMusicTitle(mContext,
                                                ""));
                                        break;
                                    default:
                                        Log.w(TAG, "wrong item is selected.");
                                        break;
                                }
				// Posted after every choice, including an unknown row, so the dialog always closes
				// once a row is tapped.
				mHandler.post(new Runnable(){

					public void run()
					{
						dialog.cancel();
					}});
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel, null);
                // The dialog is created here but only the observer shows it.
                mMiniPlayerOberver.requestShowingDialog(builder.create());
            }
        });

    }

    /**
     * Binds the theme button. A click pauses playback the same way the music button does, then
     * offers a single-choice theme dialog preselected by getThemeIndex.
     */
    private void buildThemeSelectionDlg(View root) {
        mSlideshowTheme = (Button) root.findViewById(R.id.slide_show_theme);
        mSlideshowTheme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = v.getContext();
                mActivity.postPause();
                mMiniPlayerController.changeToPauseStatus(false);

                if (null != mActivity) {
                    mActivity.setPauseStatus(!mIsDisplayPause);
                    mActivity.changeKeepScreen(mIsDisplayPause);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(context.getString(R.string.mslideshow_dialog_select_theme_title_txt));
                String[] themeArray = context.getResources().getStringArray(R.array.theme_entries_list);
                builder.setSingleChoiceItems(themeArray, getThemeIndex(context),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int chooseIndex) {
                                // Starts at 8 so that an unknown row logs a warning and still
                                // stores theme id 8, the grid theme.
                                int themeId = SlideShowCreator.ThemeId.THEME_GRID;
                                switch (chooseIndex) {
                                    case THEME_SELECT_DIALOG_GRID:
                                        themeId = SlideShowCreator.ThemeId.THEME_GRID;
                                        break;
                                    case THEME_SELECT_DIALOG_ACTIVE3D:
                                        themeId = SlideShowCreator.ThemeId.THEME_ACTIVE3D;
                                        break;
                                    case THEME_SELECT_DIALOG_PEOPLE:
                                        themeId = SlideShowCreator.ThemeId.THEME_PEOPLE;
                                        break;
                                    case THEME_SELECT_DIALOG_BASIC:
							            themeId = SlideShowCreator.ThemeId.THEME_BASIC;
                                        break;
                                    default:
                                        Log.w(TAG, "wrong item is selected.");
                                        break;
                                }
                                // The label is set from the chosen id before the write. The
                                // activity then receives the settings as reread after commit.
                                mSlideshowTheme.setText(SettingsUtil.getThemeName(mContext, themeId));
                                SettingsUtil.putThemeId(mContext, themeId);
                                SettingsUtil.commit();
                                if(mActivity != null){
                                    mActivity.setSettingsInfo(SettingsUtil.getSettingsInfo(mContext));
                                }
			    mHandler.post(new Runnable(){

					public void run()
					{
						dialog.cancel();
					}});
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel, null);
                mMiniPlayerOberver.requestShowingDialog(builder.create());
            }
        });
    }

    /**
     * Library music with a non-blank URI selects the track row (0). Library music with a null or
     * blank URI selects the preset row (2), so a URI of "  " trims to length 0 and gives 2. Any
     * non-library setting selects the playlist row (1).
     */
    private int getMusicIndex(Context context) {
        SettingsInfo settings = SettingsUtil.getSettingsInfo(context);
        int index = MUSIC_SELECT_DIALOG_PRESET;
        if (settings.isFromLibrary) {
            if ((null != settings.musicUri) && (0 < settings.musicUri.trim().length())) {
                index = MUSIC_SELECT_DIALOG_TRACK;
            } else {
                index = MUSIC_SELECT_DIALOG_PRESET;
            }
        } else {
            index = MUSIC_SELECT_DIALOG_PLAYLISTS;
        }
        return index;
    }

    /**
     * Reverses the dialog mapping (8→0, 6→1, 5→2, 1→3). Any other stored id logs a warning and
     * preselects the grid row (0).
     */
    private int getThemeIndex(Context context) {
        SettingsInfo settings = SettingsUtil.getSettingsInfo(context);
        int id = THEME_SELECT_DIALOG_GRID;
        switch (settings.themeid) {
            case SlideShowCreator.ThemeId.THEME_GRID:
                id = THEME_SELECT_DIALOG_GRID;
                break;
            case SlideShowCreator.ThemeId.THEME_PEOPLE:
                id = THEME_SELECT_DIALOG_PEOPLE;
                break;
            case SlideShowCreator.ThemeId.THEME_ACTIVE3D:
                id = THEME_SELECT_DIALOG_ACTIVE3D;
                break;
            case SlideShowCreator.ThemeId.THEME_BASIC:
                id = THEME_SELECT_DIALOG_BASIC;
                break;
            default :
                Log.w(TAG, "ThemeId is wrong.");
                break;
        }
        return id;
    }
}
