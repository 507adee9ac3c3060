/*
 * Host stand-in part: the plain SQLite content provider under the stand-in providers of other
 * apps (MediaStore, the Photo Analyzer's image-extra and setting providers). Each subclass names
 * its tables and the table a URI reaches; selection, arguments and sort order go to SQLite as
 * given, as the real providers pass them on.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class SqlProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    /** The CREATE TABLE statements of this provider. */
    protected abstract String[] schema();

    /** The table a URI reaches, and the row filter that its path carries (or null). */
    protected abstract String[] target(Uri uri);

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            mDb.execSQL(sql);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] t = target(uri);
        return mDb.query(t[0], projection, and(t[1], selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(target(uri)[0], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        return mDb.delete(t[0], and(t[1], selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = target(uri);
        return mDb.update(t[0], values, and(t[1], selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String and(String a, String b) {
        if (a == null || b == null || b.trim().isEmpty()) {
            return a != null ? a : b;
        }
        return a + " AND (" + b + ")";
    }
}
