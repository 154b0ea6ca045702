/*
 * Stands in for the "media" content provider with one in-memory SQLite table per MediaStore table,
 * each with the same wide column set. Every call maps the Uri to a table by its path, and a
 * trailing numeric segment becomes an _id condition for query, update and delete. openFile gives a
 * row without _data a new cache file and records its path in the row. install() must run in a test
 * before rows are added, since each install sets up a new provider with empty tables.
 */
package com.mpclassic.mpc.hd.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's media provider (authority "media") for tests: MediaStore's images, video, audio, files and
 * thumbnails tables in an in-memory SQLite database, so queries with selections and sort orders behave as on a
 * device. {@link #install()} registers it; {@link TestMedia} adds rows for real files.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * All five tables share these columns, so any column the app or TestMedia uses is valid in
     * each one; rows that set no flags read as is_music=0 and album_id=1.
     */
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, _display_name TEXT,"
            + " artist TEXT, album TEXT, album_id INTEGER DEFAULT 1, duration INTEGER, _size INTEGER, is_music INTEGER DEFAULT 0,"
            + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, mime_type TEXT,"
            + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
            + " resolution TEXT, title_key TEXT, width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0,"
            + " image_id INTEGER, video_id INTEGER, kind INTEGER, media_type INTEGER DEFAULT 0)";
    /**
     * Named as in MediaStore Uri paths; files also takes any Uri that matches none of the others.
     */
    private static final String[] TABLES = {"images", "video", "audio", "files", "thumbnails"};
    private SQLiteDatabase db;

    public static FakeMediaStore install() {
        // Registered under authority "media", the authority of MediaStore's Uris, so the content
        // resolver routes those Uris here.
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        // create(null) makes an in-memory database that lasts as long as this provider.
        db = SQLiteDatabase.create(null);
        for (String t : TABLES) db.execSQL("CREATE TABLE " + t + " " + COLUMNS);
        return true;
    }

    /**
     * thumbnails is checked first because a path like /external/images/thumbnails also contains
     * /images/. Example: /external/audio/media/5 goes to audio, while /external/file matches
     * nothing and goes to files.
     */
    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.contains("/thumbnails")) return "thumbnails";
        if (path.contains("/audio/")) return "audio";
        if (path.contains("/video/")) return "video";
        if (path.contains("/images/")) return "images";
        return "files";
    }

    /**
     * For .../media/7 with selection is_music=1, the result is (is_music=1) AND _id=7; with no
     * selection it is just _id=7. A non-numeric last segment such as media leaves the selection
     * unchanged.
     */
    private static String withId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !TextUtils.isDigitsOnly(last)) return selection;
        String byId = "_id=" + last;
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table(uri));
        // No grouping or having; the sort order goes straight to SQLite, so ORDER BY clauses
        // behave as on a device.
        return qb.query(db, projection, withId(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        // title_key is set to the lowercased title when it is missing, so sorting by title_key
        // ignores case: Alpha gets alpha.
        if (v.containsKey("title") && !v.containsKey("title_key")) v.put("title_key", v.getAsString("title").toLowerCase());
        long id = db.insert(table(uri), null, v);
        // The returned Uri is the table Uri with the new row id appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, withId(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), withId(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            // Falls back to audio/mpeg when no row matches or the row's mime_type is null.
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "audio/mpeg";
        }
    }

    /** Opens the row's _data file; a row without one gets a new file in the cache folder. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = null;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            // A Uri that matches no row throws FileNotFoundException.
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            data = c.getString(0);
        }
        // A row without _data gets cache/media-<last segment>, for example media-12 for row 12;
        // the path is written back so later opens use the same file.
        File f = data != null ? new File(data) : new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
        if (data == null) {
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            update(uri, v, null, null);
        }
        try {
            // An empty file is created if missing, so read modes can open it too.
            if (!f.exists()) f.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // parseMode turns mode strings such as r, w or rw into ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }
}
