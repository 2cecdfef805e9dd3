/*
 * Runs as an Android service that cuts a range out of an audio file with ffmpeg, repeats the cut
 * until it covers a video's length, and joins the repeats into one output file. onStartCommand
 * reads the paths and the millisecond range from the intent, cuts on a worker thread into a temp
 * file, and checks the cut by playing it silently, falling back to a copy of the whole source.
 * mergeAudiofile then builds a concat list file naming the temp file once or several times, and
 * finalaudiopath runs the concat on another thread. The result is broadcast as success or fail,
 * after which the service stops and kills the process whose pid it found at start.
 */
package com.elvania.ffmpeg;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CutSongForPreview extends Service {

    /**
     * Sum in milliseconds of the audio listed for concat. The code only ever adds to it, and it is
     * handed to finalaudiopath.
     */
    long totalTime;
    String extension;
    /**
     * Number of entries added by the repeat loop in mergeAudiofile. The loop's bound assumes it
     * starts at 0 on this instance, and nothing here resets it.
     */
    int counter = 0;
    public String max;
    Context context;
    /**
     * Text of the concat list, one "file '<path>'" line per entry. Entries are appended here, and
     * the whole text is rewritten into the list file each time.
     */
    public String finalaudiopath = "";
    public String outputpath;                                //=> Final Output path
    String endTime;
    String startTime;
    String audioUri;
    /**
     * Pid of a running service whose process name contains "cutAudio"; sendBroadcast kills this
     * pid. It stays 0 if no service matched.
     */
    private int processid;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        // Scans up to 1000 running services; if several match, the last match wins.
        List<ActivityManager.RunningServiceInfo> s = ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningServices(1000);
        for (int i = 0; i < s.size(); i++) {
            if (s.get(i).process.contains("cutAudio")) {
                this.processid = s.get(i).pid;
            }
        }
        final String videoUri = intent.getStringExtra("videoUri");
        audioUri = intent.getStringExtra("audioUri");
        startTime = intent.getStringExtra("startTime");
        endTime = intent.getStringExtra("endTime");
        // Both extras must be decimal millisecond strings, or parseLong throws here. This local
        // shadows the field, so the field is untouched. For example, a start of 5000 and an end of
        // 35000 give 30000.
        long totalTime = Long.parseLong(endTime) - Long.parseLong(startTime);
        startTime = getTimeForTrackFormat(Long.parseLong(startTime));
        // endTime now holds the length rather than the end point, because ffmpeg's -t takes a
        // duration. The example gives -ss 00:00:05 and -t 00:00:30, with sub-second parts dropped.
        endTime = getTimeForTrackFormat(totalTime);

        Log.e("starttimeeeeeeeeeee", "" + startTime);
        Log.e("starttimeeeeeeeeeee", "" + endTime);

        // Takes the text after the last dot, such as "mp3" for song.mp3. With no dot, lastIndexOf
        // gives -1 and the whole trimmed path is kept. This must be set before getAudioPath, which
        // names the temp file with it.
        extension = audioUri.trim().substring(audioUri.trim().lastIndexOf(".") + 1, audioUri.trim().length());
        outputpath = intent.getStringExtra("outputPath");
        final String localAudioUri = getAudioPath();


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cuts without re-encoding (-acodec copy), drops any video stream (-vn) and
                // overwrites (-y) the temp file, all on a worker thread. A false result goes
                // straight to a fail broadcast.
                if (NativeKit.getInstance().process(new String[]{"-i", audioUri, "-ss", startTime, "-t", endTime, "-vn", "-acodec", "copy", "-y", localAudioUri})) {
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(localAudioUri);
                        // This prepares and plays the cut file silently as a check. If the cut
                        // cannot be opened, prepared or started, the copy fallback below runs
                        // instead.
                        player.prepare();
                        player.setVolume(0, 0);
                        player.start();
                        player.stop();
                        player.release();
                        // Reached only when the silent playback check passed, so the cut file is
                        // merged as it is.
                        mergeAudiofile(videoUri, localAudioUri, context);
                    } catch (Exception oe) {
                        player.release();
                        // The cut file is not playable: fall back to a plain copy of the source audio
                        String srcFilePath = audioUri;
                        // getAudioPath yields the same path as localAudioUri while extension is
                        // unchanged, so this copy overwrites the unplayable cut with the whole
                        // uncut source.
                        String destFilePath = getAudioPath();
                        try {
                            FileChannel src = new FileInputStream(srcFilePath).getChannel();
                            FileChannel dst = new FileOutputStream(destFilePath).getChannel();
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();
                            mergeAudiofile(videoUri, destFilePath, context);
                        } catch (Exception ex) {
                            // If even the copy fails, merging goes ahead with whatever the temp
                            // path now holds.
                            mergeAudiofile(videoUri, localAudioUri, context);
                        }
                    }
                } else {
                    // ffmpeg reported failure, so no merge is tried and the fail broadcast ends
                    // the service.
                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                }
            }
        }).start();
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only a success intent carries the outputpath extra. In both branches the broadcast is sent
     * before stopSelf and killProcess run.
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
            Intent intent1 = new Intent();
            intent1.setAction(action);
            intent1.putExtra("status", status);
            context.sendBroadcast(intent1);
            stopSelf();
            android.os.Process.killProcess(processid);
        }
    }

    /**
     * fullpath is the video and path is the audio to repeat. Durations are read in whole seconds
     * by integer division, and any failure to read leaves them 0. An unreadable video therefore
     * takes the else branch and gets a single entry.
     */
    public void mergeAudiofile(final String fullpath, final String path, final Context context) {
        Log.e("trim service call yes", "yes" + counter);
        long videoSeconds = 0;
        try {

            MediaMetadataRetriever mediametadataretriever = new MediaMetadataRetriever();
            mediametadataretriever.setDataSource(fullpath);
            String duration = mediametadataretriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // For example, 25,900 ms becomes 25 s.
            videoSeconds = Long.parseLong(duration) / 1000;
            mediametadataretriever.release();
        } catch (Exception exception) {

        }
        Log.e("trim service call yes", "max video time" + videoSeconds + "==" + fullpath);
        long audioSeconds = 0;
        try {

            MediaMetadataRetriever mediametadataretriever = new MediaMetadataRetriever();
            mediametadataretriever.setDataSource(path);
            String duration = mediametadataretriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            audioSeconds = Long.parseLong(duration) / 1000;
            mediametadataretriever.release();
        } catch (Exception exception) {

        }
        Log.e("trim service call yes", "max audio time time" + audioSeconds + "==" + path);
        // A zero audio length would make counter * audioSeconds always 0, so the loop would never
        // end while videoSeconds is above 0. Forcing 1 keeps it finite.
        if (audioSeconds == 0) {
            audioSeconds = 1;
        }

        // The duration is read again in full milliseconds, so totalTime is not truncated to whole
        // seconds.
        long audioMillis = 0;
        try {
            MediaMetadataRetriever mediametadataretriever = new MediaMetadataRetriever();
            mediametadataretriever.setDataSource(path);
            String duration = mediametadataretriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            audioMillis = Long.parseLong(duration);
            mediametadataretriever.release();
        } catch (Exception exception) {

        }

        if (audioSeconds < videoSeconds) {

            // Adds entries until they cover the video. With a 25 s video and 10 s audio, entries
            // are added while counter is 0, 1 and 2 (0, 10 and 20 are below 25), and the loop
            // stops at 30. That gives three entries, and totalTime rises by three times
            // audioMillis.
            while (counter * audioSeconds < videoSeconds) {

                counter += 1;
                Log.e("path call", "yes" + counter);
                String origin = "file '" + path + "'\n";
                finalaudiopath += origin;
                // audioMillis is in milliseconds, so totalTime grows by the full audio length for
                // each repeated entry.
                totalTime += audioMillis;
                if (finalaudiopath == null) {
                    Log.e("path==null", "yes");
                } else {
                    // The whole list so far is rewritten on each pass, so the file always matches
                    // finalaudiopath.
                    write_data_in_file_audio_file(finalaudiopath);
                }
            }
        }

        Log.d("after finishing while", "yes");
        if (audioSeconds < videoSeconds) {
            /*
             * Calling the scanMedia to make the file visible to the Media
			 * Player of device
			 */
            try {
                // Asks the media scanner to index the list file; any failure is ignored.
                scanMediaCardClient(context, new File(set_flag_in_dir_audio()));
            } catch (Exception e) {
            }
            // Requests a scan of the audio file twice; each request is independent, and errors are
            // only printed.
            for (int i = 0; i < 2; i++) {
                try {
                    scanMediaCard(path, context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            finalaudiopath(context, totalTime);


        } else {
            // The audio is at least as long as the video, so only one entry is listed, and
            // totalTime gains the audio length once.
            try {
                MediaMetadataRetriever mediametadataretriever = new MediaMetadataRetriever();
                mediametadataretriever.setDataSource(path);
                String duration = mediametadataretriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                totalTime += Long.parseLong(duration);
                mediametadataretriever.release();
            } catch (Exception exception) {

            }

            String origin = "file '" + path + "'\n";
            finalaudiopath += origin;
            write_data_in_file_audio_file(finalaudiopath);

            finalaudiopath(context, totalTime);

        }

    }

    /**
     * Runs the concat on its own thread, reading the list file written by mergeAudiofile and
     * writing to outputpath. On success the list file is emptied after the success broadcast; on
     * failure it is left as written.
     */
    public void finalaudiopath(final Context context, final long actualTime) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.e("merge audio fileeeeee", "yes");
                Log.e("merge audio fileeeeee", "yes" + outputpath);


                // This uses the concat demuxer with the list file as input. Every entry names the
                // same file, so stream copy joins them without re-encoding. "-safe 0" lets the
                // list name absolute paths.
                if (NativeKit.getInstance().process(new String[]{"-f", "concat", "-safe", "0", "-i", set_flag_in_dir_audio(), "-codec", "copy", "-y", outputpath})) {
                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success", context);
                    try {
                        PrintWriter writer = new PrintWriter(new File(set_flag_in_dir_audio()));
                        writer.print("");
                        writer.close();
                    } catch (Exception e) {
                    }

                } else {
                    sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail", context);
                }
            }
        }).start();
    }

    /**
     * Formats as HH:MM:SS in the ASCII digits that ffmpeg reads, whatever the device's locale,
     * and drops milliseconds, so 3,725,000 ms gives 01:02:05 and 1,500 ms gives 00:00:01.
     */
    public static String getTimeForTrackFormat(long timeInMilliSeconds) {
        return String.format(Locale.US, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(timeInMilliSeconds),
                TimeUnit.MILLISECONDS.toMinutes(timeInMilliSeconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilliSeconds)),
                TimeUnit.MILLISECONDS.toSeconds(timeInMilliSeconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliSeconds))
        );
    }

    /**
     * Lists the Audiofile folder on primary external storage; File.listFiles returns null if that
     * folder does not exist.
     */
    public static File[] getoutputpath() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Audiofile").listFiles();
    }

    /**
     * Replaces the list file's contents with the given text. The stream truncates the file when it
     * opens, so createNewFile after it finds the file already there. Bytes use the platform
     * default charset, and write errors are swallowed.
     */
    public void write_data_in_file_audio_file(String audio_path_) {
        FileOutputStream fos = null;
        File myFile;
        try {

            myFile = new File(set_flag_in_dir_audio());
            fos = new FileOutputStream(myFile);
            myFile.createNewFile();
            fos.write(audio_path_.getBytes());
            fos.flush();

        } catch (Exception exception) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String set_flag_in_dir_audio() {

		/*
         * Within this Function, we are going to return the absolute path of the
		 * file
		 */

        String filesDir = getAudioTextFilePath();
        return filesDir;
    }

    /**
     * Passes null MIME types, so the scanner infers them from the file. The listener ignores
     * completion, and exceptions are dropped.
     */
    private static void scanMediaCardClient(Context context, File file) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{file

                    .getAbsolutePath()}, null, new ClientScanListener());
        } catch (Exception e) {
        }
    }

    /**
     * No-op completion callback; nothing waits for the scan to finish.
     */
    static class ClientScanListener implements
            MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String s, Uri uri) {

        }

    }

    private static void scanMediaCard(String path, Context context) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{path}, null,
                    new CardScanListener());
        } catch (Exception e) {
        }
    }

    static class CardScanListener implements
            MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String s, Uri uri) {
        }
    }

    /**
     * Picks the temp folder. On KitKat and later it is always on primary external storage. Earlier
     * versions use SECONDARY_STORAGE if that is set, has at least 150,000,000 bytes free, and its
     * folder exists or can be made; otherwise primary storage is used. mkdirs results on primary
     * storage are not checked.
     */
    public String getAudioPath() {
        File directory;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
            if (!directory.exists()) {
                directory.mkdirs();
            }
        } else {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                directory = new File(System.getenv("SECONDARY_STORAGE") + "/MileRoBadle/.temp");
                File file = new File(System.getenv("SECONDARY_STORAGE"));
                if (file.getFreeSpace() < 150 * 1000 * 1000) {
                    directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                } else if (!directory.exists() && !directory.mkdirs()) {
                    directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                }
            } else {
                directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            }
        }
        // The name is AdToV1 plus the extension set in onStartCommand; if that has not run yet,
        // string concatenation gives "AdToV1.null".
        return directory.getAbsolutePath() + "/AdToV1." + extension;
    }

    /**
     * Uses the same folder choice as getAudioPath, so the list file and the cut audio sit
     * together. It is static because it needs no instance state.
     */
    public static String getAudioTextFilePath() {
        File directory;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
            if (!directory.exists()) {
                directory.mkdirs();
            }
        } else {
            if (System.getenv("SECONDARY_STORAGE") != null) {
                directory = new File(System.getenv("SECONDARY_STORAGE") + "/MileRoBadle/.temp");
                File file = new File(System.getenv("SECONDARY_STORAGE"));
                if (file.getFreeSpace() < 150 * 1000 * 1000) {
                    directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                } else if (!directory.exists() && !directory.mkdirs()) {
                    directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                }
            } else {
                directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MileRoBadle/.temp");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            }
        }
        // The name is fixed, so every run rewrites the same list file that the concat step reads.
        return directory.getAbsolutePath() + "/textFile.txt";
    }
}
