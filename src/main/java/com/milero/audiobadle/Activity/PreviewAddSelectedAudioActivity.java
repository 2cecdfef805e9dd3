/*
 * Previews a video with its own sound muted while a separately chosen audio file loops in a
 * MediaPlayer, then hands both paths to the AddExternalAudio service to render a new file. The
 * VideoView drives the timeline: the seek bar, pause, resume and seeking all move the audio player
 * to the same millisecond position. Pressing Done registers FFMPEGBroadcast, sets the shared
 * Settings video flag to 200 and starts a polling thread that reads the service's progress text
 * file until the flag becomes 1 or 0 or the file reports its end. The audio button opens an audio
 * picker, sometimes after an interstitial ad, and its result either restarts this preview or moves
 * to another screen.
 */
package com.milero.audiobadle.Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.elvania.ffmpeg.AddExternalAudio;
import com.elvania.ffmpeg.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.milero.audiobadle.R;
import com.milero.audiobadle.Utils.Constant;
import com.milero.audiobadle.Utils.Utilities;
import com.milero.audiobadle.outout.VdAddMs_ViewVideoActivity;

import java.io.File;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * Registered as the seek bar listener; its own onPrepared is empty, because preparation of the
 * video is handled by the anonymous listener set on the VideoView.
 */
public class PreviewAddSelectedAudioActivity extends AppCompatActivity implements OnPreparedListener, OnSeekBarChangeListener {

    Toolbar toolbar;
    VideoView videoview;
    Utilities utils;
    Button Play_pause, btnAudio, btnDone;
    String viewSources, audioUri;
    MediaPlayer mediaPlayer;
    /**
     * Video length in milliseconds, filled when the VideoView is prepared and shown in maxpos.
     */
    long duration;
    TextView curpos, maxpos;
    private SeekBar seekbar;
    public String extension;
    private Settings settings;
    private boolean isMemoryAvailable = false;
    private IntentFilter intentFilter;
    private FFMPEGBroadcast audioBroadcast;
    private Dialog progressDialog;
    /**
     * Video length in milliseconds read from the file's metadata when Done is pressed; progresscal
     * divides by it, and it stays 0 if that read never succeeds.
     */
    private int totalTime;
    private Handler handler;
    private int progress;
    /**
     * Set by readFile once the last line read contains progress=end; one of the three exits of the
     * polling loop in showProgress.
     */
    private boolean flag_complete;
    private Handler progressHandler;
    private Handler mHandler = new Handler();
    /**
     * Request code that onActivityResult matches to recognise the audio picker's result.
     */
    private static final int AudioSelected = 627;
    /**
     * Playback position saved in onPause and restored to both players in onResume.
     */
    private int position = 0;
    /**
     * Latest out_time_ms value from the progress file, kept as text; written by the polling thread
     * and parsed on the UI thread in progresscal.
     */
    private String substring = "0";
    ProgressBar progressBar;
    TextView textViewProgress;
    private int mProgressStatus;
    public static Context context;

    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    /**
     * Loads the next interstitial; called once at setup and again after each close, so the audio
     * button can show an ad on later presses too.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on during the preview and during the render, which can run as long as
        // the whole video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.vidmeganabdle_activity_selected_audio_only);

        mInterstitialAd = new InterstitialAd(PreviewAddSelectedAudioActivity.this);
        // Ads load only when this flag is on; mInterstitialAd is built outside the check so the
        // audio button can call isLoaded on it either way.
        if (VidMeGanaBdle_Const.isActive_adMob) {

            try {
                mAdView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);

                mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdClosed() {
                        try {
                            videoview.pause();
                            if (mediaPlayer != null) {
                                mediaPlayer.pause();
                            }
                            Play_pause.setBackgroundResource(R.drawable.play);
                            videoview.pause();
                            Intent i = new Intent(PreviewAddSelectedAudioActivity.this, VidMeGanaBdle_AudioActivity.class);
                            i.putExtra("videoUri", viewSources);
                            startActivityForResult(i, AudioSelected);
                        } catch (Exception e) {
                        }
                        requestNewInterstitial();
                    }

                });
                requestNewInterstitial();

            } catch (Exception e) {
            }
        }
        utils = new Utilities();
        substring = "0";
        settings = Settings.getSettings(this);
        progressHandler = new Handler();
        flag_complete = false;
        try {
            viewSources = getIntent().getStringExtra("videoUri");
            audioUri = getIntent().getStringExtra("audioUri");
            // Takes the text after the last dot, e.g. "/sdcard/clip.mp4" gives "mp4"; with no dot
            // lastIndexOf is -1, so the whole path is kept, and a missing videoUri throws and
            // leaves extension null.
            extension = viewSources.trim().substring(viewSources.trim().lastIndexOf(".") + 1, viewSources.trim().length());
        } catch (Exception e) {
        }
        setSupportedToolBar();
        videoview = (VideoView) findViewById(R.id.videoView1);
        videoview.setVideoPath(viewSources);
        Play_pause = (Button) findViewById(R.id.play_pause);
        seekbar = (SeekBar) findViewById(R.id.mplayer_seekbar);
        btnAudio = (Button) findViewById(R.id.btn_edit);
        btnDone = (Button) findViewById(R.id.btn_done);
        curpos = (TextView) findViewById(R.id.mplayer_curpos);
        maxpos = (TextView) findViewById(R.id.mplayer_maxpos);
        seekbar.setOnSeekBarChangeListener(this);
        mediaPlayer = new MediaPlayer();
        // Clears the shared output path so no earlier render's path lingers before Done sets a new
        // one.
        Constant.audioOutputUri = "";
        try {
            mediaPlayer.setDataSource(audioUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // prepare is synchronous, so the audio is ready and starts at once, looping so it
            // keeps playing when it is shorter than the video.
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        videoview.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Mutes the video's own track so only the chosen audio is heard in the preview.
                mp.setVolume(0, 0);
                duration = mp.getDuration();
                maxpos.setText("" + utils.milliSecondsToTimer(duration));
            }
        });
        videoview.start();
        // On a playback error both players stop and the audio player returns to idle; returning
        // true marks the error as handled, so VideoView shows no error dialog of its own.
        videoview.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoview.pause();
                videoview.stopPlayback();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                return true;
            }
        });
        long currentPosition = videoview.getCurrentPosition();
        // Before the video is prepared VideoView has no real length to report; the updateSeekBar
        // loop started next rewrites both labels every 100 ms.
        maxpos.setText("" + utils.milliSecondsToTimer(videoview.getDuration()));
        curpos.setText("" + utils.milliSecondsToTimer(currentPosition));
        updateProgressBar();
        Play_pause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is keyed on the video's state only; the audio player follows it, so
                // both pause or start together and the icon shows what the next press will do.
                if (videoview.isPlaying()) {
                    Play_pause.setBackgroundResource(R.drawable.play);
                    videoview.pause();
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                } else {
                    Play_pause.setBackgroundResource(R.drawable.pause);
                    videoview.start();
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                }
            }
        });

        btnDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview is stopped first so neither player keeps running while the render is
                // in progress.
                Play_pause.setBackgroundResource(R.drawable.play);
                videoview.pause();
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                progressDialog = new Dialog(PreviewAddSelectedAudioActivity.this);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setContentView(R.layout.dialog_progress);
                // Not cancelable, so the dialog stays until the receiver dismisses it or the
                // activity finishes.
                progressDialog.setCancelable(false);
                textViewProgress = (TextView) progressDialog.findViewById(R.id.textprogress);
                progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
                progressDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                progressDialog.show();


                //calculate duration of video
                try {
                    // Reads the duration in milliseconds from the file's metadata; if this fails,
                    // totalTime keeps its previous value.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(viewSources);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    totalTime = Integer.parseInt(time);
                } catch (Exception e) {

                }
                // A fresh receiver on each press, so its only_once counter starts at zero for this
                // render.
                audioBroadcast = new FFMPEGBroadcast();
                intentFilter = new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast");
                registerReceiver(audioBroadcast, intentFilter);
                // 200 is neither 1 nor 0, so the polling loop in showProgress runs until the
                // receiver writes one of those values or the file reports its end.
                settings.SetSuccessFlagVideo(200);
                // Empties the progress file so lines left from an earlier run are not read as this
                // run's progress.
                freeFile();

                Intent start_service = new Intent(PreviewAddSelectedAudioActivity.this,
                        AddExternalAudio.class);
                start_service.putExtra("videoUri", viewSources);
                start_service.putExtra("audioUri", audioUri);
                start_service.putExtra("extension", extension);
                // The new output path is kept in Constant so the receiver, saveVideo and the
                // finishing step in showProgress all refer to the same file.
                Constant.audioOutputUri = getAudioPath();
                start_service.putExtra("ouputPath", Constant.audioOutputUri);
                putOperation(start_service);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(start_service);
                } else {
                    startService(start_service);
                }

                // Created here on the UI thread, so the polling thread's posts through it update
                // the dialog views on that thread.
                handler = new Handler();
                showProgress();
            }
        });

        videoview.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reloads and prepares the audio without starting it, so the next Play press
                // starts both tracks from the beginning.
                Play_pause.setBackgroundResource(R.drawable.play);
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(audioUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mediaPlayer.prepare();
                        mediaPlayer.setLooping(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnAudio.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an ad loaded, showing it defers the picker to onAdClosed; otherwise the
                // picker opens at once.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    try {
                        videoview.pause();
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                        }
                        Play_pause.setBackgroundResource(R.drawable.play);
                        videoview.pause();
                        Intent i = new Intent(PreviewAddSelectedAudioActivity.this, VidMeGanaBdle_AudioActivity.class);
                        i.putExtra("videoUri", viewSources);
                        startActivityForResult(i, AudioSelected);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Names the job for AddExternalAudio: this screen replaces the video's sound with the song.
     */
    protected void putOperation(Intent start_service) {
        start_service.putExtra("openActivityFlag", "singleAudio");
        start_service.putExtra("flag", "single");
    }

    private void setSupportedToolBar() {
        toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow just finishes, returning to the previous screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (videoview != null) {
                Play_pause.setBackgroundResource(R.drawable.play);
                // Saves the video position so onResume can put both players back at the same
                // place.
                position = videoview.getCurrentPosition();
                videoview.pause();
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; setProgress from updateSeekBar also arrives here with fromUser
        // false and is ignored. The max is reset to the video duration so progress equals
        // milliseconds, and the audio is moved to the same millisecond.
        if (fromUser) {
            seekbar.setMax(videoview.getDuration());
            videoview.seekTo(seekbar.getProgress());
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(seekbar.getProgress());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (videoview != null) {
                // Both players are sought to the position saved in onPause; playback is not
                // restarted, the user presses Play.
                videoview.seekTo(position);
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(position);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating updateSeekBar runs so they no longer touch the views, then frees the
        // audio player's native resources.
        mHandler.removeCallbacks(updateSeekBar);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        try {
            // audioBroadcast is only set once Done has been pressed; the try absorbs an unregister
            // that fails.
            if (audioBroadcast != null) {
                unregisterReceiver(audioBroadcast);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    public void updateProgressBar() {
        // Schedules the first updateSeekBar run; each run then reposts itself.
        mHandler.postDelayed(updateSeekBar, 100);
    }

    // Keeps the seek bar and time labels in sync with the video every 100 ms, until onDestroy
    Runnable updateSeekBar = new Runnable() {
        @Override
        public void run() {
            // The max is set to the video length on every tick, so progress and max are both in
            // milliseconds.
            seekbar.setMax(videoview.getDuration());
            seekbar.setProgress(videoview.getCurrentPosition());
            long currentPosition = videoview.getCurrentPosition();
            maxpos.setText("" + utils.milliSecondsToTimer(videoview.getDuration()));
            curpos.setText("" + utils.milliSecondsToTimer(currentPosition));
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the chosen audio and an operation name: "single" stays here and
        // replays with the new audio from zero, while "multiple" and "segment" open their own
        // preview screens with both paths and close this one. A cancelled picker also closes this
        // screen.
        if (requestCode == AudioSelected) {
            if (resultCode == RESULT_OK) {
                String videoUri = data.getStringExtra("videoUri");
                audioUri = data.getStringExtra("audioUri");

                String operationFlag = data.getStringExtra("operation");
                if (operationFlag.equalsIgnoreCase("single")) {
                    try {
                        if (videoview != null) {
                            videoview.seekTo(0);
                            videoview.start();
                            Play_pause.setBackgroundResource(R.drawable.pause);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (mediaPlayer != null) {
                            // reset returns the player to idle, which setDataSource needs before
                            // it can take a new audio file.
                            mediaPlayer.reset();
                        }
                        mediaPlayer.setDataSource(audioUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateProgressBar();

                } else if (operationFlag.equalsIgnoreCase("multiple")) {
                    Intent i_back = new Intent(PreviewAddSelectedAudioActivity.this, PreviewOriginalPlusSelectedAudioActivity.class);
                    i_back.putExtra("videoUri", videoUri);
                    i_back.putExtra("audioUri", audioUri);
                    startActivity(i_back);
                    PreviewAddSelectedAudioActivity.this.finish();
                } else if (operationFlag.equalsIgnoreCase("segment")) {
                    Intent in = new Intent(PreviewAddSelectedAudioActivity.this, VidMeGanaBdle_SegmentActivity.class);
                    in.putExtra("videoUri", videoUri);
                    in.putExtra("audioUri", audioUri);
                    startActivity(in);
                    PreviewAddSelectedAudioActivity.this.finish();

                }
            }
            if (resultCode == RESULT_CANCELED) {
                PreviewAddSelectedAudioActivity.this.finish();
            }
        }
    }

    /**
     * Picks the output folder and returns a new path in it named with the current time in
     * milliseconds, so each render gets a distinct name. From KitKat on, the primary external
     * storage folder is always used. Before that, SECONDARY_STORAGE is used only when it has at
     * least 150000000 bytes free and its folder exists or can be made; every other case falls back
     * to the primary storage folder.
     */
    public String getAudioPath() {
        File mediaStorage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mediaStorage = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/MileRoBadle");
            if (!mediaStorage.exists()) {
                mediaStorage.mkdirs();
            }
        } else {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                mediaStorage = new File(System.getenv("SECONDARY_STORAGE") + "/MileRoBadle");

                if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000L) {
                    mediaStorage = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/MileRoBadle");
                    if (!mediaStorage.exists()) {
                        mediaStorage.mkdirs();
                    }
                } else {
                    if (!mediaStorage.exists()) {
                        if (!mediaStorage.mkdirs()) {

                            mediaStorage = new File(Environment.getExternalStorageDirectory()
                                    .getAbsolutePath() + "/MileRoBadle");
                            if (!mediaStorage.exists()) {
                                mediaStorage.mkdirs();
                            }
                        }
                    }
                }
            } else {

                mediaStorage = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/MileRoBadle");
                if (!mediaStorage.exists()) {
                    mediaStorage.mkdirs();
                }
            }
        }
        return mediaStorage.getAbsolutePath() + "/addAduiotoVideo" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Deletes the file and also removes any MediaStore video rows whose _data column equals this
     * path, so galleries stop listing it.
     */
    public void testDeleteFile(String str) {
        final File file = new File(str);
        file.delete();
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{str});
    }

    /**
     * Called by the receiver on success: empties the progress file, asks the media scanner to
     * index the output and closes the screen.
     */
    private void saveVideo() {
        freeFile();
        for (int i = 0; i < 4; i++) {
            scanMediaCard(Constant.audioOutputUri);
        }
        finish();
    }

    /**
     * Receives the render result in a "status" extra; only the first broadcast delivered to an
     * instance is acted on, guarded by only_once.
     */
    private class FFMPEGBroadcast extends BroadcastReceiver {
        public int only_once = 0;
        Settings settings;

        public FFMPEGBroadcast() {
            only_once = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            settings = Settings.getSettings(context);
            if (only_once == 0) {
                only_once++;
                String result = intent.getStringExtra("status");
                // On "success" the flag becomes 1, which also ends the polling loop; any other
                // status deletes the partial output, clears the path and sets the flag to 0, so
                // the loop's finishing step skips the result viewer.
                if (result.equals("success")) {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        settings.SetSuccessFlagVideo(1);
                        saveVideo();
                    } catch (Exception e) {
                    }
                } else {
                    testDeleteFile(Constant.audioOutputUri);
                    Constant.audioOutputUri = "";
                    settings.SetSuccessFlagVideo(0);
                    Toast.makeText(context,
                            "There appears to be some issue with this file.\n Please try with another File.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void showProgress() {

        if (handler != null) {
            Log.e("progressActivity", "progressshowActivity mhandler is not null");
        }
        // Polls on a background thread so reading the file and sleeping do not block the UI; each
        // pass reads the progress file, posts a percentage update, then sleeps 100 ms.
        Thread t = new Thread() {
            @Override
            public void run() {


                // The loop ends on any of three signals: progress=end seen in the file, flag 1
                // from a success broadcast or flag 0 from a failure.
                while (!(flag_complete) && settings.getSuccessFlagVideo() != 1 && settings.getSuccessFlagVideo() != 0) {
                    Log.e("progressActivity", "progressshowActivity thread is running");
                    try {
                        readFile(AddExternalAudio.getAudioProgressTextPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // progresscal runs on the UI thread using substring as the polling
                            // thread last left it.
                            progress = (int) progresscal();
                            progressBar.setProgress(progress);
                            mProgressStatus = progressBar.getProgress();
                            textViewProgress.setText(progressBar.getProgress() + " %");
                        }
                    });
                    try {

                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    progressHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Flag 0 means failure, so the viewer is not opened; otherwise the
                            // output is indexed and VdAddMs_ViewVideoActivity opens with its path.
                            // Either way the progress file is emptied and this screen finishes.
                            if (settings.getSuccessFlagVideo() != 0) {

                                for (int i = 0; i < 4; i++) {
                                    scanMediaCard(Constant.audioOutputUri);
                                }

                                // Drops pending progress updates so none run while the activity is
                                // finishing.
                                handler.removeCallbacksAndMessages(null);
                                progressHandler.removeCallbacksAndMessages(null);
                                Intent i_back = new Intent(PreviewAddSelectedAudioActivity.this, VdAddMs_ViewVideoActivity.class);
                                i_back.putExtra("path", Constant.audioOutputUri);
                                startActivity(i_back);
                            }
                            freeFile();
                            finish();

                        }
                    });
                } catch (Exception e) {
                }

            }
        };
        t.start();

    }

    /**
     * Depth first: children are removed before their directory, because File.delete fails on a
     * directory that still has entries.
     */
    static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Truncates the progress file to empty by opening it for writing; errors such as a missing
     * folder are ignored.
     */
    public void freeFile() {
        try {
            PrintWriter pw = new PrintWriter(new File(AddExternalAudio.getAudioProgressTextPath()));
            pw.print("");
            pw.close();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the media scanner to add the file at path to the media store; the completion callback
     * does nothing.
     */
    private void scanMediaCard(String path) {
        try {
            MediaScannerConnection.scanFile(this, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every line, keeping the text after "=" from the last line containing out_time_ms, and
     * the last line overall in value. After reading it empties the file, so the next poll sees
     * only lines written since. If no out_time_ms line was read, two has one element and two[1]
     * throws into the catch, leaving substring, the file and flag_complete as they were.
     */
    public void readFile(String filepath) {
        try {
            String[] two = {""};
            String value = "";
            File file = new File(filepath);
            Scanner scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                value = scanner.nextLine();
                Log.d("string ==", value);
                if (value.contains("out_time_ms")) {
                    two = value.split("=");
                }
            }
            scanner.close();
            substring = two[1];
            Progressing(substring);
            freeFile();
            // Only the last line read is checked, so the end marker counts when it is the final
            // line in the file at that moment.
            if (value.contains("progress=end")) {
                flag_complete = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Percent done is out_time_ms / totalTime * 100 / 1000. Example: totalTime 30000 and
     * out_time_ms 15000000 give 15000000 / 30000 = 500, times 100 is 50000, over 1000 is 50. A
     * value that does not parse returns 0.
     */
    public double progresscal() {
        try {
            return Double.parseDouble(Progressing("return")) / totalTime * 100 / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns substring whatever its argument is; readFile passes the new value and progresscal
     * passes "return", and both get the stored text.
     */
    public String Progressing(String path) {
        return substring;
    }
}
