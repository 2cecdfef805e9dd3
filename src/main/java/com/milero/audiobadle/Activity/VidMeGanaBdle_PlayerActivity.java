/*
 * Plays the video file named by the "path" extra, keeps a seek bar and time labels in step with
 * playback, and sends the user to an audio-picking screen whose result decides which preview
 * screen opens next. onCreate wires the VideoView, its listeners and a 100 ms refresh loop on
 * mHandler; onDestroy is the only place that loop is cancelled. The add-audio button either shows
 * a loaded interstitial ad, whose close handler then opens the audio screen, or opens it directly.
 * onActivityResult reads the returned "operation" to choose one of three follow-up activities and
 * then finishes this one. onPause saves the playback position in a field that onResume seeks back
 * to.
 */
package com.milero.audiobadle.Activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.milero.audiobadle.R;
import com.milero.audiobadle.Utils.Utilities;

import java.io.File;

/**
 * The class registers itself as the seek bar's listener, but its own onPrepared is empty; the
 * VideoView gets a separate PreparedListener instead.
 */
public class VidMeGanaBdle_PlayerActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * The Video view.
     */
    VideoView videoview;
    SeekBar musicSeekBar;
    /**
     * The Play pause.
     */
    Button Play_pause;
    /**
     * The Vdaddms utils.
     */
    Utilities vdaddms_utils;
    /**
     * Video length in milliseconds, filled in by PreparedListener once the player is ready.
     */
    long duration;
    /**
     * The Curpos.
     */
    TextView curpos;
    /**
     * The Maxpos.
     */
    TextView maxpos;

    Dialog dialog, waitingdialog, dialogcutingaudio;
    LinearLayout playerLayout, musicInfoLayout;
    TextView musicInfo, musicSeekInfo;
    /**
     * The Cancel btn.
     */
    Button cancel_btn;
    /**
     * The Toolbar.
     */
    Toolbar toolbar;
    /**
     * The Btn audio.
     */
    LinearLayout vidmeganabdle_btnAudio;
    int id;
    int id3;
    /**
     * The Flag.
     */
    String flag = "single";
    private boolean isMemoryAvailable = false;
    /**
     * The Extension.
     */
    public static String extension;
    /**
     * The View sources.
     */
    String viewSources;
    private Handler mHandler = new Handler();
    /**
     * The Context.
     */
    public static Context context;
    String musicstarttime, musicendtime;
    /**
     * The Outpath.
     */
    String outpath;
    /**
     * The Audioextension.
     */
    String Audioextension;
    /**
     * The Amp.
     */
    MediaPlayer amp;
    int musicPosition = 0;
    /**
     * The Btn play.
     */
    Button btnPlay;
    /**
     * The Btn cancel.
     */
    Button btnCancel;
    /**
     * The Btn radio mute audio.
     */
    RadioButton btnRadioMuteAudio;
    /**
     * The Btn radio orignal audio.
     */
    RadioButton btnRadioOrignalAudio;
    /**
     * The Btn radio select audio.
     */
    RadioButton btnRadioSelectAudio;
    /**
     * The Btn ok.
     */
    Button btnOk;
    /**
     * The Text uri.
     */
    TextView TextUri;
    /**
     * The Dialog cancel.
     */
    Button dialogcanCel;
    /**
     * The Dialog ok.
     */
    Button dialogOk;
    /**
     * The Audiouri.
     */
    String audiouri;
    /**
     * The Btn dialog cancel.
     */
    Button btnDialogCancel;
    /**
     * The Btn dialogok.
     */
    Button btnDialogok;
    /**
     * The Mediacontrollerview.
     */
    View mediacontrollerview;

    /**
     * Converts dp to pixels by multiplying by the screen density and adding 0.5 before truncating,
     * which rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px. It
     * reads the static context field, so that field must be set before this is called.
     */
    private static int convertToDp(int sizeInDp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (sizeInDp * scale + 0.5f);
    }

    /**
     * This is the bar bound to playback; musicSeekBar is a separate field.
     */
    private SeekBar seekbar;

    /**
     * Request code used both when launching the audio screen and when matching its result in
     * onActivityResult.
     */
    private static final int AudioSelected = 627;

    /**
     * A single instance is kept so that removeCallbacks in onDestroy cancels the same runnable
     * that updateProgressBar and the runnable itself keep posting.
     */
    Runnable updateSeekBar = new SeekBarUpdater();
    public static boolean CheckRepeatFlagTrue = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.vidmeganabdle_activity_player);
        // The interstitial is built even when ads are off, so the click handler can always call
        // isLoaded; without a unit id or a load request it does not report loaded, and the click
        // opens the audio screen directly.
        mInterstitialAd = new InterstitialAd(this);

        if (VidMeGanaBdle_Const.isActive_adMob) {
            try {
                mAdView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));//intersial
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        try {
                            videoview.pause();
                            Play_pause.setBackgroundResource(R.drawable.play);
                            Intent audiointent = new Intent(VidMeGanaBdle_PlayerActivity.this, VidMeGanaBdle_AudioActivity.class);
                            audiointent.putExtra("videoUri", viewSources);
                            startActivityForResult(audiointent, AudioSelected);
                        } catch (Exception r) {

                        }
                        requestNewInterstitial();
                    }

                    @Override
                    public void onAdLoaded() {

                    }
                });
                requestNewInterstitial();
            } catch (Exception r) {

            }
        }

        vdaddms_utils = new Utilities();
        try {

            // If the extra is missing, trim throws, the catch swallows it, and the static
            // extension keeps whatever value it had before.
            viewSources = getIntent().getStringExtra("path");
            // Takes the text after the last dot: "/sdcard/clip.mp4" gives "mp4". With no dot,
            // lastIndexOf returns -1, so the whole trimmed path is returned.
            extension = viewSources.trim().substring(viewSources.trim().lastIndexOf(".") + 1, viewSources.trim().length());
        } catch (Exception r) {

        }

        setSupportedToolBar();
        videoview = (VideoView) findViewById(R.id.videoView1);
        videoview.setVideoPath(viewSources);
        Play_pause = (Button) findViewById(R.id.play_pause);
        seekbar = (SeekBar) findViewById(R.id.mplayer_seekbar);


        vidmeganabdle_btnAudio = (LinearLayout) findViewById(R.id.linear_add_audio);
        curpos = (TextView) findViewById(R.id.mplayer_curpos);
        maxpos = (TextView) findViewById(R.id.mplayer_maxpos);


        seekbar.setOnSeekBarChangeListener(this);
        videoview.setOnPreparedListener(new PreparedListener());
        // Start is requested before the video is prepared; VideoView begins playback once
        // preparation finishes.
        videoview.start();
        videoview.setOnErrorListener(new ErrorListener());
        // These first label values are overwritten once PreparedListener and the SeekBarUpdater
        // ticks run.
        long currentDuration = videoview.getCurrentPosition();

        maxpos.setText("" + vdaddms_utils.milliSecondsToTimer(videoview.getDuration()));
        curpos.setText("" + vdaddms_utils.milliSecondsToTimer(currentDuration));
        // Schedules the first refresh 100 ms from now. From then on the runnable re-posts itself.
        updateProgressBar();
        Play_pause.setOnClickListener(new PlayPauseClickListener());

        videoview.setOnCompletionListener(new CompletionListener());

        vidmeganabdle_btnAudio.setOnClickListener(new AddAudioClickListener());
    }


    /**
     * Loads a new request into the shared interstitial. It is called once in onCreate and again
     * after each ad is closed.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void setSupportedToolBar() {
        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        // The toolbar's up arrow simply finishes the activity.
        toolbar.setNavigationOnClickListener(new NavigationClickListener());
    }


    @Override
    protected void onPause() {
        super.onPause();
        try {

            // The position is read before pausing so that onResume can seek back to the same spot.
            if (videoview != null) {
                Play_pause.setBackgroundResource(R.drawable.play);
                position = videoview.getCurrentPosition();
                videoview.pause();
            }
        } catch (Exception r) {

        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Seeking happens only on user drags. SeekBarUpdater's own setProgress calls also reach
        // this callback with fromUser false, so this check keeps them from seeking the video. Max
        // is reset to the duration first so progress maps straight to milliseconds.
        if (fromUser) {
            seekbar.setMax(videoview.getDuration());
            videoview.seekTo(seekbar.getProgress());

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Resume position in milliseconds. It starts at 0, and onResume also runs right after
     * onCreate, so the first resume seeks to the start.
     */
    private int position = 0;

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (videoview != null) {
                videoview.seekTo(position);
            }
        } catch (Exception r) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the handler would keep re-posting the runnable and touching this
        // activity's views after it is destroyed.
        mHandler.removeCallbacks(updateSeekBar);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }

    /**
     * Returns true only when there is an active network and it reports connected; no active
     * network returns false.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reschedules itself every 100 ms on the main-thread handler, so once started it keeps
     * ticking until onDestroy removes it. The bar's max is the duration in ms, so progress equals the playback position in
     * ms, e.g. 12500 means 0:12.5.
     */
    class SeekBarUpdater implements Runnable {
        @Override
        public void run() {
            seekbar.setMax(videoview.getDuration());
            seekbar.setProgress(videoview.getCurrentPosition());
            long currentDuration = videoview.getCurrentPosition();

            maxpos.setText("" + vdaddms_utils.milliSecondsToTimer(videoview.getDuration()));
            curpos.setText("" + vdaddms_utils.milliSecondsToTimer(currentDuration));
            mHandler.postDelayed(this, 100);
        }

    }


    /**
     * Walks the running-service list and matches by fully qualified class name, returning on the
     * first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)
                ) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;

    }

    /**
     * Shows a non-cancelable warning whose two buttons both close the activity.
     */
    public void memoryAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(VidMeGanaBdle_PlayerActivity.this);
        alertDialog.setTitle("Warning");
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Low Memory.\nPlease create more space in your device and retry.");
        alertDialog.setPositiveButton("Exit App!", new ExitOkListener());
        alertDialog.setNegativeButton("Cancel", new ExitCancelListener());
        // Showing Alert Message
        alertDialog.create().show();
    }


    class ExitOkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    }

    /**
     * Behaves the same as ExitOkListener: it dismisses the dialog and finishes.
     */
    class ExitCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    }

    public void updateProgressBar() {
        mHandler.postDelayed(updateSeekBar, 100);
    }

    class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }


    class AddAudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // When an ad is shown, opening the audio screen is deferred to the ad's onAdClosed.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                try {
                    videoview.pause();
                    Play_pause.setBackgroundResource(R.drawable.play);
                    Intent audiointent = new Intent(VidMeGanaBdle_PlayerActivity.this, VidMeGanaBdle_AudioActivity.class);
                    audiointent.putExtra("videoUri", viewSources);
                    startActivityForResult(audiointent, AudioSelected);
                } catch (Exception r) {
                }
            }

        }
    }


    /**
     * Builds the output path <storage>/VidsAudio/VidAud.<Audioextension>. On KitKat and later it
     * always uses primary external storage. On older versions it uses SECONDARY_STORAGE only when
     * that variable is set, the volume has at least 150,000,000 bytes free, and its folder exists
     * or can be made; otherwise it falls back to primary. For example, a secondary card with
     * 100,000,000 bytes free falls back to primary.
     */
    public String getAudioPath() {
        File externalMemory;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            externalMemory = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/VidsAudio");

            if (!externalMemory.exists()) {
                externalMemory.mkdirs();
            }
        } else {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                externalMemory = new File(System.getenv("SECONDARY_STORAGE")
                        + "/VidsAudio");
                File secondary = new File(System.getenv("SECONDARY_STORAGE"));

                long left = secondary.getFreeSpace();
                // Fall back to primary storage when the secondary one is nearly full
                if (left < 150000000L) {
                    externalMemory = new File(Environment
                            .getExternalStorageDirectory().getAbsolutePath()
                            + "/VidsAudio");

                    if (!externalMemory.exists()) {
                        externalMemory.mkdirs();
                    }
                } else if (!externalMemory.exists()) {
                    // A failed mkdirs on the secondary volume also triggers the fallback to
                    // primary storage.
                    if (!externalMemory.mkdirs()) {

                        externalMemory = new File(Environment
                                .getExternalStorageDirectory().getAbsolutePath()
                                + "/VidsAudio");

                        if (!externalMemory.exists()) {
                            externalMemory.mkdirs();
                        }
                    }
                }

            } else {
                externalMemory = new File(Environment
                        .getExternalStorageDirectory().getAbsolutePath()
                        + "/VidsAudio");

                if (!externalMemory.exists()) {
                    externalMemory.mkdirs();
                }
            }
        }

        // The file name is fixed, so every call with the same extension and storage choice returns
        // the same path.
        return externalMemory.getAbsolutePath() + "/VidAud." + Audioextension;
    }

    /**
     * Asks the media scanner to index one file so it appears in media apps. It uses the static
     * context, and any exception is swallowed.
     */
    private static void scanMediaCard(String path) {
        try {
            MediaScannerConnection.scanFile(context,
                    new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (Exception r) {
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the audio screen is handled; cancelling there leaves this player
        // open.
        if (requestCode == AudioSelected && resultCode == RESULT_OK) {
            String videoUri = data.getStringExtra("videoUri");
            String audioUri = data.getStringExtra("audioUri");
            String operation = data.getStringExtra("operation");
            // The operation string picks the next screen, ignoring case: "single" goes to
            // PreviewAddSelectedAudioActivity, "multiple" to
            // PreviewOriginalPlusSelectedAudioActivity, and "segment" to
            // VidMeGanaBdle_SegmentActivity. Each one receives the same two URIs.
            if (operation.equalsIgnoreCase("single")) {
                Intent pasteIntent = new Intent(VidMeGanaBdle_PlayerActivity.this, PreviewAddSelectedAudioActivity.class);
                pasteIntent.putExtra("videoUri", videoUri);
                pasteIntent.putExtra("audioUri", audioUri);
                startActivity(pasteIntent);
            } else if (operation.equalsIgnoreCase("multiple")) {
                Intent pasteIntent = new Intent(VidMeGanaBdle_PlayerActivity.this, PreviewOriginalPlusSelectedAudioActivity.class);
                pasteIntent.putExtra("videoUri", videoUri);
                pasteIntent.putExtra("audioUri", audioUri);
                startActivity(pasteIntent);
            } else if (operation.equalsIgnoreCase("segment")) {
                Intent pasteIntent = new Intent(VidMeGanaBdle_PlayerActivity.this, VidMeGanaBdle_SegmentActivity.class);
                pasteIntent.putExtra("videoUri", videoUri);
                pasteIntent.putExtra("audioUri", audioUri);
                startActivity(pasteIntent);
            }
            // Runs for every OK result, even when the operation matches none of the three, so the
            // player closes either way.
            finish();
        }
    }

    class PlayPauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The icon shows the action the next tap will take: play while paused, pause while
            // playing.
            if (videoview.isPlaying()) {
                Play_pause.setBackgroundResource(R.drawable.play);
                videoview.pause();
            } else {
                Play_pause.setBackgroundResource(R.drawable.pause);
                videoview.start();
            }
        }
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            duration = mediaPlayer.getDuration();
            maxpos.setText("" + vdaddms_utils.milliSecondsToTimer(duration));
            // Wrapped in a try because waitingdialog may not have been created.
            try {
                waitingdialog.dismiss();
            } catch (Exception r) {

            }

        }
    }

    class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Only the icon is reset; the refresh loop keeps running and shows the final position.
            Play_pause.setBackgroundResource(R.drawable.play);
        }
    }

    class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning true marks the error as handled, so VideoView shows no default error
            // dialog and the completion listener is not called.
            videoview.pause();
            videoview.stopPlayback();
            return true;
        }
    }
}
