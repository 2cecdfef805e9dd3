// Stands for the phone itself: puts its media store, scanner, metadata reader and player in place for a test.
package device;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.VideoView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's media parts for a Robolectric test. Call {@link #install()} in every {@code @Before}
 * (Robolectric forgets content providers and the player's media info between tests). The scanner
 * and metadata reader are shadows named in robolectric.properties ({@link MediaScannerShadow},
 * {@link MediaMetadataRetrieverShadow}) and need no call.
 */
public final class Device {

    private Device() {
    }

    /**
     * Registers the media store ({@link MediaStoreProvider}, authority "media"), has
     * MediaPlayer.setDataSource accept what ffprobe reads (with its real duration) and refuse the
     * rest, and mounts external storage.
     */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        // A call in the wrong state reports an error to the player's listener, as a phone does,
        // instead of going on as if the player were ready.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /**
     * Adds a real media file to the store as a phone's scanner would: a file with a video stream
     * goes to the videos, any other to the music. Values: _data, duration (ms, ffprobe), _size,
     * artist/album from its tags if any; the store fills in the rest ({@link MediaStoreProvider}).
     * A file already in the store (same _data) is brought up to date and keeps its row and
     * date_added.
     *
     * @return the row uri, e.g. content://media/external/video/media/1
     * @throws IllegalArgumentException if the file is missing or is no media ffprobe can read
     */
    public static Uri add(Context context, File file) {
        try {
            return store(context, file, Probe.probe(file.getAbsolutePath()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't add " + file + " to the media store: "
                    + e.getMessage(), e);
        }
    }

    /** The row for this path in videos or music, or null. */
    public static Uri find(Context context, String path) {
        for (Uri table : new Uri[]{MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}) {
            try (Cursor c = context.getContentResolver().query(table, new String[]{"_id"}, "_data=?",
                    new String[]{path}, null)) {
                if (c != null && c.moveToFirst()) {
                    return ContentUris.withAppendedId(table, c.getLong(0));
                }
            }
        }
        return null;
    }

    /** Inserts the file's row, or updates the row already there for its path. */
    static Uri store(Context context, File file, Probe.Info info) {
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient(MediaStoreProvider.AUTHORITY);
        if (client == null) {
            throw new IllegalStateException("No media store: call device.Device.install() first"
                    + " (in @Before)");
        }
        client.close();
        String path = file.getAbsolutePath();
        Uri table = info.hasVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("duration", info.durationMs);
        values.put("_size", file.length());
        if (info.tags.get("artist") != null) {
            values.put("artist", info.tags.get("artist"));
        }
        if (info.tags.get("album") != null) {
            values.put("album", info.tags.get("album"));
        }
        Uri existing = find(context, path);
        if (existing != null) {
            resolver.update(existing, values, null, null);
            return existing;
        }
        values.put("_data", path);
        return resolver.insert(table, values);
    }

    /**
     * The player's media info for a file path: its real duration if ffprobe reads it, else
     * setDataSource throws as on a phone (FileNotFoundException for a missing file, IOException
     * "setDataSourceFD failed." for one that is no media).
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        String path = ReflectionHelpers.getField(dataSource, "dataSource");
        try {
            return new ShadowMediaPlayer.MediaInfo((int) Math.min(Integer.MAX_VALUE, Probe.probe(path).durationMs), 0);
        } catch (FileNotFoundException e) {
            return sneakyThrow(new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)"));
        } catch (IOException e) {
            return sneakyThrow(new IOException("setDataSourceFD failed.: status=0x80000000 ("
                    + e.getMessage() + ")"));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T, E extends Throwable> T sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }

    /**
     * Does what a phone's VideoView does once its video is prepared: builds a MediaPlayer on the
     * view's path, prepares it, makes the view's getDuration() answer the real duration and calls
     * the view's OnPreparedListener with that player. If the player refuses the file, calls the
     * view's OnErrorListener with (player, MEDIA_ERROR_UNKNOWN, 0) instead and returns null. Call
     * it on the main thread, after the activity has set its listeners.
     *
     * @return the prepared player (getDuration() is the file's duration in ms), or null
     */
    public static MediaPlayer prepare(VideoView view) {
        ShadowVideoView shadow = Shadow.extract(view);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(shadow.getVideoPath());
            player.prepare();
        } catch (IOException | RuntimeException e) {
            MediaPlayer.OnErrorListener errorListener = shadow.getOnErrorListener();
            if (errorListener != null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return null;
        }
        shadow.setDuration(player.getDuration());
        MediaPlayer.OnPreparedListener preparedListener = shadow.getOnPreparedListener();
        if (preparedListener != null) {
            preparedListener.onPrepared(player);
        }
        return player;
    }
}
