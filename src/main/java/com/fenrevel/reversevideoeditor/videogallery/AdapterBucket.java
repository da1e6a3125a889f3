/*
 * Fills the gallery grid with one tile per video folder and, when a tile is tapped, queries that
 * folder's videos and replaces the grid's adapter with an AdapterVideoItem. It works directly on
 * the hosting ActivityVideoGallery's fields: when built it sets isBucketload to 1, the column
 * count and the back-button icon. It also stores its per-folder query cursor in the activity's
 * videoCursor. Each tile is sized from the screen width, and Glide loads its thumbnail from the
 * folder's sample video path.
 */
package com.fenrevel.reversevideoeditor.videogallery;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.reversevideoeditor.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterBucket extends ArrayAdapter<CustomList_Bucket> {


    private ArrayList<CustomList_Bucket> mBucketEntryList;
    private Context mContext;
    LayoutInflater viewInflater;
    Context context;
    /**
     * Screen width in pixels, refreshed whenever a tile is inflated and used to size every tile.
     */
    private int mWidth;

    public AdapterBucket(Context context, int textViewResourceId,
                         ArrayList<CustomList_Bucket> bucketEntryList, boolean closeCursorOnDetach) {
        super(context, textViewResourceId, bucketEntryList);
        mBucketEntryList = bucketEntryList;
        mContext = context;
        viewInflater = LayoutInflater.from(context);
        this.context = context;
        // Marks folder level, so back closes the gallery.
        ActivityVideoGallery.isBucketload = 1;

        // Two columns are set only when there is at least one folder; the back-button icon is set
        // in every case.
        if (mBucketEntryList.size() >= 1) {

            if (mContext instanceof ActivityVideoGallery)
                ((ActivityVideoGallery) mContext).imagegrid.setNumColumns(2);

        }
        ((ActivityVideoGallery) mContext).btnBack.setBackgroundResource(R.drawable.cancel);
    }

    static class ViewHolder {
        RelativeLayout imageParent;
        ImageView imageView;
        TextView nameTextView;
    }

    @Override
    public int getCount() {
        return mBucketEntryList.size();
    }

    @Override
    public CustomList_Bucket getItem(int position) {
        return mBucketEntryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        RelativeLayout imageview;

        // A recycled view is reused only if it is a LinearLayout carrying a ViewHolder tag; any
        // other view is replaced by a fresh inflation, which also re-reads the screen width.
        if (convertView == null || !(convertView instanceof LinearLayout)) {

            mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            convertView = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = convertView.findViewById(R.id.imageViewBucket);
            viewHolder.nameTextView = convertView.findViewById(R.id.nameTextBucket);
            viewHolder.imageParent = convertView.findViewById(R.id.imageParent);
            // The click target is the image's parent layout rather than the image itself.
            imageview = (RelativeLayout) viewHolder.imageView.getParent();

            convertView.setTag(viewHolder);
        } else {

            if (convertView.getTag() != null) {
                viewHolder = (ViewHolder) convertView.getTag();
                imageview = (RelativeLayout) viewHolder.imageView.getParent();
            } else {
                mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                convertView = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.imageViewBucket);
                viewHolder.nameTextView = convertView.findViewById(R.id.nameTextBucket);
                viewHolder.imageParent = convertView.findViewById(R.id.imageParent);
                imageview = (RelativeLayout) viewHolder.imageView.getParent();

                convertView.setTag(viewHolder);
            }
        }

        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.imageParent.getLayoutParams();
            // Tiles are half the screen wide and a quarter taller than wide: at 1080 px the frame
            // and image are 540 by 540 + 135 = 675 px.
            params.width = mWidth / 2;
            params.height = mWidth / 2 + mWidth / 8;
            viewHolder.imageParent.setLayoutParams(params);

            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
            params1.width = mWidth / 2;
            params1.height = mWidth / 2 + mWidth / 8;
            viewHolder.imageView.setLayoutParams(params1);

            // Glide loads a frame from the folder's sample video path, showing the backgroundvideo
            // drawable while loading or on error; failures in sizing or loading are swallowed, so
            // the name below is still set.
            Glide
                    .with(mContext)
                    .load(mBucketEntryList.get(position).bucketUrl
                            .toString()).placeholder(R.drawable.backgroundvideo).error(R.drawable.backgroundvideo)
                    .into(viewHolder.imageView);

        } catch (Exception e) {

        }


        imageview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TextView names = v
                        .findViewById(R.id.nameTextBucket);

                // The bucket id comes from the captured position; the heading text comes from the
                // name shown in the clicked tile.
                initPhoneImages(names.getText().toString(), mBucketEntryList.get(position).bucketId);
                if (mContext instanceof ActivityVideoGallery)
                    ((ActivityVideoGallery) mContext).currentPath.setText(names.getText()
                            .toString());
            }
        });

        viewHolder.nameTextView.setText(mBucketEntryList.get(position).bucketName);

        return convertView;
    }

    /**
     * Queries only the rows whose bucket id matches the tapped folder, newest first, keeping just
     * the file path and id, and hands the cursor to setAdapter. Exceptions are printed and leave
     * the folder list in place.
     */
    private void initPhoneImages(String bucketName, int bucketId) {
        try {

            final String orderBy = MediaStore.Video.Media.DATE_TAKEN;

            String whereClause = MediaStore.Video.Media.BUCKET_ID;
            // bucketId is an int, so it is joined into the selection as a bare number, such as
            // bucket_id = 12.
            whereClause += " = " + bucketId;

            String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            if (mContext instanceof ActivityVideoGallery) {
                ((ActivityVideoGallery) mContext).videoCursor = mContext.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, whereClause,
                        null, orderBy + " DESC");

                if (mContext instanceof ActivityVideoGallery) {
                    setAdapter(((ActivityVideoGallery) mContext).videoCursor, bucketName, bucketId);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one CustomList_VideoItem per row from the DATA column, in cursor order, and makes the
     * resulting AdapterVideoItem the grid's adapter; that constructor switches the screen to video
     * level. With zero rows nothing changes and the folder list stays shown.
     */
    private void setAdapter(Cursor imagecursor, String bucketName, int bucketId) {

        if (imagecursor.getCount() > 0) {
            List<CustomList_VideoItem> galleryModelList = new ArrayList<CustomList_VideoItem>();


            for (int i = 0; i < imagecursor.getCount(); i++) {

                imagecursor.moveToPosition(i);
                int dataColumnIndex = imagecursor
                        .getColumnIndex(MediaStore.Video.Media.DATA);

                galleryModelList.add(new CustomList_VideoItem(imagecursor.getString(dataColumnIndex).toString(), false, false));


            }
            if (mContext instanceof ActivityVideoGallery) {
                ((ActivityVideoGallery) mContext).mGridAdapterVideo = new AdapterVideoItem((ActivityVideoGallery) mContext, 0, galleryModelList, this);
                ((ActivityVideoGallery) mContext).imagegrid.setAdapter(((ActivityVideoGallery) mContext).mGridAdapterVideo);
            }
        }

    }

    /**
     * Same dp-to-pixel rounding as ActivityVideoGallery.dpToPx.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

}
