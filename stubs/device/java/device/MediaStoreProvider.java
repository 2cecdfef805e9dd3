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
 *       is that id; column audio_id as on a phone),
 *   <li>content://media/external/images/media[/id] (media_type 1; nothing adds images, so empty),
 *   <li>content://media/external/file[/id] (every row).
 * </ul>
 * Any volume name stands for the one external volume ("external", "external_primary"...).
 *
 * <p>query(), update() and delete() honour the caller's projection, selection, selection args and
 * sort order as they are (MediaStore.Audio.Media.DEFAULT_SORT_ORDER is "title_key", a column
 * here). The provider's own conditions take their values as parameters and come first.
 *
 * <p>insert() returns the row uri. It fills what the caller leaves out from _data: display name,
 * title (file name without extension), title_key, bucket_display_name and bucket_id (its folder),
 * relative_path, size and date_modified from the file, mime_type from the extension, is_music 1
 * for audio, and date_added = now in seconds, but always above the newest row's, so the order of
 * adding is the order of date_added.
 *
 * <p>Deleting a row leaves the file alone (the app deletes its files itself).
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    static final int MEDIA_TYPE_IMAGE = 1;
    static final int MEDIA_TYPE_AUDIO = 2;
    static final int MEDIA_TYPE_VIDEO = 3;

    private static final int VIDEO = 1;
    private static final int VIDEO_ID = 2;
    private static final int AUDIO = 3;
    private static final int AUDIO_ID = 4;
    private static final int GENRE_MEMBERS = 5;
    private static final int IMAGES = 6;
    private static final int IMAGES_ID = 7;
    private static final int FILES = 8;
    private static final int FILES_ID = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "*/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGES_ID);
        MATCHER.addURI(AUTHORITY, "*/file", FILES);
        MATCHER.addURI(AUTHORITY, "*/file/#", FILES_ID);
    }

    private static final String COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "media_type INTEGER NOT NULL,"
                    + "_data TEXT,"
                    + "_display_name TEXT,"
                    + "title TEXT,"
                    + "title_key TEXT,"
                    + "mime_type TEXT,"
                    + "_size INTEGER,"
                    + "duration INTEGER,"
                    + "date_added INTEGER,"
                    + "date_modified INTEGER,"
                    + "date_taken INTEGER,"
                    + "bucket_id INTEGER,"
                    + "bucket_display_name TEXT,"
                    + "relative_path TEXT,"
                    + "volume_name TEXT DEFAULT 'external',"
                    + "width INTEGER,"
                    + "height INTEGER,"
                    + "resolution TEXT,"
                    + "artist TEXT,"
                    + "artist_id INTEGER,"
                    + "artist_key TEXT,"
                    + "album TEXT,"
                    + "album_id INTEGER,"
                    + "album_key TEXT,"
                    + "genre TEXT,"
                    + "genre_id INTEGER,"
                    + "track INTEGER,"
                    + "year INTEGER,"
                    + "is_music INTEGER NOT NULL DEFAULT 0,"
                    + "is_podcast INTEGER NOT NULL DEFAULT 0,"
                    + "is_ringtone INTEGER NOT NULL DEFAULT 0,"
                    + "is_alarm INTEGER NOT NULL DEFAULT 0,"
                    + "is_notification INTEGER NOT NULL DEFAULT 0,"
                    + "is_pending INTEGER NOT NULL DEFAULT 0,"
                    + "is_trashed INTEGER NOT NULL DEFAULT 0";

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "external.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
            db.execSQL("CREATE INDEX files_data ON files(_data)");
            db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=" + MEDIA_TYPE_VIDEO);
            db.execSQL("CREATE VIEW audio AS SELECT *, _id AS audio_id FROM files WHERE media_type="
                    + MEDIA_TYPE_AUDIO);
            db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type=" + MEDIA_TYPE_IMAGE);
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
     * Where a uri points: the view to read (which keeps to its media type) and the uri's own
     * condition, such as _id=? for a row uri.
     */
    private static final class Target {
        final String view;
        final String where;
        final String[] whereArgs;

        Target(String view, String where, String... whereArgs) {
            this.view = view;
            this.where = where;
            this.whereArgs = whereArgs;
        }

        /**
         * This target's condition and the caller's selection (as it is), with this target's
         * arguments added to args; the caller's arguments are to follow them.
         */
        String selection(String callerSelection, List<String> args) {
            List<String> parts = new ArrayList<>();
            if (where != null) {
                parts.add(where);
                args.addAll(Arrays.asList(whereArgs));
            }
            if (callerSelection != null && !callerSelection.trim().isEmpty()) {
                parts.add("(" + callerSelection + ")");
            }
            return parts.isEmpty() ? null : String.join(" AND ", parts);
        }
    }

    private static Target target(Uri uri) {
        switch (MATCHER.match(uri)) {
            case VIDEO:
                return new Target("video", null);
            case VIDEO_ID:
                return new Target("video", "_id=?", uri.getLastPathSegment());
            case AUDIO:
                return new Target("audio", null);
            case AUDIO_ID:
                return new Target("audio", "_id=?", uri.getLastPathSegment());
            case GENRE_MEMBERS:
                return new Target("audio", "genre_id=?", uri.getPathSegments().get(3));
            case IMAGES:
                return new Target("images", null);
            case IMAGES_ID:
                return new Target("images", "_id=?", uri.getLastPathSegment());
            case FILES:
                return new Target("files", null);
            case FILES_ID:
                return new Target("files", "_id=?", uri.getLastPathSegment());
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target target = target(uri);
        List<String> args = new ArrayList<>();
        String where = target.selection(selection, args);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor cursor = helper.getReadableDatabase().query(target.view, projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case VIDEO:
                return "vnd.android.cursor.dir/video";
            case VIDEO_ID:
                return "vnd.android.cursor.item/video";
            case AUDIO:
            case GENRE_MEMBERS:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_ID:
                return "vnd.android.cursor.item/audio";
            case IMAGES:
                return "vnd.android.cursor.dir/image";
            case IMAGES_ID:
                return "vnd.android.cursor.item/image";
            case FILES:
                return "vnd.android.cursor.dir/file";
            case FILES_ID:
                return "vnd.android.cursor.item/file";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        int match = MATCHER.match(uri);
        int mediaType;
        String base;
        switch (match) {
            case VIDEO:
                mediaType = MEDIA_TYPE_VIDEO;
                base = "video/media";
                break;
            case AUDIO:
                mediaType = MEDIA_TYPE_AUDIO;
                base = "audio/media";
                break;
            case IMAGES:
                mediaType = MEDIA_TYPE_IMAGE;
                base = "images/media";
                break;
            default:
                throw new UnsupportedOperationException("Can't insert into " + uri);
        }
        ContentValues values = given == null ? new ContentValues() : new ContentValues(given);
        values.put("media_type", mediaType);
        fillDefaults(values, mediaType);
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
        Uri row = ContentUris.withAppendedId(
                uri.buildUpon().path(uri.getPathSegments().get(0) + "/" + base).build(), id);
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri);
        if (values == null || values.size() == 0) {
            return 0;
        }
        ContentValues copy = new ContentValues(values);
        copy.remove("_id");
        copy.remove("media_type");
        if (copy.containsKey("title") && !copy.containsKey("title_key")) {
            copy.put("title_key", key(copy.getAsString("title")));
        }
        List<String> args = new ArrayList<>();
        String where = idsWhere(target, selection, selectionArgs, args);
        int count = helper.getWritableDatabase().update("files", copy, where, args.toArray(new String[0]));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri);
        List<String> args = new ArrayList<>();
        String where = idsWhere(target, selection, selectionArgs, args);
        int count = helper.getWritableDatabase().delete("files", where, args.toArray(new String[0]));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * The rows of {@code files} that the uri and the caller's selection pick. The caller's
     * selection may name columns that only the view has (audio_id), so it is run on the view.
     */
    private static String idsWhere(Target target, String selection, String[] selectionArgs,
            List<String> args) {
        String where = target.selection(selection, args);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return "_id IN (SELECT _id FROM " + target.view + (where == null ? "" : " WHERE " + where) + ")";
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /** Now in seconds, but above every date_added already in the store. */
    private static long nextDateAdded(SQLiteDatabase db) {
        long now = System.currentTimeMillis() / 1000;
        Cursor c = db.rawQuery("SELECT MAX(date_added) FROM files", null);
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                return Math.max(now, c.getLong(0) + 1);
            }
            return now;
        } finally {
            c.close();
        }
    }

    /** Fills what a phone's media store derives from the file's path (and the file itself). */
    static void fillDefaults(ContentValues values, int mediaType) {
        String data = values.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String extension = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
            putIfAbsent(values, "_display_name", name);
            putIfAbsent(values, "title", dot > 0 ? name.substring(0, dot) : name);
            File folder = file.getAbsoluteFile().getParentFile();
            if (folder != null) {
                putIfAbsent(values, "bucket_display_name", folder.getName());
                if (!values.containsKey("bucket_id")) {
                    values.put("bucket_id", bucketId(folder));
                }
            }
            if (!values.containsKey("_size") && file.isFile()) {
                values.put("_size", file.length());
            }
            if (!values.containsKey("date_modified") && file.exists()) {
                values.put("date_modified", file.lastModified() / 1000);
            }
            if (!values.containsKey("mime_type")) {
                String mime = mimeType(extension, mediaType);
                if (mime != null) {
                    values.put("mime_type", mime);
                }
            }
        }
        if (!values.containsKey("title_key") && values.getAsString("title") != null) {
            values.put("title_key", key(values.getAsString("title")));
        }
        if (mediaType == MEDIA_TYPE_AUDIO) {
            putIfAbsent(values, "artist", "<unknown>");
            if (!values.containsKey("artist_key")) {
                values.put("artist_key", key(values.getAsString("artist")));
            }
            if (!values.containsKey("artist_id")) {
                values.put("artist_id", positiveId(values.getAsString("artist")));
            }
            String album = values.getAsString("album");
            if (album == null && values.getAsString("bucket_display_name") != null) {
                album = values.getAsString("bucket_display_name");
                values.put("album", album);
            }
            if (album != null && !values.containsKey("album_key")) {
                values.put("album_key", key(album));
            }
            if (album != null && !values.containsKey("album_id")) {
                values.put("album_id", positiveId(album));
            }
            if (!values.containsKey("is_music")) {
                values.put("is_music", 1);
            }
        }
        if (!values.containsKey("resolution") && values.getAsInteger("width") != null
                && values.getAsInteger("height") != null && values.getAsInteger("width") > 0) {
            values.put("resolution", values.getAsInteger("width") + "\u00d7" + values.getAsInteger("height"));
        }
    }

    private static void putIfAbsent(ContentValues values, String key, String value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    /** As a phone: the lower-cased path of the folder, hashed. */
    static int bucketId(File folder) {
        return folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
    }

    private static long positiveId(String name) {
        return (name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL) + 1;
    }

    /** A sort key in the manner of MediaStore.Audio.keyFor: case and a leading article ignored. */
    static String key(String name) {
        if (name == null) {
            return null;
        }
        String k = name.trim().toLowerCase(Locale.ROOT);
        for (String article : new String[]{"the ", "an ", "a "}) {
            if (k.startsWith(article)) {
                k = k.substring(article.length()).trim();
                break;
            }
        }
        return k;
    }

    static String mimeType(String extension, int mediaType) {
        switch (extension) {
            case "mp4":
            case "m4v":
                return mediaType == MEDIA_TYPE_AUDIO ? "audio/mp4" : "video/mp4";
            case "3gp":
            case "3gpp":
                return mediaType == MEDIA_TYPE_AUDIO ? "audio/3gpp" : "video/3gpp";
            case "mkv":
                return mediaType == MEDIA_TYPE_AUDIO ? "audio/x-matroska" : "video/x-matroska";
            case "webm":
                return mediaType == MEDIA_TYPE_AUDIO ? "audio/webm" : "video/webm";
            case "avi":
                return "video/avi";
            case "mov":
                return "video/quicktime";
            case "ts":
                return "video/mp2ts";
            case "mp3":
                return "audio/mpeg";
            case "m4a":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "wav":
                return "audio/x-wav";
            case "ogg":
            case "oga":
            case "opus":
                return "audio/ogg";
            case "flac":
                return "audio/flac";
            case "amr":
                return "audio/amr";
            case "wma":
                return "audio/x-ms-wma";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            default:
                return null;
        }
    }
}
