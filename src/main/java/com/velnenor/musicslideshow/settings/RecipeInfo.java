/*
 * Plain mutable holder for one slideshow's choices: a theme id, a music URI or playlist string, an
 * image index and a folder id, with a toString for logging.
 */
package com.velnenor.musicslideshow.settings;

import com.velnenor.musicslideshow.lib.SlideShowCreator;

public class RecipeInfo {

    /*
     * For default value, theme:simple
     */
    public int mThemeid = SlideShowCreator.ThemeId.THEME_GRID;
    public String mMusicUri;
    public String mPlaylists;
    public int mImageIndex = 0;
    public int mSettingFolderId = -1;

    /**
     * The field initializers are always overwritten, since this is the only constructor and it
     * assigns every field.
     */
    public RecipeInfo(int themeid, String musicUri,
            String playlists, int imageIndex, int settingFolderId) {
        mThemeid = themeid;
        mMusicUri = musicUri;
        mPlaylists = playlists;
        mImageIndex = imageIndex;
        mSettingFolderId = settingFolderId;
    }

    @Override
    public String toString() {
        return "mThemeid:" + mThemeid + "/mMusicUri:" + mMusicUri + "/mPlaylists:" + mPlaylists
                + "/mImageIndex:" + mImageIndex + "/mSettingFolderId:" + mSettingFolderId;
    }

}
