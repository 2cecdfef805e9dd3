/*
 * Robolectric tests of the launcher screen, VidMeGanaBdle_MainActivity. launch resolves the
 * MAIN/LAUNCHER activity from the manifest and starts it the way a phone would. items idles the
 * main looper and then reads the folder list. click builds a row from the adapter and taps it. The
 * first test grants storage access first, then follows the folder and "My Studio" intents. The
 * second launches without access, expects a permission request and an empty list, then grants
 * access and feeds the result back.
 */
package com.milero.audiobadle.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milero.audiobadle.MyVideoInputGallery.VidMeGanaBdle_VideoActivity;
import com.milero.audiobadle.R;
import com.milero.audiobadle.TestMedia;
import com.milero.audiobadle.outout.VdAddMs_OutputActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher lists the video folders; a folder opens its videos; "My Studio" opens the outputs. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Asked for in this order; the second test compares the request to this array element by
     * element, so the order matters.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before any media is made or added in either test.
        device.Device.install();
    }

    @Test
    public void listsTheVideoFoldersAndOpensThemAndMyStudio() {
        File camera = TestMedia.folder("Camera");
        File clip = TestMedia.video(camera, "clip.mp4", 2, true);
        File later = TestMedia.video(camera, "later.mp4", 2, false);
        File movie = TestMedia.video(TestMedia.folder("Movies"), "movie.mp4", 2, true);
        // The song sits in its own folder; it is added like the videos, but Music must still not
        // appear among the folders.
        File song = TestMedia.song(TestMedia.folder("Music"), "song.mp3", 2, 660);
        for (File f : new File[]{clip, later, movie, song}) {
            device.Device.add(app, f);
        }
        // Granted before the launch, so the launcher can list the folders without asking.
        shadowOf(app).grantPermissions(STORAGE);

        Activity launcher = launch();
        ListView folders = launcher.findViewById(R.id.list_folders);
        // Exactly two folders, Camera then Movies, each holding at least one video.
        assertEquals(Arrays.asList("Camera", "Movies"), items(folders));

        click(folders, 0);
        Intent videos = shadowOf(launcher).getNextStartedActivity();
        assertEquals(VidMeGanaBdle_VideoActivity.class.getName(), videos.getComponent().getClassName());
        assertEquals("Camera", videos.getStringExtra("vidmeganabdle_bucketName"));
        // The folder screen is built from the exact intent the launcher sent, so it relies only on
        // the extras the launcher put in.
        Activity folder = Robolectric.buildActivity(VidMeGanaBdle_VideoActivity.class, videos).setup().get();
        RecyclerView rv = folder.findViewById(R.id.rv_video);
        assertEquals(2, rv.getAdapter().getItemCount());
        // later.mp4 is row 0 though it was made after clip.mp4; the rows follow the folder
        // screen's own order, not the order the files were made in.
        assertEquals("later.mp4", ((TextView) TestMedia.row(rv, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("clip.mp4", ((TextView) TestMedia.row(rv, 1).findViewById(R.id.title)).getText().toString());

        launcher.findViewById(R.id.btn_my_studio).performClick();
        Intent studio = shadowOf(launcher).getNextStartedActivity();
        assertEquals(VdAddMs_OutputActivity.class.getName(), studio.getComponent().getClassName());
        // MileRoBadle is the folder the output files are written to, as the other tests' output
        // paths show.
        assertEquals("MileRoBadle", studio.getStringExtra("bucketName"));
    }

    @Test
    public void withoutStoragePermissionItAsksAndListsOnlyOnceGranted() {
        // No permission is granted here, so the launcher has to ask.
        device.Device.add(app, TestMedia.video(TestMedia.folder("Camera"), "clip.mp4", 2, true));

        Activity launcher = launch();
        ListView folders = launcher.findViewById(R.id.list_folders);
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Until access is granted the list stays empty.
        assertEquals(0, folders.getCount());

        // The grant is applied before the callback runs, so any permission check the activity
        // makes inside the callback sees it as granted.
        shadowOf(app).grantPermissions(STORAGE);
        launcher.onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("Camera"), items(folders));
    }

    /** The activity the manifest names as MAIN/LAUNCHER, started as the phone's launcher would. */
    private Activity launch() {
        // Resolving through the package manager checks the manifest entry as well: if another
        // activity became the launcher, this would fail.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity", info);
        assertEquals(VidMeGanaBdle_MainActivity.class.getName(), info.activityInfo.name);
        // Makes the intent explicit, pointing at the activity that was resolved.
        intent.setClassName(app, info.activityInfo.name);
        return Robolectric.buildActivity(VidMeGanaBdle_MainActivity.class, intent).setup().get();
    }

    private static List<Object> items(ListView list) {
        // Runs the work queued on the main thread first, so the list holds what the launcher
        // loaded.
        shadowOf(Looper.getMainLooper()).idle();
        Object[] items = new Object[list.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getItemAtPosition(i);
        }
        return Arrays.asList(items);
    }

    private static void click(ListView list, int position) {
        // A real row view and its id are passed in, as a tap on a laid-out list would pass them.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
