/*
 * These tests cover the game detail screen, its full-screen screenshots, and downloading,
 * installing and launching games from the lists and the detail. A class rule from AppHost runs
 * first for the whole class, and host waits until the app has a file base URL before each test.
 * Each test opens MainActivity, reaches a game through a list row or a category, builds the detail
 * activity from the intent that tap started, and then checks labels, download rows and files.
 * Download rows are read through dm by title or id. Queued downloads only advance once
 * AppHost.runDownloads is called, and a receiver registered in host records every completion, so
 * tests wait on runUntil before asserting on replies or progress.
 */
package com.lemon.lemonhelper.helper;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.downloadprovider.InstallAPKBroadCast;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.lemon.lemonhelper.providers.downloads.DownloadProvider;
import com.lemon.lemonhelper.providers.downloads.DownloadService;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lemon.lemonhelper.helper.AppHost.rows;
import static com.lemon.lemonhelper.helper.AppHost.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game detail and its screenshots; downloading, installing and launching games from the lists and the detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class GameDetailTest {
    /**
     * The MIME type that install intents must carry.
     */
    private static final String APK = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built over the app's own content resolver, so its queries and enqueues use the same provider
     * rows the app reads and writes.
     */
    private final DownloadManager dm = new DownloadManager(app.getContentResolver(), app.getPackageName());
    /**
     * Download ids from completion broadcasts, in the order they arrive; an intent with no id
     * extra adds -1.
     */
    private final List<Long> completed = new ArrayList<Long>();
    /**
     * Stays null until the first runDownloads; each call hands the previous controller back to
     * AppHost and keeps the one it returns.
     */
    private ServiceController<DownloadService> downloads;
    private MainActivity main;

    /**
     * A ClassRule runs once around the whole class rather than around each test.
     */
    @ClassRule
    public static final TestRule portal = AppHost.portalFirst();

    @Before
    public void host() throws Exception {
        AppHost.signPackage();
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // The receiver is registered before any test enqueues anything, so it sees every
        // completion broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        runUntil(() -> ApplicationMain.getFileUrl() != null); // the splash's seconds: the file host's base is in
    }

    /** The category's games, opened from the Categories tab. */
    private ListView category(int index) throws Exception {
        // Taps the grid cell at index, then builds the category screen from the intent that the
        // tap started from main.
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(index), index, index);
        Activity games = Robolectric.buildActivity(GameCategoriesDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = AppHost.list(games, R.id.gv_root);
        // The category's games load asynchronously, so this waits until the list has at least one
        // row.
        runUntil(() -> rows(list).size() > 0);
        return list;
    }

    /** The list's row of the game (the list's first child is the refresh header). */
    private static int row(ListView list, String game) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // A row starts with the name followed by " | ", so a name that is only the start of a
            // longer name does not match.
            if (rows.get(i).startsWith(game + " | ")) {
                // i + 1 turns the row's index into a child index, because the list's child 0 is
                // not a game row.
                return i + 1;
            }
        }
        throw new AssertionError(game + " not in " + rows);
    }

    private static TextView button(ListView list, String game) {
        // tv_submit is the row's action button, whose label shows the game's state (download,
        // downloading, install, launch).
        return (TextView) list.getChildAt(row(list, game)).findViewById(R.id.tv_submit);
    }

    private static View bar(ListView list, String game) {
        return list.getChildAt(row(list, game)).findViewById(R.id.download_pb);
    }

    private static String label(ListView list, String game) {
        return button(list, game).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap on the game's row and the detail screen it opens. */
    private ActivityController<GameInfoDetailAcitivity> open(ListView list, String game) {
        int row = row(list, game);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        // Checks where the tap leads before building the detail screen from the same intent, so it
        // gets the game's extras.
        assertEquals(GameInfoDetailAcitivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GameInfoDetailAcitivity.class, intent).setup();
    }

    private static List<String> details(Activity detail) {
        List<String> texts = new ArrayList<String>();
        // This order matches the expected lists in the detail test.
        for (int id : new int[]{R.id.detail_date, R.id.detail_language, R.id.detail_compatibility, R.id.detail_catgery,
                R.id.detail_version, R.id.detail_author}) {
            texts.add(text(detail, id));
        }
        return texts;
    }

    private static TextView button(Activity detail) {
        return (TextView) detail.findViewById(R.id.detail_downbt);
    }

    private String column(long id, String column) {
        // Filters by id; the moveToFirst assertion turns a missing row into a test failure, and
        // the finally closes the cursor on every path.
        Cursor row = dm.query(new DownloadManager.Query().setFilterById(id));
        assertTrue(row.moveToFirst());
        try {
            return row.getString(row.getColumnIndexOrThrow(column));
        } finally {
            row.close();
        }
    }

    private int status(long id) {
        // The status column is read as a string and parsed back to the DownloadManager status
        // constant.
        return Integer.parseInt(column(id, DownloadManager.COLUMN_STATUS));
    }

    private File file(long id) {
        // The local URI is a file URI, so its path is the downloaded file on disk.
        return new File(Uri.parse(column(id, DownloadManager.COLUMN_LOCAL_URI)).getPath());
    }

    /** The id of the game's download, once the app has enqueued it. */
    private long enqueued(String game) throws Exception {
        // Waits for exactly one row with the title, so a second enqueue of the same game would
        // never satisfy it.
        runUntil(() -> ids(game).size() == 1);
        return ids(game).get(0);
    }

    private List<Long> ids(String game) {
        List<Long> ids = new ArrayList<Long>();
        Cursor rows = dm.query(new DownloadManager.Query());
        while (rows.moveToNext()) {
            // Matches titles exactly; the title is the game name given through setmGameName.
            if (game.equals(rows.getString(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)))) {
                ids.add(rows.getLong(0));
            }
        }
        rows.close();
        return ids;
    }

    /** A game's package queued in the app's download manager, from the stand-in, as ReadApkInfo enqueues it. */
    private long enqueue(String gameId, String game, String pkg) {
        // The source URL is the file base plus "apk/" plus the id, so game 102 is fetched from
        // base + "apk/102.apk"; the lemonjoy_download public folder is why the detail test expects
        // 101.apk there.
        return dm.enqueue(new DownloadManager.Request(Uri.parse(ApplicationMain.getFileUrl() + "apk/" + gameId + ".apk"))
                .setDestinationInExternalPublicDir("lemonjoy_download", "/").setmGameName(game).setmPackageName(pkg)
                .setmGameId(gameId));
    }

    /** The same, fetched to the end. */
    private long downloaded(String gameId, String game, String pkg) throws Exception {
        // Enqueue and then run the service, so this download moves on even if earlier rows are
        // still pending.
        long id = enqueue(gameId, game, pkg);
        downloads = AppHost.runDownloads(downloads);
        runUntil(() -> completed.contains(id)); // the app's receivers, registered before, have had it too
        return id;
    }

    /** The row as the download manager leaves a finished download. */
    private void finished(long id) {
        ContentValues values = new ContentValues();
        // Sets the row to success directly in the provider, so the app sees a finished download
        // although no file was fetched.
        values.put(DownloadManager.COLUMN_STATUS, DownloadProvider.STATUS_SUCCESS);
        app.getContentResolver().update(DownloadProvider.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
    }

    private static byte[] portalFile(String path) throws Exception {
        // Expected bytes come from the portal's files, read from a path relative to the working
        // directory.
        return Files.readAllBytes(new File("stubs/portal/files/" + path).toPath());
    }

    @Test
    public void detailOpensFromEachListWithHeaderFoldedDescriptionDetailsAndScreenshots() throws Exception {
        main = AppHost.startMain();
        // Waits for the recommended list's cached reply before opening a game from it.
        runUntil(() -> ACache.get(app).getAsObject("images101") != null); // the recommended list's prefetch
        GameInfoDetailAcitivity star = open(AppHost.list(main, R.id.lv_game), "Star Runner").get();
        assertEquals("Star Runner", ((Toolbar) star.findViewById(R.id.gida_toolbar)).getTitle());
        assertEquals(Arrays.asList("Star Runner", "大小：20.0 MB   |", "下载次数：2000+"), Arrays.asList(
                text(star, R.id.tx_name), text(star, R.id.tx_size), text(star, R.id.tx_downcount)));
        // The detail fields fill in after a separate reply, so the author text is awaited before
        // all six are compared.
        runUntil(() -> text(star, R.id.detail_author).endsWith("North Studio"));
        assertEquals(Arrays.asList("发布日期：2015-06-01", "语言：中文", "兼容性：Android 4.0", "分类：Action", "版本：1.2",
                "开发者：North Studio"), details(star));
        // Star Runner's detail holds two screenshots, matching the two URLs checked in the
        // screenshot test.
        assertEquals(2, ((RecyclerView) star.findViewById(R.id.id_info_recycle_View)).getAdapter().getItemCount());

        TextView desc = (TextView) star.findViewById(R.id.detail_desc);
        // The description has more than three lines, so it starts folded at exactly three line
        // heights with the fold marker shown.
        assertTrue(desc.getLineCount() > 3);
        assertEquals(View.VISIBLE, star.findViewById(R.id.detail_fold).getVisibility());
        assertEquals(3 * desc.getLineHeight(), desc.getHeight());
        star.findViewById(R.id.desc_layout).performClick();
        // AppHost.frames runs before each height check, so the expanded or folded height is read
        // once the change has been applied.
        AppHost.frames(star);
        assertEquals(desc.getLineCount() * desc.getLineHeight(), desc.getHeight());
        star.findViewById(R.id.desc_layout).performClick();
        AppHost.frames(star);
        assertEquals(3 * desc.getLineHeight(), desc.getHeight());

        AppHost.stopPortal(); // a second visit within the day: the details from the cache
        try {
            // This compares against the first visit's details while the portal is stopped.
            assertEquals(details(star), details(open(AppHost.list(main, R.id.lv_game), "Star Runner").get()));
        } finally {
            // In the finally block, the portal is started again even if the comparison fails, so
            // the later steps can still reach it.
            AppHost.startPortal();
        }

        // The same detail screen opens from the ranking list (gv_root) and, below, from the first
        // category.
        GameInfoDetailAcitivity road = open(AppHost.list(main, R.id.gv_root), "Road Blaze").get();
        assertEquals("Road Blaze", ((Toolbar) road.findViewById(R.id.gida_toolbar)).getTitle());
        runUntil(() -> text(road, R.id.detail_author).endsWith("Blue Wheel"));
        assertEquals("分类：Racing", text(road, R.id.detail_catgery));

        GameInfoDetailAcitivity iron = open(category(0), "Iron Fist").get();
        assertEquals("Iron Fist", ((Toolbar) iron.findViewById(R.id.gida_toolbar)).getTitle());
        runUntil(() -> text(iron, R.id.detail_author).endsWith("Red Gate"));
        assertEquals("下载次数：1万+", text(iron, R.id.tx_downcount));
    }

    @Test
    public void aScreenshotOpensFullScreenOnThatPictureWithItsDotsAndATapClosesIt() throws Exception {
        main = AppHost.startMain();
        runUntil(() -> { System.gc(); return ACache.get(app).getAsObject("images101") != null; }); // the replies survive a collection
        GameInfoDetailAcitivity star = open(AppHost.list(main, R.id.lv_game), "Star Runner").get();
        RecyclerView strip = (RecyclerView) star.findViewById(R.id.id_info_recycle_View);
        // Tapping the second screenshot sends both screenshot URLs, in order, built from the
        // cached file base.
        strip.getChildAt(1).findViewById(R.id.recycle_item).performClick();
        Intent intent = shadowOf(star).getNextStartedActivity();
        String base = ACache.get(app).getAsString("fileUrl");
        assertEquals(Arrays.asList(base + "shots/101_1.png", base + "shots/101_2.png"), intent.getStringArrayListExtra("GameUrls"));

        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, intent).setup().get();
        // The viewer opens on the tapped picture, index 1, and only that picture's dot is enabled.
        assertEquals(1, ((ViewPager) banner.findViewById(R.id.detail_big_pic)).getCurrentItem());
        LinearLayout dots = (LinearLayout) banner.findViewById(R.id.ll_dot_group);
        assertEquals(2, dots.getChildCount());
        assertFalse(dots.getChildAt(0).isEnabled());
        assertTrue(dots.getChildAt(1).isEnabled());
        ((ViewPager) banner.findViewById(R.id.detail_big_pic)).getChildAt(0).performClick();
        assertTrue(banner.isFinishing());
    }

    @Test
    public void downloadFromTheDetailShowsProgressPausesResumesAndEndsOnInstall() throws Exception {
        main = AppHost.startMain();
        GameInfoDetailAcitivity star = open(AppHost.list(main, R.id.lv_game), "Star Runner").get();
        TextView button = button(star);
        // Before any download, the label shows the game's size.
        assertEquals("下载 20.0 MB", button.getText().toString());
        button.performClick();
        long id = enqueued("Star Runner");
        // The detail's download also reports the game id to the portal.
        assertTrue(AppHost.portal().lastQuery("game.download").contains("gameId=101&"));
        // No download has run yet, so the progress stays at 0%.
        runUntil(() -> button.getText().toString().equals("下载进度:0%"));
        assertEquals("下载进度:0%", button.getText().toString());

        // A tap while downloading pauses the row and shows "继续"; the next tap puts it back to
        // pending.
        button.performClick();
        assertEquals("继续", button.getText().toString());
        assertEquals(DownloadManager.STATUS_PAUSED, status(id));
        button.performClick();
        assertEquals(DownloadManager.STATUS_PENDING, status(id));
        runUntil(() -> button.getText().toString().equals("下载进度:0%"));

        // Only now does the service fetch the file, which ends with the install label, a success
        // status, the file in lemonjoy_download and a completion broadcast.
        downloads = AppHost.runDownloads(downloads);
        runUntil(() -> button.getText().toString().equals("安装"));
        assertEquals("安装", button.getText().toString());
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, status(id));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory("lemonjoy_download"), "101.apk"), file(id));
        assertArrayEquals(portalFile("apk/101.apk"), Files.readAllBytes(file(id).toPath()));
        assertTrue(completed.contains(id));
    }

    @Test
    public void downloadFromAListRowShowsDownloadingThenInstall() throws Exception {
        // This finished download of another game is already in the provider when the lists load.
        downloaded("102", "Iron Fist", "com.example.ironfist"); // another game's finished download
        main = AppHost.startMain();
        // The three sources are the recommended list, the ranking list and the second category,
        // with one game taken from each.
        ListView[] lists = {AppHost.list(main, R.id.lv_game), AppHost.list(main, R.id.gv_root), category(1)};
        String[] games = {"Star Runner", "Road Blaze", "Drift King"};
        String[] files = {"apk/101.apk", "apk/103.apk", "apk/104.apk"};
        long[] ids = new long[games.length];
        for (int i = 0; i < games.length; i++) {
            button(lists[i], games[i]).performClick();
            // The row's label changes to downloading as soon as it is tapped, before the row is
            // enqueued.
            assertEquals("正在下载", label(lists[i], games[i]));
            ids[i] = enqueued(games[i]); // one at a time: the app's HTTP client shares one context among its requests
        }
        for (int i = 0; i < games.length; i++) {
            assertEquals(View.VISIBLE, bar(lists[i], games[i]).getVisibility()); // its own download has not begun
        }

        downloads = AppHost.runDownloads(downloads);
        // All three labels and bars are awaited together, since the downloads finish in no fixed
        // order.
        runUntil(() -> label(lists[0], games[0]).equals("安装") && label(lists[1], games[1]).equals("安装")
                && label(lists[2], games[2]).equals("安装") && bar(lists[0], games[0]).getVisibility() == View.GONE
                && bar(lists[1], games[1]).getVisibility() == View.GONE && bar(lists[2], games[2]).getVisibility() == View.GONE);
        for (int i = 0; i < games.length; i++) {
            assertEquals("安装", label(lists[i], games[i]));
            assertEquals(View.GONE, bar(lists[i], games[i]).getVisibility()); // the row's progress reached 100
            // Each file must match the portal's bytes for that game's id.
            assertArrayEquals(portalFile(files[i]), Files.readAllBytes(file(ids[i]).toPath()));
        }
    }

    @Test
    public void aStoppedDownloadKeepsContinueWhenAnotherEndsThenRestartsOnceFailedAndStopsPollingWithTheScreen() throws Exception {
        // Sky Hopper is queued and paused before the app starts, so its detail opens on "继续".
        long sky = enqueue("105", "Sky Hopper", "com.example.skyhopper");
        dm.pauseDownload(sky);
        main = AppHost.startMain();
        ActivityController<GameInfoDetailAcitivity> controller = open(AppHost.list(main, R.id.gv_root), "Sky Hopper");
        TextView button = button(controller.get());
        assertEquals("继续", button.getText().toString());
        // The service run for Iron Fist also processes this resumed row, which ends as failed.
        dm.resumeDownload(sky); // elsewhere, and it fails
        downloaded("102", "Iron Fist", "com.example.ironfist");
        runUntil(() -> status(sky) == DownloadManager.STATUS_FAILED);
        // A failure that happens elsewhere leaves the detail on "继续".
        assertEquals("继续", button.getText().toString());

        // A tap on a failed download restarts it as pending, which shows as 0%.
        button.performClick();
        assertEquals(DownloadManager.STATUS_PENDING, status(sky));
        runUntil(() -> button.getText().toString().equals("下载进度:0%"));
        // From here the test records the texts the button is given, and expects none after the
        // screen is destroyed and two seconds pass.
        List<String> shown = AppHost.textsShown(button);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(), shown);
    }

    @Test
    public void aTapOnADownloadNotificationOpensTheStatusScreensWhichKeepPollingARunningDownloadWithNoRow() throws Exception {
        main = AppHost.startMain();
        // The broadcast is sent to the app's package, and the loop then drains every activity main
        // started, since the status screen need not be the only one.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<String>();
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(DownloadStatusActivity.class.getName()));

        // A download in the platform DownloadManager whose shadow reports it running with a total
        // size of 100.
        android.app.DownloadManager.Request running = new android.app.DownloadManager.Request(Uri.parse("http://127.0.0.1:1/a.apk"));
        ((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(running);
        shadowOf(running).setStatus(android.app.DownloadManager.STATUS_RUNNING);
        shadowOf(running).setTotalSize(100);
        ApplicationMain.DOWNLOAD_LIST.add(new GameBO()); // the screens poll its download; no row is found for it
        try {
            DownloadStatusActivity activity = Robolectric.buildActivity(DownloadStatusActivity.class).setup().get();
            DownloadStatusFragment fragment = new DownloadStatusFragment();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Over three seconds, the activity and the fragment each count three polls, about one
            // a second while a download runs, although no row matches the empty GameBO.
            assertEquals(Arrays.asList(3, 3), Arrays.asList(activity.runningPolls, fragment.runningPolls));
        } finally {
            // DOWNLOAD_LIST is static, so it is cleared in finally to keep the added entry out of
            // other tests.
            ApplicationMain.DOWNLOAD_LIST.clear();
        }
    }

    @Test
    public void installHandsTheFileToTheInstallerAndAnInstalledGameLaunches() throws Exception {
        long id = downloaded("102", "Iron Fist", "com.example.ironfist");
        main = AppHost.startMain();
        ActivityController<GameInfoDetailAcitivity> controller = open(AppHost.list(main, R.id.lv_game), "Iron Fist");
        TextView button = button(controller.get());
        assertEquals("安装", button.getText().toString());
        button.performClick();
        // A tap on "安装" starts an ACTION_VIEW on the downloaded file's URI with the APK type.
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file(id)), install.getData());
        assertEquals(APK, install.getType());

        AppHost.install("com.example.ironfist", 5, "Iron Fist");
        // Pausing and resuming refreshes the button, which then reads "启动" for the installed
        // package.
        controller.pause().resume();
        assertEquals("启动", button.getText().toString());
        button.performClick();
        // A tap on "启动" then starts this component in the installed package.
        assertEquals(new ComponentName("com.example.ironfist", "com.example.ironfist.Start"),
                shadowOf(controller.get()).getNextStartedActivity().getComponent());
    }

    @Test
    public void receiversInstallACompletedDownloadOnlyWithAutoInstallAndDeleteThePackageOnceInstalled() throws Exception {
        downloaded("102", "Iron Fist", "com.example.ironfist");
        // With default preferences, a completed download starts no installer.
        assertNull(shadowOf(app).getNextStartedActivity());

        // With both preferences on, the next completion starts the installer, and an install of
        // that package deletes its file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_auto_install_apk", true)
                .putBoolean("key_delete_apk", true).commit();
        long id = downloaded("104", "Drift King", "com.example.driftking");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file(id)), install.getData());
        assertEquals(APK, install.getType());

        PackageInfo archive = AppHost.install("com.example.driftking", 7, "Drift King");
        // The archive info for the downloaded path names the package, so the receiver can tie the
        // added package to that file.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file(id).getPath(), archive);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.driftking"))
                .setComponent(new ComponentName(app, InstallAPKBroadCast.class)));
        runUntil(() -> !file(id).exists());
        assertFalse(file(id).exists());
        // Only the added package's file is deleted; the other game's 102.apk stays.
        assertTrue(new File(file(id).getParentFile(), "102.apk").exists());
    }

    @Test
    public void aFailedDownloadEndsFailedAndATapOnTheDetailsButtonRestartsIt() throws Exception {
        main = AppHost.startMain();
        GameInfoDetailAcitivity sky = open(AppHost.list(main, R.id.gv_root), "Sky Hopper").get();
        button(sky).performClick();
        long id = enqueued("Sky Hopper");
        downloads = AppHost.runDownloads(downloads);
        // Sky Hopper's download ends failed when the service runs it.
        runUntil(() -> status(id) == DownloadManager.STATUS_FAILED);
        assertEquals(DownloadManager.STATUS_FAILED, status(id));

        // A tap on the detail button puts the failed row back to pending, and running the service
        // again ends it failed again.
        button(sky).performClick();
        assertEquals(DownloadManager.STATUS_PENDING, status(id));
        downloads = AppHost.runDownloads(downloads);
        runUntil(() -> status(id) == DownloadManager.STATUS_FAILED);
        assertEquals(DownloadManager.STATUS_FAILED, status(id));
    }

    @Test
    public void labelsFollowTheInstalledFinishedStoppedAndDownloadingListsWithSizesAndDownloadCounts() throws Exception {
        // Star Runner is installed and finished, Iron Fist finished, Drift King paused, Road Blaze
        // pending and Sky Hopper absent, which gives one state per game.
        AppHost.install("com.example.starrunner", 3, "Star Runner");
        finished(enqueue("101", "Star Runner", "com.example.starrunner"));
        finished(enqueue("102", "Iron Fist", "com.example.ironfist"));
        dm.pauseDownload(enqueue("104", "Drift King", "com.example.driftking"));
        enqueue("103", "Road Blaze", "com.example.roadblaze"); // pending: downloading
        main = AppHost.startMain();
        ListView ranking = AppHost.list(main, R.id.gv_root);
        // In the list, a paused download also reads "正在下载"; only the detail shows "继续" for it.
        assertEquals(Arrays.asList("Drift King | 40.0 MB | 5万+人下载  | | 正在下载", "Iron Fist | 35.0 MB | 1万+人下载  | | 安装",
                "Star Runner | 20.0 MB | 2000+人下载  | | 启动", "Road Blaze | 50.0 MB | <1000人下载  | | 正在下载",
                "Sky Hopper | 10.0 MB | <1000人下载  | | 下载"), rows(ranking));

        List<String> shown = new ArrayList<String>();
        GameInfoDetailAcitivity detail = null;
        for (String game : new String[]{"Drift King", "Iron Fist", "Star Runner", "Road Blaze", "Sky Hopper"}) {
            GameInfoDetailAcitivity opened = detail = open(ranking, game).get();
            // Waits until the detail's label has left the plain download label, so it reflects the
            // game's download row.
            runUntil(() -> !button(opened).getText().toString().equals(opened.getString(R.string.lbl_download)));
            shown.add(text(opened, R.id.tx_size) + " " + text(opened, R.id.tx_downcount) + " " + button(opened).getText());
        }
        assertEquals(Arrays.asList("大小：40.0 MB   | 下载次数：5万+ 继续", "大小：35.0 MB   | 下载次数：1万+ 安装",
                "大小：20.0 MB   | 下载次数：2000+ 启动", "大小：50.0 MB   | 下载次数：<1000 下载进度:0%",
                "大小：10.0 MB   | 下载次数：<1000 下载 10.0 MB"), shown);

        // detail is the last one opened (Sky Hopper). byteToMB treats its input as KB: 2048 / 1024
        // gives "2.0 MB", 153600 / 1024 gives "150 MB" with no decimal, and 3145728 / 1024 / 1024
        // gives "3.0 GB".
        assertEquals(Arrays.asList("500 KB", "2.0 MB", "150 MB", "3.0 GB"), Arrays.asList(detail.byteToMB("500"),
                detail.byteToMB("2048"), detail.byteToMB("153600"), detail.byteToMB("3145728")));
    }
}
