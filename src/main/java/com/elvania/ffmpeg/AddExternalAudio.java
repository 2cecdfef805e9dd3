/*
 * Runs as an Android foreground service that merges a chosen audio file into a video by building
 * FFmpeg-style argument arrays and handing them to NativeKit on a background thread.
 * onStartCommand copies the request from Intent extras into static fields, posts an ongoing
 * notification, finds the service's process id and probes whether the video already has sound,
 * then calls addAudio. addAudio picks one command from that probe, the output extension and the
 * mode flag: plain replacement, a weighted mix of both tracks, or replacement over a time window.
 * The worker thread reports through sendBroadcast, which stops the service and kills its process.
 */
package com.elvania.ffmpeg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.milero.audiobadle.Activity.PreviewAddSelectedAudioActivity;
import com.milero.audiobadle.Activity.PreviewOriginalPlusSelectedAudioActivity;
import com.milero.audiobadle.Activity.VidMeGanaBdle_SegmentActivity;
import com.milero.audiobadle.R;

import java.io.File;

public class AddExternalAudio extends Service {

    /**
     * Output container extension such as "mp4" or "3gp"; addAudio compares it with equals, so the
     * match is case-sensitive.
     */
    public static String extension = "", counters;
    /**
     * Segment bounds and mix weight arrive as strings and are spliced straight into filter text;
     * starttime and endtime must hold whole numbers because the segment branches run
     * Long.parseLong on them.
     */
    public static String starttime = "0", endtime = "0", multipletimeformat = "0", multipletimeformat1 = "0";
    /**
     * Holds the raw METADATA_KEY_HAS_AUDIO result: null when the retriever reports no audio track,
     * "" when probing threw, otherwise the retriever's string.
     */
    public static String path, audext, flag_check_video_mute_or_not;
    public static long videomax, audiomax;
    public static String audioString = "";
    public static int counter = 1;
    /**
     * Path of the progress file passed to "-progress"; set at the start of addAudio before any
     * worker thread reads it.
     */
    private static String Progpath;
    MediaPlayer mp;
    /**
     * Mode selector read in onStartCommand: "single", "multiple" or "segments", compared ignoring
     * case.
     */
    static String flag;
    /**
     * Static, so each worker thread and sendBroadcast read whatever the most recent start request
     * stored here.
     */
    public static String outputpath;
    String CHANNEL_ID = "my_channel_01";
    NotificationManager notificationManager;
    Notification myNotification;
    private static final int MY_NOTIFICATION_ID = 1;
    /**
     * Pid of the running service whose process name contains "addAudio"; stays 0 if the lookup
     * finds none.
     */
    private int processid;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent openActivityIntent = null;
        CHANNEL_ID = "my_channel_01";
        // Must be present: a missing extra gives null and the equalsIgnoreCase call throws.
        String openActivityFlag = intent.getStringExtra("openActivityFlag");
        // Picks the screen the notification reopens when tapped; an unrecognized flag leaves the
        // intent null.
        if (openActivityFlag.equalsIgnoreCase("singleAudio")) {
            openActivityIntent = new Intent(this, PreviewAddSelectedAudioActivity.class);
        } else if (openActivityFlag.equalsIgnoreCase("multiAudio")) {
            openActivityIntent = new Intent(this, PreviewOriginalPlusSelectedAudioActivity.class);
        } else if (openActivityFlag.equalsIgnoreCase("segment")) {
            openActivityIntent = new Intent(this, VidMeGanaBdle_SegmentActivity.class);
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a channel before a notification can be posted, so the
        // channel is created first and the builder is tied to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);

            myNotification = new NotificationCompat.Builder(this)
                    .setContentTitle("Add Audio To Video")
                    .setContentText("Video generation in Progress...")
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, openActivityIntent, 0))
                    .setAutoCancel(false).setChannelId(CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon).build();
            // Promotes the service to foreground under id 2000 so the long encode is less likely
            // to be stopped while running.
            startForeground(2000, myNotification);

        } else {
            myNotification = new NotificationCompat.Builder(this)
                    .setContentTitle("Add Audio To Video")
                    .setContentText("Video generation in Progress...")
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, openActivityIntent, 0))
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.app_icon).build();
            startForeground(2000, myNotification);
        }
        //Get process id of running service
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Scans up to 1000 running services; if several match, the last one found wins.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(1000)) {
            if (service.process.contains("addAudio")) {
                processid = service.pid;
            }
        }
        String videoUri = intent.getStringExtra("videoUri");
        try {
            // HAS_AUDIO lets addAudio choose between commands that only replace sound and ones
            // that may mix or splice with the original track.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoUri);
            flag_check_video_mute_or_not = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            retriever.release();
        } catch (Exception no) {
            // An empty string rather than null sends addAudio into the branch for videos that
            // already have sound.
            flag_check_video_mute_or_not = "";
        }
        String audioUri = intent.getStringExtra("audioUri");
        // The extra key is "ouputPath", spelled exactly this way; senders must use the same key.
        outputpath = intent.getStringExtra("ouputPath");
        extension = intent.getStringExtra("extension");
        flag = intent.getStringExtra("flag");
        // Only the extras for the chosen mode are read; the other statics keep earlier or default
        // values.
        if (flag.equalsIgnoreCase("multiple")) {
            multipletimeformat = intent.getStringExtra("value");
        } else if (flag.equalsIgnoreCase("segments")) {
            starttime = intent.getStringExtra("mintime");
            endtime = intent.getStringExtra("maxvalue");
        }

        // Returns at once; the encode runs on a thread started inside addAudio.
        addAudio(videoUri, audioUri, this);

        // If the system kills the process, the service is not restarted with this request.
        return START_NOT_STICKY;
    }

    /**
     * Dispatches on three inputs read from statics: the audio probe, the extension and the mode
     * flag. Each branch starts one thread that runs a single NativeKit call and broadcasts
     * "success" or "fail" from its boolean. Static fields must already be filled by
     * onStartCommand, since the threads read them when they run.
     */
    public void addAudio(String videoUri, String audioUri, Context context) {
        Progpath = getAudioProgressTextPath();
        // A null probe means the video has no audio track, so the new audio simply becomes the
        // only track and the mode flag is not consulted.
        if (flag_check_video_mute_or_not == null) {
            if (extension.equals("mp4")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Maps video from input 0 and audio from input 1, copies video without
                        // re-encoding, ends at the shorter stream and overwrites the output file.
                        String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-c:v", "copy", "-map", "0:v:0", "-map", "1:a:0", "-shortest", "-y", outputpath};
                        boolean out = NativeKit.getInstance().process(command);
                        if (out == true) {
                            sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                        } else {
                            sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                        }
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // For non-mp4 output the video is re-encoded at quality 5 and audio is
                        // limited to 32k.
                        String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-map", "0:v:0", "-map", "1:a:0", "-b:a", "32k", "-qscale:v", "5", "-shortest", "-y", outputpath};
                        boolean out = NativeKit.getInstance().process(command);
                        if (out == true) {
                            sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                        } else {
                            sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                        }
                    }
                }).start();
            }
        } else {
            // The video has sound here, so the mode flag decides whether the original audio is
            // dropped, mixed or spliced.
            if (extension.equals("mp4")) {
                // Single mode replaces the original audio entirely with the selected file.
                if (flag.equalsIgnoreCase("single")) {
                    if (extension.equals("3gp")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-map", "0:v:0", "-map", "1:a:0", "-q:v", "5", "-b:a", "32k", "-shortest", "-y", outputpath};
                                boolean out = NativeKit.getInstance().process(command);
                                if (out == true) {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                                } else {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Copies the video stream, so the quality setting has no effect on
                                // the mp4 output here.
                                String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-q:v", "5", "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-shortest", "-y", outputpath};
                                boolean out = NativeKit.getInstance().process(command);
                                if (out == true) {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                                } else {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                                }
                            }
                        }).start();
                    }
                } else if (flag.equalsIgnoreCase("multiple")) {
                    // The second weight is the complement of the first, so the two volumes sum to
                    // about 1. Example: value "0.7" gives a string near 0.3, since the parsed
                    // float is widened to double before subtracting.
                    multipletimeformat1 = "" + (1d - Float.parseFloat(multipletimeformat));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Inputs are swapped here: the added audio is input 0 and the video is
                            // input 1, hence "-map 1:v". Both tracks are converted to 44.1 kHz
                            // stereo float and scaled; amerge yields four channels, and pan folds
                            // c0 and c2 into left and c1 and c3 into right.
                            String[] command = {"-progress", Progpath, "-i", audioUri, "-i", videoUri, "-q:v", "5", "-strict", "experimental", "-filter_complex", "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + multipletimeformat + "[a1];[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + multipletimeformat1 + "[a2];[a1][a2]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[out]", "-map", "1:v", "-map", "[out]", "-ac", "2", "-c:v", "copy", "-shortest", "-y", outputpath};
                            boolean out = NativeKit.getInstance().process(command);
                            if (out == true) {
                                sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                            } else {
                                sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                            }
                        }
                    }).start();
                } else if (flag.equalsIgnoreCase("segments")) {
                    // Length of the window filled by the new audio. Example: mintime "10" and
                    // maxvalue "25" give duration "15".
                    long duration2 = Long.parseLong(endtime) - Long.parseLong(starttime);
                    String duration = "" + duration2;
                    if (extension.equals("mp4")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Builds one audio track from three pieces joined by concat:
                                // original audio up to starttime, the first duration seconds of
                                // the added audio, then original audio from endtime on. With 10
                                // and 25 that is original 0–10 s, new 0–15 s, original from 25 s.
                                // asetpts restarts each piece's timestamps at zero so concat lines
                                // them up.
                                String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-filter_complex", "[0:a]atrim=end=" + starttime + ",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:" + duration + ",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start=" + endtime + ",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]", "-map", "0:v", "-map", "[aout]", "-c:v", "copy", "-q:v", "5", "-shortest", "-y", outputpath};
                                boolean out = NativeKit.getInstance().process(command);
                                if (out == true) {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                                } else {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Same three-piece splice as the copy variant, but video is
                                // re-encoded and audio is capped at 32k.
                                String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-filter_complex", "[0:a]atrim=end=" + starttime + ",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:" + duration + ",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start=" + endtime + ",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]", "-map", "0:v", "-map", "[aout]", "-b:a", "32k", "-q:v", "5", "-shortest", "-y", outputpath};
                                boolean out = NativeKit.getInstance().process(command);
                                if (out == true) {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                                } else {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                                }
                            }
                        }).start();
                    }
                }
            } else {
                // Non-mp4 output with existing sound: the same three modes, but no command copies
                // the video stream.
                if (flag.equalsIgnoreCase("single")) {
                    if (extension.equals("3gp")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Replaces audio and re-encodes video at quality 5 with 32k audio
                                // for 3gp output.
                                String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-q:v", "5", "-map", "0:v:0", "-map", "1:a:0", "-b:a", "32k", "-shortest", "-y", outputpath};
                                boolean out = NativeKit.getInstance().process(command);
                                if (out == true) {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                                } else {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-map", "0:v:0", "-map", "1:a:0", "-b:a", "32k", "-qscale:v", "5", "-shortest", "-y", outputpath};
                                boolean out = NativeKit.getInstance().process(command);
                                if (out == true) {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                                } else {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                                }
                            }
                        }).start();
                    }
                } else if (flag.equalsIgnoreCase("multiple")) {
                    // Weights come from the same complement rule as the mp4 mix.
                    multipletimeformat1 = "" + (1d - Float.parseFloat(multipletimeformat));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Same two-track weighted mix as the mp4 branch, but video is
                            // re-encoded at quality 5 instead of copied.
                            String[] command = {"-progress", Progpath, "-i", audioUri, "-i", videoUri, "-strict", "experimental", "-filter_complex", "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + multipletimeformat + "[a1];[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=" + multipletimeformat1 + "[a2];[a1][a2]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[out]", "-map", "1:v", "-map", "[out]", "-ac", "2", "-q:v", "5", "-shortest", "-y", outputpath};
                            boolean out = NativeKit.getInstance().process(command);
                            if (out == true) {
                                sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                            } else {
                                sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                            }
                        }
                    }).start();
                } else if (flag.equalsIgnoreCase("segments")) {
                    // Duration is computed before the thread starts, so a non-numeric bound throws
                    // NumberFormatException on the calling thread and no broadcast is sent.
                    long duration2 = Long.parseLong(endtime) - Long.parseLong(starttime);
                    String duration = "" + duration2;
                    if (extension.equals("mp4")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Three-piece splice with video re-encoded and no audio bitrate
                                // limit.
                                String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-filter_complex", "[0:a]atrim=end=" + starttime + ",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:" + duration + ",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start=" + endtime + ",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]", "-map", "0:v", "-map", "[aout]", "-q:v", "5", "-shortest", "-y", outputpath};
                                boolean out = NativeKit.getInstance().process(command);
                                if (out == true) {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                                } else {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Three-piece splice with video re-encoded and audio limited to
                                // 32k.
                                String[] command = {"-progress", Progpath, "-i", videoUri, "-i", audioUri, "-strict", "experimental", "-filter_complex", "[0:a]atrim=end=" + starttime + ",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:" + duration + ",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start=" + endtime + ",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]", "-map", "0:v", "-map", "[aout]", "-q:v", "5", "-b:a", "32k", "-shortest", "-y", outputpath};
                                boolean out = NativeKit.getInstance().process(command);
                                if (out == true) {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                                } else {
                                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }

    /**
     * Reports the outcome and ends the work: only a success broadcast carries the "outputpath"
     * extra. Both paths then stop the service and kill the process recorded in processid, so this
     * is the last thing a worker thread does.
     */
    private void sendBroadcast(String action, String status, Context context) {
        Intent intent = new Intent();
        if (status.equals("success")) {
            intent.setAction(action);
            intent.putExtra("status", status);
            intent.putExtra("outputpath", outputpath);
            context.sendBroadcast(intent);
            stopSelf();
            android.os.Process.killProcess(processid);
        } else {
            Intent intent_save = new Intent();
            intent_save.setAction(action);
            intent_save.putExtra("status", status);
            context.sendBroadcast(intent_save);
            stopSelf();
            android.os.Process.killProcess(processid);
        }
    }

    /**
     * Asks the media scanner to index one file so it shows up in media apps; the completion
     * callback does nothing and any exception is ignored.
     */
    private static void scanMediaCardClient(Context context, File root) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{root.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (Exception n) {

        }
    }

    /**
     * Returns the "progress.txt" path inside a hidden ".temp" folder, creating the folder when
     * absent. On KitKat and later it always uses primary external storage.
     */
    public static String getAudioProgressTextPath() {
        File progressFolder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            progressFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
            if (!progressFolder.exists()) {
                progressFolder.mkdirs();
            }
        } else {
            // Before KitKat, secondary storage named by the SECONDARY_STORAGE variable is
            // preferred when it is set.
            if (System.getenv("SECONDARY_STORAGE") == null) {
                progressFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
                if (!progressFolder.exists()) {
                    progressFolder.mkdirs();
                }
            } else {
                progressFolder = new File(System.getenv("SECONDARY_STORAGE") + "/MileRoBadle/.temp");
                File root = new File(System.getenv("SECONDARY_STORAGE"));
                // Falls back to primary storage when the secondary volume has fewer than 150000000
                // bytes free.
                if (root.getFreeSpace() < 150000000) {
                    progressFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
                    if (!progressFolder.exists()) {
                        progressFolder.mkdirs();
                    }
                } else {
                    // Also falls back when the folder is missing on secondary storage and cannot
                    // be created there.
                    if (!progressFolder.exists() && !progressFolder.mkdirs()) {
                        progressFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
                        if (!progressFolder.exists()) {
                            progressFolder.mkdirs();
                        }
                    }
                }
            }
        }
        // Only the path is built; the progress file itself is written by the "-progress" option
        // during the encode.
        return progressFolder.getAbsolutePath() + "/progress.txt";
    }
}
