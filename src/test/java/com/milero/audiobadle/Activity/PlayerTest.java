/*
 * Robolectric tests of VidMeGanaBdle_PlayerActivity, opened with a 3 s video in the "path" extra.
 * show returns the activity's controller so a test can drive its lifecycle, and open returns only
 * the activity. The tests cover the shown length and the play/pause toggle. They also check that
 * "add audio" starts the picker for a result and pauses the video, that closing the screen removes
 * its seek-bar callback, and which screen each picker result leads to.
 */
package com.milero.audiobadle.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.TextView;
import android.widget.VideoView;

import com.milero.audiobadle.R;
import com.milero.audiobadle.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the player (extra "path"): times, play/pause, "add audio" and the picker's result. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private File video;

    @Before
    public void setUp() {
        Device.install();
        // A new 3 s video with sound before each test, so every test opens the same kind of file.
        video = TestMedia.video(TestMedia.folder("Camera"), "clip.mp4", 3, true);
    }

    private ActivityController<VidMeGanaBdle_PlayerActivity> show() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VidMeGanaBdle_PlayerActivity.class)
                .putExtra("path", video.getPath());
        return Robolectric.buildActivity(VidMeGanaBdle_PlayerActivity.class, intent).setup();
    }

    private VidMeGanaBdle_PlayerActivity open() {
        return show().get();
    }

    @Test
    public void showsDurationPlaysPausesAndOpensSongPicker() {
        VidMeGanaBdle_PlayerActivity player = open();
        VideoView videoView = player.findViewById(R.id.videoView1);
        // A null from Device.prepare is taken to mean the video could not be played, and the test
        // stops here.
        assertNotNull("the player can't play its video", Device.prepare(videoView));
        // 3 s is shown as m:ss, "0:03".
        assertEquals("0:03", ((TextView) player.findViewById(R.id.mplayer_maxpos)).getText().toString());

        // Playback is already running without a tap; the button then toggles pause and play.
        assertTrue(videoView.isPlaying());
        player.findViewById(R.id.play_pause).performClick();
        assertFalse(videoView.isPlaying());
        player.findViewById(R.id.play_pause).performClick();
        assertTrue(videoView.isPlaying());

        player.findViewById(R.id.linear_add_audio).performClick();
        // The picker must be started for a result, so the player can receive the chosen operation
        // back.
        ShadowActivity.IntentForResult picker = shadowOf(player).getNextStartedActivityForResult();
        assertNotNull("add audio opened nothing", picker);
        assertEquals(VidMeGanaBdle_AudioActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(video.getPath(), picker.intent.getStringExtra("videoUri"));
        assertFalse("the video keeps playing under the picker", videoView.isPlaying());
    }

    /** Closing the player stops its seek bar's updates. */
    @Test
    public void closingThePlayerStopsItsUpdates() {
        ActivityController<VidMeGanaBdle_PlayerActivity> shown = show();
        // The handler is read by its field name, so renaming mHandler breaks this test.
        Handler handler = ReflectionHelpers.getField(shown.get(), "mHandler");
        // updateSeekBar is posted to the handler as soon as the screen is shown.
        assertTrue(handler.hasCallbacks(shown.get().updateSeekBar));
        // Takes the activity through pause, stop and destroy in lifecycle order; after that no
        // update may stay queued.
        shown.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(shown.get().updateSeekBar));
    }

    @Test
    public void pickerResultOpensTheScreenOfItsOperation() {
        // Each picker operation maps to the screen it must open; null marks a cancelled pick,
        // which must open nothing.
        String[][] cases = {
                {"single", PreviewAddSelectedAudioActivity.class.getName()},
                {"multiple", PreviewOriginalPlusSelectedAudioActivity.class.getName()},
                {"segment", VidMeGanaBdle_SegmentActivity.class.getName()},
                {"cancelled", null}};
        for (String[] c : cases) {
            // A fresh player for each case, so starts from an earlier case are not in its shadow's
            // list.
            VidMeGanaBdle_PlayerActivity player = open();
            player.findViewById(R.id.linear_add_audio).performClick();
            Intent pickerIntent = shadowOf(player).getNextStartedActivityForResult().intent;
            // This clears the picker's start from the list of plain starts, so the next read shows
            // only what the result causes.
            shadowOf(player).getNextStartedActivity(); // the same start, in the list of all starts
            // The audio path is a fixed string; the player has to pass it on unchanged.
            Intent result = new Intent().putExtra("videoUri", video.getPath())
                    .putExtra("audioUri", "/sdcard/MileRoBadle/.temp/AdToV.mp3").putExtra("operation", c[0]);
            boolean ok = c[1] != null;
            shadowOf(player).receiveResult(pickerIntent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);

            Intent next = shadowOf(player).getNextStartedActivity();
            if (!ok) {
                assertNull("a cancelled picker opened " + next, next);
                assertFalse("a cancelled picker closed the player", player.isFinishing());
                continue;
            }
            assertNotNull(c[0] + " opened nothing", next);
            assertEquals(c[0], c[1], next.getComponent().getClassName());
            assertEquals(c[0], video.getPath(), next.getStringExtra("videoUri"));
            assertEquals(c[0], "/sdcard/MileRoBadle/.temp/AdToV.mp3", next.getStringExtra("audioUri"));
            // The message describes the failure: once the next screen is opened, the player must
            // be finishing.
            assertTrue(c[0] + ": the player stays open", player.isFinishing());
        }
    }
}
