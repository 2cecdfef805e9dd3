/*
 * Robolectric tests that start the AddExternalAudio service with the extras a preview screen
 * sends, then check its foreground notification, its result broadcast and the file it writes.
 * setUp makes a 2 s video and a 3 s song and registers a receiver that appends every
 * "com.elvania.ffmpeg.FFMPEGBroadcast" intent to results. start builds and starts the service.
 * awaitResult then waits for a broadcast and takes the oldest one, so each run reads only its own
 * result. Probe checks the streams and the length of the output.
 */
package com.elvania.ffmpeg;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milero.audiobadle.Activity.PreviewAddSelectedAudioActivity;
import com.milero.audiobadle.Activity.PreviewOriginalPlusSelectedAudioActivity;
import com.milero.audiobadle.Activity.VidMeGanaBdle_SegmentActivity;
import com.milero.audiobadle.R;
import com.milero.audiobadle.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import device.Device;
import device.Probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: AddExternalAudio runs in the foreground, its notification opens the screen that started it, and it broadcasts the result. */
@RunWith(RobolectricTestRunner.class)
public class AddExternalAudioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and emptied from the front by awaitResult, so the
     * loop in the first test can read one result per screen.
     */
    private final List<Intent> results = new ArrayList<>();
    private File video;
    private File song;

    @Before
    public void setUp() {
        Device.install();
        // A 2 s video with its own sound, and a 3 s song at 660 Hz; the song is longer so the
        // output's length shows which input sets it.
        video = TestMedia.video(TestMedia.folder("DCIM"), "clip.mp4", 2, true);
        song = TestMedia.song(TestMedia.folder("Music"), "song.mp3", 3, 660);
        // The receiver is registered on the application, so broadcasts sent while the service runs
        // are caught no matter which screen would have listened.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast"));
    }

    @Test
    public void foregroundNotificationOpensTheStartingScreenAndTheResultIsBroadcast() throws Exception {
        // Each row pairs an openActivityFlag value with the screen the notification must then
        // open.
        Object[][] screens = {{"singleAudio", PreviewAddSelectedAudioActivity.class},
                {"multiAudio", PreviewOriginalPlusSelectedAudioActivity.class},
                {"segment", VidMeGanaBdle_SegmentActivity.class}};
        for (Object[] screen : screens) {
            // Each flag gets its own output name, so one pass can't satisfy the checks with a file
            // made by an earlier pass.
            File out = new File(TestMedia.folder("MileRoBadle"), "addAduiotoVideo" + screen[0] + ".mp4");
            AddExternalAudio service = start(song, out, (String) screen[0]);

            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("my_channel_01", notification.getChannelId());
            assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
            // The saved intent is the one wrapped in the notification's PendingIntent, which is
            // what a tap would start.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(((Class<?>) screen[1]).getName(), opens.getComponent().getClassName());

            Intent result = awaitResult();
            assertEquals("success", result.getStringExtra("status"));
            assertEquals(out.getPath(), result.getStringExtra("outputpath"));
            Probe.Info made = Probe.probe(out.getPath());
            assertTrue(made.hasVideo && made.hasAudio);
            // 2000 ± 300 ms: the output runs as long as the 2 s video, not the 3 s song.
            assertEquals(2000, made.durationMs, 300);
        }
    }

    @Test
    public void ffmpegRefusalBroadcastsFailWithoutOutputPath() throws Exception {
        // A text file with an .mp3 name, so FFmpeg has no audio to read and the job must fail.
        File notMedia = new File(TestMedia.folder("Music"), "notes.mp3");
        try (FileWriter w = new FileWriter(notMedia)) {
            w.write("not a song");
        }
        File out = new File(TestMedia.folder("MileRoBadle"), "addAduiotoVideoFail.mp4");
        start(notMedia, out, "singleAudio");

        Intent result = awaitResult();
        assertEquals("fail", result.getStringExtra("status"));
        // A failed job sends only the status, and the probe finds no usable output at the path.
        assertFalse(result.hasExtra("outputpath"));
        assertNull(Probe.tryProbe(out.getPath()));
    }

    /** What the host does with the intent the screens send. */
    private AddExternalAudio start(File audio, File out, String openActivityFlag) {
        // "flag" stays "single" for every call; only openActivityFlag changes, so the
        // notification's target depends on that extra alone.
        Intent intent = new Intent(app, AddExternalAudio.class)
                .putExtra("videoUri", video.getPath())
                .putExtra("audioUri", audio.getPath())
                .putExtra("extension", "mp4")
                .putExtra("ouputPath", out.getPath())
                .putExtra("flag", "single")
                .putExtra("openActivityFlag", openActivityFlag);
        // startCommand(0, 1) passes no flags and start id 1; get() returns the live service so its
        // shadow can be read.
        return Robolectric.buildService(AddExternalAudio.class, intent).create().startCommand(0, 1).get();
    }

    private Intent awaitResult() {
        TestMedia.waitFor(() -> !results.isEmpty());
        // Removes the oldest broadcast, so a later awaitResult waits for a new one.
        return results.remove(0);
    }
}
