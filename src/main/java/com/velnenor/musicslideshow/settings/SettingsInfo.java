/*
 * Mutable holder that SettingsUtil.getSettingsInfo fills from preferences, where isFromLibrary
 * decides whether musicUri or playlists is filled.
 */
package com.velnenor.musicslideshow.settings;

import com.velnenor.musicslideshow.lib.SlideShowCreator;

public class SettingsInfo {

    /*
     * For default value, isFromLibrary:true/theme:simple
     */
    public int themeid = SlideShowCreator.ThemeId.THEME_GRID;
    public boolean isFromLibrary = true;
    public String musicUri;
    public String playlists;
    public int settingFolderId = -1;

    @Override
    public String toString() {
        return "themeid:" + themeid +  "/isFromLibrary:" + isFromLibrary + "/musicUri:" + musicUri
                + "/playlists:" + playlists + "/settingFolderId:" + settingFolderId;
    }
}
