// Stand-in for Android's media content provider (authority "media"), which Robolectric lacks:
// an SQLite table of videos, and the "scan_file" call through which Android's media scanner and
// intents carrying a file: EXTRA_OUTPUT put a file into it. The start command and the tests
// register it with Robolectric.
package androidhost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, _size INTEGER, datetaken INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Rows come only from scans. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** As Android's provider does for a file row, deleting a row deletes its file too. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor rows = db.query("video", new String[]{"_data"}, selection, selectionArgs, null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        return db.delete("video", selection, selectionArgs);
    }

    /** Android's scan of one file: its row is put in or updated, or dropped when the file is gone. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(path)));
        }
        return out;
    }

    private Uri scan(File file) {
        String path = file.getAbsolutePath();
        if (!file.exists()) {
            db.delete("video", "_data=?", new String[]{path});
            return null;
        }
        File folder = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", file.getName());
        values.put("_size", file.length());
        values.put("datetaken", file.lastModified());
        values.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
        values.put("bucket_display_name", folder.getName());
        if (db.update("video", values, "_data=?", new String[]{path}) == 0) {
            db.insert("video", null, values);
        }
        try (Cursor row = db.query("video", new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null)) {
            row.moveToFirst();
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
