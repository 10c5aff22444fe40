package com.lemon.lemonhelper.helper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.UrlParameters;
import com.lemon.lemonhelper.providers.downloads.DownloadService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import portal.PortalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, for the start example and the tests: the
 * stand-in portal on this machine, the package's signature, the main looper run while the network
 * answers, frames drawn for animations, touches, and what the lists show.
 */
public class AppHost {
    private static PortalServer portal;
    private static int port;

    /** Starts the stand-in portal (again on the same port after stopPortal) and points the app at it. */
    public static void startPortal() throws IOException {
        if (portal == null) {
            portal = new PortalServer(new File("stubs/portal"), port);
            port = portal.getPort();
        }
        pointAt("http://127.0.0.1:" + port);
    }

    /** A class rule: the portal runs before the application asks file.serves.url; after the class the address is as before. */
    public static TestRule portalFirst() {
        return new ExternalResource() {
            private final String before = System.getProperty("lemonhelper.portal");

            protected void before() throws IOException {
                startPortal();
            }

            protected void after() {
                pointAt(before);
            }
        };
    }

    /** Points the app at a portal (none: null); it takes the address in when it makes URL parameters. */
    public static void pointAt(String portalAddress) {
        if (portalAddress == null) {
            System.clearProperty("lemonhelper.portal");
        } else {
            System.setProperty("lemonhelper.portal", portalAddress);
        }
        new UrlParameters();
    }

    /** The running stand-in portal, to change its catalogue or see what was asked. */
    public static PortalServer portal() {
        return portal;
    }

    public static void stopPortal() {
        portal.stop();
        portal = null;
    }

    /** An installed package is signed; MainActivity records the signature. */
    public static void signPackage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
    }

    /** The host installs a game at a version, with a launcher activity; its package info. */
    public static PackageInfo install(String pkg, int versionCode, String label) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return info;
    }

    /**
     * The host's part of the download manager: each startService it asked for reaches the one
     * DownloadService, made at the first (none yet: null). Returns that service.
     */
    public static ServiceController<DownloadService> runDownloads(ServiceController<DownloadService> downloads) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, DownloadService.class).equals(intent.getComponent())) {
                downloads = downloads != null ? downloads : Robolectric.buildService(DownloadService.class, intent).create();
                downloads.startCommand(0, 1);
            }
        }
        return downloads;
    }

    /** How many cursors the named method ("Class.method") opened that are still open. */
    public static long openCursors(String opener) {
        return ShadowCloseGuard.getErrors().stream().filter(e -> e.getMessage().contains("AbstractCursor.close")
                && Arrays.toString(e.getStackTrace()).contains(opener + "(")).count();
    }

    /** Runs the main looper, giving the portal's replies time to come in, until done or 20 s. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Draws a second of frames, which moves the animations on. */
    public static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** A finger pulling the view down by most of its height. */
    public static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 20; y < view.getHeight() * 3 / 4; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, view.getHeight() * 3 / 4, 0));
    }

    /** Every text the view is given from now on. */
    public static List<String> textsShown(TextView view) {
        final List<String> shown = new ArrayList<String>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    /** The titles of a PagerSlidingTabStrip's tabs. */
    public static List<String> tabTitles(ViewGroup tabs) {
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The main screen, once its recommended (3) and ranking (5) lists are filled from the stand-in. */
    public static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> rows(list(main, R.id.lv_game)).size() == 3 && rows(list(main, R.id.gv_root)).size() == 5);
        return main;
    }

    /** The list inside one of the activity's pull-to-refresh views. */
    public static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** The game rows a list shows: name, size, downloads and button label. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.tv_name) != null && row.getVisibility() == View.VISIBLE) {
                rows.add(text(row, R.id.tv_name) + " | " + text(row, R.id.tv_size) + " | "
                        + text(row, R.id.tv_downloads) + " | " + text(row, R.id.tv_submit));
            }
        }
        return rows;
    }

    /** The texts of the views below parent that have the id, in order. */
    public static List<String> texts(ViewGroup parent, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getId() == id) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child, id));
            }
        }
        return texts;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
