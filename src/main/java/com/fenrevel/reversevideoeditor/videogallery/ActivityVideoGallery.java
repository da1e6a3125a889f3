/*
 * Lets the user pick a video from the device's MediaStore collection or record a new one with a
 * camera app, then hands the chosen file path back through the static videoUri field and
 * RESULT_OK. The grid first lists one tile per video folder (bucket), built by initVideo and
 * AdapterBucket. Tapping a tile swaps in an AdapterVideoItem for that folder's videos. The static
 * isBucketload flag, which each adapter's constructor sets (1 for folders, 2 for videos), decides
 * whether back closes the screen or returns to the folder list. A recording goes to a file path
 * chosen before the camera starts and is accepted only if it lasts over 1.5 seconds.
 */
package com.fenrevel.reversevideoeditor.videogallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.reversevideoeditor.ActivityMainLauncher;
import com.fenrevel.reversevideoeditor.AppFlags;
import com.fenrevel.reversevideoeditor.R;
import com.fenrevel.reversevideoeditor.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class ActivityVideoGallery extends Activity {

    /**
     * Set in onCreate. dpToPx reads it, so it must not be called before this activity exists.
     */
    public static ActivityVideoGallery instance;

    TextView currentPath;
    GridView imagegrid;
    public Button btnBack;
    public AdapterVideoItem mGridAdapterVideo;
    public AdapterBucket mBucketAdaptervideo;
    private Settings setting;
    private AdView adView;


    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 2;
    LinearLayout btnCamera;
    /**
     * Path of the picked or recorded video; callers read this static field after the activity
     * finishes with RESULT_OK, since no data Intent is set.
     */
    public static String videoUri;
    String camVideoFile;
    File dir;
    /**
     * File Uri the camera app is told to write to; onActivityResult reads the recording's path
     * from here rather than from the returned Intent.
     */
    private Uri videoUrimain;
    private String videoPath;
    /**
     * 1 while the folder list is shown, 2 while one folder's videos are shown; the AdapterBucket
     * and AdapterVideoItem constructors set it.
     */
    public static int isBucketload = 2;
    /**
     * Shared with AdapterBucket, which stores its per-folder query here.
     */
    Cursor videoCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gallery);
        this.setting = Settings.getSettings(this);
        instance = this;
        // A gallery made anew while the camera ran still knows where the recording goes.
        if (savedInstanceState != null) {
            videoUrimain = savedInstanceState.getParcelable("videoUrimain");
        }

        imagegrid = findViewById(R.id.gridview12);

        currentPath = findViewById(R.id.txt);
        btnBack = findViewById(R.id.btn);

        isBucketload = 1;

        btnCamera = findViewById(R.id.btnCamera);
        buttonEffect(btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // record a new video into the VidCam folder

                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "VidCam";
                dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // A millisecond timestamp in the name gives each recording its own file, such as
                // VidCam_<millis>.mp4 in the VidCam folder.
                camVideoFile = dir.getAbsolutePath() + "/"
                        + "VidCam_"
                        + System.currentTimeMillis() + ".mp4";
                File n = new File(camVideoFile);

                try {

                    // EXTRA_OUTPUT makes the camera app write to videoUrimain; if no app handles
                    // the intent, startActivityForResult throws and the toast is shown instead.
                    Intent intent = new Intent(
                            MediaStore.ACTION_VIDEO_CAPTURE);
                    videoUrimain = Uri.fromFile(n);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
                    startActivityForResult(intent,
                            CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                } catch (Exception e) {
                    Toast.makeText(ActivityVideoGallery.this, "There is some issue with Camera.", Toast.LENGTH_LONG).show();
                }
            }
        });


        // Shows the interstitial held by ActivityMainLauncher only when it has already finished
        // loading.
        if (ActivityMainLauncher.interstitial != null && ActivityMainLauncher.interstitial.isLoaded()) {
            ActivityMainLauncher.interstitial.show();
        }

        adView = findViewById(R.id.ad);
        // The banner stays hidden until an ad loads, and no ad is requested when offline.
        adView.setVisibility(View.GONE);

        if (AppFlags.isOnline(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }


        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // At folder level back closes the screen; inside a folder it rebuilds the folder
                // list, whose adapter resets isBucketload to 1.
                if (isBucketload == 1) {
                    finish();
                } else {
                    initVideo();
                    currentPath.setText("Video");
                }
            }

        });

        initVideo();
    }

    /**
     * Queries each video's bucket id, bucket name and file path, newest first, and keeps one
     * CustomList_Bucket per bucket id. CustomList_Bucket equality compares only bucketId, so
     * contains drops later rows of a bucket already seen, and each tile keeps the path of that
     * folder's newest video. For example, rows (7,Cam,a), (9,Dl,b), (7,Cam,c) give two tiles: Cam
     * with a and Dl with b. A null or empty result shows a toast and leaves the grid's adapter as
     * it was.
     */
    private void initVideo() {

        System.gc();

        String[] projection = {MediaStore.Video.Media.BUCKET_ID,
                "bucket_display_name", MediaStore.Video.Media.DATA};

        videoCursor = this.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
        try {
            ArrayList<CustomList_Bucket> bucketEntrySet = new ArrayList<CustomList_Bucket>();

            while (videoCursor != null && videoCursor.moveToNext()) {


                // Column indexes 0, 1 and 2 follow the order of projection.
                CustomList_Bucket bucketEntry = new CustomList_Bucket(
                        videoCursor.getInt(0), videoCursor.getString(1), videoCursor.getString(2), false);

                if (!bucketEntrySet.contains(bucketEntry)) {

                    bucketEntrySet.add(bucketEntry);
                }
            }

            imagegrid = findViewById(R.id.gridview12);


            if (videoCursor != null && videoCursor.getCount() > 0) {

                mBucketAdaptervideo = new AdapterBucket(this, 0, bucketEntrySet, true);
                imagegrid.setAdapter(mBucketAdaptervideo);
            } else {
                Toast.makeText(this, "No Media Files available.", Toast.LENGTH_SHORT).show();

            }
        } finally {

            // Closed on every path, including when building the list throws.
            if (videoCursor != null) {
                videoCursor.close();
            }
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("videoUrimain", videoUrimain);
    }

    /**
     * Does the same as the on-screen back button, but sets the heading to "Gallery" when returning
     * to the folder list.
     */
    public void onBackPressed() {

        if (isBucketload == 1) {
            super.onBackPressed();
        } else {
            initVideo();
            currentPath.setText("Gallery");
        }

    }

    /**
     * Turns dp into pixels, rounded to nearest: 10 dp at density 2.75 gives
     * (int)(27.5 + 0.5) = 28 px.
     */
    public static int dpToPx(int dp) {

        DisplayMetrics displayMetrics = instance.getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // Uri.fromFile made a file Uri, so getPath yields the plain file path the camera
                // wrote to.
                videoPath = videoUrimain.getPath().trim();
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);//just pass the path of video to this
                    // The duration string is in milliseconds. A read or parse failure is toasted
                    // and leaves the gallery open.
                    String stime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    long timeInmillisec = Long.parseLong( stime );

                    // Durations over 1500 ms are accepted: 2300 ms finishes with the path in
                    // videoUri, while 1200 ms opens the retry dialog.
                    if (timeInmillisec > 1500)// longer than 1.5 seconds
                    {
                        videoUri = videoPath;
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    else {
                        alertDialogCamera();
                    }

                } catch (Exception e) {
                    Toast.makeText(this, "Failed to record video. Try again.", Toast.LENGTH_LONG).show();
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {

            } else {
                Toast.makeText(this, "Failed to record video. Try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Non-cancelable dialog: Yes starts a new recording to a fresh timestamped file in the same
     * way as the camera button, and No only dismisses it and leaves the gallery open.
     */
    public void alertDialogCamera() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info");
        builder.setMessage("Video should be more than 1 second. Try Again");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "VidCam";
                dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                camVideoFile = dir.getAbsolutePath() + "/"
                        + "VidCam_"
                        + System.currentTimeMillis() + ".mp4";
                File n = new File(camVideoFile);

                try {

                    Intent intent = new Intent(
                            MediaStore.ACTION_VIDEO_CAPTURE);
                    videoUrimain = Uri.fromFile(n);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
                    startActivityForResult(intent,
                            CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                } catch (Exception e) {

                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.info);
        alert.show();
    }

    /**
     * Tints the view's background while a finger is down and clears the tint on release; returning
     * false leaves the touch unconsumed, so the view's click listener still fires.
     */
    private void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }


    /**
     * Pauses the banner with the activity, and onResume resumes it.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void finish() {
        super.finish();

    }

    /**
     * Destroys the banner before the activity; any exception from that is ignored so
     * super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {

        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception e) {

        }
        super.onDestroy();
    }


}
