/*
 * Help screen with a toolbar whose back arrow finishes the activity, and a status-bar tint on API
 * 19 and above. It has a WebView that loads a help site chosen by locale, and a TextView filled
 * from the "Q&A.txt" asset. Two buttons toggle the help text and an image view, tracked by two
 * boolean flags. The image toggle then scrolls the ScrollView to the bottom. The back key steps
 * back through WebView history before leaving, and Umeng analytics is notified on resume and
 * pause.
 */
package com.lemon.lemonhelper.helper;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.debug.LogUtil;
import com.lemon.lemonhelper.helper.util.LemonHelperFile;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class HelperAcitivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Used in this class only as the log tag in onOptionsItemSelected.
     */
    public static String BUNDLE_GAME_BO = "$GAME_BO";

    private TextView helpertext;
    private ImageView wechatcode;
    private Button wechatBtn, textBtn;
    private WebView mWebView;

    /**
     * The flags assume both views start hidden, so the first tap on each button shows its view.
     */
    private boolean istexthelper = false;
    private boolean iscodehelper = false;
    private ScrollView mScrollView;
    /**
     * Created when the activity is constructed, on the main thread, so posted runnables run on the
     * UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_helper);
        initView();
        initData();
    }

    public void initView() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.helper_toolbar);
        mToolbar.setTitle(R.string.lbl_help_title);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        mToolbar.setNavigationIcon(R.drawable.arrow);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Status-bar tinting is applied only from API 19 up; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.primary);
        }

        mWebView = (WebView) findViewById(R.id.webView1);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is enabled for the help pages loaded below.
        webSettings.setJavaScriptEnabled(true);

        // Non-Chinese locales get the English site; Chinese locales get the other address.
        if (!ServicesUtil.isChineseLocale()) {
            mWebView.loadUrl("http://en.helpsite.example/");// 加载一个URL
        } else {
            mWebView.loadUrl("http://www.helpsite.example/");// 加载一个URL
        }

        String text = "";
        // Both branches read the same asset, so the help text is identical in every locale.
        if (ServicesUtil.isChineseLocale()) {
            text = LemonHelperFile.readAssetsFile(HelperAcitivity.this, "Q&A.txt");
        } else {
            text = LemonHelperFile.readAssetsFile(HelperAcitivity.this, "Q&A.txt");
        }

        helpertext = (TextView) findViewById(R.id.id_helpertext);
        wechatBtn = (Button) findViewById(R.id.id_wechatbtn);
        textBtn = (Button) findViewById(R.id.id_helperbtn);
        wechatcode = (ImageView) findViewById(R.id.id_helperwechat);
        mScrollView = (ScrollView) findViewById(R.id.helper_view);

        helpertext.setText(text);
        wechatBtn.setOnClickListener(this);
        textBtn.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first pops the WebView's history; only when there is no page to go back to does it
        // fall through to the default, which leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void initData() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logged for every menu item selected, not only for home.
        LogUtil.i(BUNDLE_GAME_BO, "back");
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.id_helperbtn:

                // Each tap flips visibility and the flag together, so they stay in step.
                if (istexthelper == false) {
                    helpertext.setVisibility(View.VISIBLE);
                    istexthelper = true;
                } else {
                    helpertext.setVisibility(View.GONE);
                    istexthelper = false;
                }

                break;
            case R.id.id_wechatbtn:

                if (iscodehelper == false) {
                    wechatcode.setVisibility(View.VISIBLE);
                    iscodehelper = true;
                } else {
                    wechatcode.setVisibility(View.GONE);
                    iscodehelper = false;
                }

                // Posting defers the scroll until the current click is handled, so the visibility
                // change can be laid out before fullScroll measures the bottom.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.setSmoothScrollingEnabled(true);
                        //滚动到底
                        mScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });

                break;
            // Any other view using this listener hides both views and resets both flags.
            default:
                istexthelper = false;
                iscodehelper = false;
                helpertext.setVisibility(View.GONE);
                wechatcode.setVisibility(View.GONE);
                break;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking relies on onResume and onPause being called as a pair.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
