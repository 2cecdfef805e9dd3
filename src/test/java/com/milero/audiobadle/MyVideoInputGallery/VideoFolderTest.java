/*
 * Robolectric tests of VidMeGanaBdle_VideoActivity opened on one bucket. The list must show the
 * bucket's videos newest first, with titles, m:ss durations and a Glide-loaded frame as thumbnail.
 * A tap must start the player with the video's absolute path and the search icon must start
 * SearchVideoActivity, while a video under one second must raise an alert dialog and start
 * nothing. open builds the activity with the bucket name extra, and assertRow checks one row's
 * title and duration.
 */
package com.milero.audiobadle.MyVideoInputGallery;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.milero.audiobadle.Activity.VidMeGanaBdle_PlayerActivity;
import com.milero.audiobadle.R;
import com.milero.audiobadle.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: a folder's videos, newest first; a tap opens the player; the search icon opens the search. */
@RunWith(RobolectricTestRunner.class)
public class VideoFolderTest {

    @Before
    public void setUp() {
        // Runs before each test adds its videos through Device.
        device.Device.install();
    }

    @Test
    public void folderListsItsVideosNewestFirstAndATapOpensThePlayer() {
        // The videos are made and added in the order first, second, third, and the list is
        // expected in reverse, so the last one made is the newest.
        File dir = TestMedia.folder("Holiday");
        File first = TestMedia.video(dir, "first.mp4", 2, true);
        // This one has no sound track, and the list is still expected to show it.
        File second = TestMedia.video(dir, "second.mp4", 3, false);
        File third = TestMedia.video(dir, "third.mp4", 4, true);
        for (File f : new File[]{first, second, third}) {
            device.Device.add(RuntimeEnvironment.getApplication(), f);
        }

        VidMeGanaBdle_VideoActivity activity = open("Holiday");
        RecyclerView rv = activity.findViewById(R.id.rv_video);
        assertEquals(3, rv.getAdapter().getItemCount());
        // A 4 s video shows as "0:04": minutes without a leading zero, seconds with two digits.
        assertRow(rv, 0, "third.mp4", "0:04");
        assertRow(rv, 1, "second.mp4", "0:03");
        assertRow(rv, 2, "first.mp4", "0:02");
        // The thumbnail: a frame of the video that Glide loads (270 px wide, as the adapter asks) in
        // place of the gallery placeholder.
        ImageView thumbnail = TestMedia.row(rv, 0).findViewById(R.id.image);
        // Glide loads off the main thread, so the test runs the looper until the placeholder gives
        // way to a GlideBitmapDrawable.
        TestMedia.waitFor(() -> thumbnail.getDrawable() instanceof GlideBitmapDrawable);
        assertEquals(270, thumbnail.getDrawable().getIntrinsicWidth());

        TestMedia.tap(rv, 1);
        // Taken from the application's list of starts; the tap on position 1 must open
        // "second.mp4".
        Intent player = TestMedia.nextActivity();
        assertEquals(VidMeGanaBdle_PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(second.getAbsolutePath(), player.getStringExtra("path"));

        // The search icon must start the search screen; no extras are checked.
        activity.findViewById(R.id.img_search).performClick();
        assertEquals(SearchVideoActivity.class.getName(), TestMedia.nextActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoUnderOneSecondGivesTheDialogAndOpensNothing() {
        File dir = TestMedia.folder("Short");
        // A 0.5 s video, just under the one-second limit.
        device.Device.add(RuntimeEnvironment.getApplication(), TestMedia.video(dir, "blink.mp4", 0.5, true));

        RecyclerView rv = open("Short").findViewById(R.id.rv_video);
        TestMedia.tap(rv, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The alert's message must match this text exactly.
        assertEquals("Video should be more than 1 second.", shadowOf(dialog).getMessage().toString());
        // Null means the tap recorded no activity start at all.
        assertNull(TestMedia.nextActivity());
    }

    /**
     * The bucket name travels in the vidmeganabdle_bucketName extra, and the activity lists only
     * that folder's videos.
     */
    private static VidMeGanaBdle_VideoActivity open(String bucket) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VidMeGanaBdle_VideoActivity.class)
                .putExtra("vidmeganabdle_bucketName", bucket);
        return Robolectric.buildActivity(VidMeGanaBdle_VideoActivity.class, intent).setup().get();
    }

    private static void assertRow(RecyclerView rv, int position, String title, String duration) {
        // TestMedia.row runs the looper briefly and fails if the position has no laid-out holder.
        View row = TestMedia.row(rv, position);
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(duration, ((TextView) row.findViewById(R.id.duration)).getText().toString());
    }
}
