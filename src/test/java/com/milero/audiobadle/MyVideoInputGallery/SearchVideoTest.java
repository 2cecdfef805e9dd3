/*
 * Robolectric test of SearchVideoActivity: three videos are added to the device's media store, and
 * text typed into the query field narrows the list by title. Counts and the error view are checked
 * straight after setText without waiting, so filtering has to finish on the call itself. A tap on
 * the one remaining row must start the player with that video's absolute path. title reads a row's
 * title through TestMedia.row.
 */
package com.milero.audiobadle.MyVideoInputGallery;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milero.audiobadle.Activity.VidMeGanaBdle_PlayerActivity;
import com.milero.audiobadle.R;
import com.milero.audiobadle.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: typed text narrows the phone's videos by title; a tap opens the player. */
@RunWith(RobolectricTestRunner.class)
public class SearchVideoTest {

    @Before
    public void setUp() {
        // Runs before the test adds its videos through Device.
        device.Device.install();
    }

    @Test
    public void typedTextNarrowsTheVideosAndATapOpensThePlayer() {
        // Three 2 s videos with sound; two titles share "beach" and one holds "rest" in its
        // middle.
        File dir = TestMedia.folder("Camera");
        File beach = TestMedia.video(dir, "beach.mp4", 2, true);
        File party = TestMedia.video(dir, "beach_party.mp4", 2, true);
        File forest = TestMedia.video(dir, "forest.mp4", 2, true);
        for (File f : new File[]{beach, party, forest}) {
            device.Device.add(RuntimeEnvironment.getApplication(), f);
        }

        SearchVideoActivity activity = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        EditText query = activity.findViewById(R.id.edit_query);
        RecyclerView list = activity.findViewById(R.id.recycler_allSongs);
        View error = activity.findViewById(R.id.relative_layout_error);
        // Before any text, every added video is listed.
        assertEquals(3, list.getAdapter().getItemCount());

        query.setText("beach");
        assertEquals(2, list.getAdapter().getItemCount());
        // The longer title comes first among the two matches; the test fixes this order.
        assertEquals("beach_party.mp4", title(list, 0));
        assertEquals("beach.mp4", title(list, 1));
        assertEquals(View.GONE, error.getVisibility());

        query.setText("mountain");
        // With no match the list is empty and the error layout becomes visible; it must hide again
        // once rows return.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, error.getVisibility());

        // "rest" matches only forest.mp4 and sits inside the word, so matching is by substring,
        // not by prefix.
        query.setText("rest");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, error.getVisibility());
        // The tap is sent as touch events through the RecyclerView rather than performClick, so
        // the screen's touch listener handles it.
        TestMedia.tap(list, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VidMeGanaBdle_PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(forest.getAbsolutePath(), player.getStringExtra("path"));
    }

    private static String title(RecyclerView list, int position) {
        // TestMedia.row runs the looper briefly and fails if the position has no laid-out holder.
        return ((TextView) TestMedia.row(list, position).findViewById(R.id.title)).getText().toString();
    }
}
