/*
 * Runs the export service directly through Clips.export, with min and max in milliseconds, and
 * checks the output. Sound comes from audioUri starting at musicPosition, and with no sound extras
 * the output is silent. A clip with an extra cue stream still reverses, orientation 90 swaps the
 * sides, a 1280×720 source shrinks to 960×540, and min and max trim the range. Each test builds
 * its clips on Robolectric's external storage.
 */
package com.fenrevel.reversevideoeditor;

import android.app.Application;
import android.content.Intent;

import androidhost.MediaProvider;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the reverse export rests on: its sound, its size and its span. */
@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The static flags may keep values from earlier code in the same class loader. This clears
        // any cancel request and sets the clips' 25 fps, which the launcher would otherwise have
        // probed.
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = Clips.FPS;
    }

    /**
     * Carries only the source and the range; each test adds the other extras it needs.
     */
    private Intent export(File source, long min, long max) {
        return new Intent(app, ServiceReverseVideoProcessing.class)
                .putExtra("videoUri", source.getPath()).putExtra("min", min).putExtra("max", max);
    }

    private static int[] size(File file) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            return new int[]{grabber.getImageWidth(), grabber.getImageHeight()};
        }
    }

    @Test
    public void soundComesFromTheMusicFileFromItsPositionOrIsLeftOut() throws Exception {
        File source = Clips.make(Clips.file("Movies/clip.mp4"), 160, 120, 1);
        File music = Clips.music(Clips.file("Music/song.m4a"));
        // musicPosition 1000 skips the 1000 Hz second, so a result within 300 Hz of 3000 shows the
        // music was taken from 1 s on.
        File output = Clips.export(export(source, 0, 1000).putExtra("audioUri", music.getPath()).putExtra("musicPosition", 1000));
        int hz = Clips.frequency(output);
        assertTrue("music from 1 s on is at 3000 Hz, was " + hz, Math.abs(hz - 3000) < 300);

        // Deleted so that Clips.output finds only the next export's file.
        output.delete();
        // With neither audioUri nor isOriginal, the output has no audio frames.
        assertEquals(0, Clips.audioFrames(Clips.export(export(source, 0, 1000))));
    }

    @Test
    public void aClipWithASubtitleTrackIsReversed() throws Exception {
        File source = Clips.subtitled(Clips.make(Clips.file("Movies/plain.mp4"), 160, 120, 2), Clips.file("Movies/subtitled.mp4"));
        List<Integer> in = Clips.brightness(source);
        List<Integer> out = Clips.brightness(Clips.export(export(source, 0, 2000)));
        // A 2 s clip has 50 source frames; the cue stream must not add or drop more than 3.
        assertTrue("about 50 frames, was " + out.size(), Math.abs(out.size() - in.size()) <= 3);
        assertTrue(Math.abs(out.get(0) - in.get(in.size() - 1)) <= 8);
    }

    @Test
    public void orientation90SwapsWidthAndHeight() throws Exception {
        File source = Clips.make(Clips.file("Movies/clip.mp4"), 160, 120, 1);
        File output = Clips.export(export(source, 0, 1000).putExtra("orientation", 90));
        // A 160×120 source with orientation 90 comes out 120 wide and 160 tall.
        assertEquals(120, size(output)[0]);
        assertEquals(160, size(output)[1]);
    }

    @Test
    public void shortSideOf720IsScaledTo540() throws Exception {
        File source = Clips.make(Clips.file("Movies/hd.mp4"), 1280, 720, 1);
        File output = Clips.export(export(source, 0, 1000));
        // The short side goes from 720 to 540, a factor of 0.75, so the 1280 side becomes 960.
        assertEquals(960, size(output)[0]);
        assertEquals(540, size(output)[1]);
    }

    @Test
    public void minAndMaxTrimTheOutput() throws Exception {
        File source = Clips.make(Clips.file("Movies/clip.mp4"), 160, 120, 3);
        List<Integer> in = Clips.brightness(source);
        // The 3 s clip has 75 frames, and 1000–2000 ms covers about frames 25 to 50. Reversed, the
        // first output frame is near frame 50 (20 + 10000 / 74 = 155) and the last is near frame
        // 25 (20 + 5000 / 74 = 87).
        List<Integer> out = Clips.brightness(Clips.export(export(source, 1000, 2000)));
        assertTrue("about 25 frames, was " + out.size(), Math.abs(out.size() - 25) <= 3);
        assertTrue(Math.abs(out.get(0) - in.get(50)) <= 8);
        assertTrue(Math.abs(out.get(out.size() - 1) - in.get(25)) <= 8);
    }
}
