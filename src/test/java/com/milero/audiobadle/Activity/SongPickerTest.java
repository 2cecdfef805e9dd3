/*
 * Robolectric tests that walk from the video player into the song picker, select a song, run the
 * cut service by hand and then check every hand-off: the extras the service got, the trim dialog,
 * the picker's result and the player's next start. openPicker stores the player and the picker's
 * start intent in fields so that the main test can hand the picker's result back to that same
 * player at the end. select relies on row to find a song's row again after the main looper has
 * run, and on TestMedia.nextService to take the service start that Robolectric only records. setUp
 * calls Device.install before each test, ahead of any Device.add.
 */
package com.milero.audiobadle.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvania.ffmpeg.CutSongForPreview;
import com.milero.audiobadle.R;
import com.milero.audiobadle.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import device.Device;
import device.Probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the song picker, opened by the player's "add audio", with CutSongForPreview doing the cut. */
@RunWith(RobolectricTestRunner.class)
public class SongPickerTest {

    /**
     * Kept so the main test can deliver the picker's result to this player with receiveResult and
     * then read what the player started next.
     */
    private VidMeGanaBdle_PlayerActivity player;
    /**
     * The intent the player started for a result; the main test delivers the picker's result
     * against this same intent object.
     */
    private Intent pickerIntent;

    @Before
    public void setUp() {
        // Runs before each test, so each test adds its media through Device after this call.
        Device.install();
    }

    /** Opens the player on the video, presses "add audio" and builds the picker it asked for. */
    private VidMeGanaBdle_AudioActivity openPicker(File video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VidMeGanaBdle_PlayerActivity.class)
                .putExtra("path", video.getPath());
        // setup() moves the player through create, start and resume, so its views exist and the
        // add-audio click handler is live before the click.
        player = Robolectric.buildActivity(VidMeGanaBdle_PlayerActivity.class, intent).setup().get();
        player.findViewById(R.id.linear_add_audio).performClick();
        // Takes the player's start-for-result request; its intent, with whatever extras the player
        // put in, is what the picker is built from.
        pickerIntent = shadowOf(player).getNextStartedActivityForResult().intent;
        // Draining this copy matters: otherwise the player's later getNextStartedActivity in the
        // main test would return this picker start instead of the preview.
        shadowOf(player).getNextStartedActivity(); // the same start, in the list of all starts
        VidMeGanaBdle_AudioActivity picker =
                Robolectric.buildActivity(VidMeGanaBdle_AudioActivity.class, pickerIntent).setup().get();
        // Lets the work the picker posted to the main looper during setup run before the test
        // reads its list.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /**
     * Scans adapter positions for the first row whose title text matches; every position must have
     * a laid-out holder or the assert fails, so this only works while all rows are on screen, and
     * no match throws AssertionError.
     */
    private static RecyclerView.ViewHolder row(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            assertNotNull("row " + i + " is not shown", holder);
            if (title.equals(((TextView) holder.itemView.findViewById(R.id.tv_song_title)).getText().toString())) {
                return holder;
            }
        }
        throw new AssertionError("no row titled " + title);
    }

    private static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // The event goes straight to the view, so x is in the view's own coordinates and y is its
        // vertical middle; meta state is 0.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // The obtained event is returned to the pool once the view has handled it.
        event.recycle();
    }

    /**
     * One DOWN, a single MOVE to the target and an UP there: enough to move one thumb of the range
     * bar.
     */
    private static void drag(View bar, float fromX, float toX) {
        touch(bar, MotionEvent.ACTION_DOWN, fromX);
        touch(bar, MotionEvent.ACTION_MOVE, toX);
        touch(bar, MotionEvent.ACTION_UP, toX);
    }

    /** Taps the row, then its Select button, and runs the cut service the picker started (its intent). */
    private static Intent select(RecyclerView rv, String title, boolean dragThumbs) {
        // The row is looked up again after the tap and the looper run, so the test uses whatever
        // holder shows the title once the tap's work is done.
        row(rv, title).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View item = row(rv, title).itemView;
        if (dragThumbs) {
            View bar = item.findViewById(R.id.windowedseekbar_song);
            float w = bar.getWidth();
            assertTrue("the range bar has no width", w > 0);
            // Drags the left thumb from the bar's left edge to 10 % of its width; the main test
            // expects startTime to be 10 % of the stored duration.
            drag(bar, 0, 0.1f * w);
            // Drags the right thumb from the right edge to 30 %; with a stored duration of 10000
            // ms the expected extras are "1000" and "3000".
            drag(bar, w, 0.3f * w);
        }
        item.findViewById(R.id.btn_select_song).performClick();
        // Robolectric records startService calls without running them; this takes the oldest
        // recorded start, which must be the cut service.
        Intent cut = TestMedia.nextService();
        assertNotNull("Select started no service", cut);
        assertEquals(CutSongForPreview.class.getName(), cut.getComponent().getClassName());
        // Runs the recorded intent through the service's onStartCommand with flags 0 and start id
        // 1, which is what actually performs the cut.
        Robolectric.buildService(CutSongForPreview.class, cut).create().startCommand(0, 1);
        return cut;
    }

    /**
     * Reads the duration column of the MediaStore row that Device.find gives for the path;
     * moveToFirst is not checked, so a missing row fails at getLong.
     */
    private static long storedDuration(File song) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Device.find(RuntimeEnvironment.getApplication(), song.getPath()),
                new String[]{"duration"}, null, null, null);
        c.moveToFirst();
        long ms = c.getLong(0);
        c.close();
        return ms;
    }

    @Test
    public void searchCutAndChooseMix() throws IOException {
        // Two 10 s tone songs at 440 Hz and 660 Hz and a 25 s video with sound, all added to the
        // device's media store.
        File music = TestMedia.folder("Music");
        File sunrise = TestMedia.song(music, "sunrise.mp3", 10, 440);
        Device.add(RuntimeEnvironment.getApplication(), sunrise);
        Device.add(RuntimeEnvironment.getApplication(), TestMedia.song(music, "other tune.mp3", 10, 660));
        File video = TestMedia.video(TestMedia.folder("Camera"), "clip.mp4", 25, true);
        Device.add(RuntimeEnvironment.getApplication(), video);

        VidMeGanaBdle_AudioActivity picker = openPicker(video);
        final RecyclerView rv = picker.findViewById(R.id.recycler_allSongs);
        assertEquals(2, rv.getAdapter().getItemCount());
        EditText query = picker.findViewById(R.id.edit_query);
        // Upper-case "SUN" still leaves "sunrise", so matching ignores case; waitFor runs the
        // looper until the count drops, since the filter may finish after setText returns.
        query.setText("SUN");
        TestMedia.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        row(rv, "sunrise");
        // An empty query brings both songs back.
        query.setText("");
        TestMedia.waitFor(() -> rv.getAdapter().getItemCount() == 2);
        row(rv, "other tune");

        Intent lastCut = select(rv, "sunrise", true);
        // Expected times come from the stored duration with integer division, e.g. 10000 ms gives
        // "1000" and "3000".
        long d = storedDuration(sunrise);
        assertEquals(String.valueOf(d * 10 / 100), lastCut.getStringExtra("startTime"));
        assertEquals(String.valueOf(d * 30 / 100), lastCut.getStringExtra("endTime"));
        assertEquals(sunrise.getPath(), lastCut.getStringExtra("audioUri"));
        assertEquals(video.getPath(), lastCut.getStringExtra("videoUri"));

        // Waits for either outcome: the picker finishing, which is the failure path, or a dialog
        // that has the song-name view; the assertion below shows the latest toast text when the
        // dialog is missing.
        TestMedia.waitFor(() -> picker.isFinishing() || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_songname) != null);
        Dialog trim = ShadowDialog.getLatestDialog();
        assertNotNull("no trim dialog after the cut (" + ShadowToast.getTextOfLatestToast() + ")",
                trim.findViewById(R.id.tv_songname));
        assertEquals("sunrise", ((TextView) trim.findViewById(R.id.tv_songname)).getText().toString());
        // After this option and Done, the test expects "multiple" as the operation in the result.
        trim.findViewById(R.id.radioButton2).performClick();
        trim.findViewById(R.id.btn_done).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The joined song is expected at AdToV.mp3 in MileRoBadle/.temp, and the cut at AdToV1.mp3
        // beside it.
        File out = new File(TestMedia.folder("MileRoBadle/.temp"), "AdToV.mp3");
        assertEquals(out.getPath(), result.getStringExtra("audioUri"));
        assertEquals(video.getPath(), result.getStringExtra("videoUri"));
        assertEquals("multiple", result.getStringExtra("operation"));

        // The stretch is 10 %..30 % of a 10 s song, cut to whole seconds: 2 s; repeated to cover 25 s.
        long cutMs = Probe.probe(new File(out.getParent(), "AdToV1.mp3").getPath()).durationMs;
        // Allows 150 ms either side of the 2000 ms cut, for MP3 framing.
        assertEquals("cut length", 2000, cutMs, 150);
        Probe.Info merged = Probe.probe(out.getPath());
        assertTrue(merged.hasAudio);
        // Whole seconds of the 25 s video, so 25; the joined song must last at least 25000 ms.
        long videoSeconds = Probe.probe(video.getPath()).durationMs / 1000;
        assertTrue("the song covers " + merged.durationMs + " ms of a " + videoSeconds + " s video",
                merged.durationMs >= videoSeconds * 1000);
        // If the joined song were 26000 ms and the cut 2000 ms, copies is 13 and 13 × 2000 must
        // lie within 100 ms of 26000, which shows it is made of whole cuts.
        long copies = Math.round((double) merged.durationMs / cutMs);
        assertEquals("not whole copies of the cut", copies * cutMs, merged.durationMs, 100);

        // Delivers the picker's result to the player as its activity result, matched to the
        // request by pickerIntent.
        shadowOf(player).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        // Because the picker start was drained in openPicker, this returns the start the player
        // made in response to the result.
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(PreviewOriginalPlusSelectedAudioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(out.getPath(), next.getStringExtra("audioUri"));
        assertEquals(video.getPath(), next.getStringExtra("videoUri"));
    }

    @Test
    public void songFFmpegCantCutGivesToastAndCloses() throws IOException {
        // A text file with an .mp3 name, inserted straight into MediaStore with its own columns
        // instead of through Device.add, so the picker lists it although FFmpeg cannot read it.
        File bad = new File(TestMedia.folder("Music"), "bad.mp3");
        try (FileWriter w = new FileWriter(bad)) {
            w.write("not a song\n");
        }
        ContentValues values = new ContentValues();
        values.put("_data", bad.getPath());
        values.put("title", "bad");
        values.put("is_music", 1);
        // The stored duration of 10000 ms is set by hand, since this file has no real audio to
        // measure.
        values.put("duration", 10000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        VidMeGanaBdle_AudioActivity picker =
                openPicker(TestMedia.video(TestMedia.folder("Camera"), "clip.mp4", 3, true));
        // No thumbs are dragged; the cut service still runs on the bad file.
        select(picker.findViewById(R.id.recycler_allSongs), "bad", false);
        TestMedia.waitFor(picker::isFinishing);

        // The toast's opening words are checked; its message, shown on failure, is whatever came
        // last.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
                ShadowToast.getTextOfLatestToast().startsWith("There appears to be some issue with this file."));
        // Any result code other than OK passes, so the player is not told a song was chosen.
        assertNotEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void noMusicShowsTheErrorView() {
        // No songs are added, so the picker's list is empty and its error layout should be
        // visible.
        VidMeGanaBdle_AudioActivity picker =
                openPicker(TestMedia.video(TestMedia.folder("Camera"), "clip.mp4", 3, true));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.relative_layout_error).getVisibility());
    }
}
