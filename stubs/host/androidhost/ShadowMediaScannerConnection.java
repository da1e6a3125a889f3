// Stand-in for Android's media scanner, which Robolectric lacks: a shadow of
// MediaScannerConnection.scanFile that has the media provider scan each file, as Android's does,
// then calls the listener with the path and the file's uri.
package androidhost;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = MediaStore.scanFile(context.getContentResolver(), new File(path));
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
