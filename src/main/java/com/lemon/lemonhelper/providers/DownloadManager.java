/*
 * Wraps the app's download ContentProvider for callers. enqueue turns a Request's column values
 * into an inserted row, and query returns rows through StatusCursor so the status column reads as
 * the public STATUS_* codes. Pause, resume, restart and remove change or delete rows by id. The
 * selections of query, remove and every update come from where, which joins an optional status
 * condition, an optional id list and, unless setAccessAllDownloads(true) was called, a filter on
 * this package. It collects the placeholder arguments in that same order.
 */
package com.lemon.lemonhelper.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.lemon.lemonhelper.providers.downloads.DownloadProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of its own download provider (DownloadProvider): requests go in as rows,
 * DownloadService fetches them. Cursors show the public status codes below.
 */
public class DownloadManager {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
    public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";
    public static final String COLUMN_LOCAL_URI = "local_uri";
    public static final String COLUMN_PACKAGE_NAME = "packagename";
    public static final String COLUMN_GAME_ID = "gameId";
    public static final String COLUMN_VERSION = "version";

    /**
     * These are the public codes. translateStatus maps the provider's 100-range and 4xx/5xx codes
     * onto them.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    public static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
    public static final String ACTION_NOTIFICATION_CLICKED =
            "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
    public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

    private final ContentResolver mResolver;
    private final String mPackageName;
    private boolean mAccessAllDownloads;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mPackageName = packageName;
    }

    /** False (the default): only the rows this package enqueued are seen and changed. */
    public void setAccessAllDownloads(boolean accessAllDownloads) {
        mAccessAllDownloads = accessAllDownloads;
    }

    public long enqueue(Request request) {
        // Copying leaves the Request's own values untouched while the package column is added.
        // where later filters on that package.
        ContentValues values = new ContentValues(request.mValues);
        values.put(DownloadProvider.COLUMN_NOTIFICATION_PACKAGE, mPackageName);
        // insert returns CONTENT_URI with the row id appended, so the last path segment parses to
        // that id: ".../my_downloads/42" gives 42.
        return Long.parseLong(mResolver.insert(DownloadProvider.CONTENT_URI, values)
                .getLastPathSegment());
    }

    /** Deletes the rows and their files. */
    public int remove(long... ids) {
        List<String> args = new ArrayList<String>();
        // Returns the number of rows deleted. The provider removes each matched row's file before
        // deleting the rows.
        String where = where(ids, null, args);
        return mResolver.delete(DownloadProvider.CONTENT_URI, where, args.toArray(new String[0]));
    }

    public Cursor query(Query query) {
        List<String> args = new ArrayList<String>();
        String visible = null;
        // The visibility condition and its "1" go in first, before where appends the id and
        // package arguments, so placeholders and args line up.
        if (query.mOnlyVisible) {
            visible = DownloadProvider.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + "=?";
            args.add("1");
        }
        String where = where(query.mIds, visible, args);
        Cursor cursor = mResolver.query(DownloadProvider.CONTENT_URI, null, where,
                args.toArray(new String[0]), null);
        // Only the status column is translated; every other column passes through unchanged.
        return cursor == null ? null : new StatusCursor(cursor);
    }

    /** Pending or running rows stop where they are; their bytes stay. */
    public void pauseDownload(long... ids) {
        // Only rows that are pending or running now change, so pausing a finished or failed
        // download does nothing.
        update(ids, status(DownloadProvider.STATUS_PAUSED), COLUMN_STATUS + " IN (?,?)",
                DownloadProvider.STATUS_PENDING, DownloadProvider.STATUS_RUNNING);
    }

    /** Paused rows continue from their bytes. */
    public void resumeDownload(long... ids) {
        // Setting status back to pending is what makes the provider start DownloadService.
        update(ids, status(DownloadProvider.STATUS_PENDING), COLUMN_STATUS + "=?",
                DownloadProvider.STATUS_PAUSED);
    }

    /** Failed rows start over from the first byte. */
    public void restartDownload(long... ids) {
        ContentValues values = status(DownloadProvider.STATUS_PENDING);
        values.put(COLUMN_BYTES_DOWNLOADED_SO_FAR, 0);
        values.put(COLUMN_TOTAL_SIZE_BYTES, -1);
        values.putNull(COLUMN_LOCAL_URI);
        // Codes of 400 and up cover the 4xx and 5xx failures, so pending, running, paused and
        // successful rows are left alone. Clearing bytes, total size and local_uri makes the row
        // look like a fresh one.
        update(ids, values, COLUMN_STATUS + ">=?", 400);
    }

    private static ContentValues status(int status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        return values;
    }

    /**
     * The condition's args are added before where runs, because where appends its own id and
     * package args after the caller's.
     */
    private void update(long[] ids, ContentValues values, String condition, int... conditionArgs) {
        List<String> args = new ArrayList<String>();
        for (int arg : conditionArgs) {
            args.add(String.valueOf(arg));
        }
        String where = where(ids, condition, args);
        mResolver.update(DownloadProvider.CONTENT_URI, values, where, args.toArray(new String[0]));
    }

    /** Joins condition (its args already in args), the id filter and the package filter. */
    private String where(long[] ids, String condition, List<String> args) {
        List<String> parts = new ArrayList<String>();
        if (condition != null) {
            parts.add(condition);
        }
        if (ids != null) {
            // Example: ids {3, 7} give "_id IN (?,?)" and append "3" and "7" to args.
            StringBuilder in = new StringBuilder(COLUMN_ID + " IN (");
            for (int i = 0; i < ids.length; i++) {
                in.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(ids[i]));
            }
            parts.add(in.append(')').toString());
        }
        if (!mAccessAllDownloads) {
            parts.add(DownloadProvider.COLUMN_NOTIFICATION_PACKAGE + "=?");
            args.add(mPackageName);
        }
        // The parts are ANDed, and with none, null selects every row. Example: resuming id 5 with
        // default access gives "status=? AND _id IN (?) AND notificationpackage=?" with args
        // ["102", "5", package].
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    /** Maps the provider's internal status to the public STATUS_* code. */
    private static int translateStatus(int status) {
        // Any code not listed, including failures such as 490, maps to STATUS_FAILED.
        switch (status) {
            case DownloadProvider.STATUS_PENDING:
                return STATUS_PENDING;
            case DownloadProvider.STATUS_RUNNING:
                return STATUS_RUNNING;
            case DownloadProvider.STATUS_PAUSED:
                return STATUS_PAUSED;
            case DownloadProvider.STATUS_SUCCESS:
                return STATUS_SUCCESSFUL;
            default:
                return STATUS_FAILED;
        }
    }

    private static class StatusCursor extends CursorWrapper {
        private final int mStatusColumn;

        StatusCursor(Cursor cursor) {
            super(cursor);
            // The index is -1 when the cursor has no status column; no real column has that index,
            // so nothing is translated then.
            mStatusColumn = cursor.getColumnIndex(COLUMN_STATUS);
        }

        @Override
        public int getInt(int column) {
            return column == mStatusColumn ? translateStatus(super.getInt(column)) : super.getInt(column);
        }

        @Override
        public long getLong(int column) {
            // getLong and getString both go through getInt, so every typed read of status sees the
            // translated code: 200 reads as 8.
            return column == mStatusColumn ? getInt(column) : super.getLong(column);
        }

        @Override
        public String getString(int column) {
            return column == mStatusColumn ? String.valueOf(getInt(column)) : super.getString(column);
        }
    }

    public static class Query {
        private long[] mIds;
        private boolean mOnlyVisible;

        public Query setFilterById(long... ids) {
            // null, the default, means no id filter. The varargs array is kept by reference.
            mIds = ids;
            return this;
        }

        public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
            mOnlyVisible = value;
            return this;
        }
    }

    public static class Request {
        private final ContentValues mValues = new ContentValues();

        public Request(Uri uri) {
            mValues.put(DownloadProvider.COLUMN_URI, uri.toString());
        }

        /** A subPath ending in "/" names a folder; the file then takes the URL's name. */
        public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Stored as a plain path, so a subPath ending in "/" keeps its slash, which the
            // provider reads as a folder.
            mValues.put(DownloadProvider.COLUMN_DATA,
                    Environment.getExternalStoragePublicDirectory(dirType) + "/" + subPath);
            return this;
        }

        /** The game name is the row's title: the lists match rows by it. */
        public Request setmGameName(String gameName) {
            return put(COLUMN_TITLE, gameName);
        }

        public Request setmPackageVersion(String version) {
            return put(COLUMN_VERSION, version);
        }

        public Request setmPackageVersionName(String versionName) {
            return put(DownloadProvider.COLUMN_VERSION_NAME, versionName);
        }

        public Request setmPackageName(String packageName) {
            return put(COLUMN_PACKAGE_NAME, packageName);
        }

        public Request setmDescription(String description) {
            return put(DownloadProvider.COLUMN_DESCRIPTION, description);
        }

        public Request setmGameId(String gameId) {
            return put(COLUMN_GAME_ID, gameId);
        }

        private Request put(String column, String value) {
            mValues.put(column, value);
            return this;
        }
    }
}
