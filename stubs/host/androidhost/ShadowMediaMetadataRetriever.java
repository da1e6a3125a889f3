// Stand-in for Android's media metadata retriever, which Robolectric lacks: a shadow of
// MediaMetadataRetriever that reads the file with JavaCV's FFmpegFrameGrabber.
package androidhost;

import android.media.MediaMetadataRetriever;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private String duration;
    private String rotation;

    @Implementation
    protected void setDataSource(String path) {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        try {
            grabber.start();
            duration = String.valueOf(grabber.getLengthInTime() / 1000);
            // FFmpeg's display rotation turns counter-clockwise; Android's turns clockwise.
            rotation = grabber.getVideoSideData("Display Matrix") == null ? null
                    : String.valueOf((Math.round(-grabber.getDisplayRotation()) % 360 + 360) % 360);
            grabber.stop();
            grabber.release();
        } catch (FrameGrabber.Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) {
            return duration;
        }
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) {
            return rotation;
        }
        // Every key but duration and rotation gives null in this stub, unlike Android's retriever,
        // which also returns values such as width and height.
        return null;
    }
}
