/*
 * Drives the viewer activity through one file's whole life. A real 2-second mp4 is created and
 * added to the media store, and the activity is opened with its path. The test then checks
 * playback and pausing, and the share chooser, reading the shared content uri's bytes back. It
 * also checks the market intent from rate-us and delete with both dialog answers. Cancel is
 * answered before confirm, because confirm removes the file and its row and finishes the activity.
 */
package com.milero.audiobadle.outout;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import device.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the viewer plays the output, shares it through the FileProvider, rates, and deletes it after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers the media store that Device.add and Device.find below depend on; without it
        // add throws IllegalStateException.
        Device.install();
    }

    @Test
    public void playsSharesAndDeletesAfterConfirm() throws Exception {
        File video = TestMedia.video(TestMedia.folder("MileRoBadle"), "addAduiotoVideo1.mp4", 2, true);
        // Added straight to the store, so a row for the path exists and its removal on delete can
        // be checked with find.
        Device.add(app, video);
        ActivityController<VdAddMs_ViewVideoActivity> shown = Robolectric.buildActivity(VdAddMs_ViewVideoActivity.class,
                new Intent(app, VdAddMs_ViewVideoActivity.class).putExtra("path", video.getPath())).setup();
        VdAddMs_ViewVideoActivity viewer = shown.get();

        VideoView player = viewer.findViewById(R.id.videoplayer);
        // The shadow records the path the activity handed the player, which must be the path extra
        // unchanged.
        assertEquals(video.getPath(), shadowOf(player).getVideoPath());
        assertTrue(player.isPlaying());
        // A see-through screen over it (the share chooser) only pauses the video; it stays loaded.
        shown.pause().resume();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());

        viewer.findViewById(R.id.img_share).performClick();
        // Runs tasks queued on the main looper so the chooser start is recorded before it is read.
        idle();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The uri must come from the app's FileProvider authority rather than a file uri.
        assertEquals("com.milero.audiobadle.provider", stream.getAuthority());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reading through the ContentResolver proves the provider maps the uri back to the same
        // file; it is compared byte for byte at the end.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
        }
        assertArrayEquals(Files.readAllBytes(video.toPath()), bytes.toByteArray());

        // The handler is called directly, with no clicked view.
        viewer.onRateUs(null);
        Intent rate = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market", rate.getData().getScheme());

        // Cancelling must leave the file, its store row and the activity all in place.
        answerDelete(viewer, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(video.exists());
        assertNotNull(Device.find(app, video.getPath()));
        assertFalse(viewer.isFinishing());

        answerDelete(viewer, DialogInterface.BUTTON_POSITIVE);
        // The store's delete leaves files alone, so the file and the row are checked separately.
        assertFalse(video.exists());
        assertNull(Device.find(app, video.getPath()));
        assertTrue(viewer.isFinishing());
    }

    /** Taps delete, checks the confirm dialog and presses one of its buttons. */
    private static void answerDelete(VdAddMs_ViewVideoActivity viewer, int button) {
        viewer.findViewById(R.id.img_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The instanceof check guards the cast to the support AlertDialog, whose getButton presses
        // the chosen answer.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        // Lets the click's posted work run before the dialog's dismissal is checked.
        idle();
        assertFalse(dialog.isShowing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
