/*
 * End-to-end tests of the reverse export. The first follows launcher, gallery result and progress
 * screen, then runs the service intent the launcher started. It checks for a MyVideo_<digits>.mp4
 * with reversed frames and sound, a success notification, and the progress screen moving on to My
 * Creations with one video listed. The second starts a 10 s export, reads the progress text, then
 * cancels. The third turns the output folder's path into a plain file and expects the cancel
 * notification.
 */
package com.fenrevel.reversevideoeditor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidhost.MediaProvider;

import com.fenrevel.reversevideoeditor.mycreations.ActivityMyCreations;

import com.fenrevel.reversevideoeditor.videogallery.ActivityVideoGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReverseTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        AppFlags.isVideoDeleteConversionProgress = false;
    }

    /**
     * Returns the text of the last notification posted, or null when none has been posted.
     */
    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void pickedClipIsWrittenBackwardsWithItsSound() throws Exception {
        File source = Clips.make(Clips.file("Movies/clip.mp4"), 320, 240, 2);
        Activity activity = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        activity.findViewById(R.id.btnSelectVideo).performClick();
        ShadowActivity launcher = shadowOf(activity);
        // The launcher reads the picked path from this static field, so it is set before the
        // result is delivered with null data.
        ActivityVideoGallery.videoUri = source.getPath();
        launcher.receiveResult(launcher.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        Intent progressIntent = launcher.getNextStartedActivity();
        assertEquals(ActivityProgressShow.class.getName(), progressIntent.getComponent().getClassName());
        Activity progress = Robolectric.buildActivity(ActivityProgressShow.class, progressIntent).setup().get();
        // startService was only recorded by the shadow; Clips.export runs the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(0L, started.getLongExtra("min", -1));
        Clips.export(started);

        List<Integer> in = Clips.brightness(source);
        File output = Clips.output();
        assertNotNull(output);
        assertTrue(output.getName().matches("MyVideo_\\d+\\.mp4"));
        List<Integer> out = Clips.brightness(output);
        // Reversal puts the source's last frame first; a tolerance of 6 levels allows for
        // compression.
        assertTrue(Math.abs(out.get(0) - in.get(in.size() - 1)) <= 6);
        assertTrue(Math.abs(out.get(out.size() - 1) - in.get(0)) <= 6);
        assertTrue(Math.abs(out.size() - in.size()) <= 3);
        assertTrue(Clips.audioFrames(output) > 0);
        assertEquals("Export Successful", notificationText());

        // Advancing 500 ms lets a refresh tick see the cleared flag, open My Creations and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(progress.isFinishing());
        assertEquals(ActivityMyCreations.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
        GridView saved = Robolectric.buildActivity(ActivityMyCreations.class).setup().get().findViewById(R.id.simpleListview);
        assertEquals(1, saved.getAdapter().getCount());
    }

    @Test
    public void progressShowsThePercentAndCancelEndsTheExport() throws Exception {
        // 10 s at 25 fps gives 250 frames, enough to cancel partway through.
        File source = Clips.make(Clips.file("Movies/long.mp4"), 320, 240, 10);
        // Set by hand because the launcher is skipped; otherwise the progress screen would leave
        // on its first tick.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.progressVal = 0;
        ServiceReverseVideoProcessing service = Clips.start(new Intent(app, ServiceReverseVideoProcessing.class)
                .putExtra("videoUri", source.getPath()).putExtra("max", 10000L).putExtra("isOriginal", true));
        Activity progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
        Clips.waitFor(() -> AppFlags.progressVal > 0);
        // Lets a refresh tick copy the new percent into the text view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String shown = ((TextView) progress.findViewById(R.id.txtProgress)).getText().toString();
        // One or two digits, 1 to 99, so the export is known to be partway through.
        assertTrue(shown, shown.matches("[1-9]\\d? %"));

        progress.findViewById(R.id.btnCancel).performClick();
        assertTrue(progress.isFinishing());
        // The service clears the delete flag once it has handled the cancel.
        Clips.waitFor(() -> !AppFlags.isVideoDeleteConversionProgress);
        assertEquals("Exporting video Cancel", notificationText());
        assertFalse(AppFlags.isVideoConversionProgress);
        assertFalse(service.grabberThread.isAlive());
        // The one file left in the folder has fewer than the source's 250 frames, so the export
        // stopped early.
        assertTrue(Clips.brightness(Clips.output()).size() < 250);
    }

    @Test
    public void anExportThatCannotBeWrittenIsNotShownAsDone() throws Exception {
        File source = Clips.make(Clips.file("Movies/clip.mp4"), 160, 120, 1);
        // A plain file at the folder's path keeps the output from being created.
        assertTrue(Clips.file("CE_ReverseVideoEditor").createNewFile());
        ServiceReverseVideoProcessing service = Clips.start(new Intent(app, ServiceReverseVideoProcessing.class)
                .putExtra("videoUri", source.getPath()).putExtra("max", 1000L));
        Clips.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Exporting video Cancel", notificationText());
        // The service cleared the cancel flag after giving up on the write.
        assertFalse(AppFlags.isVideoDeleteConversionProgress);
    }
}
