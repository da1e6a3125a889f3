/*
 * Lists the device's videos whose media-store path contains a fixed folder marker and whose size
 * is above zero, newest first, and shows them in a two-column grid, or an empty-state view when
 * there are none. Static fields hold the activity, grid, empty view, settings, count and saved
 * scroll position, so the adapter and background callbacks can reach them; onCreate must run
 * before any static method is used. Every refresh goes through the static handler: onStart and the
 * scan callback after a delete post a message, and handleMessage calls dataSetChanged.
 * dataSetChanged re-queries and swaps in a new adapter. A banner ad is made visible only once it
 * loads.
 */
package com.fenrevel.reversevideoeditor.mycreations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.loader.content.CursorLoader;

import com.fenrevel.reversevideoeditor.ActivityMainLauncher;
import com.fenrevel.reversevideoeditor.AppFlags;
import com.fenrevel.reversevideoeditor.R;
import com.fenrevel.reversevideoeditor.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ActivityMyCreations extends Activity {

    /**
     * Set in onCreate; the static methods use it for loaders, dialogs, resources and the window,
     * so none of them work before the activity is created.
     */
    public static ActivityMyCreations activityContext;
    public static AdapterGridView_MyCreations videoAdapter;
    /**
     * First visible grid position saved when a delete starts; dataSetChanged restores it with
     * setSelection so the grid stays near the same place after reloading.
     */
    public static int listFirstPos;
    /**
     * Column names come from the image constants, but they resolve to the same column names as the
     * video ones used in the filter; only DATA is read back.
     */
    static String[] proj = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
    };
    static GridView videolist;
    /**
     * Number of matching videos from the last query; written both from the cursor count and from
     * the returned list size.
     */
    static int count;
    static LinearLayout emptyLayout;
    /**
     * Any message, whatever its content, triggers a full reload, so worker threads can request a
     * refresh without touching views themselves.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ActivityMyCreations.dataSetChanged();
        }
    };
    static Settings setting;
    Button btnBackCreate;
    boolean refView = false;
    private AdView adView;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations);
        setting = Settings.getSettings(this);
        activityContext = ActivityMyCreations.this;
        refView = false;
        // The interstitial belongs to the launcher activity; it is shown on entry only if it has
        // already finished loading.
        if (ActivityMainLauncher.interstitial != null && ActivityMainLauncher.interstitial.isLoaded()) {
            ActivityMainLauncher.interstitial.show();
        }
        adView = findViewById(R.id.mainadView);
        // Hidden until onAdLoaded fires; when offline no request is made, so the banner stays
        // gone.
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
        btnBackCreate = findViewById(R.id.btnFinish);
        emptyLayout = findViewById(R.id.emptyView);
        initPhoneVideoGrid();
        // initPhoneVideoGrid has just set count, so the empty view is shown only when the query
        // found no videos.
        if (count < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including the first right after onCreate, so the list is queried
        // again each time the screen returns, picking up videos added elsewhere.
        new Thread(new Runnable() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Builds the grid from a fresh query: two columns with a new adapter when videos exist,
     * otherwise the grid is hidden and only the empty view remains.
     */
    private void initPhoneVideoGrid() {
        System.gc();
        ArrayList<MyCreationsMediaModel> videos = listOfVideos();
        count = videos.size();
        videolist = findViewById(R.id.simpleListview);
        videolist.setVisibility(View.VISIBLE);
        if (count > 0) {
            videoAdapter = new AdapterGridView_MyCreations(ActivityMyCreations.this, R.layout.adapter_gridview_my_creations, videos);
            videolist.setNumColumns(2);
            videolist.setAdapter(videoAdapter);
        } else {
            videolist.setVisibility(View.GONE);
        }
        videolist.setFastScrollEnabled(true);
    }

    public static ArrayList<MyCreationsMediaModel> listOfVideos() {
        System.gc();
        Cursor videoCursor;
        // loadInBackground is called directly, so the query runs synchronously on the calling
        // thread. The filter keeps paths containing the marker with size over zero, sorted by date
        // taken, newest first.
        videoCursor = new CursorLoader(activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, MediaStore.Video.Media.DATA + " like ? AND " + MediaStore.Video.Media.SIZE + " > ?",
                new String[]{"%CE_ReverseVideoEditor%", "0"}, MediaStore.Video.Media.DATE_TAKEN + " DESC").loadInBackground();
        ArrayList<MyCreationsMediaModel> sList = new ArrayList<>();
        // A null cursor yields an empty list and leaves count and the stored video count
        // unchanged.
        if (videoCursor != null) {
            count = videoCursor.getCount();
            // The count is also stored in Settings, so other screens can read it without querying.
            setting.setVideoCount(videoCursor.getCount());
            if (videoCursor.getCount() > 0) {
                videoCursor.moveToFirst();
                do {
                    // Only the path is kept; each entry starts with its status flag false.
                    int dataColumn = videoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    sList.add(new MyCreationsMediaModel(videoCursor.getString(dataColumn).toString(), false));
                } while (videoCursor.moveToNext());
            }
            videoCursor.close();
        }
        return sList;
    }

    /**
     * Asks for confirmation first; Cancel does nothing. On OK the media-store row is removed, then
     * the path is rescanned, and the scan callback posts to the handler, so the grid reloads only
     * after the scan reports back.
     */
    public static void deleteVideo(final String fileToDelete) {
        listFirstPos = videolist.getFirstVisiblePosition();
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle("Delete");
        builder.setMessage("Do you want to delete this video?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteFileFromSDCard(fileToDelete);
                new Thread(new Runnable() {
                    public void run() {
                        MediaScannerConnection.scanFile(activityContext.getApplicationContext(), new String[]{fileToDelete}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                handler.sendEmptyMessage(0);
                            }
                        });
                    }
                }).start();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Rebuilds the whole list rather than editing the old adapter. The empty view is toggled only
     * when its current visibility disagrees with the count, e.g. shown with 3 videos becomes
     * hidden.
     */
    public static void dataSetChanged() {
        ArrayList<MyCreationsMediaModel> videos = listOfVideos();
        count = videos.size();
        if (emptyLayout.isShown() && count > 0)
            emptyLayout.setVisibility(View.GONE);
        else if (!(emptyLayout.isShown()) && count < 1)
            emptyLayout.setVisibility(View.VISIBLE);
        videolist.setVisibility(View.VISIBLE);
        if (count > 0) {
            videoAdapter = new AdapterGridView_MyCreations(activityContext, R.layout.adapter_gridview_my_creations, videos);
            videolist.setNumColumns(2);
            videoAdapter.notifyDataSetChanged();
            videolist.setAdapter(videoAdapter);
        } else
            videolist.setVisibility(View.GONE);
        // Restores the position saved by deleteVideo; on first use it is 0, the top.
        videolist.setSelection(listFirstPos);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private static void deleteFileFromSDCard(String file) {
        // Removes the media-store row whose path equals the given one exactly, unlike the LIKE
        // match used when listing.
        activityContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{file});
    }

    public void actFinish(View v) {
        finish();
    }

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

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public static int dpToPx(int input) {
        // Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (input * activityContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static int getDimension() {
        // Returns the shorter side of the default display, e.g. 1080 for a 1080×2340 screen in
        // either orientation.
        Display display = activityContext.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (width <= height) {
            return width;
        } else {
            return height;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
