/*
 * Robolectric tests for the output list screen, each working on real mp4 files. Each test writes
 * files into MileRoBadle and scans them, so the media store holds their rows. It then opens the
 * output activity for that bucket and inspects its RecyclerView. The first test checks the list
 * order and the viewer intent a tap sends. The second checks that a half-second clip gets a dialog
 * instead of the viewer.
 */
package com.milero.audiobadle.outout;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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

/** Job 10: My Studio lists the scanned outputs in MileRoBadle/, newest first; a tap opens the viewer. */
@RunWith(RobolectricTestRunner.class)
public class MyStudioTest {

    @Before
    public void setUp() {
        device.Device.install();
    }

    @Test
    public void listsTheOutputsNewestFirstAndATapOpensTheViewer() {
        File older = output("addAduiotoVideo1000.mp4", 2);
        // Scanned second, so the store gives it a date_added above the older file's even within
        // the same second; that is what makes it the newest.
        File newer = output("addAduiotoVideo2000.mp4", 3);

        VdAddMs_OutputActivity activity = open();
        RecyclerView rv = activity.findViewById(R.id.rv_video);
        // Only these two outputs are in the bucket, so the count is exactly two.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(newer.getName(), title(rv, 0));
        assertEquals(older.getName(), title(rv, 1));

        // Position 1 is the older file, because the list is newest first.
        TestMedia.tap(rv, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(VdAddMs_ViewVideoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), viewer.getStringExtra("path"));
    }

    @Test
    public void anOutputUnderOneSecondGivesTheDialog() {
        // Half a second is under the one-second minimum the dialog message states.
        output("addAduiotoVideo3000.mp4", 0.5);

        VdAddMs_OutputActivity activity = open();
        TestMedia.tap((RecyclerView) activity.findViewById(R.id.rv_video), 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Video should be more than 1 second.", shadowOf(dialog).getMessage().toString());
        // Null here means the tap started no viewer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A job's result: an mp4 written to MileRoBadle/ and scanned, as the app's screens do. */
    private static File output(String name, double seconds) {
        File file = TestMedia.video(TestMedia.folder("MileRoBadle"), name, seconds, true);
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{file.getAbsolutePath()}, null, null);
        return file;
    }

    private static VdAddMs_OutputActivity open() {
        // The bucketName extra picks the folder whose outputs the screen lists.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VdAddMs_OutputActivity.class)
                .putExtra("bucketName", "MileRoBadle");
        return Robolectric.buildActivity(VdAddMs_OutputActivity.class, intent).setup().get();
    }

    private static String title(RecyclerView rv, int position) {
        return ((TextView) TestMedia.row(rv, position).findViewById(R.id.title)).getText().toString();
    }
}
