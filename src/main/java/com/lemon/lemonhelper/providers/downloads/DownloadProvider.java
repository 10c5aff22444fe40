/*
 * Keeps download rows in one table of downloads.db and passes each caller's selection straight to
 * SQLite. insert first finds a free file name for the row's destination and creates the empty
 * file, then inserts the row and starts DownloadService. update starts the service only when it
 * set the status of some matched rows to pending. delete removes each matched row's file before
 * the rows. Column defaults make a new row pending, with unknown size and no bytes.
 */
package com.lemon.lemonhelper.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lemon.lemonhelper.providers.DownloadManager;

import java.io.File;
import java.io.IOException;

/**
 * The download rows, one SQLite table. An insert reserves the destination file and starts
 * DownloadService; so does an update that puts a row back to pending. A delete removes the files.
 */
public class DownloadProvider extends ContentProvider {
    public static final String AUTHORITY = "com.lemon.lemonhelper.downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_DATA = "_data";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_VERSION_NAME = "versionname";
    public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";
    public static final String COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";

    /** Internal status codes: HTTP-like, 4xx and 5xx are failures (the HTTP code itself). */
    public static final int STATUS_PENDING = 100;
    public static final int STATUS_RUNNING = 101;
    public static final int STATUS_PAUSED = 102;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_IO_ERROR = 490;

    private static final String TABLE = "downloads";
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The helper opens downloads.db only on the first database call, not here.
        mHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The defaults are status 100 (pending), total_size -1 for unknown and
                // bytes_so_far 0, so an inserted row starts pending without the caller setting a
                // status.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "uri TEXT, _data TEXT, local_uri TEXT, title TEXT, description TEXT, "
                        + "packagename TEXT, gameId TEXT, version TEXT, versionname TEXT, "
                        + "notificationpackage TEXT, is_visible_in_downloads_ui INTEGER DEFAULT 1, "
                        + "status INTEGER DEFAULT " + STATUS_PENDING + ", "
                        + "total_size INTEGER DEFAULT -1, bytes_so_far INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Rows come back in _id order, oldest first, unless a sort order is given.
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder == null ? "_id" : sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/download";
    }

    /** A destination ending in "/" is a folder: the file takes the URL's last segment. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(COLUMN_DATA);
        // Example: "/sdcard/Download/" with a URI whose last segment is game.apk becomes
        // "/sdcard/Download/game.apk". A URI with no path segment gives "download".
        if (path.endsWith("/")) {
            String name = Uri.parse(values.getAsString(COLUMN_URI)).getLastPathSegment();
            path += name == null ? "download" : name;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            // createNewFile returns false when the name is taken, so "1-game.apk", "2-game.apk"
            // and so on are tried in the same folder until one is free. The created empty file
            // reserves the name.
            for (int i = 1; !file.createNewFile(); i++) {
                file = new File(file.getParentFile(), i + "-" + new File(path).getName());
            }
        } catch (IOException e) {
            // An IOException, such as missing write access, reaches the inserting caller as an
            // IllegalArgumentException.
            throw new IllegalArgumentException("cannot create " + file, e);
        }
        values = new ContentValues(values);
        values.put(COLUMN_DATA, file.getPath());
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // The row is inserted first, so it is already in the table when DownloadService is
        // started.
        startService(getContext());
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        Integer status = values.getAsInteger(DownloadManager.COLUMN_STATUS);
        // count > 0 keeps the service from starting when no row matched, as when resume finds no
        // paused row.
        if (count > 0 && status != null && status == STATUS_PENDING) {
            startService(getContext());
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Paths are read with the same selection before the delete, because once db.delete runs
        // they are gone.
        Cursor cursor = db.query(TABLE, new String[] {COLUMN_DATA}, selection, selectionArgs,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                // File.delete just returns false for a missing file, so rows whose file is already
                // gone are still deleted.
                new File(cursor.getString(0)).delete();
            }
        } finally {
            cursor.close();
        }
        return db.delete(TABLE, selection, selectionArgs);
    }

    private static void startService(Context context) {
        context.startService(new Intent(context, DownloadService.class));
    }
}
