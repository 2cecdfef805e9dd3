package com.milero.audiobadle.outout;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.milero.audiobadle.Activity.VidMeGanaBdle_Const;
import com.milero.audiobadle.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VdAddMs_ViewVideoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by loadNativeAd. onAdLoaded compares each loaded ad against it, and onDestroy destroys
     * it.
     */
    private NativeAd nativeAd;
    /**
     * Read by onStart to choose between starting playback and seeking to the first frame. The
     * completion listener sets it back to true.
     */
    boolean startFlag = true;
    VideoView vv;
    MediaController mediaController;
    /**
     * Absolute path taken from the "path" extra in onStart. Share and delete both act on it.
     */
    private String vdaddms_filename;
    private String pathforFb;
    ImageView vdaddms_imgShare, vdaddms_imgDelete;
    /**
     * Anchor view for the MediaController, so the controls appear over the player area.
     */
    LinearLayout videoviewParent;
    Toolbar toolbar;
    /*
        Native Add Declaration
     */
    private LinearLayout nativeAdContainer;
    /**
     * Root of the inflated fb_ad_unit layout, later passed to registerViewForInteraction.
     */
    private LinearLayout adView;

    /**
     * Creates the native ad with the publisher id from the constants, attaches the listener and
     * starts an asynchronous load. The outcome arrives later in onAdLoaded or onError, both of
     * which fill native_ad_container.
     */
    private void loadNativeAd() {
        // Instantiate a NativeAd object.
        nativeAd = new NativeAd(this, VidMeGanaBdle_Const.FB_NATIVE_AD_PUB_ID);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Native ad failed to load: show an AdMob banner instead
                LinearLayout layout = (LinearLayout) findViewById(R.id.native_ad_container);
                AdView myAdView = new AdView(getApplicationContext());
                myAdView.setAdSize(AdSize.BANNER);
                myAdView.setAdUnitId(getString(R.string.admob_banner));
                AdRequest adRequest = new AdRequest.Builder().build();
                myAdView.loadAd(adRequest);
                // The banner spans the container's width and wraps its height.
                layout.addView(myAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores the callback unless it belongs to the ad held in nativeAd, so only the
                // requested ad is inflated.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // Inflate Native Ad into Container
                inflateAd(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    /**
     * Builds the native ad UI. It drops any earlier view binding, inflates fb_ad_unit into the
     * container, puts the AdChoices view first, fills the text fields from the ad metadata and
     * finally registers the title and call-to-action as click targets.
     */
    private void inflateAd(NativeAd nativeAd) {

        // Clears any previous view binding so the registration at the end of this method starts
        // fresh.
        nativeAd.unregisterView();

        // Add the Ad view into the ad container.
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(VdAddMs_ViewVideoActivity.this);
        // Inflate the Ad view.
        adView = (LinearLayout) inflater.inflate(R.layout.fb_ad_unit, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        // Add the AdChoicesView
        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        // Index 0 places AdChoices ahead of the inflated ad unit in the same container.
        adChoicesContainer.addView(adChoicesView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        increaseratingDialogCounter();
        setContentView(R.layout.vidmeganabdle_videoplayer_activity);
        // Any exception thrown while setting up the ad is swallowed, so the player still opens
        // without an ad.
        if (VidMeGanaBdle_Const.isActive_adMob) {
            try {
                loadNativeAd();
            } catch (Exception e) {
            }
        }
        setSupportedToolBar();
        vv = (VideoView) findViewById(R.id.videoplayer);
        vdaddms_imgShare = (ImageView) findViewById(R.id.img_share);
        vdaddms_imgDelete = (ImageView) findViewById(R.id.img_delete);
        vdaddms_imgShare.setOnClickListener(this);
        vdaddms_imgDelete.setOnClickListener(this);
        videoviewParent = (LinearLayout) findViewById(R.id.videoviewParent);

        // On completion startFlag is reset, which decides what the next onStart does.
        vv.setOnCompletionListener(new VideoCompletionListener());
    }

    private void setSupportedToolBar() {
        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        // The support action bar exists once setSupportActionBar has run, so these calls follow
        // it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        // The navigation icon closes the activity.
        toolbar.setNavigationOnClickListener(new ToolbarBackListener());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The launching intent must carry a "path" string extra. The path is set again on every
        // start because onStop calls stopPlayback.
        vdaddms_filename = getIntent().getExtras().getString("path");
        // Rebinding the path on every start is needed because stopPlayback in onStop releases the
        // player.
        vv.setVideoPath(vdaddms_filename);

        // A fresh controller is created on each start and wired to the VideoView in both
        // directions.
        mediaController = new MediaController(VdAddMs_ViewVideoActivity.this);
        mediaController.setAnchorView(videoviewParent);
        mediaController.setMediaPlayer(vv);
        vv.setMediaController(mediaController);
        vv.requestFocus();
        if (startFlag) {
            vv.start();
        } else {
            // Seeks to 1 ms so a frame is shown without starting playback.
            vv.seekTo(1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (vv != null) {
            vv.stopPlayback();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the native ad's resources when the activity goes away.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (vv != null) {
            vv.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View viewClicked) {
        // Dispatches on the view id. Only the share and delete icons are handled, and any other id
        // does nothing.
        switch (viewClicked.getId()) {
            case R.id.img_share:
                shareVideo();
                break;
            case R.id.img_delete:
                Delete();
                break;
            default:
                break;
        }
    }

    public void shareVideo() {
        pathforFb = "file://" + vdaddms_filename;
        Handler handler = new Handler();
        handler.post(new ShareRunnable());
    }

    class ShareRunnable implements Runnable {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent share = new Intent(Intent.ACTION_SEND);
                String url = "Share";
                share.putExtra(Intent.EXTRA_SUBJECT, url);
                share.setType("video/mp4");
                Uri videoURI = FileProvider.getUriForFile(VdAddMs_ViewVideoActivity.this,
                        "com.milero.audiobadle.provider",
                        new File(vdaddms_filename));
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_STREAM, videoURI);
                try {
                    startActivity(Intent.createChooser(share, "Upload video via:"));
                } catch (ActivityNotFoundException anfe) {
                }
            } else {
                Intent share = new Intent(Intent.ACTION_SEND);
                String url = "Share";
                share.putExtra(Intent.EXTRA_SUBJECT, url);
                share.setType("video/mp4");
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(pathforFb));
                try {
                    startActivity(Intent.createChooser(share, "Upload video via:"));
                } catch (ActivityNotFoundException anfe) {
                }
            }
        }
    }

    /**
     * Shows a yes/no confirmation, using the Material alert theme on Lollipop and later.
     */
    public void Delete() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(VdAddMs_ViewVideoActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(VdAddMs_ViewVideoActivity.this);

        builder.setTitle("Delete Video")
                .setMessage("Are you sure you want to delete this Video?")
                .setPositiveButton(android.R.string.yes, new DeleteConfirmListener())
                .setNegativeButton(android.R.string.no, new DeleteCancelListener())
                .show();
    }

    class DeleteConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button leads to deletion, and the cancel listener does nothing.
            testDeleteFile(vdaddms_filename);
        }
    }

    class DeleteCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // user doesn't want to delete the video
        }
    }

    /**
     * Deletes the file, then removes the MediaStore video row whose DATA column equals the same
     * path so media listings drop it. Finishes the activity afterwards, since the file it was
     * playing is gone.
     */
    public void testDeleteFile(String path) {
        File fdelete = new File(path);
        fdelete.delete();
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
        finish();


    }

    class ToolbarBackListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    /**
     * ********************************************************************************
     * *  Methods for rating and feedback
     * *******************************************************************************
     */
    public void onRateUs(View view) {
        // Tries the Play Store app first through a market URI. If no activity handles that, it
        // opens the store's web page instead.
        final Uri uri = Uri.parse("market://details?id=com.milero.audiobadle");
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(rateAppIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.milero.audiobadle")));
        }
    }

    public void onFeedback(View view) {
        // Opens a chooser for a mailto intent with the subject "Feedback".
        Intent send = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "feedback@mail.example", null));
        send.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        startActivity(Intent.createChooser(send, "Send Feedback:"));
    }

    class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            startFlag = true;
        }
    }

    private void increaseratingDialogCounter() {
    }
}
