/*
 * Runs the app's start screen and hands a picked clip to the export. One button opens
 * ActivityVideoGallery for a result, and the other opens My Creations. On RESULT_OK the picked
 * path is read from ActivityVideoGallery's static videoUri rather than from the result intent. The
 * clip is then probed with FFmpegFrameGrabber for its length and frame rate and passed as extras
 * to ServiceReverseVideoProcessing, and the progress screen is opened. The shared interstitial is
 * always created, but an ad is requested only when a network is connected.
 */
package com.fenrevel.reversevideoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenrevel.reversevideoeditor.mycreations.ActivityMyCreations;
import com.fenrevel.reversevideoeditor.videogallery.ActivityVideoGallery;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

/**
 * The app's start: pick a video to reverse, or open the saved videos.
 */
public class ActivityMainLauncher extends Activity {

    /**
     * Ties the gallery launch to the check in onActivityResult; any other request code is ignored.
     */
    private static final int PICK_VIDEO_REQUEST_CODE = 1;
    /** Shown by the gallery and My Creations once loaded. */
    public static InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);

        // Created even when offline, so other screens never see a null field; only the loadAd call
        // depends on the network.
        interstitial = new InterstitialAd(this);
        if (AppFlags.isOnline(this)) {
            interstitial.loadAd(new AdRequest.Builder().build());
        }

        Button btnSelectVideo = findViewById(R.id.btnSelectVideo);
        btnSelectVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(ActivityMainLauncher.this, ActivityVideoGallery.class), PICK_VIDEO_REQUEST_CODE);
            }
        });
        Button btnMyCreations = findViewById(R.id.btnMyCreations);
        btnMyCreations.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ActivityMainLauncher.this, ActivityMyCreations.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The path comes from a static field, so the result data intent may be null here.
        if (requestCode == PICK_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            startReverse(ActivityVideoGallery.videoUri);
        }
    }

    /**
     * Reverses the whole picked clip with its own sound, at the clip's frame rate.
     */
    private void startReverse(String videoPath) {
        long lengthMs;
        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoPath);
            grabber.start();
            // getLengthInTime is in microseconds, so dividing by 1000 gives milliseconds: a 2 s
            // clip gives 2,000,000 µs, which becomes 2000 and is sent as "max".
            lengthMs = grabber.getLengthInTime() / 1000;
            AppFlags.frameValue = grabber.getFrameRate();
            grabber.stop();
            grabber.release();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            // If probing fails, no service or progress screen is started and the flags are left
            // unchanged.
            return;
        }
        // Must be set before the progress screen starts, because its first refresh tick would open
        // My Creations at once if the flag were false.
        AppFlags.isVideoConversionProgress = true;
        Intent intent = new Intent(this, ServiceReverseVideoProcessing.class);
        intent.putExtra("videoUri", videoPath);
        intent.putExtra("min", 0L);
        intent.putExtra("max", lengthMs);
        intent.putExtra("startTime", 0L);
        intent.putExtra("isOriginal", true);
        startService(intent);
        startActivity(new Intent(this, ActivityProgressShow.class));
    }
}
