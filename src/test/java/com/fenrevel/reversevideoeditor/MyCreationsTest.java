/*
 * Drives ActivityMyCreations against the host media provider. Files saved under
 * CE_ReverseVideoEditor and scanned into the media store appear in the grid newest first, while
 * files elsewhere stay out. A cell's play, share and delete buttons start the matching intents or
 * remove the file, and the finish button closes the screen. With nothing saved, emptyView shows in
 * place of the grid.
 */
package com.fenrevel.reversevideoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidhost.MediaProvider;

import com.fenrevel.reversevideoeditor.mycreations.ActivityMyCreations;
import com.fenrevel.reversevideoeditor.mycreations.AdapterGridView_MyCreations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyCreationsTest {
    private Application app;
    private Activity screen;
    private GridView grid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Ten zero bytes are enough because only the path, the modification time and the scan matter.
     * The time given sets the order in the grid.
     */
    private File saved(String name, long time) throws Exception {
        File file = Clips.file(name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        file.setLastModified(time);
        MediaScannerConnection.scanFile(app, new String[]{file.getPath()}, null, null);
        return file;
    }

    private void open() {
        screen = Robolectric.buildActivity(ActivityMyCreations.class).setup().get();
        // Runs the work posted to the main looper during setup before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        grid = screen.findViewById(R.id.simpleListview);
    }

    private void press(int cell, int button) {
        // Builds a fresh cell view for the position from the adapter, clicks the button inside it,
        // then runs what the click posted.
        grid.getAdapter().getView(cell, null, grid).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedVideosArePlayedSharedAndDeleted() throws Exception {
        saved("CE_ReverseVideoEditor/MyVideo_1.mp4", 1000000);
        // The later modification time makes this file item 0.
        File newest = saved("CE_ReverseVideoEditor/MyVideo_2.mp4", 2000000);
        // Lies outside CE_ReverseVideoEditor, so the grid must hold only the two other files.
        saved("Movies/other.mp4", 3000000);
        open();
        assertEquals(View.GONE, screen.findViewById(R.id.mainadView).getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newest.getPath(), ((AdapterGridView_MyCreations) grid.getAdapter()).getItem(0).url);

        press(0, R.id.play_img);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The video is passed as its media store content URI, not as its file path.
        assertEquals("content://media/external/video/media/2", play.getData().toString());

        press(0, R.id.share_img);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals("content://media/external/video/media/2", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        press(0, R.id.delete_img);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion may finish off the main thread, so this sleeps and idles up to 50 times, about
        // 5 s, until the count drops from 2.
        for (int i = 0; i < 50 && grid.getAdapter().getCount() == 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(newest.exists());
        assertEquals(1, grid.getAdapter().getCount());

        screen.findViewById(R.id.btnFinish).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noSavedVideosShowsTheEmptyView() {
        // With no files saved, the list is empty.
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }
}
