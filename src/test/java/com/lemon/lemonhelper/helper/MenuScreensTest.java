/*
 * Drives the sliding menu, settings, about, feedback, help, login and register screens under
 * Robolectric and checks what each user action leaves behind. The results checked are started
 * intents, toasts, stored preferences and view visibility. Each test builds its own activity and
 * presses views directly. The click helper pairs a press with reading the intent it started. The
 * agree helper answers the agreement dialog that RegisterActivity shows, then lets posted work run
 * before the caller checks the register button.
 */
package com.lemon.lemonhelper.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sliding-menu and account screens, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Presses the view with this id and returns the next intent recorded by the activity's shadow,
     * or null if the press started nothing. Reading the intent removes it, so a later call sees
     * only newer starts.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void slidingMenuOpensSettingsAboutHelpAndFeedback() {
        Context c = RuntimeEnvironment.getApplication();  // a device's package always has a signature
        // The signature array is set on the shadow's mutable package info before MainActivity is
        // built. Any read of this package's signatures during that start therefore finds one
        // entry.
        shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[] {new Signature("0a")};
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        ExpandableListView menu = (ExpandableListView) m.getWindow().getDecorView().findViewById(R.id.slidingmenu_expandlv);
        // Child positions 1, 2, 4 and 5 of group 0 pair by index with the four screen classes
        // below. Child 3 is the update check, which SelfUpdateTest exercises.
        int[] items = {1, 2, 4, 5};
        Class<?>[] screens = {PreActivity.class, AboutUsBetaActivity.class, HelperAcitivity.class, FeedbackActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The packed position (group 0, child n) is turned into a flat list position, which
            // also counts group headers. For example, if group 0 is the first group and expanded,
            // its header is flat position 0 and child 1 is flat position 2.
            menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, items[i])), 0);
            // The intent is read from the application's shadow and removed, so each pass sees only
            // the start caused by its own click.
            assertEquals(screens[i].getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingsSwitchesAreStoredAndReadBackByTheApp() {
        PreActivity a = Robolectric.setupActivity(PreActivity.class);
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        // Each click flips one boolean preference. Rows 0 to 3 must therefore begin off for all
        // four keys to read true below.
        for (int i = 0; i < 4; i++) list.performItemClick(null, i, 0);
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        for (int key : new int[] {R.string.key_auto_install_apk, R.string.key_delete_apk, R.string.key_sound_finish, R.string.key_download_images})
            assertTrue(prefs.getBoolean(c.getString(key), false));
        // The ServicesUtil getters must agree with the raw default preferences read just above.
        assertTrue(ServicesUtil.isAutoInstallEnabled(c));
        assertTrue(ServicesUtil.isDeleteAPKAfterInstallation(c));
        assertTrue(ServicesUtil.isDownloadFinishSoundEnable(c));
        assertTrue(ServicesUtil.isDownloadImagesOnMobile(c));
        // A second click on row 0 turns auto-install off again, and the getter must reflect the
        // change at once.
        list.performItemClick(null, 0, 0);
        assertFalse(ServicesUtil.isAutoInstallEnabled(c));
    }

    @Test
    public void aboutShowsVersionAndOpensCopyrightWebPagesAndMail() {
        AboutUsBetaActivity a = Robolectric.setupActivity(AboutUsBetaActivity.class);
        assertEquals("3.0", ((TextView) a.findViewById(R.id.about_us_version)).getText().toString());
        Intent copyright = click(a, R.id.id_about_us_copyright);
        assertEquals(CopyrightActivity.class.getName(), copyright.getComponent().getClassName());
        Robolectric.buildActivity(CopyrightActivity.class, copyright).setup();
        // The product intro and website rows open web pages through ACTION_VIEW intents whose data
        // is the page address.
        Intent web = click(a, R.id.id_about_us_pro_intro);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.company.example/a/anlizhanshi/", web.getDataString());
        assertEquals("http://www.company.example/", click(a, R.id.id_about_us_website).getDataString());
        // The feedback row opens a mail app through ACTION_SENDTO with a mailto URI.
        Intent mail = click(a, R.id.id_about_us_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@company.example", mail.getDataString());
    }

    @Test
    public void feedbackChecksEmptyAndLengthThenPostsIt() throws Exception {
        FeedbackActivity a = Robolectric.setupActivity(FeedbackActivity.class);
        EditText text = (EditText) a.findViewById(R.id.ed_feedback);
        ((EditText) a.findViewById(R.id.ed_contact)).setText("qq 123");
        // Pressing submit with an empty feedback text gives the no-content toast.
        a.findViewById(R.id.tv_submit).performClick();
        assertEquals(a.getString(R.string.lbl_submit_feedback_nocontent), ShadowToast.getTextOfLatestToast());
        // new char[201] holds 201 NUL characters, and replacing each with 'x' gives a
        // 201-character text. That length must trip the length toast rather than the empty one.
        text.setText(new String(new char[201]).replace('\0', 'x'));
        a.findViewById(R.id.tv_submit).performClick();
        assertEquals(a.getString(R.string.lbl_submit_feedback_num), ShadowToast.getTextOfLatestToast());
        text.setText("good");
        // "good" passes both checks, so the post starts and the wait bar shows.
        a.findViewById(R.id.tv_submit).performClick();
        View wait = a.findViewById(R.id.pb_wait);
        assertEquals(View.VISIBLE, wait.getVisibility());
        AppHost.runUntil(() -> { System.gc(); return wait.getVisibility() == View.GONE; }); // no feedback server here: the post fails, and the reply survives a collection
        assertEquals(View.GONE, wait.getVisibility());
        // The count of 2 is the two validation toasts from the earlier presses.
        assertEquals(2, ShadowToast.shownToastCount()); // no success shown
        // After the failed post the feedback screen stays open, so the user can retry.
        assertFalse(a.isFinishing());
    }

    @Test
    public void helpLoadsPageAndTogglesQaTextAndWechatImage() {
        HelperAcitivity a = Robolectric.setupActivity(HelperAcitivity.class);
        // On start, the help screen's WebView must have loaded the help site address.
        assertEquals("http://en.helpsite.example/",
                shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl());
        TextView qa = (TextView) a.findViewById(R.id.id_helpertext);
        assertTrue(qa.getText().toString().startsWith("问：怎样下载游戏？\n答：在推荐、排行或分类列表中"));
        View code = a.findViewById(R.id.id_helperwechat);
        // The first press shows each view and the second hides it, so both views must start not
        // visible.
        a.findViewById(R.id.id_helperbtn).performClick();
        assertEquals(View.VISIBLE, qa.getVisibility());
        a.findViewById(R.id.id_helperbtn).performClick();
        assertEquals(View.GONE, qa.getVisibility());
        a.findViewById(R.id.id_wechatbtn).performClick();
        assertEquals(View.VISIBLE, code.getVisibility());
        a.findViewById(R.id.id_wechatbtn).performClick();
        assertEquals(View.GONE, code.getVisibility());
    }

    @Test
    public void loginChecksAccountAndOpensRegisterAndForgetPassword() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        EditText user = (EditText) a.findViewById(R.id.login_userinfo);
        EditText psw = (EditText) a.findViewById(R.id.login_psdinfo);
        user.setText("123");
        psw.setText("321");
        a.findViewById(R.id.login_login).performClick();
        // An account and password that differ give this error toast.
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        psw.setText("123");
        // With the password equal to the account, the press shows no toast. The count stays at the
        // one from the failed attempt.
        a.findViewById(R.id.login_login).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(RegisterActivity.class.getName(), click(a, R.id.login_signup).getComponent().getClassName());
        Intent forget = click(a, R.id.login_forgetpsd);
        assertEquals(ForgetPasswordActivity.class.getName(), forget.getComponent().getClassName());
        // ForgetPasswordActivity is built from the intent actually sent, to check it starts from
        // it.
        Robolectric.buildActivity(ForgetPasswordActivity.class, forget).setup();
    }

    @Test
    public void registerNeedsAgreementThenTwoPressesLeadToLogin() {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        View regist = a.findViewById(R.id.register_regist);
        // The agreement dialog appears as the screen starts. Declining it leaves the register
        // button disabled.
        agree(false);
        assertFalse(regist.isEnabled());
        // The agreement link reopens the dialog, and this time it is accepted.
        a.findViewById(R.id.register_useragreement).performClick();
        agree(true);
        assertTrue(regist.isEnabled());
        // The first press only reveals the password and confirm fields and starts nothing. The
        // second press shows the success toast and opens login.
        regist.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.register_psd).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.register_psd_confirm).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        Intent login = click(a, R.id.register_regist);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), click(a, R.id.register_has_account).getComponent().getClassName());
    }

    /**
     * Ticks or unticks the agree radio button in the latest dialog and presses its positive
     * button.
     */
    private static void agree(boolean checked) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) d.findViewById(R.id.dialog_agree)).setChecked(checked);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button, so the caller sees the register
        // button's new enabled state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
