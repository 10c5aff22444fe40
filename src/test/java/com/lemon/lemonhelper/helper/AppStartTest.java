/*
 * Robolectric tests start the app from its splash screens into the main screen and check its three
 * tabs, the category pages, pull to refresh, the error view, the sliding menu and exit. Before
 * each test AppHost starts the portal and signs the package. After each test the portal is started
 * again and AppHost is pointed back at the lemonhelper.portal property read when the test object
 * was built, so a test that stops or repoints the portal does not reach the next. Tests poll with
 * runUntil for asynchronous loads and read rows through AppHost helpers.
 */
package com.lemon.lemonhelper.helper;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.service.UpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static com.lemon.lemonhelper.helper.AppHost.rows;
import static com.lemon.lemonhelper.helper.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as it starts: splash, the main screen's three tabs, categories, refresh, errors, menu and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AppStartTest {
    /**
     * Read in the field initializer, so it holds the property as it was before host() or the test
     * changed anything.
     */
    private final String portalBefore = System.getProperty("lemonhelper.portal");
    private MainActivity main;

    @Before
    public void host() throws Exception {
        AppHost.startPortal();
        AppHost.signPackage();
    }

    @After
    public void hostBack() throws Exception {
        // Restarts the portal in case the test stopped it.
        AppHost.startPortal();
        AppHost.pointAt(portalBefore);
    }

    private MainActivity startMain() throws Exception {
        // Assigns the field as well, so list() reads from the screen just started.
        return main = AppHost.startMain();
    }

    private ListView list(int id) {
        return AppHost.list(main, id);
    }

    @Test
    public void splashCountsDownToMainWithThreeTabs() throws Exception {
        // Only created, so the timer text can be watched from the very first tick.
        ActivityController<SplashActivityBeta> controller = Robolectric.buildActivity(SplashActivityBeta.class).create();
        SplashActivityBeta splash = controller.get();
        // Records every text the timer view shows from here on.
        List<String> shown = AppHost.textsShown((TextView) splash.findViewById(R.id.id_timer));
        controller.start().resume().visible();
        ((Thread) ReflectionHelpers.getField(splash, "mThread")).join(); // the first tick is sent
        // Runs what is already queued on the main looper, which here still leaves the splash open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isFinishing()); // the ticks wait on the looper's clock, not in sleeps on the main thread
        runUntil(splash::isFinishing);
        // Seven ticks, counting from 6 down to 0, before the splash finishes.
        assertEquals(Arrays.asList("跳过(6)", "跳过(5)", "跳过(4)", "跳过(3)", "跳过(2)", "跳过(1)", "跳过(0)"), shown);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Main is built from the intent the splash recorded.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(Arrays.asList("推荐", "排行", "分类"), AppHost.tabTitles((ViewGroup) main.findViewById(R.id.tabs)));
    }

    @Test
    public void updateSplashOpensMainWhenItsBarIsFull() throws Exception {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // peek leaves the intent in place for the getNext call that follows.
        runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recommendedListsThePortalsRecommendedGames() throws Exception {
        startMain();
        // Each row reads as the joined texts of its views, name first and the button text last.
        assertEquals(Arrays.asList("Star Runner | 20.0 MB | 2000+人下载  | | 下载",
                "Drift King | 40.0 MB | 5万+人下载  | | 下载",
                "Iron Fist | 35.0 MB | 1万+人下载  | | 下载"), rows(list(R.id.lv_game)));

        AppHost.stopPortal();
        // With the portal stopped, a fresh main screen still lists the three games from the cache
        // the first screen filled.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> rows(list(R.id.lv_game)).size() == 3);
        assertEquals(3, rows(list(R.id.lv_game)).size());
        View tab = (View) main.findViewById(R.id.lv_game).getParent();
        assertEquals(View.GONE, tab.findViewById(R.id.lv_loading).getVisibility());

        PullToRefreshListView recommended = (PullToRefreshListView) main.findViewById(R.id.lv_game);
        AppHost.pullDown(recommended); // fails: the cached games are shown again
        runUntil(() -> !recommended.isRefreshing() && rows(list(R.id.lv_game)).size() == 3);
        assertEquals(3, rows(list(R.id.lv_game)).size());
        assertEquals(View.VISIBLE, recommended.getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.lv_loading).getVisibility());
    }

    @Test
    public void rankingListsTheBillboardByDownloads() throws Exception {
        startMain();
        // Five games in billboard order, compared by name only.
        List<String> rows = rows(list(R.id.gv_root));
        assertEquals(Arrays.asList("Drift King", "Iron Fist", "Star Runner", "Road Blaze", "Sky Hopper"),
                Arrays.asList(name(rows, 0), name(rows, 1), name(rows, 2), name(rows, 3), name(rows, 4)));
    }

    private static String name(List<String> rows, int i) {
        // Takes the text before the first " | ", so "Drift King | 40.0 MB | ..." gives "Drift
        // King"; a row without the separator makes substring throw.
        return rows.get(i).substring(0, rows.get(i).indexOf(" | "));
    }

    @Test
    public void categoryOpensItsGamesAndAnEmptyOneShowsTheEmptyImage() throws Exception {
        startMain();
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        assertEquals(Arrays.asList("Action", "Racing", "Puzzle"), AppHost.texts(grid, R.id.tv_heading));

        // Position 0 opens Action, which lists three games.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        GameCategoriesDetailActivity action = Robolectric.buildActivity(GameCategoriesDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView games = AppHost.list(action, R.id.gv_root);
        runUntil(() -> rows(games).size() == 3);
        assertEquals(3, rows(games).size());
        assertTrue(rows(games).get(0).startsWith("Star Runner | 20.0 MB"));
        assertEquals(View.GONE, action.findViewById(R.id.iv_no_content).getVisibility());

        // Position 2 opens Puzzle, which has no games.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        GameCategoriesDetailActivity puzzle = Robolectric.buildActivity(GameCategoriesDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View empty = puzzle.findViewById(R.id.iv_no_content);
        runUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void eachCategoriesFragmentAsksForAndCachesItsOwnTab() throws Exception {
        // Two instances differ only in the label resource they are given.
        GameCategoriesFragment categories = GameCategoriesFragment.newInstance(R.string.lbl_game_categories);
        GameCategoriesFragment other = GameCategoriesFragment.newInstance(R.string.lbl_recommended_games);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, categories).commitNow();
        GridView grid = (GridView) categories.getView().findViewById(R.id.gridview);
        runUntil(() -> { System.gc(); return AppHost.texts(grid, R.id.tv_heading).size() == 3; }); // the reply survives a collection
        assertEquals(Arrays.asList("Action", "Racing", "Puzzle"), AppHost.texts(grid, R.id.tv_heading));

        AppHost.stopPortal();
        // After the portal is stopped, the fragment for another label gets nothing, so the first
        // fragment's cached reply is not reused for it.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, other).commitNow();
        assertEquals(0, ((GridView) other.getView().findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        startMain();
        PullToRefreshListView ranking = (PullToRefreshListView) main.findViewById(R.id.gv_root);
        AppHost.pullDown(ranking);
        assertTrue(ranking.isRefreshing());
        // While refreshing, the adapter behind the list's header wrapper is already empty.
        assertEquals(0, ((HeaderViewListAdapter) ranking.getRefreshableView().getAdapter()).getWrappedAdapter().getCount());
        runUntil(() -> !ranking.isRefreshing());
        assertEquals(View.VISIBLE, ranking.getVisibility());
        // Once the refresh ends, the five billboard rows come back.
        runUntil(() -> rows(ranking.getRefreshableView()).size() == 5);
        assertEquals(5, rows(ranking.getRefreshableView()).size());
    }

    @Test
    public void rankingShowsTheErrorWithThePortalDownAndRetryLoadsIt() throws Exception {
        // Stopped before main is built, so the first load fails.
        AppHost.stopPortal();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retry = main.findViewById(R.id.btn_retry);
        runUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("请检查您的网络是否畅通", ((TextView) main.findViewById(R.id.tv_err_message)).getText().toString());
        // The list is hidden while the error shows.
        assertEquals(View.GONE, main.findViewById(R.id.gv_root).getVisibility());

        AppHost.startPortal();
        // With the portal back, retry loads the five rows and hides the button.
        retry.performClick();
        runUntil(() -> rows(list(R.id.gv_root)).size() == 5);
        assertEquals(5, rows(list(R.id.gv_root)).size());
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void toolbarIconOpensTheSlidingMenu() throws Exception {
        startMain();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        // The toolbar's icon is found by type, as it has no id of its own.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppHost.frames(main);
        // The drawer is the menu list's grandparent.
        DrawerLayout menu = (DrawerLayout) main.findViewById(R.id.slidingmenu_expandlv).getParent().getParent();
        assertTrue(menu.isDrawerOpen(Gravity.START));
        ExpandableListView items = (ExpandableListView) main.findViewById(R.id.slidingmenu_expandlv);
        String[] titles = main.getResources().getStringArray(R.array.slidingmenu);
        // The menu's first titles match the string array, in order; subList allows more rows after
        // them.
        assertEquals(Arrays.asList(titles), AppHost.texts(items, R.id.sliding_child_title).subList(0, titles.length));
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp() throws Exception {
        startMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows the exit toast.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.lbl_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second back comes with no clock advance between the two, so it falls within the
        // window, finishes main and stops UpdateService.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        assertEquals(UpdateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
