/*
 * Reads and writes slideshow preferences in the default SharedPreferences, and turns stored music
 * and playlist URI strings into MediaStore ids, titles and counts. Writes go through the put
 * methods, which lazily create one shared static editor. Nothing is saved until commit runs, so
 * callers must put first and then commit. getSettingsInfo reads the same keys back and picks the
 * music URI or the playlist string by the library flag. The getMusicId overloads form a chain: the
 * trailing numeric path segment becomes either the audio id itself or a playlist id that is then
 * looked up by position.
 */
package com.velnenor.musicslideshow.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.PlaylistsColumns;

import com.velnenor.musicslideshow.R;
import com.velnenor.musicslideshow.database.ImageManager;
import com.velnenor.musicslideshow.database.MediaAudioManager;
import com.velnenor.musicslideshow.lib.SlideShowCreator;
import com.velnenor.musicslideshow.utils.SlideshowConstants;

public class SettingsUtil {
    private static final String TAG = "[Music-Slideshow] SettingsUtility";
    private static final boolean DEBUG = false;

    private static final String PREFS_KEY_IS_FROM_LIBRARY = "is_from_library";
    private static final String PREFS_KEY_THEME_KEY = "theme_key";
    private static final String PREFS_KEY_MUSIC_URI = "music_uri";
    private static final String PREFS_KEY_MUSIC_PLAYLIST = "music_playlist";
    private static final String PREFS_KEY_SELECT_FOLDER = "select_folder";

    /**
     * Shared by all calls and never reset, so values from separate put calls build up in one
     * editor until commit.
     */
    private static SharedPreferences.Editor mEditor;

    /**
     * Return the class SettingsInfo that you can get slideshow settings.
     *
     * @param context  for something.
     *
     * @return return slideshow settings.
     */
    public static SettingsInfo getSettingsInfo(Context context) {
        SettingsInfo settings = new SettingsInfo();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);


        // Defaults to true when the key is absent, so the music URI key is read in that case.
        settings.isFromLibrary =
                prefs.getBoolean(PREFS_KEY_IS_FROM_LIBRARY, true);
        // Only the field that matches the flag is filled; the other one stays null.
        if (settings.isFromLibrary) {
            String uri = prefs.getString(PREFS_KEY_MUSIC_URI, "");
            settings.musicUri = uri;
        } else {
            String uri = prefs.getString(PREFS_KEY_MUSIC_PLAYLIST, "");
            settings.playlists = uri;
        }

        // Falls back to 5 when the key is absent, replacing the holder's initial value.
        int themeid = prefs.getInt(PREFS_KEY_THEME_KEY,
                SlideShowCreator.ThemeId.THEME_ACTIVE3D);
        settings.themeid = themeid;
        // Read through getFolderId, which uses the same key string as putFolderId.
        settings.settingFolderId = getFolderId(context);
        return settings;
    }

    /**
     * This method is used to put ThemeId to Edit.
     *
     * @param context for something.
     * @param themeId themeid.
     */
    public static void putThemeId(Context context, int themeId) {
        // A value staged here stays invisible to readers of the preferences until commit() is
        // called.
        setEditor(context);
        mEditor.putInt(PREFS_KEY_THEME_KEY, themeId);
    }

    /**
     * This method is used to put IsFromLibrary to Edit.
     *
     * @param context for something.
     *
     * @param isFromLibrary the flag whether music is from library or not.
     */
    public static void putIsFromLibrary(Context context, boolean isFromLibrary) {
        setEditor(context);
        mEditor.putBoolean(PREFS_KEY_IS_FROM_LIBRARY, isFromLibrary);
    }

    /**
     * This method is used to put MusicUri to Edit.
     *
     * @param context  for something.
     *
     * @param uri music uri.
     */
    public static void putMusicUri(Context context, String uri) {
        setEditor(context);
        mEditor.putString(PREFS_KEY_MUSIC_URI, uri);
    }

    /**
     * This method is used to put Playlists to Edit.
     *
     * @param context for something.
     *
     * @param playlists playlist of music.
     */
    public static void putPlaylists(Context context, String playlists) {
        setEditor(context);
        mEditor.putString(PREFS_KEY_MUSIC_PLAYLIST, playlists);
    }

    /**
     * This method is used to put FolderId to Edit.
     *
     * @param context for something.
     *
     * @param folderId folder id.
     */
    public static void putFolderId(Context context, int folderId) {
        setEditor(context);
        mEditor.putInt(PREFS_KEY_SELECT_FOLDER, folderId);
    }

    /**
     * This method is used to commit preference information.
     */
    public static void commit() {
        // Needs an earlier put call, because only setEditor creates mEditor. commit writes
        // synchronously and returns whether it succeeded, and that result is ignored here.
        mEditor.commit();
    }

    /**
     * This method is used to get the name of a theme.
     *
     * @param context for something.
     *
     * @param themeId theme id.
     * @return theme name.
     */
    public static String getThemeName(Context context, int themeId) {
        // Starts from the simple theme text, so any id other than 1, 5, 6 or 8 still gets a name.
        // Case 8 repeats this default.
        String theme = context.getString(R.string.mslideshow_dialog_select_theme_list_simple_txt);
        switch (themeId) {
        case SlideShowCreator.ThemeId.THEME_BASIC:
            theme = context.getString(R.string.mslideshow_dialog_select_theme_list_fade_txt);
            break;
        case SlideShowCreator.ThemeId.THEME_PEOPLE:
            theme = context.getString(R.string.mslideshow_dialog_select_theme_list_people_txt);
            break;
        case SlideShowCreator.ThemeId.THEME_ACTIVE3D:
            theme = context.getString(R.string.mslideshow_dialog_select_theme_list_3d_frames_txt);
            break;
        case SlideShowCreator.ThemeId.THEME_GRID:
            theme = context.getString(R.string.mslideshow_dialog_select_theme_list_simple_txt);
            break;
        default:
            break;
        }
        return theme;
    }

    /**
     * This method is used to get the title of a music.
     *
     * @param context
     *            for something.
     * @param musicUriString
     *            music uri.
     * @return music title.
     */
    public static String getMusicTitle(Context context, String musicUriString) {
        String title = context
                .getString(R.string.mslideshow_dialog_select_music_list_default_txt);

        // A null or blank string keeps the default title and never queries the media store.
        if (musicUriString != null && musicUriString.trim().length() > 0) {
            Uri musicUri = Uri.parse(musicUriString);
            // The trailing path segment must be numeric. For example, a URI ending in /42 gives id
            // 42 and the selection "_id = 42". A non-numeric segment makes parseInt throw
            // NumberFormatException.
            long musicid = Integer.parseInt(musicUri.getLastPathSegment());
            String selection = MediaStore.Audio.Media._ID + " = " + musicid;
            Cursor cursor = MediaAudioManager.getCursorAudio(
                    context.getContentResolver(),
                    selection, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(AudioColumns.TITLE);
                // If no row matches, the default title is returned. The cursor is closed in either
                // case.
                if (cursor.moveToFirst()) {
                    title = cursor.getString(index);
                }
                cursor.close();
            }
        }
        return title;
    }

    /**
     * This method is used to get the music id from settings.
     *
     * @param resolver context resolver.
     *
     * @param info setting information.
     *
     * @return music id.
     */
    public static long getMusicId(ContentResolver resolver, SettingsInfo info) {
        // Passes index 0, which only matters on the playlist path.
        return getMusicId(resolver, info.isFromLibrary, info.musicUri, info.playlists, 0);
    }

    /**
     * This method is used to get the music id.
     *
     * @param resolver
     *            context resolver.
     * @param isFromLibrary
     *            flag to check if music is from library.
     * @param musicUri
     *            uri of music.
     * @param playListUri
     *            uri path of playlist.
     * @param musicIndex
     *            index of music.
     * @return music id.
     */
    public static long getMusicId(ContentResolver resolver, boolean isFromLibrary,
            String musicUri, String playListUri, int musicIndex) {

        // Parses the single URI when the music comes from the library; otherwise it looks up the
        // playlist member at musicIndex.
        return (isFromLibrary
                ? getMusicId(resolver, musicUri)
                : getMusicId(resolver, playListUri, musicIndex));
    }

    /**
     * This method is used to get the music id from a music uri.
     *
     * @param resolver
     *            context resolver.
     * @param musicUri
     *            uri of music.
     * @return music id.
     */
    public static long getMusicId(ContentResolver resolver, String musicUri) {
        // Returns 0 for a null or blank URI. Otherwise the id comes from parsing the last path
        // segment alone, with no query.
        long musicid = 0;

        if (musicUri != null && musicUri.trim().length() > 0) {
            Uri uri = Uri.parse(musicUri);
            musicid = Integer.parseInt(uri.getLastPathSegment());
        }

        return musicid;
    }

    /**
     * This method is used to get the music id from a playlist.
     *
     * @param resolver
     *            context resolver.
     * @param playlist
     *            uri of playlist.
     * @param musicIndex
     *            index of music.
     * @return music id.
     */
    public static long getMusicId(ContentResolver resolver, String playlist, int musicIndex) {
        // An empty or non-numeric playlist string reaches parseInt and throws
        // NumberFormatException.
        long musicid = -1;

        Uri uri = Uri.parse(playlist);
        int plid = Integer.parseInt(uri.getLastPathSegment());

        // Delegates to the private int overload, which returns -1 when the position is past the
        // end of the playlist.
        musicid = getMusicId(resolver, plid, musicIndex);

        return musicid;
    }



    /**
     * This method is used to get the directory of the first image.
     *
     * @param context
     *            for something.
     * @param imageUri
     *            Uri of image.
     * @return directory of the image, or an empty string.
     */
    public static String getImageDir(Context context, Uri imageUri) {
        // An empty string means that no first image path was found.
        String imgDir = "";

        String imgPath = ImageManager.getFistImagePath(context.getContentResolver(), imageUri);

        if (imgPath != null && imgPath.trim().length() > 0) {
            // Keeps the trailing slash: "/a/b/c.jpg" gives "/a/b/". A path with no slash gives "",
            // because lastIndexOf returns -1 and the end index becomes 0.
            imgDir = imgPath.substring(0, imgPath.lastIndexOf("/") + 1);
        }

        return imgDir;
    }

    /**
     * This method is used to get name of playlist
     * @param resolver ContentResolver
     * @param playlists string for playlists
     *
     * @return playlist name
     */
    public static String getPlaylistName(ContentResolver resolver, String playlists) {
        String playlistName = "";
        // playlists must not be null, because trim runs before any check. A blank string returns
        // an empty name.
        if (playlists.trim().length() > 0) {
            Uri uri = Uri.parse(playlists);
            Cursor cursor = MediaAudioManager.getCursorPlaylists(resolver, uri);
            if (cursor != null) {
                // Only the NAME of the first row is read.
                if (cursor.moveToFirst()) {
                    int column =
                            cursor.getColumnIndex(PlaylistsColumns.NAME);
                    playlistName = cursor.getString(column);
                }
                cursor.close();
            }
        }
        return playlistName;
    }


    /**
     * This method is used to get count of music files in playlist
     * @param resolver ContentResolver
     * @param playlists string for playlists
     *
     * @return count of playlist
     */
    public static int getPlaylistsMusicCount(ContentResolver resolver, String playlists) {
        int count = 0;
        Uri uri = Uri.parse(playlists);
        // Uses the same numeric-segment parse as getMusicId. The count is the number of member
        // rows, or 0 when no cursor comes back.
        int plid = Integer.parseInt(uri.getLastPathSegment());
        Cursor cursor = MediaAudioManager.getCursorPlaylistsMembers(resolver, plid);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }



    /**
     * This method is used to set default music.
     *
     * @param context
     *            for something.
     */
    public static void setDefaultMusic(Context context) {
        // Stages library mode with empty music and playlist strings and then commits. After this,
        // getSettingsInfo reads an empty musicUri.
        putIsFromLibrary(context, true);
        putMusicUri(context, "");
        putPlaylists(context, "");
        commit();
    }

    /**
     * Returns the AUDIO_ID of the member row at zero-based position lastMusicIndex, or -1. A new
     * cursor sits before the first row, so move(index + 1) lands on that index; index 0 moves by 1
     * to the first row. An index past the end makes move return false, and -1 is kept.
     */
    private static long getMusicId(ContentResolver resolver, int plid, int lastMusicIndex) {
        long musicid = -1;

        Cursor cursor = MediaAudioManager.getCursorPlaylistsMembers(resolver, plid);

        if (cursor != null) {
            int column =
                    cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            if (cursor.move(lastMusicIndex + 1)) {
                musicid = cursor.getLong(column);
            }
            cursor.close();
        }

        return musicid;
    }

    private static void setEditor(Context context) {
        // Created once and then reused, so later context arguments do not change which editor is
        // used.
        if (mEditor == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            mEditor = prefs.edit();
        }
    }

    /**
     * This method is used to get folderId when import photos only.
     * ex. "Camera"folder has folderid = 1.
     *
     * @param context for something.
     *
     * @return folderId when import photos only.
     */
    public static int getFolderId(final Context context) {
        // Falls back to SELECT_FOLDER_ITEM_CAMERA when nothing was stored.
        return PreferenceManager.getDefaultSharedPreferences(
                context).getInt(PREFS_KEY_SELECT_FOLDER,
                SlideshowConstants.SELECT_FOLDER_ITEM_CAMERA);
    }
}
