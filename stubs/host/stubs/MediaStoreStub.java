/*
 * Host stand-in for Android's MediaStore provider (authority "media"), in place of Robolectric's
 * fake one, which keeps no playlist members and takes no "limit" in a sort order. It answers the
 * URIs and columns that the app reads: images, audio, playlists and their members. Host adds
 * rows to it as the media scanner would.
 */
package stubs;

import android.net.Uri;

import java.util.List;

public class MediaStoreStub extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " datetaken INTEGER, date_modified INTEGER, orientation INTEGER,"
                    + " latitude DOUBLE, longitude DOUBLE)",
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " artist TEXT, album TEXT, duration INTEGER)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
            "CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                    + " audio_id INTEGER, play_order INTEGER)"
        };
    }

    @Override
    protected String[] target(Uri uri) {
        // external/images/media[/id], external/audio/media[/id], external/audio/playlists[/id],
        // external/audio/playlists/id/members
        List<String> s = uri.getPathSegments();
        if (s.size() == 5 && "members".equals(s.get(4))) {
            return new String[] {"members", "playlist_id = " + Long.parseLong(s.get(3))};
        }
        String table = "images".equals(s.get(1)) ? "images"
                : "playlists".equals(s.get(2)) ? "playlists" : "audio";
        return new String[] {table, s.size() > 3 ? "_id = " + Long.parseLong(s.get(3)) : null};
    }
}
