/*
 * Immutable value object that bundles the file paths and tag data of one music track. It is built
 * once through the constructor and handed to SlideShowCreator.setMusicInfo for recipe creation.
 * Every field is private and has only a getter, so an instance never changes after construction.
 * The initial null and 0 values are always overwritten by the constructor.
 */
package com.velnenor.musicslideshow.lib;

/**
 * Music information to create slide show recipe.
 * @see SlideShowCreator#setMusicInfo(MusicInfo)
 */
public class MusicInfo {
    /**
     * Local path for music file.
     */
    private String mMusicFilePath = null;

    /**
     * Local path for album art image.
     */
    private String mAlbumArtPath = null;

    /**
     * Local path for smf-mf xml file.
     */
    private String mSmfmfPath = null;

    /**
     * The track title of the music file.
     */
    private String mTrackTitle = null;

    /**
     * Artist name of the music file.
     */
    private String mArtistName = null;

    /**
     * Album name of the music file.
     */
    private String mAlbumName = null;

    /**
     * Genre of the music file.
     */
    private String mGenre = null;

    /**
     * Play time of the music file in millisecond.
     */
    private long mDuration = 0;

    /**
     * Constructor of MusicInfo.
     * @param file Local path for music file.
     * @param albumArtPath Local path for album art image.
     * @param smfmfPath Local path for smf-mf xml file.
     * @param title The track title of the music file.
     * @param artist Artist name of the music file.
     * @param album Album name of the music file.
     * @param genre Genre of the music file.
     * @param playtime Play time of the music file.
     */
    public MusicInfo(String file, String albumArtPath, String smfmfPath,
            String title, String artist, String album, String genre, long playtime) {
        // Arguments are stored as given with no validation, so any path or tag may be null and the
        // play time may be zero or negative; nothing here checks that the paths exist.
        mMusicFilePath = file;
        mAlbumArtPath = albumArtPath;
        mSmfmfPath = smfmfPath;
        mTrackTitle = title;
        mArtistName = artist;
        mAlbumName = album;
        mGenre = genre;
        // The play time is kept as given in milliseconds; a track of 3 minutes 35 seconds is
        // 215000.
        mDuration = playtime;
    }

    /**
     * Retrieve the local path for music file.
     * @return Local path for music file.
     */
    public String getMusicFilePath() {
        // Returns the stored string itself, which is null when the constructor received null.
        return mMusicFilePath;
    }

    /**
     * Retrieve the local path for album art image.
     * @return Local path for album art image.
     */
    public String getAlbumArtPath() {
        return mAlbumArtPath;
    }

    /**
     * Retrieve the local path for smf-mf xml file.
     * @return Local path for smf-mf xml file.
     */
    public String getSmfmfPath() {
        // The path is kept as passed in; this class never opens or parses the file it names.
        return mSmfmfPath;
    }

    /**
     * Retrieve the track title of the music file.
     * @return The track title of the music file.
     */
    public String getTrackTitle() {
        return mTrackTitle;
    }

    /**
     * Retrieve the artist name of the music file.
     * @return Artist name of the music file.
     */
    public String getArtistName() {
        return mArtistName;
    }

    /**
     * Retrieve the album name of the music file.
     * @return Album name of the music file.
     */
    public String getAlbumName() {
        return mAlbumName;
    }

    /**
     * Retrieve the genre of the music file.
     * @return Genre of the music file.
     */
    public String getGenre() {
        return mGenre;
    }

    /**
     * Retrieve the play time of the music file.
     * @return Play time of the music file.
     */
    public long getDuration() {
        // Returns the value given at construction unchanged; no unit conversion happens here.
        return mDuration;
    }
}
