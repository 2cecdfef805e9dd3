// The start command: runs the app in Robolectric, which stands in for the phone here.
package device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.milero.audiobadle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Fills the media store stand-in with the videos and songs under the folder that -Dmedia names
 * (each file's folder is its bucket), grants the storage permissions as the user would, starts
 * the activity that the manifest names as the launcher and prints the folders it lists. Run as
 * README.md says: mvn test -Dtest=AppStart -Dmedia=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install();
        String media = System.getProperty("media");
        if (media == null) {
            throw new IllegalArgumentException("name the media folder: -Dmedia=FOLDER");
        }
        addAll(app, new File(media));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        ListView folders = activity.findViewById(R.id.list_folders);
        System.out.println(activity.getTitle() + " lists " + folders.getCount() + " video folder(s):");
        for (int i = 0; i < folders.getCount(); i++) {
            System.out.println("  " + folders.getItemAtPosition(i));
        }
    }

    private static void addAll(Application app, File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                addAll(app, child);
            }
        } else {
            try {
                Device.add(app, file);
                System.out.println("added " + file);
            } catch (IllegalArgumentException notMedia) {
                System.out.println("left out " + file + ": " + notMedia.getMessage());
            }
        }
    }
}
