/*
 * Robolectric tests drive the manager screen, the local games screen and the main screen's red dot
 * against packages the host installs and download rows written straight into the download
 * provider. Each test builds activities through Robolectric controllers and seeds state with
 * install, download and status. It then polls with runUntil until the asynchronous screens settle,
 * and only then asserts. The AppHost class rule wraps the whole class, and the @Before step signs
 * the package and clears the static MainActivity.hasUpdate flag, which would otherwise carry a
 * true value from one test into the next. The helpers share app and dm, so every row they write
 * lands in the resolver the screens read.
 */
package com.lemon.lemonhelper.helper;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.api.service.UpdateService;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.lemon.lemonhelper.providers.downloads.DownloadProvider;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.lemon.lemonhelper.helper.AppHost.install;
import static com.lemon.lemonhelper.helper.AppHost.runUntil;
import static com.lemon.lemonhelper.helper.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app manager (updates, uninstall), the local games and the main screen's red dot, with games the host installs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AppManagerTest {
    /**
     * Robolectric's application, whose content resolver backs both dm and the direct status
     * writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bound to the application's resolver and package name, so rows enqueued, queried, paused or
     * removed here are the same rows the screens under test list.
     */
    private final DownloadManager dm = new DownloadManager(app.getContentResolver(), app.getPackageName());
    /**
     * Kept so dotAfterResume can pause and resume the very main screen startMain built, rather
     * than a new one.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    /**
     * A class rule runs once around all tests of the class, not around each one.
     */
    @ClassRule
    public static final TestRule portal = AppHost.portalFirst();

    @Before
    public void host() {
        AppHost.signPackage();
        // The flag is static, so the red dot test's true value would otherwise leak into later
        // tests.
        MainActivity.hasUpdate = false;
    }

    /** The main screen, once it has listed (and cached) the recommended games. */
    private void startMain() throws Exception {
        // setup() takes the activity through create, start, resume and visible in one call.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        ListView recommended = AppHost.list(main, R.id.lv_game);
        runUntil(() -> AppHost.rows(recommended).size() == 3);
    }

    /** A download row as ReadApkInfo.startDownload writes it, put in the given provider status. */
    private long download(String gameId, String pkg, String version, int status) {
        // The URL is built from gameId, so a null gameId yields a path ending in "null.apk"; the
        // game name and game id are both set from gameId.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/apk/" + gameId + ".apk"))
                .setDestinationInExternalPublicDir("lemonjoy_download", "/").setmGameName(gameId)
                .setmPackageName(pkg).setmPackageVersion(version).setmGameId(gameId));
        // The status column is overwritten right after enqueueing, so the row is already in the
        // requested state when a screen reads it.
        status(id, status);
        return id;
    }

    /**
     * Updates only the status column of the one row whose _id matches, going through the provider
     * URI directly instead of the DownloadManager.
     */
    private void status(long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        app.getContentResolver().update(DownloadProvider.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // Robolectric records started intents without launching them, so the test checks the
        // target here and then builds the activity itself from the captured intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void clickNavigation(Toolbar toolbar) {
        // The navigation arrow has no id of its own, so every ImageButton child of the toolbar is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static List<String> sorted(List<String> texts) {
        // Sorts in place and returns the same list, for rows whose order the screen does not fix.
        Collections.sort(texts);
        return texts;
    }

    @Test
    public void handleActionOpensTheManagerWithTheUpdateAndUninstallTabsAndTheArrowClosesIt() throws Exception {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_handle);
        // The menu item only records a started intent; open checks it targets the manager and
        // builds it.
        ApkManagerActivity manager = open(ApkManagerActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("可更新", "卸载"), AppHost.tabTitles((ViewGroup) manager.findViewById(R.id.tabs)));
        List<Fragment> tabs = manager.getSupportFragmentManager().getFragments();
        // The fragments are expected in the same order as the tab titles, update first.
        assertEquals(Arrays.asList(ApkUpdateFlipperFragment.class, ApkUninstallFlipperFragment.class),
                Arrays.asList(tabs.get(0).getClass(), tabs.get(1).getClass()));
        clickNavigation((Toolbar) manager.findViewById(R.id.toolbar));
        assertTrue(manager.isFinishing());
    }

    @Test
    public void updatesTabListsTheGamesWithANewerPortalVersionAndItsButtonDownloadsTheUpdate() throws Exception {
        // Opened before any game or download exists, and kept so its return can be checked later.
        ActivityController<ApkManagerActivity> first = Robolectric.buildActivity(ApkManagerActivity.class).setup();
        ApkManagerActivity empty = first.get();
        runUntil(() -> empty.findViewById(R.id.iv_no_content_update).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.iv_no_content_update).getVisibility());

        install("com.example.starrunner", 2, "Star Runner");
        install("com.example.ironfist", 5, "Iron Fist");
        install("com.example.driftking", 10, "Drift King");
        download(null, "com.example.skyhopper", null, DownloadProvider.STATUS_SUCCESS); // no gameId
        download("101", "com.example.starrunner", "2", DownloadProvider.STATUS_SUCCESS); // portal 3: newer
        download("102", "com.example.ironfist", "5", DownloadProvider.STATUS_SUCCESS); // portal 5: same
        download("104", "com.example.driftking", "10", DownloadProvider.STATUS_SUCCESS); // portal 7: older
        download("103", "com.example.roadblaze", "1", DownloadProvider.STATUS_SUCCESS); // not installed
        // Of the five rows, the one without gameId, the not installed one and the two whose portal
        // version is not above the installed code drop out, leaving Star Runner alone.
        ApkManagerActivity manager = Robolectric.buildActivity(ApkManagerActivity.class).setup().get();
        ListView list = (ListView) manager.findViewById(R.id.lv_update);
        runUntil(() -> list.getChildCount() == 1 && ApplicationMain.getFileUrl() != null); // and the file host's base
        assertEquals(Arrays.asList("Star Runner"), texts(list, R.id.name_tv));
        assertEquals(Arrays.asList("更新内容如下：\nTwo new levels.\n"), texts(list, R.id.version_tv));
        assertEquals(Arrays.asList("更新"), texts(list, R.id.update_bt));
        // Zero open cursors at both named call sites means the two queries closed what they
        // opened.
        assertEquals(0, AppHost.openCursors("ApkUpdateFlipperFragment.getUpdategameIds")
                + AppHost.openCursors("ApkUpdateFlipperFragment.CheckNeed"));

        first.pause().resume(); // the tab that found none lists the update on its return
        // Looked up in the first, empty manager, not in the one just built.
        ListView again = (ListView) empty.findViewById(R.id.lv_update);
        runUntil(() -> again.getChildCount() == 1);
        // List shown, empty image and loading indicator both hidden.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), Arrays.asList(again.getVisibility(),
                empty.findViewById(R.id.iv_no_content_update).getVisibility(), empty.findViewById(R.id.lv_loading).getVisibility()));

        list.getChildAt(0).findViewById(R.id.update_bt).performClick();
        DownloadManager.Query query = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
        // Six rows are the five seeded ones plus the one the button enqueues; System.gc runs on
        // every poll, so the count must also hold after a collection.
        runUntil(() -> { System.gc(); return dm.query(query).getCount() == 6; });
        Cursor rows = dm.query(query);
        // The newest row is last; it carries the game id, the portal's version 3 and the game's
        // title.
        assertTrue(rows.moveToLast());
        assertEquals("101", rows.getString(rows.getColumnIndexOrThrow("gameId")));
        assertEquals("3", rows.getString(rows.getColumnIndexOrThrow("version")));
        assertEquals("Star Runner", rows.getString(rows.getColumnIndexOrThrow("title")));
        assertEquals(Arrays.asList("更新中..."), texts(list, R.id.update_bt));

        View row = list.getChildAt(0); // the game is replaced: the rows are drawn again
        // Replacing the package triggers a redraw; the test only checks that the first row view is
        // a new object.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.starrunner")));
        runUntil(() -> list.getChildAt(0) != row);
        assertTrue(list.getChildAt(0) != row);
    }

    @Test
    public void anUpdateCountsOnlyForAnInstalledGameWhosePortalVersionIsNumericallyHigher() throws Exception {
        // Drift King installed at 10 against the portal's 7 only counts as older when compared as
        // numbers, since the string "7" sorts after "10".
        install("com.example.ironfist", 5, "Iron Fist");
        install("com.example.driftking", 10, "Drift King");
        download("102", "com.example.ironfist", "5", DownloadProvider.STATUS_SUCCESS);
        download("104", "com.example.driftking", "10", DownloadProvider.STATUS_SUCCESS);
        download("103", "com.example.roadblaze", "1", DownloadProvider.STATUS_SUCCESS);
        // getUpdategameIds must run against the current rows before hasUpdate is read, so the call
        // is repeated after new rows are added.
        ServicesUtil.getUpdategameIds(app);
        assertFalse(ServicesUtil.hasUpdate());

        install("com.example.starrunner", 2, "Star Runner");
        download("101", "com.example.starrunner", "2", DownloadProvider.STATUS_SUCCESS);
        ServicesUtil.getUpdategameIds(app);
        assertTrue(ServicesUtil.hasUpdate());
    }

    @Test
    public void uninstallTabListsTheInstalledPortalGamesAsksTheSystemToRemoveOneAndDropsItOnReturn() throws Exception {
        startMain();
        install("com.example.starrunner", 2, "Star Runner");
        install("com.example.ironfist", 4, "Iron Fist");
        shadowOf(main).clickMenuItem(R.id.action_handle);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built from the intent the menu item recorded, as Robolectric starts nothing on its own.
        ActivityController<ApkManagerActivity> controller = Robolectric.buildActivity(ApkManagerActivity.class, intent).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // The uninstall tab is the second page and the second fragment.
        pager.setCurrentItem(1);
        ListView list = (ListView) controller.get().getSupportFragmentManager().getFragments().get(1).getView()
                .findViewById(R.id.lv_uninstall);
        runUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Iron Fist", "Star Runner"), sorted(texts(list, R.id.tv_name)));
        assertEquals(Arrays.asList("2.0", "4.0"), sorted(texts(list, R.id.tv_version)));

        // The row order is not fixed, so Star Runner's position is looked up by name.
        int star = texts(list, R.id.tv_name).indexOf("Star Runner");
        list.getChildAt(star).findViewById(R.id.btn_uninstall).performClick();
        // Clicking only asks the system via ACTION_DELETE; nothing is removed until the test
        // deletes the package through the shadow package manager.
        Intent delete = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.starrunner", delete.getDataString());

        shadowOf(app.getPackageManager()).deletePackage("com.example.starrunner");
        // Pausing and resuming makes the tab read the installed games again.
        controller.pause().resume();
        runUntil(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Iron Fist"), texts(list, R.id.tv_name));
        assertEquals(0, AppHost.openCursors("ApkUninstallFlipperFragment.initial"));

        View none = ((View) list.getParent()).findViewById(R.id.iv_no_uninstall);
        shadowOf(app.getPackageManager()).deletePackage("com.example.ironfist");
        ACache.get(app).remove("gamebo2"); // Iron Fist's cached entry has expired, the count has not
        controller.pause().resume();
        // Checked straight after the resume without polling.
        assertEquals(View.VISIBLE, none.getVisibility());
        install("com.example.driftking", 3, "Drift King");
        controller.pause().resume();
        runUntil(() -> texts(list, R.id.tv_name).equals(Arrays.asList("Drift King")));
        // A new install after the empty state shows the list again and hides the empty image.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(list.getVisibility(), none.getVisibility()));
    }

    @Test
    public void localGamesListTheInstalledPortalGamesAndLaunchOne() throws Exception {
        startMain();
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.slidingmenu_expandlv);
        // Item 1 of the sliding menu opens the local games screen.
        menu.performItemClick(menu.getChildAt(1), 1, 0);
        ApkStartFlipperActivity none = open(ApkStartFlipperActivity.class, shadowOf(main).getNextStartedActivity());
        // With no portal game installed, the empty image shows.
        assertEquals(View.VISIBLE, none.findViewById(R.id.iv_no_uninstall).getVisibility());

        install("com.example.driftking", 3, "Drift King");
        menu.performItemClick(menu.getChildAt(1), 1, 0);
        ApkStartFlipperActivity local = open(ApkStartFlipperActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = (ListView) local.findViewById(R.id.lv_uninstall);
        runUntil(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Drift King"), texts(list, R.id.tv_name));
        // The same button id that uninstalls in the manager reads as open here.
        assertEquals(Arrays.asList("打开"), texts(list, R.id.btn_uninstall));
        list.getChildAt(0).findViewById(R.id.btn_uninstall).performClick();
        Intent launch = shadowOf(local).getNextStartedActivity();
        // Launching opens the installed game's Start activity.
        assertEquals(new ComponentName("com.example.driftking", "com.example.driftking.Start"), launch.getComponent());
    }

    @Test
    public void redDotShowsWhileADownloadRunsOrPausesAndWhenUpdateServiceReportsAnUpdate() throws Exception {
        startMain();
        assertEquals(View.GONE, main.findViewById(R.id.red_dot).getVisibility());
        long running = download("101", "com.example.starrunner", "2", DownloadProvider.STATUS_RUNNING);
        // A running download turns the dot on.
        assertEquals(View.VISIBLE, dotAfterResume());
        status(running, DownloadProvider.STATUS_SUCCESS);
        install("com.example.starrunner", 2, "Star Runner");
        // Once the download succeeded and the game is installed, the dot goes off.
        assertEquals(View.GONE, dotAfterResume());
        long paused = download("104", "com.example.driftking", "7", DownloadProvider.STATUS_RUNNING);
        dm.pauseDownload(paused);
        assertEquals(View.VISIBLE, dotAfterResume());
        dm.remove(paused);
        assertEquals(View.GONE, dotAfterResume());

        Intent started;
        // Robolectric only records started services, so each recorded UpdateService start is built
        // and run by hand and every other one is skipped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, UpdateService.class).equals(started.getComponent())) {
                Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
            }
        }
        // UpdateService reports through the static flag, which the next resume turns into the dot.
        runUntil(() -> MainActivity.hasUpdate);
        assertEquals(View.VISIBLE, dotAfterResume());
    }

    /** The main screen comes back to the front: the dot once it has changed. */
    private int dotAfterResume() throws Exception {
        // Each call waits for the dot to differ from its state before the resume, so the calls
        // above must alternate: gone, visible, gone, visible, gone, visible.
        View dot = main.findViewById(R.id.red_dot);
        int before = dot.getVisibility();
        mainController.pause().resume();
        runUntil(() -> dot.getVisibility() != before);
        return dot.getVisibility();
    }
}
