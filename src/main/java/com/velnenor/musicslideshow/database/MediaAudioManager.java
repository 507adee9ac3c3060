/*
 * Static helpers that query MediaStore audio data: tracks, playlist names, the members of one
 * playlist in order, and a file's storage id from the media object table. Each method catches
 * UnsupportedOperationException, logs it as an unmounted external volume and returns null or 0.
 * Methods that return a cursor leave closing it to the caller. cr is dereferenced directly, so it
 * must be non-null.
 */
package com.velnenor.musicslideshow.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/*
 * Wraps access to MediaStore.Audio.Media content provider.
 */

public class MediaAudioManager {
    private static final String TAG = "[Music-Slideshow] AudioManager";
    private static final boolean DEBUG = false;

    private static final String[] PROJECTION_AUDIO = new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION
    };
    
    private static final String[] PROJECTION_PLAYLISTS = new String[] {
            MediaStore.Audio.Playlists.NAME
    };

    private static final String[] PROJECTION_PLAYLISTS_MEMBERS = new String[] {
            MediaStore.Audio.Playlists.Members.AUDIO_ID
    };

    /**
     * Get audio files of device
     * 
     * @param cr ContentResolver
     * @return Cursor All the audio recodes.
     */
    public static final Cursor getCursorAudio(final ContentResolver cr, final String where, final String[] selectionArgs) {
        Cursor c = null;
        final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        try {
            // where and selectionArgs become the selection and its bound arguments; no sort is
            // given, so rows come in the provider's default order.
            c = cr.query(uri, PROJECTION_AUDIO, where, selectionArgs, null);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, "external volume has already been unmounted");
        }
        return c;
    }

    /**
     * Get play list files of device
     * 
     * @param cr ContentResolver
     * @param uri Play list media uri
     * @return Cursor All the play list recodes.
     */
    public static final Cursor getCursorPlaylists(final ContentResolver cr, final Uri uri) {
        Cursor c = null;
        try {
            // The caller picks the URI, so this can read the whole playlists table or a single
            // playlist row; only the name is projected.
            c = cr.query(uri, PROJECTION_PLAYLISTS, null, null, null);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, "external volume has already been unmounted");
        }
        return c;
    }

    /**
     * Get all members of a play list of device
     * 
     * @param cr ContentResolver
     * @param playlistId Playlist id
     * @return Cursor All the play list member recodes.
     */
    public static final Cursor getCursorPlaylistsMembers(final ContentResolver cr,
            final int playlistId) {
        Cursor c = null;
        try {
            // The volume name is fixed to "external". Members are sorted by their table's default
            // order, so audio ids come back in that sequence.
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            c = cr.query(uri, PROJECTION_PLAYLISTS_MEMBERS, null, null,
                    MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
        } catch (UnsupportedOperationException ex) {
            Log.w(TAG, "external volume has already been unmounted");
        }
        return c;
    }

    /**
     * Get storage id of file
     * 
     * @param cr ContentResolver
     * @param path File path
     * @return int id of storage
     */
    public static int getStorageId(final ContentResolver cr, String path) {
        int storageid = 0;
        // Queries the generic media object table for the external volume. The path is bound
        // through a ? argument, so quotes in it need no escaping.
        final Uri contentUri = Uri.parse("content://media/external/object");
        final String[] projection = {
                "storage_id"
        };
        final String selection = "_data=?";
        final String[] selectionArgs = {
                path
        };
        final String sortOrder = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(contentUri, projection, selection, selectionArgs, sortOrder);
            
            if (cursor != null) {
                // Only the first matching row is read. storageid stays 0 when the path is unknown
                // or the query fails.
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Column 0 is storage_id, the only projected column.
                    storageid = cursor.getInt(0);
                }
            }
        } catch (final IllegalStateException ex) {
            Log.w(TAG, ex.getMessage());
        } catch (final IllegalArgumentException ie) {
            Log.w(TAG, ie);
        } catch (final UnsupportedOperationException ex) {
            Log.w(TAG, "external volume has already been unmounted");
        } finally {
            // Closing in finally releases the cursor even after one of the caught exceptions.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // DEBUG is a constant false, so this log line never runs as shown.
        if (DEBUG) {
            Log.d(TAG, "getStorageId, path(" + path + ")" + " get storageid(" + storageid + ")");
        }
        return storageid;
    }
}
