/*
 * Plays a chosen video with a range bar so the user can pick a time window in which a separately
 * selected audio track plays while the video's own sound is muted, then has the AddExternalAudio
 * service render the result and tracks its progress. The VideoView's prepare callback mutes the
 * video, learns the duration and builds the range bar; thumb drags update startAudioTime and
 * endAudioTime. runTimeAudioControl reposts itself every 200 ms and creates or releases the audio
 * MediaPlayer as the video enters or leaves that window. On Done, a receiver is registered, the
 * service is started, and a worker thread polls the service's progress text file into a dialog.
 * The Settings success flag is shared state between the service, the receiver and the worker: 200
 * while running, 1 on success, 0 on failure.
 */
package com.milero.audiobadle.Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.elvania.ffmpeg.AddExternalAudio;
import com.elvania.ffmpeg.Settings;
import com.milero.audiobadle.R;
import com.milero.audiobadle.Utils.Constant;
import com.milero.audiobadle.Utils.Utilities;
import com.milero.audiobadle.outout.VdAddMs_ViewVideoActivity;
import com.milero.audiobadle.rangeseekbar.MediaSeek;
import com.milero.audiobadle.rangeseekbar.WindowedSeekBar;

import java.io.File;
import java.io.PrintWriter;
import java.util.Scanner;

public class VidMeGanaBdle_SegmentActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * viewSources is the video path taken from the launching intent; audioUri starts as the
     * intent's audio path and is replaced when the audio picker returns.
     */
    String viewSources, audioUri;
    /**
     * Request code for the audio picker; onActivityResult acts only on this code.
     */
    private static final int AudioSelected = 627;
    /**
     * Set to true by readFile once the progress file's last line contains "progress=end", which
     * ends the polling loop in showProgress.
     */
    private boolean flag_complete;
    ProgressBar progressBar;
    TextView textViewProgress;
    private Handler progressHandler;
    private int mProgressStatus;
    private Handler handler;
    /**
     * Percentage last computed by progresscal, written to the dialog's ProgressBar on the UI
     * thread.
     */
    private int progress;
    Utilities vdaddms_utils;
    /**
     * Screen size in pixels; displayWidth sets the width of the range bar in viewCreation1.
     */
    private int displayWidth, displayHeight;
    TextView vidmeganabdle_curpos;
    VideoView videoview;
    Button Play_pause;
    private SeekBar seekbar;
    private Handler audio_control_handler = new Handler();
    long duration;
    private TextView end_time1, start_time1;
    /**
     * The VideoView's own MediaPlayer, captured in VideoPreparedListener, so that the video's
     * sound can be muted inside the audio window and restored outside it.
     */
    private MediaPlayer videoAudioInstance;
    /**
     * Upper end of the range in milliseconds; it holds 100 only until the first prepare replaces
     * it with the video duration, and the thumb percentages are scaled by it.
     */
    private double ceiling1 = 100;

    // media player
    MediaPlayer mediaPlayer;
    private Dialog progressDialog;
    /**
     * Text after the last dot of the video path, for example "mp4" for "clip.mp4"; it is passed to
     * the service on Done.
     */
    public static String extension;
    private TextView videorage_leftthum_time, videorage_rightthum_time;
    /**
     * The audio window in milliseconds of video time. The start stays 0 and the end becomes the
     * duration at the first prepare, until a thumb drag moves them.
     */
    private long startAudioTime, endAudioTime;
    public static Context context;
    private Settings settings;
    /**
     * Video duration in milliseconds, read with MediaMetadataRetriever on Done; it is the
     * denominator in progresscal.
     */
    private int totalTime;
    private IntentFilter intentFilter;
    /**
     * Created and registered on Done, and unregistered in onDestroy only if it was created.
     */
    private FFMPEGBroadcast vidmeganabdle_audioBroadcast;

    /**
     * True until the first prepare, so the range bar is built only once.
     */
    boolean check_prepare = true;

    /**
     * The periodic task behind runTimeAudioControl, which schedules it again at the end of each
     * run.
     */
    private Runnable control_selected_audio = new Runnable() {

        @Override
        public void run() {
            runTimeAudioControl();
        }
    };

    private double floor1 = 00;
    private LinearLayout seekbar_container;
    private boolean isMemoryAvailable = false;
    private Handler mHandler = new Handler();
    /**
     * Playback position in milliseconds, saved in onPause and seeked back to in onResume.
     */
    private int position = 0;
    /**
     * Last out_time_ms value read from the progress file, kept as text; "0" before any reading.
     */
    private String substring = "0";
    Button btnAudio;
    Button btnDone;
    Toolbar toolbar;
    TextView maxpos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is shown, so playback is not interrupted by
        // screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.vidmeganabdle_activity_segment_player);

        Display display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        vdaddms_utils = new Utilities();
        substring = "0";

        settings = Settings.getSettings(this);

        progressHandler = new Handler();

        flag_complete = false;

        // initialization
        try {
            viewSources = getIntent().getStringExtra("videoUri");
            audioUri = getIntent().getStringExtra("audioUri");
            // Takes the text after the last dot, for example "/x/clip.mp4" gives "mp4". If the
            // videoUri extra is missing, the exception is swallowed and extension keeps its
            // earlier value.
            extension = viewSources.trim().substring(viewSources.trim().lastIndexOf(".") + 1, viewSources.trim().length());
        } catch (Exception e) {
        }

        setSupportedToolBar();

        videoview = findViewById(R.id.videoView1);
        // The video is prepared asynchronously; its duration and the range bar become available
        // only in VideoPreparedListener.
        videoview.setVideoPath(viewSources);

        Play_pause = findViewById(R.id.play_pause);

        seekbar = findViewById(R.id.mplayer_seekbar);
        btnAudio = findViewById(R.id.btn_edit);
        vidmeganabdle_curpos = findViewById(R.id.mplayer_curpos);
        maxpos = findViewById(R.id.mplayer_maxpos);
        seekbar.setOnSeekBarChangeListener(this);

        btnDone = findViewById(R.id.btn_done);

        videoview.setOnPreparedListener(new VideoPreparedListener());

        videoview.setOnErrorListener(new VideoErrorListener());

        // Before preparation, these labels show whatever the view reports now; the 100 ms seekbar
        // loop started just below keeps refreshing them.
        long currentPosition = videoview.getCurrentPosition();
        maxpos.setText("" + vdaddms_utils.milliSecondsToTimer(videoview.getDuration()));
        vidmeganabdle_curpos.setText("" + vdaddms_utils.milliSecondsToTimer(currentPosition));

        // Updating progress bar
        updateProgressBar();

        Play_pause.setOnClickListener(new PlayPauseClickListener());

        videoview.setOnCompletionListener(new VideoCompletionListener());


        btnDone.setOnClickListener(new DoneClickListener());

        btnAudio.setOnClickListener(new EditAudioClickListener());

    }


    /**
     * Installs the toolbar as the action bar with an up arrow; tapping the arrow finishes the
     * activity through NavigationClickListener.
     */
    private void setSupportedToolBar() {

        toolbar = findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        toolbar.setNavigationOnClickListener(new NavigationClickListener());
    }


    @Override

    protected void onPause() {

        super.onPause();

        try {

            // Saves the position and pauses both players, so onResume can seek back to the same
            // point.
            if (videoview != null) {

                Play_pause.setBackgroundResource(R.drawable.play);

                // If we are using video player then we have to barrow position from it
                position = videoview.getCurrentPosition();

                videoview.pause();

                if (mediaPlayer != null) {

                    mediaPlayer.pause();
                }

            }

        } catch (Exception e) {

        }

    }
/**
 * Updates the seekbar and time labels from the video position
 */

    class UpdateSeekBarRunnable implements Runnable {

        @Override
        public void run() {

            // The maximum is set again on every tick because the duration is known only after the
            // video is prepared.
            seekbar.setMax(videoview.getDuration());

            seekbar.setProgress(videoview.getCurrentPosition());

            long currentPosition = videoview.getCurrentPosition();

            maxpos.setText("" + vdaddms_utils.milliSecondsToTimer(videoview.getDuration()));

            vidmeganabdle_curpos.setText("" + vdaddms_utils.milliSecondsToTimer(currentPosition));

            // Runs again after 100 milliseconds, until onDestroy removes it
            mHandler.postDelayed(this, 100);
        }
    }

    /**
     * Receives the service's finish broadcast and uses its "status" extra to either save the
     * output or clean it up.
     */
    private class FFMPEGBroadcast extends BroadcastReceiver {
        Settings settings; // settings //

        /**
         * Counts received broadcasts so only the first one is acted on; any later broadcast is
         * ignored.
         */
        public int only_once = 0;

        public FFMPEGBroadcast() {
            only_once = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            settings = Settings.getSettings(context);
            if (only_once == 0) {
                only_once = only_once + 1;
                // On success the dialog closes, flag 1 ends the polling loop, and saveVideo scans
                // the output file and finishes the activity.
                if (intent.getStringExtra("status").equals("success")) {
                    try {

                            // Hide progress & save video
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                            settings.SetSuccessFlagVideo(1);
                            saveVideo();

                    } catch (Exception e) {

                    }
                } else {
                    // On any other status the partial output file and its media-store row are
                    // removed, and flag 0 ends the polling loop, so its finish step skips opening
                    // the viewer.
                    testDeleteFile(Constant.audioOutputUri);
                    Constant.audioOutputUri = "";
                    settings.SetSuccessFlagVideo(0);
                    Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // when user is seeking forward backward then it will run

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only drags made by the user seek. The video and the audio player, if one exists, are
        // both moved to the same millisecond position.
        if (fromUser == true) {
            seekbar.setMax(videoview.getDuration());

            videoview.seekTo(seekbar.getProgress());

            if (mediaPlayer != null) {

                mediaPlayer.seekTo(seekbar.getProgress());
            }

        }
    }

    // when user is start seeking forward backward then it will run

    public void onStartTrackingTouch(SeekBar seekBar) {


    }

    // when user is stopped seeking forward backward then it will run

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Left empty; the VideoView's prepare events go to VideoPreparedListener instead.
     */
    @Override
    public void onPrepared(MediaPlayer player) {

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        return;
    }

    /**
     * Returns true only when there is an active network and it reports itself connected.
     */
    private boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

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

    // ========================================================= //
    // -- Stop activity -- //
    // ========================================================= //


    @Override


    protected void onStop() {

        super.onStop();

    }

    /**
     * Starts the 100 ms seekbar refresh loop after a first delay of 100 ms.
     */
    public void updateProgressBar() {

        mHandler.postDelayed(updateSeekBar, 100);

    }


    /**
     * Runnable code
     */

    Runnable updateSeekBar = new UpdateSeekBarRunnable();


    @Override
    public void onResume() {
        super.onResume();

        try {

            // If we are using video player then we have to set position to it
            if (videoview != null) {

                // Restores the position saved in onPause on both players; neither is restarted, so
                // playback resumes only through the play button.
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
        // Stops both periodic loops, releases the audio player and unregisters the receiver, so
        // nothing posts to or plays for a finished activity.
        super.onDestroy();
        mHandler.removeCallbacks(updateSeekBar);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        try {
            if (vidmeganabdle_audioBroadcast != null) {
                unregisterReceiver(vidmeganabdle_audioBroadcast);
            }
            audio_control_handler.removeCallbacks(control_selected_audio);

        } catch (Exception e) {

        }
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The picker's "operation" extra chooses the path: "single" and "multiple" hand off to a
        // preview screen and close this one, while "segment" stays here and restarts playback with
        // the new audio.
        switch (requestCode) {

            case AudioSelected:

                if (resultCode == RESULT_OK) {
                    String filePath = data.getStringExtra("videoUri");
                    audioUri = data.getStringExtra("audioUri");
                    String operation = data.getStringExtra("operation");
                    if (operation.equalsIgnoreCase("single")) {
                        Intent intent = new Intent(VidMeGanaBdle_SegmentActivity.this, PreviewAddSelectedAudioActivity.class);
                        intent.putExtra("videoUri", filePath);
                        intent.putExtra("audioUri", audioUri);
                        startActivity(intent);
                        finish();

                    } else if (operation.equalsIgnoreCase("multiple")) {
                        Intent intent = new Intent(VidMeGanaBdle_SegmentActivity.this, PreviewOriginalPlusSelectedAudioActivity.class);
                        intent.putExtra("videoUri", filePath);
                        intent.putExtra("audioUri", audioUri);
                        startActivity(intent);
                        finish();
                    } else if (operation.equalsIgnoreCase("segment")) {
                        try {
                            if (videoview != null) {

                                // Restarts the video from its beginning and shows the pause icon,
                                // because it is now playing.
                                videoview.seekTo(0);

                                videoview.start();

                                Play_pause.setBackgroundResource(R.drawable.pause);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {

                            if (mediaPlayer != null) {

                                // reset returns an existing player to its idle state, which is
                                // required before a new data source can be set.
                                mediaPlayer.reset();

                            }

                            mediaPlayer.setDataSource(audioUri);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // mediaplayer
                        try {

                            // Prepares synchronously, then starts the new audio at its own
                            // beginning and loops it.
                            mediaPlayer.prepare();

                            mediaPlayer.start();

                            mediaPlayer.setLooping(true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateProgressBar();
                    }
                }

                // Backing out of the picker also closes this screen.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;

        }
    }


    /**
     * Creating new view for seekbar
     */


    public View viewCreation1(final Context context, double lv, double rv, int i) {
        // Reference
        View view1 = LayoutInflater.from(context).inflate(R.layout.videorange_seekbar_view,
                null);

        videorage_leftthum_time = view1.findViewById(R.id.videorage_leftthumb_time);
        videorage_rightthum_time = view1.findViewById(R.id.videorage_rightthumb_time);

        // Reference
        final WindowedSeekBar windowedSeekBar = view1.findViewById(R.id.windowedseekbar);

        // The bar is made 25 dp narrower than the screen; for example, a 1080 px screen at 480 dpi
        // gives 1080 - 75 = 1005 px.
        int divider_gap = displayWidth - (int) dpToPx(context, 25);
        windowedSeekBar.setViewWidth(divider_gap);

        windowedSeekBar.getLayoutParams().width = windowedSeekBar.getWidth1();
        windowedSeekBar.invalidate();
        windowedSeekBar.temp();

        // Set value on windowedSeekbar
        windowedSeekBar.setLeftThumb(lv * 100 / ceiling1);
        windowedSeekBar.setRightThumb(rv * 100 / ceiling1);

        // Get textview time
        start_time1 = view1.findViewById(R.id.videorage_leftthumb_time);
        end_time1 = view1.findViewById(R.id.videorage_rightthumb_time);

        // Get button reference
        Button btn_deleteview = view1.findViewById(R.id.btnDeleteView);

        // The same index tags the delete button and the bar, so either one can be matched back to
        // this range view.
        btn_deleteview.setTag(i);
        windowedSeekBar.setTag(i);

        // change on windowedseekbar
        windowedSeekBar.setSeekBarChangeListener(new ThumbRangeChangeListener());

        return view1;
    }

    class ThumbRangeChangeListener implements WindowedSeekBar.SeekBarChangeListener {

        double span;
        double lowval, highval;

        @Override
        public void SeekBarValueChanged(int leftThumb, int leftThumbIndex,
                                        int rightThumb, int rightThumbIndex, int thumbSelection, int touchAction) {

            // Converts the thumbs' 0–100 percentages to milliseconds. For example, with floor1 0
            // and ceiling1 60000, leftThumb 25 gives 15000 ms and rightThumb 50 gives 30000 ms.
            span = ceiling1 - floor1;

            // Set time

            lowval = (floor1 + ((span / 100) * leftThumb));
            highval = (floor1 + ((span / 100) * rightThumb));

            videorage_leftthum_time.setText("" + vdaddms_utils.milliSecondsToTimer((int) lowval));
            videorage_rightthum_time.setText("" + vdaddms_utils.milliSecondsToTimer((int) highval));

            switch (touchAction) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only a move commits the range; the other actions just update the labels.
                    // Until one comes, the range is the whole video, set in onPrepared.
                    startAudioTime = (long) lowval;
                    endAudioTime = (long) highval;
                    Log.e("seekbar","sss="+startAudioTime);
                    Log.e("seekbar","eee="+endAudioTime);

                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }

        }

        @Override
        public void SeekBarStop(int seekbarId) {

        }

    }

    /**
     * Does its work only while the video is playing; when the video is paused, the checks do
     * nothing, but the task still reposts itself.
     */
    private void runTimeAudioControl() {

        // Already playing autio or we want to play audio from sratting point

        Log.e("MediaPlayer", "runTime calling ....");

        Log.e("MediaPlayer", "v c d=" + videoview.getCurrentPosition());

        Log.e("MediaPlayer", "audio s=" + startAudioTime);

        Log.e("MediaPlayer", "audio e" + endAudioTime);

        // Start the selected audio when the video enters the chosen range

        if (videoview.getCurrentPosition() >= startAudioTime && videoview.getCurrentPosition() <= endAudioTime && videoview.isPlaying()) {

            if (mediaPlayer == null) {

                // playing audio
                try {
                    // Prepared synchronously and set to loop, so an audio clip shorter than the
                    // window repeats until the window ends.
                    mediaPlayer = new MediaPlayer();

                    mediaPlayer.setDataSource(audioUri);
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(true);
                } catch (Exception e) {
                }

                // mediaplayer
                mediaPlayer.start();
                Log.e("MediaPlayer", "start11");
                // Mute the videoplayer

                if (videoAudioInstance != null) {

                    // The video's own sound is silenced while the selected audio plays.
                    videoAudioInstance.setVolume(0f, 0f);
                }

            }

        }

        // At or past the end of the window, the audio player is fully released and the video's
        // sound is restored; a later entry into the window builds a new player.
        if (videoview.getCurrentPosition() >= endAudioTime && videoview.isPlaying()) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();

                mediaPlayer.pause();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (videoAudioInstance != null) {
                videoAudioInstance.setVolume(1f, 1f);
            }
            Log.e("MediaPlayer", "start22");
        }

        // Stop the selected audio while the video is before the chosen range
        if (videoview.getCurrentPosition() <= startAudioTime && videoview.isPlaying()) {

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                mediaPlayer.pause();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;

            }
            if (videoAudioInstance != null) {

                videoAudioInstance.setVolume(1f, 1f);
            }
            Log.e("MediaPlayer", "start33");
        }

        // Schedules the next check in 200 ms; this is what keeps the window tracking going while
        // the video plays.
        audio_control_handler.postDelayed(control_selected_audio, 200);

    }

    /**
     * ON prepared for seekbar
     */
    class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

        /**
         * Runs on each preparation of the video; the muting and the duration label are applied
         * every time, and the range bar only the first time.
         */
        public void onPrepared(MediaPlayer mp) {

            videoAudioInstance = mp;

            // Mute the videoplayer
            mp.setVolume(0f, 0f);

            duration = mp.getDuration();

            maxpos.setText("" + vdaddms_utils.milliSecondsToTimer(duration));

            // Make it only once
            if (check_prepare) {
                // onPrepared can fire again after the video is re-prepared; check_prepare keeps
                // the range bar from being added twice. Before the first prepare ceiling1 is 100,
                // so the thumbs map to the real duration only from here.
                ceiling1 = duration;
                // The thumbs start at both ends, so the range is the whole video until a drag.
                endAudioTime = duration;

                check_prepare = false;
                // The lv and rv that this MediaSeek reports become the initial thumb values and
                // labels below.
                MediaSeek mediaSeek = new MediaSeek("name-", 0.0, 100, 0.0, ceiling1);

                // fetch view
                seekbar_container = findViewById(R.id.linearbottem);

                // viewCreation1 also assigns the thumb label fields, so it has to run before the
                // two label updates that follow.
                seekbar_container.addView(viewCreation1(VidMeGanaBdle_SegmentActivity.this, mediaSeek.getLv(), mediaSeek.getRv(), 0));


                videorage_leftthum_time.setText("" + vdaddms_utils.milliSecondsToTimer((int) mediaSeek.getLv()));
                videorage_rightthum_time.setText("" + vdaddms_utils.milliSecondsToTimer((int) mediaSeek.getRv()));
            }
        }

    }

    /**
     * Pauses both players and opens the audio picker with the video path; its answer arrives in
     * onActivityResult under AudioSelected.
     */
    class EditAudioClickListener implements View.OnClickListener {
        public void onClick(View v) {
            try {
                videoview.pause();

                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }

                Play_pause.setBackgroundResource(R.drawable.play);

                Intent vdaddms_back_intent_edit_audiolist = new Intent(VidMeGanaBdle_SegmentActivity.this, VidMeGanaBdle_AudioActivity.class);

                vdaddms_back_intent_edit_audiolist.putExtra("videoUri", viewSources);

                startActivityForResult(vdaddms_back_intent_edit_audiolist,AudioSelected);
            } catch (Exception e) {
            }

        }
    }

    class PlayPauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Called before the toggle, so this first check sees the playing state from before the
            // click; it also starts the 200 ms window-tracking loop.
            runTimeAudioControl();

            // Updating button based on mediaplayer state
            if (videoview.isPlaying()) {

                // Changing button
                Play_pause.setBackgroundResource(R.drawable.play);

                videoview.pause();

                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }

            } else {
                Play_pause.setBackgroundResource(R.drawable.pause);

                // Displaying Pause button
                videoview.start();

                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }


            }
        }
    }

    /**
     * Pauses playback, shows a dialog that cannot be cancelled, reads the duration for the
     * percentage math, and starts the render service with the video, audio and window.
     */
    class DoneClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Play_pause.setBackgroundResource(R.drawable.play);
            videoview.pause();

            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }

            progressDialog = new Dialog(VidMeGanaBdle_SegmentActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress);
            progressDialog.setCancelable(false);

            textViewProgress = progressDialog.findViewById(R.id.textprogress);
            progressBar = progressDialog.findViewById(R.id.progressBar);
            // set layout
            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.
                            WRAP_CONTENT);

            // show progress dialog
            progressDialog.show();

            try {

                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

                mediaMetadataRetriever.setDataSource(viewSources);

                // If the duration cannot be read, the exception is swallowed and totalTime keeps
                // its earlier value, which is 0 on a first run.
                totalTime = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                mediaMetadataRetriever.release();

            } catch (Exception e) {
            }

            vidmeganabdle_audioBroadcast = new FFMPEGBroadcast();
            intentFilter = new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast");

            registerReceiver(vidmeganabdle_audioBroadcast, intentFilter);

            // 200 is neither 1 nor 0, so the polling loop in showProgress keeps running until the
            // receiver or the service changes the flag.
            settings.SetSuccessFlagVideo(200);

            // Free progress File

            freeFile();

            Intent intent = new Intent(VidMeGanaBdle_SegmentActivity.this, AddExternalAudio.class);

            // Video Path
            intent.putExtra("videoUri", viewSources);
            // Audio Path
            intent.putExtra("audioUri", audioUri);
            // extension
            intent.putExtra("extension", extension);

            intent.putExtra("openActivityFlag", "segment");

            // Stored in Constant so that the receiver, saveVideo and the finish step all refer to
            // the same output file.
            Constant.audioOutputUri = getAudioPath();

            intent.putExtra("ouputPath", Constant.audioOutputUri);

            // The window is sent in whole seconds by integer division; for example, 15500 ms
            // becomes "15" and 29999 ms becomes "29".
            intent.putExtra("mintime", startAudioTime / 1000 + "");
            intent.putExtra("maxvalue", endAudioTime / 1000 + "");
            intent.putExtra("flag", "segments");

            // From Android O onward, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            // Created on the UI thread so the worker thread in showProgress can post dialog
            // updates back to it.
            handler = new Handler();
            showProgress();

        }
    }

    /**
     * Builds a unique output path in an app folder and creates the folder if needed, but does not
     * create the file itself.
     */
    public String getAudioPath() {
        File Dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Create
            Dir = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/MileRoBadle"
            );

            // Folder Created
            if (!Dir.exists()) {
                Dir.mkdirs();
            }

        } else if (System.getenv("SECONDARY_STORAGE") != null) {

            // Below KitKat
            Dir = new File(System.getenv("SECONDARY_STORAGE") + "/MileRoBadle");
            // Below KitKat, secondary storage is used only if it has at least 150,000,000 bytes
            // free and its folder exists or can be created; otherwise primary external storage is
            // used.
            if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000) {
                // secondary phone storage
                Dir = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/MileRoBadle"
                );
                // check if exists create if not
                if (!Dir.exists()) {
                    Dir.mkdirs();
                }
            } else {
                if (!Dir.exists() && !Dir.mkdirs()) {
                    Dir = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/MileRoBadle"
                    );

                    // Folder Created
                    if (!Dir.exists()) {
                        Dir.mkdirs();
                    }
                }

            }

        } else {

            Dir = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/MileRoBadle"
            );

            // Folder Created
            if (!Dir.exists()) {
                Dir.mkdirs();
            }

        }

        // Video OutputPath

        File out = new File(Dir.getAbsolutePath() + "/addAduiotoVideo" + System.currentTimeMillis() + ".mp4");

        return out.getAbsolutePath();
    }

    /**
     * Removes both the file and any media-store video row whose DATA column equals this exact
     * path.
     */
    public void testDeleteFile(String audioOutputUri) {

        // set file path
        File file = new File(audioOutputUri);
        file.delete(); // delete
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{audioOutputUri});
    }

    /**
     * Clears the progress file, asks the media scanner to index the output, and closes the screen.
     */
    private void saveVideo() {

        // free progress File

        freeFile();

        // Call scan media
        for (int i = 0; i < 4; i++) {
            scanMediaCard(Constant.audioOutputUri);
        }

        finish();

    }

    /**
     * Returning true marks the error as handled, so the VideoView does not show its own error
     * dialog or call the completion listener.
     */
    class VideoErrorListener implements MediaPlayer.OnErrorListener {
        public boolean onError(MediaPlayer mp, int what, int extra) {

            videoview.pause();
            videoview.stopPlayback();

            if (mediaPlayer != null) {

                mediaPlayer.stop();
                mediaPlayer.reset();

            }
            return true;
        }
    }

    /**
     * At the end of the video, the audio player is reset and prepared again but not started; the
     * next play press starts it.
     */
    class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            Play_pause.setBackgroundResource(R.drawable.play);

            // Re-prepare the selected audio so it can play again from the start
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // mediaplayer
                try {
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }
    }

    class NavigationClickListener implements View.OnClickListener {
        public void onClick(View v) {
            VidMeGanaBdle_SegmentActivity.this.finish();
        }
    }

    /**
     * Scales by densityDpi / 160; for example, 25 dp at 320 dpi is 50 px.
     */
    public float dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * (displayMetrics.densityDpi / 160f);
    }

    public void showProgress() {
        // create a new thread that runs asynchronously behind the GUI-thread
        // inside the main
        // activity of the application
        if (handler != null) {
            Log.e("progressActivity", "progressshowActivity mhandler is not null");
        }
        // The worker thread polls every 100 ms until the render completes or the flag becomes 1 or
        // 0. It posts progress to handler and the final step to progressHandler, both of which run
        // on the UI thread.
        new Thread(new Runnable() {

            // as parameter the run method of the Runnable object implementing
            // the
            // thread-task-behavior

            class FinishProgressRunnable implements Runnable {

                /**
                 * Any flag other than 0 counts as finished, including 200 when the loop ended on
                 * "progress=end". In that case the output is scanned and shown in the viewer; the
                 * activity is finished in every case.
                 */
                public void run() {
                    if (settings.getSuccessFlagVideo() != 0) {
                        // Call scan media
                        for (int i = 0; i < 4; i++) {
                            scanMediaCard(Constant.audioOutputUri);
                        }
                        handler.removeCallbacksAndMessages(null);
                        progressHandler.removeCallbacksAndMessages(null);
                       Intent view = new Intent(VidMeGanaBdle_SegmentActivity.this,
                                VdAddMs_ViewVideoActivity.class);
                        view.putExtra("path", Constant.audioOutputUri);
                        startActivity(view);
                    }
                    freeFile();
                    finish();

                }

            }

            class UpdateProgressRunnable implements Runnable {
                public void run() {
                    // displaying current progress

                    progress = (int) progresscal(); // progress calculation
                    progressBar.setProgress(progress);
                    mProgressStatus = progressBar.getProgress();
                    textViewProgress.setText(progressBar.getProgress()
                            + " %");

                }

            }

            public void run() {
                while (flag_complete == false
                        && settings
                        .getSuccessFlagVideo() != 1
                        && settings
                        .getSuccessFlagVideo() != 0) {
                    Log.e("progressActivity",
                            "progressshowActivity thread is running");
                    // read from progress text file
                    try {
                        readFile(AddExternalAudio.getAudioProgressTextPath());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // set value of progress
                    handler.post(new UpdateProgressRunnable());
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    progressHandler.post(new FinishProgressRunnable());
                } catch (Exception e) {
                }
            }
        }).start();

    }


    /**
     * Deletes depth first: the children of a directory are removed before the directory itself,
     * since a directory must be empty to delete.
     */
    static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();

    }

    /**
     * Truncates the progress file to empty. This is called after each read, so every poll sees
     * only lines written since the last one.
     */
    public void freeFile() {

        try {

            PrintWriter writer = new PrintWriter(new File(
                    AddExternalAudio.getAudioProgressTextPath()));
            // clear the progress text file
            writer.print("");
            writer.close();

        } catch (Exception e) {

        }

    }


    private void scanMediaCard(String path) {

        try {
            MediaScannerConnection.scanFile(this, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps the value after "=" from the last line containing out_time_ms; for example,
     * "out_time_ms=15000000" gives "15000000".
     */
    public void readFile(String audioOutPath) {
        try {
            // Scanner
            Scanner scan = new Scanner(new File(audioOutPath));
            String line = "";
            String[] sub = {""};
            // scan through the text file
            while (scan.hasNextLine()) {
                line = scan.nextLine();

                Log.d("string ==", line);
                // read line
                if (line.contains("out_time_ms")) {
                    sub = line.split("=");
                }

            }
            scan.close();

            // If no such line was read, sub has only one element, so this throws. The exception is
            // caught, substring keeps its earlier value, and the file is not cleared.
            substring = sub[1];

            Progressing(substring);

            freeFile();

            // Checks only the final line of the file; "progress=end" there ends the polling loop.
            if (line.contains("progress=end")) {
                flag_complete = true;
            }

        } catch (Exception e) {


        }

    }


    /**
     * Ignores its argument and returns the last value stored by readFile.
     */
    public String Progressing(String string) {

        return substring;

    }


/*
*
* function to calculate the progress
* and return the progress value
*/


    public double progresscal() {
        double progressvalue = 0;
        try {
            double curtime = Double.parseDouble(Progressing("return"));
            // For example, a curtime of 15000000 with a totalTime of 60000 gives 15000000 / 60000
            // × 100 / 1000 = 25. If the value cannot be parsed, the method returns 0.
            progressvalue = (curtime / totalTime) * 100 / 1000;

        } catch (Exception e) {
            return progressvalue;

        }
        return progressvalue;


    }


}
