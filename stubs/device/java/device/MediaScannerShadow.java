// Stands for the phone's media scanner (MediaScannerConnection.scanFile): puts scanned media files into the media store.
package device;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Replaces Robolectric's ShadowMediaScannerConnection (named in robolectric.properties).
 * {@code scanFile} does a phone's scan of each path, at once on the calling thread, then calls the
 * listener with (path, uri):
 * <ul>
 *   <li>a video or audio file ffprobe reads, outside hidden folders: added to the store through
 *       the context's ContentResolver ({@link Device#store}); if a row for its _data is there
 *       already it is brought up to date and kept; uri = the row;
 *   <li>a file in a hidden folder (a path segment starting with '.', e.g. MileRoBadle/.temp),
 *       or that is not media (ffprobe can't read it, or no audio/video stream): left out, uri =
 *       null;
 *   <li>a path with no file: its stale row, if any, is removed; uri = null.
 * </ul>
 * The listener is called before scanFile returns (a phone calls it later, on another thread).
 * The media store must be installed ({@link Device#install}); without it nothing is added.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {

    private static final List<String> SCANNED = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            OnScanCompletedListener callback) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            SCANNED.add(path);
            Uri uri = scan(context, path);
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    /** Scans one path as described above; the row uri or null. */
    static Uri scan(Context context, String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path).getAbsoluteFile();
        ContentResolver resolver = context.getContentResolver();
        if (!Device.hasStore(resolver)) {
            // No media store registered (Device.install not called): a scan that finds nothing.
            return null;
        }
        try {
            if (!file.exists()) {
                removeRows(resolver, file.getPath());
                return null;
            }
            if (!file.isFile() || isHidden(file)) {
                return null;
            }
            Probe.Info info;
            try {
                info = Probe.probe(file.getPath());
            } catch (IOException notMedia) {
                return null;
            }
            return Device.store(resolver, file, info, null);
        } catch (RuntimeException e) {
            // A phone's scanner fails quietly: the listener gets no uri.
            System.err.println("media scanner stand-in: " + path + ": " + e);
            return null;
        }
    }

    private static void removeRows(ContentResolver resolver, String path) {
        for (Uri table : new Uri[]{MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}) {
            resolver.delete(table, "_data=?", new String[]{path});
        }
    }

    /**
     * Whether a folder on the way to the file, or the file itself, is hidden (its name starts
     * with '.'). Below external storage only the part under it counts.
     */
    static boolean isHidden(File file) {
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

    /** Every path given to scanFile since the last {@link Device#install}, in order. */
    public static List<String> getScannedPaths() {
        synchronized (SCANNED) {
            return new ArrayList<>(SCANNED);
        }
    }

    /** Forgets the scanned paths (Robolectric does not call it for a custom shadow; install does). */
    @Resetter
    public static void reset() {
        SCANNED.clear();
    }
}
