/*
 * Checks the launcher's two buttons under Robolectric: btnSelectVideo must start the gallery for a
 * result, and btnMyCreations must start My Creations as a plain start. The shadow keeps for-result
 * starts apart from plain ones, so each is read from its own queue.
 */
package com.fenrevel.reversevideoeditor;

import android.app.Activity;

import com.fenrevel.reversevideoeditor.mycreations.ActivityMyCreations;
import com.fenrevel.reversevideoeditor.videogallery.ActivityVideoGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void buttonsOpenTheGalleryForAResultAndMyCreations() {
        Activity launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        // The click only records the intent in the shadow; no gallery activity is created.
        launcher.findViewById(R.id.btnSelectVideo).performClick();
        assertEquals(ActivityVideoGallery.class.getName(),
                shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent().getClassName());
        launcher.findViewById(R.id.btnMyCreations).performClick();
        assertEquals(ActivityMyCreations.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
