// Stands for the phone's media metadata reader (MediaMetadataRetriever): answers from the real file via ffprobe/ffmpeg.
package device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ShadowMediaMetadataRetriever (named in robolectric.properties). The
 * constructor is the real one (its native setup is a no-op under Robolectric).
 *
 * <p>setDataSource reads the file with ffprobe and throws as a phone does when it can't:
 * IllegalArgumentException for a null path or a missing file, RuntimeException
 * ("setDataSource failed: status = 0x80000000") for a file that is no media. A path, a file://
 * uri, a content://media row uri or a FileDescriptor of an open file (found through
 * /proc/self/fd) are understood.
 *
 * <p>extractMetadata answers METADATA_KEY_DURATION (ms, as a string), HAS_AUDIO and HAS_VIDEO
 * ("yes" or null), VIDEO_WIDTH, VIDEO_HEIGHT and VIDEO_ROTATION ("0") for a video, MIMETYPE, and
 * TITLE / ARTIST / ALBUM when the file has such tags; null for anything else or without a source.
 * getFrameAtTime and getScaledFrameAtTime give a real frame that ffmpeg extracts, null without
 * video.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaMetadataRetrieverShadow {

    private Probe.Info info;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null) {
            throw new IllegalArgumentException("null path");
        }
        String file = Device.pathOf(path);
        if (file == null) {
            info = null;
            throw new IllegalArgumentException("setDataSource failed: status = 0x80000000 (" + path + ")");
        }
        read(file);
    }

    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) {
        setDataSource(uri);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("null uri");
        }
        setDataSource(uri.toString());
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        String path = pathOf(fd);
        if (path == null || offset != 0) {
            info = null;
            throw new IllegalArgumentException("setDataSource failed: status = 0x80000000"
                    + " (the stand-in reads only a whole file it can find from its descriptor)");
        }
        read(path);
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        setDataSource(fd, 0, 0x7ffffffffffffffL);
    }

    @Implementation
    protected void setDataSource(MediaDataSource dataSource) {
        info = null;
        throw new IllegalArgumentException("setDataSource failed: status = 0x80000000"
                + " (the stand-in reads files only)");
    }

    private void read(String path) {
        info = null;
        try {
            info = Probe.probe(path);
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
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return i.hasVideo ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return i.hasVideo ? String.valueOf(i.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return i.hasVideo ? String.valueOf(i.height) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return i.hasVideo ? "0" : null;
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return mimeType(i);
            case MediaMetadataRetriever.METADATA_KEY_TITLE:
                return i.tags.get("title");
            case MediaMetadataRetriever.METADATA_KEY_ARTIST:
                return i.tags.get("artist");
            case MediaMetadataRetriever.METADATA_KEY_ALBUM:
                return i.tags.get("album");
            default:
                return null;
        }
    }

    private static String mimeType(Probe.Info i) {
        String name = new File(i.path).getName();
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MediaStoreProvider.mimeType(extension, i.hasVideo
                ? MediaStoreProvider.MEDIA_TYPE_VIDEO : MediaStoreProvider.MEDIA_TYPE_AUDIO);
        if (mime == null && i.formatName.startsWith("mov,mp4")) {
            mime = i.hasVideo ? "video/mp4" : "audio/mp4";
        }
        return mime;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Probe.Info i = info;
        if (i == null || !i.hasVideo) {
            return null;
        }
        Bitmap frame = frame(i.path, Math.max(0, timeUs));
        if (frame == null && timeUs > 0) {
            frame = frame(i.path, 0);
        }
        return frame;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return getFrameAtTime(timeUs, option);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null || dstWidth <= 0 || dstHeight <= 0) {
            return frame;
        }
        // Keeps the aspect ratio within dstWidth x dstHeight, as a phone does.
        float scale = Math.min(dstWidth / (float) frame.getWidth(), dstHeight / (float) frame.getHeight());
        int w = Math.max(1, Math.round(frame.getWidth() * scale));
        int h = Math.max(1, Math.round(frame.getHeight() * scale));
        return Bitmap.createScaledBitmap(frame, w, h, true);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return null;
    }

    @Implementation
    protected void release() {
        info = null;
    }

    /** One frame at that time, by ffmpeg into a PNG that BitmapFactory reads; null on failure. */
    private static Bitmap frame(String path, long timeUs) {
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            String seconds = String.format(Locale.ROOT, "%.6f", timeUs / 1_000_000.0);
            Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", seconds, "-i", path,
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

    /**
     * The file an open descriptor stands for, through /proc/self/fd; null if that can't be found.
     * The descriptor's number is read with sun.misc.Unsafe, as java.io is closed to reflection.
     */
    static String pathOf(FileDescriptor fd) {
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
            if (number < 0) {
                return null;
            }
            File target = new File("/proc/self/fd/" + number).getCanonicalFile();
            return target.isFile() ? target.getPath() : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
