/*
 * Shows the videos of one MediaStore bucket, named by the "bucketName" intent extra, as a
 * single-column list, and opens a chosen video in VdAddMs_ViewVideoActivity. onCreate builds the
 * toolbar and a RecyclerView whose OutputVideoAdapter wraps selectedVideoBucketList. onResume
 * refills that same list from MediaStore and tells the adapter to redraw, so files added or
 * removed while the screen was away appear on return. Taps reach the list through
 * RecyclerTouchListener, which turns gestures into ClickListener calls, and a tap opens a video
 * only when its duration reads as at least one second.
 */
package com.milero.audiobadle.outout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.milero.audiobadle.MyVideoInputGallery.ItemEntryNew;
import com.milero.audiobadle.MyVideoInputGallery.MyGetterSetter;
import com.milero.audiobadle.MyVideoInputGallery.VideoModel;
import com.milero.audiobadle.R;

import java.util.ArrayList;

public class VdAddMs_OutputActivity extends AppCompatActivity {
    Toolbar toolbar;

    /**
     * Shared by reference with the adapter; getVideos clears and refills it in place rather than
     * replacing it, so the adapter always sees the current entries.
     */
    public ArrayList<ItemEntryNew> selectedVideoBucketList = new ArrayList<ItemEntryNew>();
    /**
     * getVideos takes column names from this array by position: 0 name, 1 file path, 2 duration, 3
     * size; reordering the array would swap the fields.
     */
    private final String[] selectedVideoBucketProjection = {
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE};

    RecyclerView recyclerView;

    String bucketName;
    MyGetterSetter vdaddms_setting;
    OutputVideoAdapter vdaddms_videoAdapter;
    private ImageView vdaddms_imageViewSearch;
    ArrayList<ItemEntryNew> mItemEntryList;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vidmeganabdle_activity_video);
        vdaddms_setting=MyGetterSetter.getSettings(VdAddMs_OutputActivity.this);
        // Read once here; each onResume requery uses this value.
        bucketName =getIntent().getStringExtra("bucketName");
        setSupportedToolBar();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, including the first one after onCreate, so the list is filled only
        // after initView has handed it to the adapter.
        getVideos(bucketName);


        // The refill changes the list without the adapter knowing, so the adapter must be told to
        // rebind every row.
        if (vdaddms_videoAdapter != null) {

            vdaddms_videoAdapter.notifyDataSetChanged();

        }
    }



    private void setSupportedToolBar() {

        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Studio");
        // The toolbar's up arrow closes this screen rather than navigating to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_video);
        vdaddms_videoAdapter = new OutputVideoAdapter(VdAddMs_OutputActivity.this,selectedVideoBucketList);
        vdaddms_imageViewSearch=(ImageView)findViewById(R.id.img_search);
        vdaddms_imageViewSearch.setVisibility(View.GONE);
        // A one-column grid lays the items out as a plain vertical list.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(vdaddms_videoAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(VdAddMs_OutputActivity.this, recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {




                // Entries with the flag set ignore taps.
                if (!selectedVideoBucketList.get(position).getFlag())
                {
                    long millSeconds = 0;
                    // The duration is read from the file itself rather than from the MediaStore
                    // column; any failure to open or parse it leaves millSeconds at 0.
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(selectedVideoBucketList.get(position).getVideoModel().getPath());
                        String time = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        retriever.release();
                        millSeconds = Long.parseLong(time);
                    } catch (Exception e) {


                    }
                    // Anything under 1000 ms, including a failed read, shows the info dialog
                    // instead of opening the viewer.
                    if (millSeconds >= 1000) {
                        Intent videoIntent = new Intent(VdAddMs_OutputActivity.this, VdAddMs_ViewVideoActivity.class);
                        videoIntent.putExtra("path", selectedVideoBucketList.get(position).getVideoModel().getPath());
                        startActivity(videoIntent);
                    } else {
                        alertDialog();
                    }
                }

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

    }

    public void getVideos(String bucketName) {
        selectedVideoBucketList.clear();

        // Selects the videos whose bucket display name equals bucketName, ordered by DATE_ADDED
        // ascending.
        final Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selectedVideoBucketProjection, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " =?", new String[]{bucketName}, MediaStore.MediaColumns.DATE_ADDED);
        // Walk from the newest entry back to the oldest
        if (cursor.moveToLast()) {
            do {
                String path = cursor.getString(cursor.getColumnIndex(selectedVideoBucketProjection[1]));
                String title = cursor.getString(cursor.getColumnIndex(selectedVideoBucketProjection[0]));
                String duration = cursor.getString(cursor.getColumnIndex(selectedVideoBucketProjection[2]));
                String size = cursor.getString(cursor.getColumnIndex(selectedVideoBucketProjection[3]));

                VideoModel model = new VideoModel();
                model.setTitle(title);
                model.setPath(path);
                model.setDuration(duration);
                model.setSize(size);
                // Every entry is added unflagged, so each row binds as a video in the adapter and
                // responds to taps.
                selectedVideoBucketList.add(new ItemEntryNew(model,false));


            } while (cursor.moveToPrevious());
        }
        cursor.close();
    }

    /**
     * Fires ClickListener callbacks from raw touch events: a single tap calls onClick and a long
     * press calls onLongClick, each with the position of the child view under the finger.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private VdAddMs_OutputActivity.ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final VdAddMs_OutputActivity.ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector sees events only while a child is under the finger, and onClick fires
            // when the detector reports a tap release.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false never takes over the gesture, so scrolling and the rows' own touch
            // handling carry on.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }


    }

    public interface ClickListener {
        public void onClick(View view, int position);

        public void onLongClick(View view, int position);
    }

    public void alertDialog() {
        // The dialog cannot be cancelled, so only the Ok button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Info");
        builder.setMessage("Video should be more than 1 second.");
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
