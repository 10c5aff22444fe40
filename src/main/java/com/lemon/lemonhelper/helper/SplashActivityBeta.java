/*
 * Shows a randomly chosen ad image with a skip countdown and then opens MainActivity. onResume
 * starts mThread once. Its run() sends the current count to mHandler, which updates the skip label
 * and re-posts the same runnable a second later. When the count is spent, startActivity() opens
 * MainActivity and finishes. Tapping the label skips straight there, and pressing back twice
 * within a second stops the download service, clears its notifications and kills the process.
 */
package com.lemon.lemonhelper.helper;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.providers.downloads.DownloadService;
import com.lemon.lemonhelper.providers.downloads.ReadApkInfo;
import com.umeng.analytics.MobclickAgent;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.util.Random;

public class SplashActivityBeta extends AppCompatActivity implements View.OnClickListener {

    private Intent mIntent;
    /**
     * Holds an index from 0 to 2 returned by BannerRandom, which initView uses to pick one of
     * three drawables.
     */
    private int resId; // 图片ID
    private ImageView mImageView;
    private TextView tv_timer;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long firstTime = 0;
    private PercentRelativeLayout rl;

    /**
     * Each run sends the current count and decrements it. The handler re-posts this runnable a
     * second later, so the label shows 6 down to 0 (seven ticks), and the next run, with time -1,
     * opens MainActivity.
     */
    private Thread mThread = new Thread() {
        // 打开前等待时间
        int time = 6;

        @Override
        public void run() {
            Message msg = new Message();
            if (time >= 0) {
                msg.arg1 = time;
                time--;
                mHandler.sendMessage(msg);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                mThread.interrupt();
                startActivity();
            }
        }
    };
    /**
     * Created as a field while the activity is built, so it uses the main thread's looper, and
     * handleMessage and the re-posted runnable run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 >= 0) {
                tv_timer.setText("跳过(" + msg.arg1 + ")");
                // postDelayed runs this runnable's run() on the handler's thread a second later;
                // the Thread itself is started only once, in onResume.
                mHandler.postDelayed(mThread, 1000);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                mThread.interrupt();
                startActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_activity_beta);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        resId = BannerRandom();
        initView();
        tv_timer.setOnClickListener(this);
        // A background alpha of 50 out of 255 keeps the skip label's backdrop mostly transparent
        // over the ad.
        tv_timer.getBackground().setAlpha(50);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        try {
            // A Thread can be started only once. On a later resume start() throws
            // IllegalThreadStateException, which is swallowed, so the countdown is not launched
            // again.
            mThread.start();
        }catch (Exception e){}
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {
        mImageView = ((ImageView) this.findViewById(R.id.id_ad));
        tv_timer = (TextView) this.findViewById(R.id.id_timer);
        rl = (PercentRelativeLayout) this.findViewById(R.id.beta_splash_rl);
        // The array has three entries to match nextInt(3), so changing one requires changing the
        // other.
        mImageView.setBackgroundResource(
                new int[]{R.drawable.s600, R.drawable.f800, R.drawable.g600}[resId]);
    }

    @Override
    public void onClick(View v) {
        // Cancels pending ticks before navigating, so the countdown cannot open MainActivity a
        // second time.
        mHandler.removeCallbacksAndMessages(null);
        mThread.interrupt();
        startActivity();
    }

    /**
     * 随机选择一张广告图的序号
     */
    private int BannerRandom() {
        Random mRandom = new Random();
        return mRandom.nextInt(3);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 控制返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    long secondTime = System.currentTimeMillis();
                    // If the first press is at 5000 ms, a second at 5600 ms differs by 600 and
                    // exits. A second press at 6200 ms differs by 1200, so it only shows the toast
                    // again and becomes the new first press.
                    if (secondTime - this.firstTime > 1000) {
                        Toast.makeText(this, this.getResources().getString(R.string.lbl_exit), Toast.LENGTH_SHORT)
                             .show();
                        this.firstTime = secondTime;
                    } else {
                        System.out.println("关闭服务");
                        Intent intent = new Intent();
                        intent.setClass(this, DownloadService.class);
                        // Shutdown proceeds in this order: stop DownloadService, clear
                        // notifications through ReadApkInfo, cancel the countdown, finish, then
                        // kill this process.
                        stopService(intent);
                        ReadApkInfo.getCancelNotific(this); // 传入context，来清除Notifications
                        mHandler.removeCallbacksAndMessages(null);
                        mThread.interrupt();
                        this.finish();
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                    }
                }
                break;
            default:
                // Other keys keep their default handling. The back key is always reported as
                // consumed, so the default back behaviour never runs here.
                consumed = super.onKeyDown(keyCode, event);
                break;
        }
        return consumed;
    }

    // 打开跳转
    private void startActivity() {
        // This no-argument overload calls the framework's startActivity(Intent), and finish() then
        // removes the splash from the back stack.
        mIntent = new Intent();
        mIntent.setClass(this, MainActivity.class);
        startActivity(mIntent);
        this.finish();
    }
}
