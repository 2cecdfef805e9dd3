// Stands for the phone itself: puts its media store, scanner, metadata reader and player in place for a test.
package device;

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
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's media parts for a Robolectric test. Call {@link #install(Context)} in every
 * {@code @Before} (Robolectric forgets content providers and the player's media info between
 * tests). The scanner and metadata reader are shadows named in robolectric.properties
 * ({@link MediaScannerShadow}, {@link MediaMetadataRetrieverShadow}) and need no call.
 */
public final class Device {

    private static final Map<VideoView, MediaPlayer> PREPARED = new WeakHashMap<>();

    private Device() {
    }

    /** {@link #install(Context)} with the test's application. */
    public static void install() {
        install(RuntimeEnvironment.getApplication());
    }

    /**
     * Registers the media store ({@link MediaStoreProvider}, authority "media"), has
     * MediaPlayer.setDataSource accept what ffprobe reads (with its real duration) and refuse the
     * rest, mounts external storage, and forgets the paths scanned so far.
     */
    public static void install(Context context) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        // A call in the wrong state reports an error to the player's listener, as a phone does,
        // instead of going on as if the player were ready.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        synchronized (PREPARED) {
            PREPARED.clear();
        }
        // Robolectric runs no @Resetter of a shadow named in robolectric.properties.
        MediaScannerShadow.reset();
    }

    /**
     * Adds a real media file to the store as a phone's scanner would: a file with a video stream
     * goes to the videos, any other to the music (is_music 1). Values: _data, title (file name
     * without extension), _display_name, duration (ms, ffprobe), _size, bucket_display_name (its
     * folder's name), bucket_id, mime_type, date_added (now in s, above the newest row's),
     * date_modified, width/height for videos, artist/album from its tags if any (else artist
     * "&lt;unknown&gt;", album the folder's name). A file already in the store (same _data) is
     * brought up to date and keeps its row and date_added.
     *
     * @return the row uri, e.g. content://media/external/video/media/1
     * @throws IllegalArgumentException if the file is missing or is no media ffprobe can read
     */
    public static Uri add(Context context, File file) {
        return add(context, file, null);
    }

    /**
     * {@link #add(Context, File)}, then {@code extra} overrides or adds values (e.g. artist,
     * artist_id, album_id, genre_id, or a duration a phone would have got wrong).
     */
    public static Uri add(Context context, File file, ContentValues extra) {
        Probe.Info info;
        try {
            info = Probe.probe(file.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't add " + file + " to the media store: "
                    + e.getMessage(), e);
        }
        return store(context.getContentResolver(), file, info, extra);
    }

    /** The row for this path in videos or music, or null. */
    public static Uri find(Context context, String path) {
        return find(context.getContentResolver(), path);
    }

    static Uri find(ContentResolver resolver, String path) {
        for (Uri table : new Uri[]{MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}) {
            Cursor c = resolver.query(table, new String[]{"_id"}, "_data=?", new String[]{path}, "_id");
            if (c == null) {
                continue;
            }
            try {
                if (c.moveToFirst()) {
                    return ContentUris.withAppendedId(table, c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    /** Whether the media store is registered with this resolver ({@link #install} ran). */
    static boolean hasStore(ContentResolver resolver) {
        android.content.ContentProviderClient client =
                resolver.acquireContentProviderClient(MediaStoreProvider.AUTHORITY);
        if (client == null) {
            return false;
        }
        client.close();
        return true;
    }

    /** Inserts the file's row, or updates the row already there for its path. */
    static Uri store(ContentResolver resolver, File file, Probe.Info info, ContentValues extra) {
        if (!hasStore(resolver)) {
            throw new IllegalStateException("No media store: call device.Device.install() first"
                    + " (in @Before)");
        }
        String path = file.getAbsolutePath();
        Uri table = info.hasVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("duration", info.durationMs);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        if (info.hasVideo) {
            values.put("width", info.width);
            values.put("height", info.height);
        } else {
            values.put("is_music", 1);
        }
        if (info.tags.get("artist") != null) {
            values.put("artist", info.tags.get("artist"));
        }
        if (info.tags.get("album") != null) {
            values.put("album", info.tags.get("album"));
        }
        if (extra != null) {
            values.putAll(extra);
        }
        Uri existing = find(resolver, path);
        if (existing != null) {
            boolean sameKind = existing.toString().startsWith(table.toString() + "/");
            if (sameKind) {
                values.remove("_data");
                resolver.update(existing, values, null, null);
                return existing;
            }
            // It was music and is now a video (or back): a phone moves it; so does this.
            resolver.delete(existing, null, null);
        }
        return resolver.insert(table, values);
    }

    /**
     * The player's media info for a data source: the file's real duration if ffprobe reads it,
     * else setDataSource throws as on a phone (FileNotFoundException for a missing file,
     * IOException "setDataSourceFD failed." for one that is no media).
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        String path = pathOf(source);
        if (path == null) {
            return sneakyThrow(new IOException("setDataSource failed.: status=0x80000000 (" + source
                    + " is no file the stand-in can play)"));
        }
        try {
            Probe.Info info = Probe.probe(path);
            return new ShadowMediaPlayer.MediaInfo((int) Math.min(Integer.MAX_VALUE, info.durationMs), 0);
        } catch (FileNotFoundException e) {
            return sneakyThrow(new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)"));
        } catch (IOException e) {
            return sneakyThrow(new IOException("setDataSourceFD failed.: status=0x80000000 ("
                    + e.getMessage() + ")"));
        }
    }

    /**
     * The file a data source names: a plain path, a file:// uri, or a content://media uri of a
     * row in the store; null for anything else.
     */
    static String pathOf(String source) {
        if (source == null) {
            return null;
        }
        if (source.startsWith("/")) {
            return source;
        }
        Uri uri = Uri.parse(source);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme()) && MediaStoreProvider.AUTHORITY.equals(uri.getAuthority())) {
            try {
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(uri, new String[]{"_data"}, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            return c.getString(0);
                        }
                    } finally {
                        c.close();
                    }
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T, E extends Throwable> T sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }

    /**
     * Does what a phone's VideoView does once its video is prepared: builds a MediaPlayer on the
     * view's path (or uri), prepares it, makes the view's getDuration() answer the real duration
     * and calls the view's OnPreparedListener with that player. If the player refuses the file,
     * calls the view's OnErrorListener with (player, MEDIA_ERROR_UNKNOWN, 0) instead and
     * returns null. Call it on the main thread, after the activity has set its listeners.
     *
     * @return the prepared player (getDuration() is the file's duration in ms), or null
     */
    public static MediaPlayer prepare(VideoView view) {
        ShadowVideoView shadow = Shadow.extract(view);
        String source = shadow.getVideoPath() != null ? shadow.getVideoPath() : shadow.getVideoURIString();
        MediaPlayer player = new MediaPlayer();
        try {
            if (source == null) {
                throw new IOException("the VideoView has no video path or uri");
            }
            player.setDataSource(source);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            MediaPlayer.OnErrorListener errorListener = shadow.getOnErrorListener();
            if (errorListener != null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return null;
        }
        shadow.setDuration(player.getDuration());
        synchronized (PREPARED) {
            PREPARED.put(view, player);
        }
        MediaPlayer.OnPreparedListener preparedListener = shadow.getOnPreparedListener();
        if (preparedListener != null) {
            preparedListener.onPrepared(player);
        }
        return player;
    }

    /**
     * Does what a phone's VideoView does when its video plays to the end: its position becomes
     * the duration and its OnCompletionListener is called (with the player of {@link
     * #prepare(VideoView)}, if that ran).
     */
    public static void complete(VideoView view) {
        ShadowVideoView shadow = Shadow.extract(view);
        view.seekTo(view.getDuration());
        view.pause();
        MediaPlayer player;
        synchronized (PREPARED) {
            player = PREPARED.get(view);
        }
        MediaPlayer.OnCompletionListener listener = shadow.getOnCompletionListener();
        if (listener != null) {
            listener.onCompletion(player);
        }
    }
}
