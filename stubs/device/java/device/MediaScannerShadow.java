// Stands for the phone's media scanner (MediaScannerConnection.scanFile): puts scanned media files into the media store.
package device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ShadowMediaScannerConnection (named in robolectric.properties).
 * {@code scanFile} does a phone's scan of each path, at once on the calling thread, then calls the
 * listener with (path, uri):
 * <ul>
 *   <li>a video or audio file ffprobe reads, outside hidden folders: added to the store through
 *       the context's ContentResolver ({@link Device#store}); if a row for its _data is there
 *       already it is brought up to date and kept; uri = the row;
 *   <li>anything else (no file, a file in a hidden folder such as MileRoBadle/.temp, or a file
 *       that is no media): left out, uri = null.
 * </ul>
 * The listener is called before scanFile returns (a phone calls it later, on another thread).
 * The media store must be installed ({@link Device#install}); without it nothing is added.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = scan(context, path);
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    /** Scans one path as described above; the row uri or null. */
    private static Uri scan(Context context, String path) {
        File file = new File(path).getAbsoluteFile();
        if (!file.isFile() || isHidden(file)) {
            return null;
        }
        try {
            return Device.store(context, file, Probe.probe(file.getPath()));
        } catch (IOException notMedia) {
            return null;
        } catch (RuntimeException e) {
            // A phone's scanner fails quietly: the listener gets no uri.
            System.err.println("media scanner stand-in: " + path + ": " + e);
            return null;
        }
    }

    /**
     * Whether a folder on the way to the file, or the file itself, is hidden (its name starts
     * with '.'). Below external storage only the part under it counts.
     */
    private static boolean isHidden(File file) {
        String path = file.toPath().normalize().toString();
        String root = Environment.getExternalStorageDirectory().getAbsoluteFile().toPath().normalize().toString();
        if (path.startsWith(root + File.separator)) {
            path = path.substring(root.length() + 1);
        }
        for (String segment : path.split(File.separator)) {
            if (segment.startsWith(".")) {
                return true;
            }
        }
        return false;
    }
}
