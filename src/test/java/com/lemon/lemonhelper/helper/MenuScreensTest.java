package com.lemon.lemonhelper.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lemon.lemonhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sliding-menu and account screens of issue 9, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aboutShowsVersionAndOpensCopyrightWebPagesAndMail() {
        AboutUsBetaActivity a = Robolectric.setupActivity(AboutUsBetaActivity.class);
        assertEquals("3.0", ((TextView) a.findViewById(R.id.about_us_version)).getText().toString());
        assertEquals(CopyrightActivity.class.getName(),
                click(a, R.id.id_about_us_copyright).getComponent().getClassName());
        Intent web = click(a, R.id.id_about_us_pro_intro);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.company.example/a/anlizhanshi/", web.getDataString());
        assertEquals("http://www.company.example/", click(a, R.id.id_about_us_website).getDataString());
        Intent mail = click(a, R.id.id_about_us_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@company.example", mail.getDataString());
        Robolectric.setupActivity(CopyrightActivity.class);
    }

    @Test
    public void feedbackChecksEmptyAndLengthThenFinishes() {
        FeedbackActivity a = Robolectric.setupActivity(FeedbackActivity.class);
        EditText text = (EditText) a.findViewById(R.id.ed_feedback);
        ((EditText) a.findViewById(R.id.ed_contact)).setText("qq 123");
        a.findViewById(R.id.tv_submit).performClick();
        assertEquals(a.getString(R.string.lbl_submit_feedback_nocontent), ShadowToast.getTextOfLatestToast());
        text.setText(new String(new char[201]).replace('\0', 'x'));
        a.findViewById(R.id.tv_submit).performClick();
        assertEquals(a.getString(R.string.lbl_submit_feedback_num), ShadowToast.getTextOfLatestToast());
        text.setText("good");
        a.findViewById(R.id.tv_submit).performClick();
        assertEquals(a.getString(R.string.lbl_submit_feedback_succcess), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
