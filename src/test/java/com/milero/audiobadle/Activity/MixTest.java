/*
 * A single Robolectric test of PreviewOriginalPlusSelectedAudioActivity that uses the static
 * helpers of ReplaceSoundTest. It opens the screen with a 3 s video that has its own sound and a 4
 * s song at 880 Hz, then sets the balance bar to 7 and presses Done. After checking the job intent
 * the screen asks for, it runs the job through AddExternalAudio and waits for the viewer. It then
 * inspects the output with Probe and ffprobe and measures both tones with ffmpeg.
 */
package com.milero.audiobadle.Activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.milero.audiobadle.R;
import com.milero.audiobadle.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import device.Device;
import device.Probe;

import static com.milero.audiobadle.Activity.ReplaceSoundTest.level;
import static com.milero.audiobadle.Activity.ReplaceSoundTest.open;
import static com.milero.audiobadle.Activity.ReplaceSoundTest.run;
import static com.milero.audiobadle.Activity.ReplaceSoundTest.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: the mix preview's Done mixes the song with the video's sound at the chosen balance. */
@RunWith(RobolectricTestRunner.class)
public class MixTest {

    @Before
    public void setUp() {
        Device.install();
    }

    @Test
    public void doneMixesTheSongAtItsShareWithTheVideosSound() throws Exception {
        File dir = TestMedia.folder("Movies");
        File video = TestMedia.video(dir, "clip.mp4", 3, true);
        File song = TestMedia.song(dir, "song.mp3", 4, 880);
        Activity screen = open(PreviewOriginalPlusSelectedAudioActivity.class, video, song);
        // The volume row has to be visible on this screen before its seek bar is used.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_volume).getVisibility());
        ((SeekBar) screen.findViewById(R.id.volume_seekbar)).setProgress(7);
        screen.findViewById(R.id.btn_done).performClick();

        Intent job = TestMedia.nextService();
        assertEquals("multiple", job.getStringExtra("flag"));
        assertEquals("multiAudio", job.getStringExtra("openActivityFlag"));
        // Progress 7 is sent as the string "0.7", the song's share; so the video keeps 0.3.
        assertEquals("0.7", job.getStringExtra("value"));
        String out = job.getStringExtra("ouputPath");
        // The viewer opened after the job gets the same path the job wrote to.
        assertEquals(out, runJob(job).getStringExtra("path"));

        Probe.Info info = Probe.probe(out);
        assertTrue(info.hasVideo);
        // The 3 s video sets the length, not the 4 s song.
        assertEquals(3000, info.durationMs, 300);
        // One sound track, stereo.
        assertEquals("2", run("ffprobe", "-v", "error", "-select_streams", "a",
                "-show_entries", "stream=channels", "-of", "csv=p=0", out).trim());
        // Both sounds are heard, the song (0.7) about 7 dB above the video's tone (0.3).
        double songLevel = level(out, 0.5, 2, 880);
        // Measured over 0.5–2.5 s: the song's 880 Hz and the video's 440 Hz.
        double videoLevel = level(out, 0.5, 2, 440);
        // 0.7 against 0.3 is an amplitude ratio of about 2.33, or 20·log10(2.33) ≈ 7.4 dB; the
        // 4–11 dB window leaves room for the filter and the encoder.
        assertTrue(songLevel + " / " + videoLevel, songLevel - videoLevel > 4 && songLevel - videoLevel < 11);
    }
}
