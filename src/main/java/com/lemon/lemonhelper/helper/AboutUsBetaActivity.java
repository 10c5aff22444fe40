package com.lemon.lemonhelper.helper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class AboutUsBetaActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mCopyright;
    private TextView mProduct;
    private TextView mWebsite;
    private LinearLayout mFeedback;
    private TextView mVersion;
    private TextView mAppInfo;

    /**
     * Web mail login page, opened only when no app accepts the mailto intent in the feedback case.
     */
    private String mTecentMail =
            "https://ui.ptlogin2.qq.com/cgi-bin/login?style=9&appid=YOUR_APP_ID&daid=4&s_url=https%3A%2F%2Fw.mail.qq.com%2Fcgi-bin%2Flogin%3Fvt%3Dpassport%26vm%3Dwsk%26delegate_url%3D%26f%3Dxhtml%26target%3D&hln_css=http%3A%2F%2Fmail.qq.com%2Fzh_CN%2Fhtmledition%2Fimages%2Flogo%2Fqqmail%2Fqqmail_logo_default_200h.png&low_login=1&hln_autologin=%E8%AE%B0%E4%BD%8F%E7%99%BB%E5%BD%95%E7%8A%B6%E6%80%81&pt_no_onekey=1";

    private PackageInfo packageInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us_beta);
        //toolbar代替actionbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.aboutbetaus_toolbar);
        mToolbar.setNavigationIcon(R.drawable.arrow);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        mToolbar.setTitle(R.string.action_aboutus);
        // The navigation arrow simply finishes the activity, returning to whatever started it.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Status-bar tinting is applied only on API 19 and later. Older devices keep the default
        // status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            //设置状态栏的颜色
            tintManager.setStatusBarTintResource(R.color.primary);
        }

        mCopyright = (TextView) findViewById(R.id.id_about_us_copyright);
        mProduct = (TextView) findViewById(R.id.id_about_us_pro_intro);
        mFeedback = (LinearLayout) findViewById(R.id.id_about_us_feedback);
        mWebsite = (TextView) findViewById(R.id.id_about_us_website);
        mVersion = (TextView) findViewById(R.id.about_us_version);
        mAppInfo = (TextView) findViewById(R.id.about_us_appinfo);
        mCopyright.setOnClickListener(this);
        mProduct.setOnClickListener(this);
        mWebsite.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        try {
            // The package name is written out in full. If the lookup fails, the exception is
            // caught and both version views keep their layout text.
            packageInfo = getPackageManager().getPackageInfo("com.lemon.lemonhelper", 0);
            mVersion.setText(packageInfo.versionName);
            mAppInfo.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause, so MobclickAgent can measure each visible session of
        // this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    public void onClick(View v) {
        // One Intent is created per click and then filled in differently by each case.
        Intent mIntent = new Intent();
        switch (v.getId()) {
            // ACTION_VIEW with CATEGORY_BROWSABLE on an http URI hands the page to a
            // browser-capable app.
            case R.id.id_about_us_pro_intro:
                mIntent.setAction(Intent.ACTION_VIEW);
                mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                mIntent.setData(Uri.parse("http://www.company.example/a/anlizhanshi/"));
                startActivity(mIntent);
                break;
            case R.id.id_about_us_website:
                mIntent.setAction(Intent.ACTION_VIEW);
                mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                mIntent.setData(Uri.parse("http://www.company.example/"));
                startActivity(mIntent);
                break;
            case R.id.id_about_us_copyright:
                mIntent.setClass(this, CopyrightActivity.class);
                startActivity(mIntent);
                break;
            case R.id.id_about_us_feedback:
                // startActivity throws when no app handles mailto. The catch then reuses the same
                // intent, replacing its action and data to open the web mail page instead.
                try {
                    mIntent.setAction(Intent.ACTION_SENDTO);
                    mIntent.setData(Uri.parse("mailto:developer@company.example"));
                    startActivity(mIntent);
                } catch (Exception e) {
                    mIntent.setAction(Intent.ACTION_VIEW);
                    mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    mIntent.setData(Uri.parse(mTecentMail));
                    startActivity(mIntent);
                }
                break;
            default:
                break;
        }
    }
}
