// Stand-in for Android's media scanner, which Robolectric lacks: a shadow of
// MediaScannerConnection.scanFile that keeps the media provider's video rows in step with the files.
package androidhost;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    /** Puts each existing file into the provider or updates its row, and drops the row of a file that is gone. */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ContentResolver resolver = context.getContentResolver();
        Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        for (String path : paths) {
            File file = new File(path);
            Uri uri = null;
            if (file.exists()) {
                File folder = file.getParentFile();
                ContentValues values = new ContentValues();
                values.put("_data", path);
                values.put("_display_name", file.getName());
                values.put("_size", file.length());
                values.put("datetaken", file.lastModified());
                values.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
                values.put("bucket_display_name", folder.getName());
                long id = -1;
                try (Cursor row = resolver.query(table, new String[]{"_id"}, "_data=?", new String[]{path}, null)) {
                    if (row.moveToFirst()) {
                        id = row.getLong(0);
                    }
                }
                if (id == -1) {
                    uri = resolver.insert(table, values);
                } else {
                    resolver.update(table, values, "_id=?", new String[]{String.valueOf(id)});
                    uri = ContentUris.withAppendedId(table, id);
                }
            } else {
                resolver.delete(table, "_data=?", new String[]{path});
            }
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
