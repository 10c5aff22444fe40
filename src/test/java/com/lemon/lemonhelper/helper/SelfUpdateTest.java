/*
 * Tests the app's self-update flow against the local portal that AppHost runs. Each test starts
 * MainActivity with a chosen app.packageVersion value and triggers a check, either by tapping menu
 * child 3 or by the delayed automatic check. It then reads the answer, whether toast text or
 * dialog content, and may accept the offer to drive download and install. @Before saves today's
 * date, so only tests that remove "day" or age "year" in the DateUtils cache get an automatic
 * check. @After restarts the portal, which a test may have stopped, and resets the version to "2".
 */
package com.lemon.lemonhelper.helper;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ExpandableListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.helper.util.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own update: check, offer, download and install, from sliding-menu item 3 and the automatic start. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    private static final String UP_TO_DATE = "已是最新版";
    private static final String WORDS = "Faster lists and fixes.";
    private MainActivity main;
    /**
     * The ACache behind DateUtils, read reflectively so that tests can remove or age the stored
     * check date.
     */
    private ACache dates;
    /**
     * The path the update download is expected at on the mounted external storage.
     */
    private File apk;
    /**
     * Uptime read just before MainActivity is built; the automatic-check delay is measured from
     * it.
     */
    private long startedAt;

    @ClassRule
    public static final TestRule portal = AppHost.portalFirst();

    @Before
    public void host() throws Exception {
        AppHost.startPortal();
        AppHost.signPackage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        apk = new File(Environment.getExternalStorageDirectory(), "lemonjoy_download/lemonhelper.apk");
        dates = ReflectionHelpers.getStaticField(DateUtils.class, "mCache");
        DateUtils.saveDate(); // checked today: no automatic check unless a test clears or ages the date
    }

    @After
    public void portalBack() throws Exception {
        AppHost.startPortal();
        version("2");
    }

    private static void version(String code) {
        // In these tests "1" gets the up-to-date answer from the portal and "2" gets an offer.
        AppHost.portal().set("app.packageVersion", code);
    }

    private void start(String code) {
        version(code);
        startedAt = SystemClock.uptimeMillis(); // the start itself moves the clock on
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tapCheck() {
        ExpandableListView items = (ExpandableListView) main.findViewById(R.id.slidingmenu_expandlv);
        // Child 3 of group 0 is the update check. The click must at once show the fetching toast
        // that answer later ignores.
        int flat = items.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 3));
        items.performItemClick(items.getChildAt(flat), flat, 3);
        assertEquals("正在获取新版本", ShadowToast.getTextOfLatestToast());
    }

    /** Does the ask, runs the main looper until a new toast or dialog answers and returns its text. */
    private String answer(Runnable ask) throws Exception {
        // The latest dialog and toast count are recorded before asking, so that only a new dialog
        // or toast counts as the reply.
        Dialog before = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        ask.run();
        // The wait ends on a different dialog, on two or more new toasts, or on one new toast
        // other than the fetching one. For example, tapCheck adds the fetching toast (toasts+1),
        // which alone does not end the wait; the reply toast makes the count toasts+2.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != before || ShadowToast.shownToastCount() > toasts + 1
                || ShadowToast.shownToastCount() > toasts && !"正在获取新版本".equals(ShadowToast.getTextOfLatestToast()));
        Dialog now = ShadowDialog.getLatestDialog();
        // Returns the toast text if no new dialog appeared, the content text for a MaterialDialog,
        // or "progress" for any other dialog, such as the download's ProgressDialog.
        return now == before ? ShadowToast.getTextOfLatestToast() : now instanceof MaterialDialog
                ? ((MaterialDialog) now).getContentView().getText().toString() : "progress";
    }

    /** The automatic check: nothing for 5 s after the start, then the portal is asked. */
    private String autoAnswer() throws Exception {
        // Idles the main looper up to 4.9 s after startedAt, 100 ms short of the delay. For
        // example, if startedAt is 1000 and uptime is now 1800, idleFor(4100) ends at 5900.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(startedAt + 4900 - SystemClock.uptimeMillis()));
        assertNull(ReflectionHelpers.getField(main, "mUpdateThread")); // no check yet
        // The empty ask lets answer run the looper past the 5 s mark and wait for the automatic
        // reply.
        return answer(() -> { });
    }

    private void updateNow() throws Exception {
        AppHost.runUntil(() -> ApplicationMain.getFileUrl() != null); // the package is fetched from the file host
        // Pressing the offer's positive button must bring up the non-Material download dialog.
        assertEquals("progress", answer(() -> ((MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(DialogAction.POSITIVE).performClick()));
    }

    @Test
    public void checkAsksWithVersionAndChannelAndSaysUpToDateOrNetworkError() throws Exception {
        start("1");
        assertTrue(answer(this::tapCheck).endsWith(UP_TO_DATE));
        String asked = AppHost.portal().lastQuery("app.lastVersion");
        // Each check includes the trailing '&', so packageVersion=1 cannot match a longer value
        // such as 10.
        assertTrue(asked, asked.contains("channel=100002&") && asked.contains("packageVersion=1&"));

        // With the portal stopped, the next check must end in the network-error toast.
        AppHost.stopPortal();
        assertEquals("出错啦，请检查您的网络状况", answer(this::tapCheck));
    }

    @Test
    public void offerShowsTheWordsAndLaterClosesIt() throws Exception {
        // Removing "day" makes today count as unchecked, so the automatic check runs.
        dates.remove("day");
        start("2");
        assertEquals("发现新版本\n更新内容如下：\n" + WORDS + "\n是否下载更新?", autoAnswer());
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The offer cannot be cancelled, so only its buttons close it.
        assertFalse(shadowOf(offer).isCancelable());
        // Pressing the negative button closes the offer without a newer dialog and without
        // downloading anything.
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
        assertSame(offer, ShadowDialog.getLatestDialog());
        assertFalse(apk.exists());
    }

    @Test
    public void updateNowDownloadsAndDeletesAPackageThatIsNotThisApp() throws Exception {
        start("2");
        answer(this::tapCheck);
        updateNow();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // No archive info is registered for the apk path here, so the finished download is
        // rejected with the failed toast.
        assertEquals(main.getString(R.string.lbl_download_failed), answer(() -> { }));
        // The progress maximum must equal the size of the package file the portal serves.
        assertEquals(new File("stubs/portal/files/app/lemonhelper.apk").length(), progress.getMax());
        assertFalse(apk.exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signatureSetsDecideBetweenInstallerAndDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo archive = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive); // the host reads the download as this app
        dates.remove("day");
        start("2");
        assertTrue(autoAnswer().contains(WORDS));
        updateNow();
        // Waits until the installer intent is recorded.
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(apk.exists());

        // Changing the signatures on the same PackageInfo object means the next download no longer
        // matches this app's signatures. It must then fail, be deleted and start no installer.
        archive.signatures = new Signature[]{new Signature("0c0d")};
        answer(this::tapCheck);
        updateNow();
        assertEquals(main.getString(R.string.lbl_download_failed), answer(() -> { }));
        assertFalse(apk.exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void automaticCheckOnFirstStartThenOncePerDay() throws Exception {
        dates.remove("day");
        start("1");
        assertTrue(autoAnswer().endsWith(UP_TO_DATE));
        // After the first automatic check, DateUtils no longer reports a first start, so a date
        // was saved.
        assertFalse(DateUtils.isFirst());

        String asked = AppHost.portal().lastQuery("app.lastVersion");
        start("1");
        // The second start on the same day is idled 1 s past the delay, plus a sleep for any
        // network thread. An unchanged last query proves no check ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        assertEquals(asked, AppHost.portal().lastQuery("app.lastVersion"));

        // Setting "year" to last year makes the stored date old, so the next start checks again.
        dates.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1));
        ShadowToast.reset();
        start("1");
        assertTrue(autoAnswer().endsWith(UP_TO_DATE));
        assertFalse(DateUtils.DateToDate());
        String second = dates.getAsString("second");
        // saveDate rewrites the "second" entry, and after a one-second sleep its value must
        // differ.
        Thread.sleep(1000);
        DateUtils.saveDate();
        assertNotEquals(second, dates.getAsString("second"));
    }
}
