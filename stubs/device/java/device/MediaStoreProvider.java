// Stands for the phone's media store (MediaProvider, authority "media"): videos and music on SQLite.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The media store as a phone keeps it: one table {@code files} with a {@code media_type} per row
 * (2 audio, 3 video, as MediaStore.Files.FileColumns), seen through the uris
 * <ul>
 *   <li>content://media/external/video/media[/id] (media_type 3),
 *   <li>content://media/external/audio/media[/id] (media_type 2),
 *   <li>content://media/external/audio/genres/&lt;genre id&gt;/members (audio rows whose genre_id
 *       is that id).
 * </ul>
 * Any volume name stands for the one external volume ("external", "external_primary"...).
 *
 * <p>query(), update() and delete() honour the caller's projection, selection, selection args and
 * sort order as they are (MediaStore.Audio.Media.DEFAULT_SORT_ORDER is "title_key", a column
 * here). The uri's own conditions take their values as parameters and come first.
 *
 * <p>insert() returns the row uri. It fills what the caller leaves out from _data: display name,
 * title (file name without extension), title_key, bucket_display_name (its folder), for audio
 * is_music 1, artist "&lt;unknown&gt;", album (its folder), artist_id and album_id; and date_added
 * = now in seconds, but always above the newest row's, so the order of adding is the order of
 * date_added.
 *
 * <p>Deleting a row leaves the file alone (the app deletes its files itself).
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int MEDIA_TYPE_AUDIO = 2;
    private static final int MEDIA_TYPE_VIDEO = 3;

    private static final int VIDEO = 1;
    private static final int VIDEO_ID = 2;
    private static final int AUDIO = 3;
    private static final int AUDIO_ID = 4;
    private static final int GENRE_MEMBERS = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "*/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
    }

    private static final String COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "media_type INTEGER NOT NULL,"
                    + "_data TEXT,"
                    + "_display_name TEXT,"
                    + "title TEXT,"
                    + "title_key TEXT,"
                    + "_size INTEGER,"
                    + "duration INTEGER,"
                    + "date_added INTEGER,"
                    + "bucket_display_name TEXT,"
                    + "artist TEXT,"
                    + "artist_id INTEGER,"
                    + "album TEXT,"
                    + "album_id INTEGER,"
                    + "genre_id INTEGER,"
                    + "is_music INTEGER NOT NULL DEFAULT 0";

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "external.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Helper helper;

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    /**
     * The rows of {@code files} the uri points at (its media type, and its row id or genre) and
     * the caller's selection (as it is); the uri's values go into args, then the caller's.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = "media_type=?";
        args.add(String.valueOf(match == VIDEO || match == VIDEO_ID ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_AUDIO));
        if (match == VIDEO_ID || match == AUDIO_ID) {
            where += " AND _id=?";
            args.add(uri.getLastPathSegment());
        } else if (match == GENRE_MEMBERS) {
            where += " AND genre_id=?";
            args.add(uri.getPathSegments().get(3));
        }
        if (selection != null && !selection.trim().isEmpty()) {
            where += " AND (" + selection + ")";
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return helper.getReadableDatabase().query("files", projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        return (match == VIDEO_ID || match == AUDIO_ID ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + (match == VIDEO || match == VIDEO_ID ? "video" : "audio");
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        int match = MATCHER.match(uri);
        if (match != VIDEO && match != AUDIO) {
            throw new UnsupportedOperationException("Can't insert into " + uri);
        }
        ContentValues values = given == null ? new ContentValues() : new ContentValues(given);
        values.put("media_type", match == VIDEO ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_AUDIO);
        fillDefaults(values, match == AUDIO);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        db.beginTransaction();
        try {
            if (!values.containsKey("date_added")) {
                values.put("date_added", nextDateAdded(db));
            }
            id = db.insertOrThrow("files", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return helper.getWritableDatabase().update("files", values, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return helper.getWritableDatabase().delete("files", where, args.toArray(new String[0]));
    }

    /** Now in seconds, but above every date_added already in the store. */
    private static long nextDateAdded(SQLiteDatabase db) {
        long now = System.currentTimeMillis() / 1000;
        try (Cursor c = db.rawQuery("SELECT MAX(date_added) FROM files", null)) {
            return c.moveToFirst() && !c.isNull(0) ? Math.max(now, c.getLong(0) + 1) : now;
        }
    }

    /** Fills what a phone's media store derives from the file's path. */
    private static void fillDefaults(ContentValues values, boolean audio) {
        String data = values.getAsString("_data");
        if (data != null) {
            File file = new File(data).getAbsoluteFile();
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            putIfAbsent(values, "_display_name", name);
            putIfAbsent(values, "title", dot > 0 ? name.substring(0, dot) : name);
            if (file.getParentFile() != null) {
                putIfAbsent(values, "bucket_display_name", file.getParentFile().getName());
            }
        }
        putIfAbsent(values, "title_key", key(values.getAsString("title")));
        if (audio) {
            putIfAbsent(values, "is_music", 1);
            putIfAbsent(values, "artist", "<unknown>");
            putIfAbsent(values, "album", values.getAsString("bucket_display_name"));
            putIfAbsent(values, "artist_id", positiveId(values.getAsString("artist")));
            putIfAbsent(values, "album_id", positiveId(values.getAsString("album")));
        }
    }

    /** Puts the value as text; the INTEGER columns store numbers as numbers. */
    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (!values.containsKey(key)) {
            values.put(key, value == null ? null : value.toString());
        }
    }

    private static long positiveId(String name) {
        return (name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL) + 1;
    }

    /** A sort key in the manner of MediaStore.Audio.keyFor: case and a leading article ignored. */
    private static String key(String name) {
        if (name == null) {
            return null;
        }
        String k = name.trim().toLowerCase(Locale.ROOT);
        for (String article : new String[]{"the ", "an ", "a "}) {
            if (k.startsWith(article)) {
                return k.substring(article.length()).trim();
            }
        }
        return k;
    }
}
