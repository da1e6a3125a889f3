/*
 * Fills each grid cell with the video's file name and a Glide thumbnail loaded from its path,
 * sizing cells from the screen's shorter side. The delete, play and share buttons are wired only
 * when the context is ActivityMyCreations: delete hands the path to its static deleteVideo. Play
 * and share turn the path into a media-store content uri with getVideoContentUriFromFilePath and
 * start an activity through the static activityContext. shareFileName carries the path from a
 * share click to the posted share runnable.
 */
package com.fenrevel.reversevideoeditor.mycreations;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.reversevideoeditor.R;

import java.io.File;
import java.util.ArrayList;

public class AdapterGridView_MyCreations extends ArrayAdapter<MyCreationsMediaModel> {

    ArrayList<MyCreationsMediaModel> videos;
    Context context;
    LayoutInflater inflater;
    /**
     * Computed once in the constructor; the context must be an Activity, since getDimension casts
     * it to reach the window manager.
     */
    int shorterSide;
    String shareFileName;

    public AdapterGridView_MyCreations(Context context, int textViewResourceId, ArrayList<MyCreationsMediaModel> objects) {
        super(context, textViewResourceId, objects);
        this.videos = objects;
        this.context = context;
        inflater = LayoutInflater.from(context);
        shorterSide = getDimension();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        System.gc();
        ViewHolder holder;
        // A recycled view is reused only if it is a LinearLayout that already carries a holder
        // tag; otherwise a new cell is inflated and its children cached.
        if (convertView != null && convertView instanceof LinearLayout) {
            if (convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.adapter_gridview_my_creations, parent, false);
                holder = new ViewHolder();
                holder.videoName = convertView.findViewById(R.id.videoName);
                holder.topLL = convertView.findViewById(R.id.topllLayout);
                holder.iv = convertView.findViewById(R.id.imageView1);
                // The cell's top part is half the shorter screen side tall, e.g. 540 px on a 1080
                // px wide screen, matching the square the thumbnail is scaled to.
                holder.topLL.getLayoutParams().height = (shorterSide / 2);
                holder.imgDelete = convertView.findViewById(R.id.delete_img);
                holder.imgShare = convertView.findViewById(R.id.share_img);
                holder.imgPlay = convertView.findViewById(R.id.play_img);
                convertView.setTag(holder);
            }
        } else {
            convertView = inflater.inflate(R.layout.adapter_gridview_my_creations, parent, false);
            holder = new ViewHolder();
            holder.videoName = convertView.findViewById(R.id.videoName);
            holder.topLL = convertView.findViewById(R.id.topllLayout);
            holder.iv = convertView.findViewById(R.id.imageView1);
            holder.topLL.getLayoutParams().height = (shorterSide / 2);
            holder.imgDelete = convertView.findViewById(R.id.delete_img);
            holder.imgShare = convertView.findViewById(R.id.share_img);
            holder.imgPlay = convertView.findViewById(R.id.play_img);
            convertView.setTag(holder);
        }
        File origFile;
        // If reading the name fails the error is dropped, and a recycled cell keeps the name it
        // showed before.
        try {
            origFile = new File(videos.get(position).url);
            holder.videoName.setText(origFile.getName());
        } catch (Exception e) {
        }

        // Loads a frame from the local path, scaled to a square half the shorter side. The same
        // drawable is shown while loading and on error.
        Glide.with(context).load(videos.get(position).url.toString()).placeholder(R.drawable.backgroundvideo).override(shorterSide / 2, shorterSide / 2).error(R.drawable.backgroundvideo).into(holder.iv);
        // Listeners are set on every bind, replacing the previous ones, so the position each
        // captures always matches the row now shown in the cell.
        if (videos.size() > 0 && context instanceof ActivityMyCreations) {
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMyCreations.deleteVideo(videos.get(position).url);
                }
            });

            holder.imgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String playVideoPath = videos.get(position).url;
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playVideoPath));
                    // The video's content uri, as Share gives: a file uri may not leave the app.
                    intent.setDataAndType(Uri.parse(getVideoContentUriFromFilePath(ActivityMyCreations.activityContext, playVideoPath)), "video/*");
                    ActivityMyCreations.activityContext.startActivity(intent);
                }
            });

            holder.imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareFileName = videos.get(position).url;
                    shareVideo();
                }
            });
        }
        System.gc();
        return convertView;
    }

    public static String getVideoContentUriFromFilePath(Context context, String filePath) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri videosUri = MediaStore.Video.Media.getContentUri("external");
        String[] projection = {MediaStore.Video.Media._ID};
        Cursor cursor = contentResolver.query(videosUri, projection, MediaStore.Video.Media.DATA + " LIKE ?", new String[] { filePath }, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(projection[0]);
        long videoId = cursor.getLong(columnIndex);
        cursor.close();
        // An id of -1 yields null, which callers pass to Uri.parse.
        if(videoId != -1) {
            return videosUri.toString() + "/" + videoId;
        }
        return null;
    }
    public void shareVideo(){
        // Posted to the looper of the calling thread, so the share intent starts after the click
        // handler has returned.
        new Handler().post(new Runnable() {
            public void run()
            {
                String videoContentUri=getVideoContentUriFromFilePath(ActivityMyCreations.activityContext, shareFileName);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                String shareSub = "FlipVideo";
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);

                // The type is fixed to video/mp4 whatever the file is, and the stream is the
                // content uri, not the file path.
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoContentUri));
                // If no activity can take the chooser, the exception is caught and the share
                // silently does nothing.
                try {
                    ActivityMyCreations.activityContext.startActivity(Intent.createChooser(shareIntent, "Upload video via:"));
                } catch (ActivityNotFoundException ex) {
                }
            }
        });
    }

    private int getDimension() {
        Display display =((Activity)context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Picks the shorter display side so cell size is the same in portrait and landscape.
        if(width<=height){
            return width;
        }else{
            return height;
        }
    }

    /**
     * Child views of one inflated cell, stored as its tag so recycled cells skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        ImageView vi1;
        Button imgDelete,imgPlay,imgShare;
        TextView videoName;
        LinearLayout topLL;
        ImageView iv;
    }
}
