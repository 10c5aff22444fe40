/*
 * Runs the app's DownloadManager end to end under Robolectric against an in-process HttpServer
 * that serves one fixed 300 KiB payload. Each test builds requests with enqueue, starts the
 * download service through AppHost.runDownloads, then polls the provider rows through row, status
 * and bytes until the wanted state shows. The volatile fields are shared with the server's
 * handler: tests set delayMs to slow the transfer and clear missing to stop the 404s, and read
 * range to see which Range header a resumed request sent.
 */
package com.lemon.lemonhelper.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.lemon.lemonhelper.helper.AppHost;
import com.lemon.lemonhelper.providers.downloads.DownloadService;
import com.lemon.lemonhelper.providers.downloads.ReadApkInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download manager as the app calls it, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * 300 * 1024 = 307200 bytes, which the handler writes in 8192-byte chunks: 38 writes, the last
     * one 4096 bytes. At 40 ms per chunk a full transfer takes about 1.5 s, which is long enough
     * for the pause test to stop it part way.
     */
    private static final byte[] DATA = new byte[300 * 1024];

    static {
        // The fixed seed gives the same bytes on every run, so a failure can be reproduced. Random
        // content also means a resume at the wrong offset changes the file's bytes rather than
        // matching by chance.
        new Random(7).nextBytes(DATA);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the application's own resolver and package name, so the test queries the same
     * rows the service writes.
     */
    private final DownloadManager dm = new DownloadManager(app.getContentResolver(), app.getPackageName());
    private HttpServer server;
    /**
     * The server's handler threads read these three fields and the test thread writes them, so
     * they are volatile.
     */
    private volatile int delayMs;
    /**
     * Starts true, so any /missing path gets a 404 until a test clears it.
     */
    private volatile boolean missing = true;
    /**
     * Holds the last non-null Range header. Requests without one leave it unchanged, so after a
     * resume it holds the resumed request's header.
     */
    private volatile String range;
    private ServiceController<DownloadService> service;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; enqueue reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String r = exchange.getRequestHeaders().getFirst("Range");
            if (r != null) {
                range = r;
            }
            if (missing && exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The regex drops everything up to and including the first number's dash, keeping the
            // number: "bytes=81920-" becomes "81920". With no header the transfer starts at 0.
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D*(\\d+)-", "$1"));
            if (r != null) {
                // For example, from 81920 this gives "bytes 81920-307199/307200".
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            }
            exchange.sendResponseHeaders(r == null ? 200 : 206, DATA.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each chunk is flushed before the sleep, so the client sees bytes arrive while
                // the transfer is still running.
                for (int i = from; i < DATA.length; i += 8192) {
                    out.write(DATA, i, Math.min(8192, DATA.length - i));
                    out.flush();
                    Thread.sleep(delayMs);
                }
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped in an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void twoRequestsCompleteWithTheirColumnsAndBroadcastsAndRemoveDeletes() throws Exception {
        final List<Long> completed = new ArrayList<Long>();
        // Records the download id from each completion broadcast, or -1 if the extra is absent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent.getLongExtra("extra_download_id", -1));
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        long a = enqueue("/games/a.apk", "Game A", "11");
        long b = enqueue("/games/b.apk", "Game B", "12");
        service = AppHost.runDownloads(service);
        awaitStatus(a, DownloadManager.STATUS_SUCCESSFUL);
        awaitStatus(b, DownloadManager.STATUS_SUCCESSFUL);
        // Receivers run on the main looper, which Robolectric only runs when it is idled. The loop
        // keeps idling it for up to 100 × 20 ms = 2 s until both ids arrive.
        for (int i = 0; i < 100 && completed.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, completed.size());
        assertTrue(completed.contains(a) && completed.contains(b));

        Cursor row = row(b);
        assertEquals("Game B", row.getString(row.getColumnIndexOrThrow("title")));
        // These values come from enqueue: "com.game." plus the game id, and version holds
        // setmPackageVersion's "3", not the version name "1.3".
        assertEquals("com.game.12", row.getString(row.getColumnIndexOrThrow("packagename")));
        assertEquals("12", row.getString(row.getColumnIndexOrThrow("gameId")));
        assertEquals("3", row.getString(row.getColumnIndexOrThrow("version")));
        assertEquals(DATA.length, row.getLong(row.getColumnIndexOrThrow("total_size")));
        assertEquals(DATA.length, row.getLong(row.getColumnIndexOrThrow("bytes_so_far")));
        row.close();
        File fileA = file(a);
        // The file is expected in the public lemonjoy_download folder, named after the URL's last
        // path segment.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory("lemonjoy_download"), "a.apk"), fileA);
        assertArrayEquals(DATA, Files.readAllBytes(file(b).toPath()));

        // After remove, the row must be gone from queries and its file deleted from disk.
        dm.remove(a);
        Cursor gone = dm.query(new DownloadManager.Query().setFilterById(a));
        assertEquals(0, gone.getCount());
        gone.close();
        assertFalse(fileA.exists());
    }

    @Test
    public void missingFileFailsAndRestartStartsItOver() throws Exception {
        long id = enqueue("/missing/c.apk", "Game C", "13");
        service = AppHost.runDownloads(service);
        // The first run gets a 404 from the server, so the row must end as failed.
        awaitStatus(id, DownloadManager.STATUS_FAILED);
        // Must be cleared before the restart, or the second run would get a 404 again.
        missing = false;
        dm.restartDownload(id);
        service = AppHost.runDownloads(service);
        awaitStatus(id, DownloadManager.STATUS_SUCCESSFUL);
        // A restart must give the full payload, byte for byte.
        assertArrayEquals(DATA, Files.readAllBytes(file(id).toPath()));
    }

    @Test
    public void pauseKeepsTheBytesAndResumeContinuesWithARange() throws Exception {
        delayMs = 40;
        long id = enqueue("/games/d.apk", "Game D", "14");
        service = AppHost.runDownloads(service);
        // Waits up to 2 s for the first bytes, so the pause lands part way through the transfer.
        for (int i = 0; i < 100 && bytes(id) == 0; i++) {
            Thread.sleep(20);
        }
        dm.pauseDownload(id);
        assertEquals(DownloadManager.STATUS_PAUSED, status(id));
        long kept = bytes(id);
        assertTrue(kept > 0 && kept < DATA.length);
        // 700 ms is about 17 chunks at 40 ms each, so a transfer still running would change the
        // byte count checked next.
        Thread.sleep(700);
        assertEquals(DownloadManager.STATUS_PAUSED, status(id));
        assertEquals(kept, bytes(id));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the download is paused, a notification must stay posted under the row id cast to
        // int.
        assertNotNull(shadowOf(notifications).getNotification((int) id));

        // With no delay, the resumed transfer finishes quickly.
        delayMs = 0;
        dm.resumeDownload(id);
        service = AppHost.runDownloads(service);
        awaitStatus(id, DownloadManager.STATUS_SUCCESSFUL);
        // The resume must ask for the bytes after the kept count. For example, kept = 81920 sends
        // "bytes=81920-", and the server answers 206 with 307200 - 81920 = 225280 bytes.
        assertEquals("bytes=" + kept + "-", range);
        assertArrayEquals(DATA, Files.readAllBytes(file(id).toPath()));
    }

    @Test
    public void getCancelNotificCancelsTheNotificationsOfTheRows() {
        long a = enqueue("/games/f.apk", "Game F", "16");
        long b = enqueue("/games/g.apk", "Game G", "17");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.stat_sys_download).getNotification();
        // Posts a notification under both row ids and under 999, an id that matches no row. The
        // call below must cancel only the rows' notifications.
        for (int id : new int[] {(int) a, (int) b, 999}) {
            notifications.notify(id, notification);
        }
        ReadApkInfo.getCancelNotific(Robolectric.buildActivity(Activity.class).get());
        assertNull(shadowOf(notifications).getNotification((int) a));
        assertNull(shadowOf(notifications).getNotification((int) b));
        assertNotNull(shadowOf(notifications).getNotification(999));
        // The test expects AppHost.openCursors to count zero for this label after the call.
        assertEquals(0, AppHost.openCursors("ReadApkInfo.getCancelNotific"));
    }

    /** As ReadApkInfo.startDownload builds it. */
    private long enqueue(String path, String name, String gameId) {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path));
        // "/" is given as the file name. The first test expects the file to be named after the
        // URL's last segment.
        request.setDestinationInExternalPublicDir("lemonjoy_download", "/");
        request.setmGameName(name);
        request.setmPackageVersion("3");
        request.setmPackageVersionName("1.3");
        request.setmPackageName("com.game." + gameId);
        // The description field carries a thumbnail URL.
        request.setmDescription("http://127.0.0.1/thumb.png");
        request.setmGameId(gameId);
        return dm.enqueue(request);
    }

    private Cursor row(long id) {
        // Only rows visible in the downloads UI are returned. Asserting moveToFirst makes a
        // missing row fail here. The caller must close the cursor.
        Cursor row = dm.query(new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true)
                .setFilterById(id));
        assertTrue(row.moveToFirst());
        return row;
    }

    private long column(long id, String column) {
        Cursor row = row(id);
        long value = row.getLong(row.getColumnIndexOrThrow(column));
        row.close();
        return value;
    }

    private int status(long id) {
        return (int) column(id, DownloadManager.COLUMN_STATUS);
    }

    private long bytes(long id) {
        return column(id, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
    }

    private File file(long id) {
        Cursor row = row(id);
        String uri = row.getString(row.getColumnIndexOrThrow("local_uri"));
        row.close();
        // local_uri holds a URI, and the File is built from its path.
        return new File(Uri.parse(uri).getPath());
    }

    private void awaitStatus(long id, int status) throws InterruptedException {
        // Polls for up to 500 × 20 ms = 10 s, then asserts, so a timeout fails with the status
        // actually reached.
        for (int i = 0; i < 500 && status(id) != status; i++) {
            Thread.sleep(20);
        }
        assertEquals(status, status(id));
    }
}
