/*
 * Shows one folder's videos in the gallery grid, each tile sized from the screen width and
 * labelled with its file name. A tapped video is returned to the caller through
 * ActivityVideoGallery.videoUri and RESULT_OK. The constructor switches the activity to video
 * level: isBucketload becomes 2, so back returns to the folder list, and the back button gets the
 * bucketback icon.
 */
package com.fenrevel.reversevideoeditor.videogallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenrevel.reversevideoeditor.R;

import java.io.File;
import java.util.List;

public class AdapterVideoItem extends ArrayAdapter<CustomList_VideoItem> {


    LayoutInflater viewInflater;
    private List<CustomList_VideoItem> mGalleryModelList;
    private ActivityVideoGallery main;
    AdapterBucket bucketAdapter;
    /**
     * Screen width in pixels, read when a row view is first inflated and reused for recycled rows.
     */
    private int mWidth;


    public AdapterVideoItem(ActivityVideoGallery main, int textViewResourceId,
                            List<CustomList_VideoItem> galleryModelList, AdapterBucket bucketAdapter) {
        super(main, textViewResourceId, galleryModelList);

        ActivityVideoGallery.isBucketload = 2;
        this.mGalleryModelList = galleryModelList;
        this.main = main;
        this.bucketAdapter = bucketAdapter;
        viewInflater = LayoutInflater.from(main);
        this.main.imagegrid.setNumColumns(2);
        this.main.btnBack.setBackgroundResource(R.drawable.bucketback);

    }

    static class ViewHolder {
        RelativeLayout imageParent;
        ImageView imageView;
        TextView nameTextView;
    }

    @Override
    public int getCount() {
        return mGalleryModelList.size();
    }

    @Override
    public CustomList_VideoItem getItem(int position) {
        return mGalleryModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null rowView is inflated and tagged here; a recycled one is expected to carry the
        // ViewHolder set on this branch.
        if (rowView == null) {
            mWidth = main.getResources().getDisplayMetrics().widthPixels;
            rowView = viewInflater.inflate(R.layout.video_gallery_item_adapter, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = rowView.findViewById(R.id.imageViewGridItemRow);
            viewHolder.nameTextView = rowView.findViewById(R.id.txtName);
            viewHolder.imageParent = rowView.findViewById(R.id.imageParent);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.imageParent.getLayoutParams();
        // Same sizing as the folder tiles: half the screen wide, height width/2 + width/8, e.g.
        // 540 by 675 at 1080 px.
        params.width = mWidth / 2;
        params.height = mWidth / 2 + mWidth / 8;
        viewHolder.imageParent.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
        params1.width = mWidth / 2;
        params1.height = mWidth / 2 + mWidth / 8;
        viewHolder.imageView.setLayoutParams(params1);


        try {

            File file = new File(mGalleryModelList.get(position).url);
            // The label is the last path segment, so /sdcard/VidCam/clip.mp4 shows clip.mp4.
            viewHolder.nameTextView.setText(file.getName());
        } catch (Exception e) {

        }
        Glide.with(main).load(mGalleryModelList.get(position).url.toString()).placeholder(R.drawable.backgroundvideo).error(R.drawable.backgroundvideo).into(viewHolder.imageView);

        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the file size cannot be read, the video is returned to the caller without the
                // size check.
                long length;
                try {
                    File file = new File(mGalleryModelList.get(position).url);
                    length = file.length();
                } catch (Exception e) {

                    ActivityVideoGallery.videoUri = mGalleryModelList.get(position).url;
                    main.setResult(Activity.RESULT_OK);
                    main.finish();
                    return;
                }
                double lengthBytes = length;
                // 1073741824 is 2^30 bytes; a 2,000,000,000-byte file is about 1.86 GB, over the
                // 1.5 limit, so it gets a toast and the gallery stays open.
                double lengthGb = lengthBytes / 1073741824;

                // reject videos larger than 1.5 GB
                if ((float) lengthGb > 1.5) {
                    try {
                        Toast.makeText(main, "Video Size is too Large. Please select another Video.", Toast.LENGTH_LONG).show();
                        return;
                    } catch (Exception e) {

                    }
                }

                // Hands the path back by static field; the result carries no data Intent.
                ActivityVideoGallery.videoUri = mGalleryModelList.get(position).url;
                main.setResult(Activity.RESULT_OK);
                main.finish();

            }
        });
        return rowView;
    }

}
