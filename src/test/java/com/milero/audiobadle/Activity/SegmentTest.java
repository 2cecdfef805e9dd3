/*
 * Robolectric tests of VidMeGanaBdle_SegmentActivity, which puts the song over a stretch of the
 * video chosen on a WindowedSeekBar. drag sends down, move and up touch events to move one thumb,
 * and songAt seeks the video and runs the screen's 200 ms check to see which song player it holds.
 * The first test sets the range to 1–3 s and checks the job's "mintime" and "maxvalue". It then
 * measures which tone is heard before, inside and after that range. The second test leaves the
 * thumbs alone and checks the whole-video range. It also checks that song players are released
 * when playback leaves the range and when the screen closes.
 */
package com.milero.audiobadle.Activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.milero.audiobadle.R;
import com.milero.audiobadle.TestMedia;
import com.milero.audiobadle.rangeseekbar.WindowedSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import device.Device;
import device.Probe;

import static com.milero.audiobadle.Activity.ReplaceSoundTest.level;
import static com.milero.audiobadle.Activity.ReplaceSoundTest.open;
import static com.milero.audiobadle.Activity.ReplaceSoundTest.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the song replaces the video's sound only between the range bar's two thumbs. */
@RunWith(RobolectricTestRunner.class)
public class SegmentTest {

    @Before
    public void setUp() {
        Device.install();
    }

    @Test
    public void doneLaysTheSongOverTheChosenStretchOnly() throws Exception {
        File dir = TestMedia.folder("Movies");
        File video = TestMedia.video(dir, "clip.mp4", 5, true);
        // A 5 s song at 1500 Hz over a 5 s video whose own sound is at 440 Hz, so each band shows
        // which source is heard.
        File song = TestMedia.song(dir, "song.mp3", 5, 1500);
        Activity screen = open(VidMeGanaBdle_SegmentActivity.class, video, song);
        // The video is prepared before any drag, so the bar covers the video's real 5 s.
        Device.prepare((VideoView) screen.findViewById(R.id.videoView1));
        LinearLayout bottom = screen.findViewById(R.id.linearbottem);
        WindowedSeekBar bar = bottom.findViewById(R.id.windowedseekbar);
        // Thumb positions are fractions of getWidth1 over 5 s: 0.6·w is 3 s and 0.2·w is 1 s.
        float w = bar.getWidth1();

        drag(bar, w, 0.6f * w);                 // right thumb to 3 s
        // Dragging the left thumb to 0.9·w (4.5 s) stops it at the right thumb's 3 s, so both
        // labels read 0:03.
        drag(bar, 0, 0.9f * w);                 // the left thumb stops at the right one
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.videorage_leftthumb_time)).getText().toString());
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.videorage_rightthumb_time)).getText().toString());
        // Touching at 0.59·w, just left of both thumbs at 0.6·w, grabs the left one and moves it
        // back to 0.2·w, which is 1 s.
        drag(bar, 0.59f * w, 0.2f * w);         // left thumb back to 1 s
        screen.findViewById(R.id.btn_done).performClick();

        Intent job = TestMedia.nextService();
        assertEquals("segments", job.getStringExtra("flag"));
        // Both ends are sent as whole seconds, as strings.
        assertEquals("1", job.getStringExtra("mintime"));
        assertEquals("3", job.getStringExtra("maxvalue"));
        String out = job.getStringExtra("ouputPath");
        assertEquals(out, runJob(job).getStringExtra("path"));

        Probe.Info info = Probe.probe(out);
        assertTrue(info.hasVideo && info.hasAudio);
        // The range changes only the sound; the output keeps the whole 5 s.
        assertEquals(5000, info.durationMs, 300);
        // The song's 1500 Hz inside 1..3 s, the video's 440 Hz before and after.
        assertTrue(level(out, 0.2, 0.6, 440) > level(out, 0.2, 0.6, 1500) + 15);
        assertTrue(level(out, 1.3, 1.4, 1500) > level(out, 1.3, 1.4, 440) + 15);
        assertTrue(level(out, 3.3, 1.4, 440) > level(out, 3.3, 1.4, 1500) + 15);
    }

    /**
     * Untouched thumbs mean the whole video. The song's player is let go when playback leaves the
     * stretch and when the screen closes, and so are the screen's updates.
     */
    @Test
    public void untouchedRangeIsTheWholeVideoAndPlayersAreLetGo() {
        File dir = TestMedia.folder("Movies");
        ActivityController<VidMeGanaBdle_SegmentActivity> shown = ReplaceSoundTest.show(VidMeGanaBdle_SegmentActivity.class,
                TestMedia.video(dir, "clip.mp4", 5, true), TestMedia.song(dir, "song.mp3", 5, 1500));
        VidMeGanaBdle_SegmentActivity screen = shown.get();
        VideoView view = screen.findViewById(R.id.videoView1);
        Device.prepare(view);
        // Playback starts only on this tap.
        screen.findViewById(R.id.play_pause).performClick();
        MediaPlayer first = songAt(screen, 1000);
        assertTrue(first.isPlaying());
        // At 5 s, the end of the default 0–5 s range, the screen holds no song player, and the
        // player it had at 1 s has been released.
        assertNull(songAt(screen, 5000));       // past the stretch
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Seeking back into the range gives a new player; this is the one that destroying the
        // screen must release.
        MediaPlayer second = songAt(screen, 2000);

        screen.findViewById(R.id.btn_done).performClick();
        Intent job = TestMedia.nextService();
        // With the thumbs untouched, the range is 0 to 5, the whole video.
        assertEquals("0", job.getStringExtra("mintime"));
        assertEquals("5", job.getStringExtra("maxvalue"));
        // A fake "fail" broadcast ends the job without running FFmpeg, and the screen then
        // finishes.
        screen.sendBroadcast(new Intent("com.elvania.ffmpeg.FFMPEGBroadcast").putExtra("status", "fail"));
        TestMedia.waitFor(screen::isFinishing);

        // Read before destroy, so the check after destroy uses the same handler.
        Handler handler = ReflectionHelpers.getField(screen, "mHandler");
        shown.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertFalse(handler.hasCallbacks(screen.updateSeekBar));
    }

    /** The song's player once the screen's 200 ms check has seen the video at this point. */
    private static MediaPlayer songAt(VidMeGanaBdle_SegmentActivity screen, int ms) {
        ((VideoView) screen.findViewById(R.id.videoView1)).seekTo(ms);
        // Only 200 ms of main-looper time passes, so the screen's check sees the new position
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return screen.mediaPlayer;
    }

    /** A finger: down at one point of the bar, a move to another, up. */
    private static void drag(WindowedSeekBar bar, float fromX, float toX) {
        // All three events share the down time t, with event times 10 ms apart, as one touch.
        long t = SystemClock.uptimeMillis();
        // The touches run through the middle of the bar's height, where the thumbs are hit.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
