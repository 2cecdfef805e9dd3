// Stands for the phone's media metadata reader (MediaMetadataRetriever): answers from the real file via ffprobe/ffmpeg.
package device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ShadowMediaMetadataRetriever (named in robolectric.properties). The
 * constructor is the real one (its native setup is a no-op under Robolectric).
 *
 * <p>setDataSource reads the file with ffprobe and throws as a phone does when it can't:
 * IllegalArgumentException for a null path or a missing file, RuntimeException
 * ("setDataSource failed: status = 0x80000000") for a file that is no media. A path (the app) or
 * a FileDescriptor of an open file (Glide's video thumbnails; found through /proc/self/fd) are
 * understood.
 *
 * <p>extractMetadata answers METADATA_KEY_DURATION (ms, as a string) and HAS_AUDIO ("yes" or
 * null); null for any other key or without a source. getFrameAtTime() gives the first frame,
 * which ffmpeg extracts; null without video.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaMetadataRetrieverShadow {

    private String path;
    private Probe.Info info;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null) {
            throw new IllegalArgumentException("null path");
        }
        read(path);
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        String path = pathOf(fd);
        if (path == null) {
            info = null;
            throw new IllegalArgumentException("setDataSource failed: status = 0x80000000"
                    + " (the stand-in reads only a file it can find from its descriptor)");
        }
        read(path);
    }

    private void read(String path) {
        info = null;
        try {
            info = Probe.probe(path);
            this.path = path;
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(path + " does not exist");
        } catch (IOException e) {
            throw new RuntimeException("setDataSource failed: status = 0x80000000 (" + e.getMessage() + ")");
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        Probe.Info i = info;
        if (i == null) {
            return null;
        }
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(i.durationMs);
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return i.hasAudio ? "yes" : null;
            default:
                return null;
        }
    }

    /** The first frame, by ffmpeg into a PNG that BitmapFactory reads; null without video or on failure. */
    @Implementation
    protected Bitmap getFrameAtTime() {
        if (info == null || !info.hasVideo) {
            return null;
        }
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path,
                    "-frames:v", "1", "-f", "image2", "-c:v", "png", "-y", png.getAbsolutePath())
                    .redirectInput(new File("/dev/null"))
                    .redirectOutput(new File("/dev/null"))
                    .redirectError(new File("/dev/null"))
                    .start();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            if (process.exitValue() != 0 || png.length() == 0) {
                return null;
            }
            return BitmapFactory.decodeFile(png.getAbsolutePath());
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    @Implementation
    protected void release() {
        info = null;
    }

    /**
     * The file an open descriptor stands for, through /proc/self/fd; null if that can't be found.
     * The descriptor's number is read with sun.misc.Unsafe, as java.io is closed to reflection.
     */
    private static String pathOf(FileDescriptor fd) {
        if (fd == null || !fd.valid()) {
            return null;
        }
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Field fdField = FileDescriptor.class.getDeclaredField("fd");
            long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, fdField);
            int number = (Integer) unsafe.getClass().getMethod("getInt", Object.class, long.class)
                    .invoke(unsafe, fd, offset);
            File target = new File("/proc/self/fd/" + number).getCanonicalFile();
            return number >= 0 && target.isFile() ? target.getPath() : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
