/*
 * Runs ActivityVideoGallery under Robolectric against a video table in MediaProvider, registered
 * for the "media" authority, and checks the adapters, toasts, dialogs and result it produces. Each
 * test first writes files with a chosen size and modification time and scans them into that table,
 * then opens the activity and taps cells, presses back or the camera button. A tap on a folder
 * cell (AdapterBucket) swaps in that folder's videos (AdapterVideoItem). A tap on a video ends the
 * activity with its path in the static videoUri. Files must be scanned before open, because
 * building the activity is what runs its first query.
 */
package com.fenrevel.reversevideoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidhost.MediaProvider;

import com.fenrevel.reversevideoeditor.videogallery.ActivityVideoGallery;
import com.fenrevel.reversevideoeditor.videogallery.AdapterBucket;
import com.fenrevel.reversevideoeditor.videogallery.AdapterVideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {
    private Application app;
    /**
     * Kept so that record can recreate the activity mid-capture.
     */
    private ActivityController<ActivityVideoGallery> controller;
    /**
     * Reassigned by record when the activity is recreated, so later checks hit the live instance.
     */
    private ActivityVideoGallery gallery;
    private GridView grid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must happen before any activity is built, so that MediaStore queries reach the
        // provider's SQLite table.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // videoUri is static and lives outside any activity instance, so it is cleared here so
        // that each test sees only its own result.
        ActivityVideoGallery.videoUri = null;
    }

    /**
     * The size becomes the row's _size and the time becomes datetaken, which is what the gallery's
     * size check and its newest-first order read.
     */
    private File scanned(String path, long length, long time) throws Exception {
        File file = Clips.file(path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // This extends the file to the requested length without writing any data, so a 1700
            // MiB clip costs no real writing.
            out.setLength(length);
        }
        // This is set only after the file is closed, so that the close cannot move the time away
        // from the requested value.
        file.setLastModified(time);
        MediaScannerConnection.scanFile(app, new String[]{file.getPath()}, null, null);
        return file;
    }

    private void open() {
        // setup() runs the lifecycle through resume, so the gallery's initial query and its toasts
        // happen here.
        controller = Robolectric.buildActivity(ActivityVideoGallery.class).setup();
        gallery = controller.get();
        grid = gallery.findViewById(R.id.gridview12);
    }

    /** Taps cell i of the grid, as its adapter makes it. */
    private void tap(int i) {
        // With a null convertView, the adapter builds a fresh cell with its own click listeners;
        // performClick fires them even though the cell is never attached.
        View cell = grid.getAdapter().getView(i, null, grid);
        if (grid.getAdapter() instanceof AdapterBucket) {
            cell.findViewById(R.id.imageParent).performClick();
        } else {
            cell.findViewById(R.id.imageViewGridItemRow).performClick();
        }
    }

    @Test
    public void folderThenNewestVideoIsReturned() throws Exception {
        scanned("DCIM/a.mp4", 10, 1000000);
        File newest = scanned("DCIM/b.mp4", 10, 3000000);
        scanned("Movies/c.mp4", 10, 2000000);
        open();
        // No ad loads under test, so the banner stays hidden.
        assertEquals(View.GONE, gallery.findViewById(R.id.ad).getVisibility());
        // DCIM and Movies give two folders.
        assertEquals(2, grid.getAdapter().getCount());

        tap(0);
        // DCIM holds the newest file (3000000 against 2000000), and the test expects it first.
        assertEquals("DCIM", ((TextView) gallery.findViewById(R.id.txt)).getText().toString());
        AdapterVideoItem videos = (AdapterVideoItem) grid.getAdapter();
        assertEquals(2, videos.getCount());
        assertEquals(newest.getPath(), videos.getItem(0).url);

        tap(0);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(newest.getPath(), ActivityVideoGallery.videoUri);
    }

    @Test
    public void videoOver1Point5GbIsRefused() throws Exception {
        // 1700 × 1024 × 1024 = 1,782,579,200 bytes, above 1.5 GiB (1,610,612,736), so the second
        // tap must be refused.
        scanned("Movies/big.mp4", 1700L * 1024 * 1024, 1000000);
        open();
        // The first tap opens the folder and the second taps the video.
        tap(0);
        tap(0);
        assertEquals("Video Size is too Large. Please select another Video.", ShadowToast.getTextOfLatestToast());
        assertFalse(gallery.isFinishing());
        assertNull(ActivityVideoGallery.videoUri);
    }

    @Test
    public void backGoesFromVideosToFoldersThenOut() throws Exception {
        scanned("DCIM/a.mp4", 10, 1000000);
        scanned("Movies/c.mp4", 10, 2000000);
        open();
        tap(0);
        // Back from the video list restores the folder list rather than finishing.
        gallery.onBackPressed();
        assertTrue(grid.getAdapter() instanceof AdapterBucket);
        assertEquals(2, grid.getAdapter().getCount());
        assertFalse(gallery.isFinishing());
        gallery.findViewById(R.id.btn).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void noVideosAtAllIsToasted() {
        open();
        // With nothing scanned, the table is empty.
        assertEquals("No Media Files available.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses the camera cell and answers as the camera would, writing a clip of that length to
     * EXTRA_OUTPUT (which Android turns into the media row of the file). Returns the file's path.
     * With recreate, the gallery is destroyed and made anew while the camera runs.
     */
    private String record(double seconds, int resultCode, boolean recreate) throws Exception {
        gallery.findViewById(R.id.btnCamera).performClick();
        Intent capture = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The output is a content uri whose last segment is the row _id, which the query below
        // uses to find the file's path.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String path;
        try (Cursor row = app.getContentResolver().query(output, new String[]{"_data"}, "_id=?",
                new String[]{output.getLastPathSegment()}, null)) {
            row.moveToFirst();
            path = row.getString(0);
        }
        // Zero seconds writes no clip; the cancel and failure cases use this.
        if (seconds > 0) {
            Clips.make(new File(path), 160, 120, seconds);
        }
        if (recreate) {
            // The result is delivered to the new instance, which must still know the output uri it
            // asked for.
            gallery = controller.recreate().get();
        }
        // The data intent is null, so the activity can only find the clip through the output it
        // passed to the camera.
        shadowOf(gallery).receiveResult(capture, resultCode, null);
        return path;
    }

    @Test
    public void recordingLongerThan1Point5SecondsIsReturned() throws Exception {
        open();
        String path = record(2, Activity.RESULT_OK, false);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(path, ActivityVideoGallery.videoUri);
    }

    @Test
    public void recordingIsReturnedWhenTheGalleryWasMadeAnewMeanwhile() throws Exception {
        open();
        String path = record(2, Activity.RESULT_OK, true);
        assertTrue(gallery.isFinishing());
        assertEquals(path, ActivityVideoGallery.videoUri);
    }

    @Test
    public void shortRecordingOffersToRecordAgain() throws Exception {
        open();
        record(1, Activity.RESULT_OK, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Info", shadowOf(dialog).getTitle().toString());
        assertFalse(gallery.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted to the main thread before the next capture is
        // looked for.
        shadowOf(Looper.getMainLooper()).idle();
        // record already took the first capture intent from the queue, so this one is the
        // relaunch.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(gallery).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cancelledRecordingChangesNothingAndAFailedOneIsToasted() throws Exception {
        open();
        // This count is the baseline, because a cancelled capture must add no toast.
        int toasts = ShadowToast.shownToastCount();
        record(0, Activity.RESULT_CANCELED, false);
        assertFalse(gallery.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // RESULT_FIRST_USER is neither OK nor CANCELED, so it counts as a failure.
        record(0, Activity.RESULT_FIRST_USER, false);
        assertEquals("Failed to record video. Try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(gallery.isFinishing());
    }
}
