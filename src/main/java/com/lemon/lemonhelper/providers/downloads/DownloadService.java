/*
 * Runs one worker thread that queries DownloadProvider for the lowest-id pending or running row.
 * It claims that row by setting it running, then streams its URL into the row's file, resuming
 * from the stored byte count. onStartCommand sets mRescan under the service's monitor, and work
 * clears it under the same monitor before each pass. A start that arrives while the worker is
 * draining rows therefore causes one more pass instead of being lost. Clock, thread start,
 * notifications and broadcasts all go through mSystemFacade.
 */
package com.lemon.lemonhelper.providers.downloads;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.lemon.lemonhelper.providers.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the pending rows of DownloadProvider one after another on a worker thread, over HTTP
 * into each row's file. A row that is paused, restarted or removed meanwhile is seen at the next
 * progress write, which only succeeds while the row is still running, and the transfer stops.
 */
public class DownloadService extends Service {
    /**
     * Minimum milliseconds between two progress writes to the row; reads that fall in between only
     * advance the local offset.
     */
    private static final int PROGRESS_INTERVAL_MS = 500;
    /**
     * Shared selection for the two active statuses; its two placeholders are always filled by
     * args(STATUS_PENDING, STATUS_RUNNING).
     */
    private static final String STATUS_IN = "status IN (?,?)";

    /**
     * Created in onCreate, so it exists before the first onStartCommand; both the main thread and
     * the worker use it.
     */
    private SystemFacade mSystemFacade;
    private Thread mThread;
    /**
     * Written by every start command and cleared by the worker at the start of each pass, always
     * under the service's monitor.
     */
    private boolean mRescan;

    @Override
    public void onCreate() {
        super.onCreate();
        mSystemFacade = new RealSystemFacade(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Set even while a worker is alive, so a row inserted during its current pass is seen
            // by one more query pass.
            mRescan = true;
            // A new thread is made only when there is none or the previous one has returned;
            // mThread is read here under the same lock that work uses to null it.
            if (!mSystemFacade.isThreadrunning(mThread)) {
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }, "DownloadService");
                mSystemFacade.startThread(mThread);
            }
        }
        // The intent is never read, so a restart by the system after the process ends simply
        // triggers another rescan.
        return START_STICKY;
    }

    private void work() {
        while (true) {
            synchronized (this) {
                if (!mRescan) {
                    // Nulled inside the lock, so a concurrent onStartCommand either set mRescan
                    // before this check or finds no thread and starts a new one.
                    mThread = null;
                    return;
                }
                mRescan = false;
            }
            // a running row found here was cut off (the process ended): it continues
            Cursor row;
            // The table is re-queried after each download, so a row whose status became success,
            // error or paused drops out of the next result.
            while ((row = nextRow()) != null) {
                try {
                    // Indexes follow nextRow's projection: 0 id, 1 URI, 2 file path, 3 bytes so
                    // far, 4 title.
                    download(row.getLong(0), row.getString(1), new File(row.getString(2)),
                            row.getLong(3), row.getString(4));
                } finally {
                    // Closed even when download throws an unchecked exception, before the
                    // exception leaves the loop.
                    row.close();
                }
            }
        }
    }

    private Cursor nextRow() {
        // Sorting by _id means the oldest active row is downloaded first.
        Cursor row = getContentResolver().query(DownloadProvider.CONTENT_URI,
                new String[] {"_id", DownloadProvider.COLUMN_URI, DownloadProvider.COLUMN_DATA,
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TITLE},
                STATUS_IN, args(DownloadProvider.STATUS_PENDING, DownloadProvider.STATUS_RUNNING),
                "_id");
        // The cursor is returned positioned on its first row, and the caller owns it and must
        // close it; an empty or null result gives null, which ends the inner loop.
        if (row != null && row.moveToFirst()) {
            return row;
        }
        if (row != null) {
            row.close();
        }
        return null;
    }

    /** Continues from offset with a Range request when offset is not 0. */
    private void download(long id, String url, File file, long offset, String title) {
        ContentValues values = new ContentValues();
        values.put(DownloadManager.COLUMN_STATUS, DownloadProvider.STATUS_RUNNING);
        // Claims the row. The update matches only while the row is still pending or running, so a
        // row paused or removed since nextRow is skipped without a notification.
        if (getContentResolver().update(DownloadProvider.CONTENT_URI, values,
                "_id=? AND " + STATUS_IN, args(id, DownloadProvider.STATUS_PENDING,
                        DownloadProvider.STATUS_RUNNING)) == 0) {
            return;
        }
        // Percent -1 shows an indeterminate bar until the size is known.
        notify(id, title, android.R.drawable.stat_sys_download, -1);
        long total = -1;
        int status;
        HttpURLConnection connection = null;
        RandomAccessFile out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (offset > 0) {
                // Open-ended range, for example offset 1000 gives "bytes=1000-".
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL) {
                if (status == HttpURLConnection.HTTP_OK) {
                    // A 200 means the whole body is coming despite the Range header, so writing
                    // restarts from byte 0.
                    offset = 0;
                }
                int length = connection.getContentLength();
                // For a 206 at offset 1000 with a content length of 4000, total is 5000; an
                // unknown length (-1) keeps total at -1.
                total = length < 0 ? -1 : offset + length;
                out = new RandomAccessFile(file, "rw");
                // Truncating to the offset drops bytes left past it by an earlier attempt, or all
                // of them after a 200.
                out.setLength(offset);
                out.seek(offset);
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                long lastProgress = mSystemFacade.currentTimeMillis();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    offset += n;
                    long now = mSystemFacade.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        // The return still runs the finally block, which disconnects and closes
                        // the file.
                        if (!write(id, DownloadProvider.STATUS_RUNNING, total, offset, null)) {
                            stopped(id, file, title);
                            return;
                        }
                        notify(id, title, android.R.drawable.stat_sys_download,
                                total > 0 ? (int) (offset * 100 / total) : -1);
                    }
                }
                status = DownloadProvider.STATUS_SUCCESS;
            } else if (status < 400) {
                status = DownloadProvider.STATUS_IO_ERROR;
            }
        } catch (IOException e) {
            // A failure midway keeps offset at the bytes already written, and that count is stored
            // below.
            status = DownloadProvider.STATUS_IO_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            close(out);
        }
        boolean success = status == DownloadProvider.STATUS_SUCCESS;
        // On success total becomes the bytes actually received, replacing -1 for an unknown
        // length. On failure the known total and the partial count are kept, and the local URI is
        // written as null.
        if (!write(id, status, success ? offset : total, offset,
                success ? Uri.fromFile(file).toString() : null)) {
            stopped(id, file, title);
            return;
        }
        // The 0 percent is ignored here, since only the download icon shows a progress bar.
        notify(id, title, success ? android.R.drawable.stat_sys_download_done
                : android.R.drawable.stat_sys_warning, 0);
        if (success) {
            // Restricting the broadcast to this package keeps the download id from reaching other
            // apps' receivers.
            mSystemFacade.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Writes the row only while it is still running; false when it was changed meanwhile. */
    private boolean write(long id, int status, long total, long bytes, String localUri) {
        ContentValues values = new ContentValues();
        values.put(DownloadManager.COLUMN_STATUS, status);
        values.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, total);
        values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, bytes);
        values.put(DownloadManager.COLUMN_LOCAL_URI, localUri);
        // Matches only status RUNNING, so this returns false once the row was paused, restarted,
        // removed or finished elsewhere.
        return getContentResolver().update(DownloadProvider.CONTENT_URI, values,
                "_id=? AND status=?", args(id, DownloadProvider.STATUS_RUNNING)) > 0;
    }

    /** The row was paused, restarted or removed while running. */
    private void stopped(long id, File file, String title) {
        Cursor row = getContentResolver().query(DownloadProvider.CONTENT_URI, new String[] {"_id"},
                "_id=?", args(id), null);
        // A null cursor also counts as removed; a row that still exists was paused or restarted.
        boolean removed = row == null || row.getCount() == 0;
        close(row);
        if (removed) {
            // The partial file is deleted only for a removed row; a paused row keeps it, so
            // download can resume from its byte count.
            file.delete();
            mSystemFacade.cancelNotification(id);
        } else {
            notify(id, title, android.R.drawable.ic_media_pause, 0);
        }
    }

    /** The download icon marks a running row, with its progress (percent -1: size unknown). */
    private void notify(long id, String title, int icon, int percent) {
        // Only a running download's notification is ongoing and carries a progress bar; finished,
        // failed and paused ones can be dismissed.
        boolean running = icon == android.R.drawable.stat_sys_download;
        Intent click = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .setPackage(getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(icon)
                .setContentTitle(title).setOngoing(running)
                .setContentIntent(PendingIntent.getBroadcast(this, (int) id, click, 0));
        if (running) {
            // Percent -1 gives an indeterminate bar at 0, while 42 shows 42 of 100.
            builder.setProgress(100, Math.max(percent, 0), percent < 0);
        }
        mSystemFacade.postNotification(id, builder.getNotification());
    }

    /**
     * Turns numeric ids and statuses into the string selection arguments the content resolver
     * takes.
     */
    private static String[] args(long... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * A failure to close is ignored, and null is accepted, so the cleanup in download never
     * throws.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing left to do with it
        }
    }
}
