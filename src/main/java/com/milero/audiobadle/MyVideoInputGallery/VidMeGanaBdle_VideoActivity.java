/*
 * Lists the videos of one media-store bucket, named by an intent extra, in a single-column list
 * with the newest first. Tapping an unflagged video reads its real duration from the file and
 * passes it to appCode.selectOnevideo if it lasts at least one second, otherwise it shows an info
 * dialog. When the ad flag in VidMeGanaBdle_Const is on, onCreate also adds a banner and requests
 * an interstitial, whose listener shows it after a short spinner or falls back to the Heli ad
 * loader. mItemList is shared by getVideos, the adapter and the click listener, so getVideos must
 * fill it before initView builds the adapter.
 */
package com.milero.audiobadle.MyVideoInputGallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RelativeLayout;

import com.example.heliinteradlib.HeliAdDialog;
import com.example.heliinteradlib.HeliInitAd;
import com.example.heliinteradlib.InterItems;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.milero.audiobadle.Activity.VidMeGanaBdle_Const;
import com.milero.audiobadle.R;

import java.util.ArrayList;

public class VidMeGanaBdle_VideoActivity extends AppCompatActivity {

    RecyclerView vidmeganabdle_recyclerView;
    ArrayList<ItemEntryNew> mItemList = new ArrayList<>();
    VideoAdapter videoAdapter;
    String vidmeganabdle_bucketName;
    /**
     * Column order matters: getVideos reads index 0 as the title, 1 as the file path, 2 as the
     * duration and 3 as the size.
     */
    private final String[] selectedVideoBucketProjection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DURATION, MediaStore.MediaColumns.SIZE};
    Toolbar toolbar;
    private ImageView imageViewSearch;
    MyGetterSetter setting;
    private KProgressHUD hud;

    private boolean isAdLoaded;
    private AdView adView;
    private InterstitialAd mInterstitialAd;
    HeliInitAd hAd;
    private HeliAdDialog hAdDialog;

    /**
     * The result of this load arrives in the AdListener set in onCreate, so that listener and the
     * unit id must be set before this is called.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setting = MyGetterSetter.getSettings(this);

        setContentView(R.layout.vidmeganabdle_activity_video);

        // Admob
        mInterstitialAd = new InterstitialAd(this);
        // Facebook
        if (VidMeGanaBdle_Const.isActive_adMob) {
            // All ad setup sits in one try, so an exception anywhere in it skips the rest of the
            // ads but still lets the toolbar and list be built below.
            try {
                RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
                // A fixed 320x50 banner is attached to adViewContainer before it starts loading.
                adView = new AdView(this, VidMeGanaBdle_Const.FB_BANNER_AD_PUB_ID, AdSize.BANNER_320_50);
                adContainer.addView(adView);
                adView.loadAd();
                isAdLoaded = false;

                // HELI INTERSTITIAL ADS initialization
                hAd = new HeliInitAd(getApplicationContext());
                hAdDialog = new HeliAdDialog(this);
                if (VidMeGanaBdle_Const.isActive_adMob) {
                    hAd.setHeliInterAdListener(new HeliInitAd.HeliInterAdListener() {
                        @Override
                        public void onInterAdReady(String adMsgInter) {

                        }

                        @Override
                        public void onInterAdError(String errMsgInter) {

                        }

                        @Override
                        public void onInterAdLoaded(ArrayList<InterItems> mList) {
                            // The Heli dialog is shown only when the loader returns at least one
                            // item.
                            if (!mList.isEmpty()) {
                                hAdDialog.showHeliInter();
                            }
                        }
                    });
                    hAdDialog.setHeliAdDismissListener(new HeliAdDialog.HeliAdDismissListener() {
                        @Override
                        public void onInterDismiss(String dismissMsgInter) {

                        }
                    });
                }

                // The unit id is set before requestNewInterstitial runs at the end of this block.
                mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        try {
                            // A non-cancellable spinner covers the screen for 500 ms, and the
                            // Runnable then dismisses it before showing the loaded interstitial.
                            hud = KProgressHUD.create(VidMeGanaBdle_VideoActivity.this)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel("Showing Ad")
                                    .setCancellable(false);
                            hud.show();

                            android.os.Handler handler = new android.os.Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    hud.dismiss();
                                    mInterstitialAd.show();
                                }
                            }, 500);
                        } catch (Exception ignored) {

                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // On failure the Heli loader is asked for an ad with the package name, and
                        // its listener above shows the dialog if items come back.
                        hAd.HeliLoadAd(getApplicationContext(), "com.milero.audiobadle");
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });

                requestNewInterstitial();
            } catch (Exception e) {
            }
        }

        // The bucket name is read first because setSupportedToolBar uses it as the title and
        // getVideos uses it as the query argument.
        vidmeganabdle_bucketName = getIntent().getStringExtra("vidmeganabdle_bucketName");
        setSupportedToolBar();
        // Filling the list before initView means the adapter is created over existing items and
        // needs no change notification.
        getVideos(vidmeganabdle_bucketName);
        initView();
    }

    private void setSupportedToolBar() {
        toolbar = findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(vidmeganabdle_bucketName);
        toolbar.setNavigationOnClickListener(new NavigationClickListener());
    }

    // Initialize View Here
    private void initView() {

        vidmeganabdle_recyclerView = findViewById(R.id.rv_video);

        videoAdapter = new VideoAdapter(this, mItemList);
        imageViewSearch = findViewById(R.id.img_search);

        // A grid with a span count of 1 lays the items out as a single column.
        vidmeganabdle_recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        vidmeganabdle_recyclerView.setItemAnimator(new DefaultItemAnimator());
        vidmeganabdle_recyclerView.setAdapter(videoAdapter);

        // Taps are detected by this touch listener, not by the adapter, and the reported positions
        // index straight into mItemList.
        vidmeganabdle_recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, vidmeganabdle_recyclerView, new ItemClickListener()));
        imageViewSearch.setOnClickListener(new SearchClickListener());
    }

    // Fetching Video From SD Card
    public void getVideos(String bucketName) {

        // Clearing first keeps a repeated call from appending the same videos twice.
        mItemList.clear();
        // Rows must match bucket_display_name exactly and come back sorted ascending by
        // DATE_ADDED.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selectedVideoBucketProjection
                , "bucket_display_name =?", new String[]{bucketName}, MediaStore.Video.Media.DATE_ADDED);

        // Walking from the last row back to the first gives newest-first order: rows added at 10,
        // 20 and 30 end up as 30, 20, 10. With no rows, moveToLast returns false and the list
        // stays empty.
        if (cursor.moveToLast()) {
            do {
                VideoModel videoModel = new VideoModel();

                String video_path = cursor.getString(cursor.getColumnIndex(selectedVideoBucketProjection[1]));
                String video_title = cursor.getString(cursor.getColumnIndex(selectedVideoBucketProjection[0]));
                String video_duration = cursor.getString(cursor.getColumnIndex(selectedVideoBucketProjection[2]));
                String video_size = cursor.getString(cursor.getColumnIndex(selectedVideoBucketProjection[3]));

                videoModel.setTitle(video_title);
                videoModel.setPath(video_path);
                videoModel.setDuration(video_duration);
                videoModel.setSize(video_size);

                // Each entry starts with its flag false, which ItemClickListener requires before
                // it acts on a tap.
                ItemEntryNew item = new ItemEntryNew(videoModel, false);

                mItemList.add(item);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
    }

    class ItemClickListener implements ClickListener {

        @Override
        public void onClick(View view, int position) {

            // Entries whose flag is true ignore taps.
            if (!mItemList.get(position).getFlag()) {
                // The duration stays 0 if the retriever throws or the metadata is missing or not a
                // number, so those files go to the dialog.
                long duration = 0;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(mItemList.get(position).getVideoModel().getPath());
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    duration = Long.parseLong(time);
                } catch (Exception e) {

                }
                // The threshold is in milliseconds: a 999 ms clip shows the dialog, while a 1000
                // ms clip goes to appCode.selectOnevideo with its path, list position and this
                // activity.
                if (duration >= 1000)
                    appCode.selectOnevideo(mItemList.get(position).getVideoModel().getPath(), position, VidMeGanaBdle_VideoActivity.this);
                else
                    alertDialog();
            }
        }

        @Override
        public void onLongClick(View view, int position) {

        }
    }
    class NavigationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The toolbar's up arrow only closes this screen.
            finish();
        }
    }

    public static interface ClickListener {

        public void onClick(View view, int position);

        public void onLongClick(View view, int position);
    }

    /**
     * Turns raw touches on a RecyclerView into tap and long-press callbacks by finding the child
     * view under the touch point.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true here makes the detector's onTouchEvent report the finished
                    // tap, which onInterceptTouchEvent then turns into onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are reported from inside the detector callback, because they do
                    // not make onTouchEvent return true.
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
            // Every event is fed to the detector, but onClick fires only when it reports a tap and
            // a child lies under the finger.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false never claims the gesture, so scrolling and the child views still get
            // their events.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    class SearchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The search screen is opened with no extras, so it does not receive the current
            // bucket.
            Intent intent = new Intent(VidMeGanaBdle_VideoActivity.this, SearchVideoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Shows a modal notice for clips under one second. setCancelable(false) keeps it open on back
     * presses and outside taps, so only the Ok button closes it.
     */
    public void alertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Info");

        builder.setMessage("Video should be more than 1 second.");

        builder.setCancelable(false);

        builder.setPositiveButton("Ok", new DialogOkListener());

        AlertDialog alert = builder.create();

        alert.show();
    }

    class DialogOkListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }
}
