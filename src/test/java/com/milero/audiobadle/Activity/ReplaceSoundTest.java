/*
 * Robolectric tests of PreviewAddSelectedAudioActivity, plus static helpers that MixTest and
 * SegmentTest also use. show and open start a preview screen with "videoUri" and "audioUri".
 * runJob starts AddExternalAudio with the screen's job intent, then waits for the screen to open
 * the viewer. level and run start ffmpeg or ffprobe as outside processes, so these tests need
 * those tools on the machine's PATH. The tests cover a successful replacement for videos with and
 * without sound, a song FFmpeg rejects, and the release of the player and seek-bar updates on
 * close.
 */
package com.milero.audiobadle.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;

import com.elvania.ffmpeg.AddExternalAudio;
import com.milero.audiobadle.R;
import com.milero.audiobadle.TestMedia;
import com.milero.audiobadle.outout.VdAddMs_ViewVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import device.Device;
import device.Probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the replace preview's Done writes the video with the song as its only sound. */
@RunWith(RobolectricTestRunner.class)
public class ReplaceSoundTest {

    @Before
    public void setUp() {
        Device.install();
    }

    @Test
    public void doneReplacesTheSoundOfVideosWithAndWithoutSound() throws Exception {
        File dir = TestMedia.folder("Movies");
        File song = TestMedia.song(dir, "song.mp3", 4, 880);
        // The same song replaces the sound of a video that has sound and of one that has none;
        // both must come out alike.
        for (boolean sound : new boolean[]{true, false}) {
            // The sound flag is part of the name, so the two passes write different inputs.
            File video = TestMedia.video(dir, "clip" + sound + ".mp4", 3, sound);
            Activity screen = open(PreviewAddSelectedAudioActivity.class, video, song);
            screen.findViewById(R.id.btn_done).performClick();

            // Done shows a progress dialog before the job runs.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            assertNotNull(progress.findViewById(R.id.progressBar));
            Intent job = TestMedia.nextService();
            assertEquals("single", job.getStringExtra("flag"));
            assertEquals("singleAudio", job.getStringExtra("openActivityFlag"));
            assertEquals("mp4", job.getStringExtra("extension"));
            String out = job.getStringExtra("ouputPath");
            // The output goes into MileRoBadle, named addAduiotoVideo followed by digits.
            assertTrue(out, out.matches(".*/MileRoBadle/addAduiotoVideo\\d+\\.mp4"));

            // runJob does the host's part; the viewer's "path" must match the job's output path.
            assertEquals(out, runJob(job).getStringExtra("path"));
            Probe.Info info = Probe.probe(out);
            assertTrue(info.hasVideo && info.hasAudio);
            assertEquals(160, info.width);
            // 3 s from the video, not 4 s from the song.
            assertEquals(3000, info.durationMs, 300);
            // The song's 880 Hz, not the video's 440 Hz, is what's heard.
            assertTrue(level(out, 0.5, 2, 880) > level(out, 0.5, 2, 440) + 15);
            // Device.find must locate the new file through the app, after the job.
            assertNotNull(Device.find(RuntimeEnvironment.getApplication(), out));
        }
    }

    @Test
    public void aSongFfmpegRefusesGivesTheToastAndNoVideo() throws Exception {
        File dir = TestMedia.folder("Movies");
        File video = TestMedia.video(dir, "clip.mp4", 3, true);
        // Media the player takes, but with no sound stream for FFmpeg to map.
        File noSound = TestMedia.video(dir, "song.mp4", 3, false);
        Activity screen = open(PreviewAddSelectedAudioActivity.class, video, noSound);
        screen.findViewById(R.id.btn_done).performClick();
        Intent job = TestMedia.nextService();
        // The service is started directly instead of through runJob, because no viewer is expected
        // to open.
        Robolectric.buildService(AddExternalAudio.class, job).create().startCommand(0, 1);

        // The screen finishing shows it has handled the failure broadcast; the toast and the empty
        // start list are checked after that.
        TestMedia.waitFor(screen::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There appears to be some issue with this file"));
        assertNull(TestMedia.nextActivity());
        // No output file is left behind.
        assertFalse(new File(job.getStringExtra("ouputPath")).exists());
    }

    /** Leaving the preview lets go of the song's player and stops the seek bar's updates. */
    @Test
    public void leavingThePreviewReleasesItsPlayerAndUpdates() {
        File dir = TestMedia.folder("Movies");
        ActivityController<PreviewAddSelectedAudioActivity> shown = show(PreviewAddSelectedAudioActivity.class,
                TestMedia.video(dir, "clip.mp4", 3, true), TestMedia.song(dir, "song.mp3", 4, 880));
        PreviewAddSelectedAudioActivity screen = shown.get();
        // Kept before the screen is destroyed, so its state can still be read afterwards.
        MediaPlayer song = screen.mediaPlayer;
        Handler handler = ReflectionHelpers.getField(screen, "mHandler");
        assertTrue(song.isPlaying());
        assertTrue(handler.hasCallbacks(screen.updateSeekBar));

        shown.pause().stop().destroy();
        // END is the state a player reaches once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());
        assertFalse(handler.hasCallbacks(screen.updateSeekBar));
    }

    static <T extends Activity> ActivityController<T> show(Class<T> screen, File video, File song) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("videoUri", video.getPath())
                .putExtra("audioUri", song.getPath());
        // setup() runs the whole start sequence, so the returned controller holds a resumed,
        // visible screen.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static Activity open(Class<? extends Activity> screen, File video, File song) {
        return show(screen, video, song).get();
    }

    /** Does the host's part for the asked-for job, then waits for the viewer the screen opens. */
    static Intent runJob(Intent job) {
        // Flags 0 and start id 1, as in AddExternalAudioTest.
        Robolectric.buildService(AddExternalAudio.class, job).create().startCommand(0, 1);
        // A one-slot array lets the lambda store the activity it finds, since a lambda can't
        // assign a local variable.
        Intent[] viewer = new Intent[1];
        TestMedia.waitFor(() -> (viewer[0] = TestMedia.nextActivity()) != null);
        // The first activity started after the job must be the viewer, not just any screen.
        assertEquals(VdAddMs_ViewVideoActivity.class.getName(), viewer[0].getComponent().getClassName());
        return viewer[0];
    }

    /** Mean level in dB of the file's sound around one frequency, over [from, from + seconds]. */
    static double level(String file, double from, double seconds, int frequency) throws Exception {
        // -ss before -i seeks the input, so from 0.5 and seconds 2 measure 0.5–2.5 s. The narrow
        // bandpass (Q 5) keeps about one tone, volumedetect prints mean_volume into the log, and
        // -f null discards the decoded output.
        Matcher m = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(run("ffmpeg", "-nostdin", "-nostats", "-ss", "" + from,
                "-t", "" + seconds, "-i", file, "-vn", "-af",
                "bandpass=f=" + frequency + ":width_type=q:width=5,volumedetect", "-f", "null", "-"));
        // Fails naming the file if the log has no mean_volume line.
        assertTrue(file, m.find());
        return Double.parseDouble(m.group(1));
    }

    /** Runs a command (ffmpeg, ffprobe) and gives its output and error log. */
    static String run(String... command) throws Exception {
        // stderr is merged into stdout, so ffmpeg's log, where volumedetect writes, comes back in
        // one string.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe can't stall the process.
        String log = new String(p.getInputStream().readAllBytes());
        // Any exit code other than 0 fails the test, with the log as the message.
        assertEquals(log, 0, p.waitFor());
        return log;
    }
}
