/*
 * Full-screen activity that shows one of three drawables, chosen at random, behind a countdown
 * label. A 5-second CountDownTimer updates the label once a second and closes the activity when
 * the time runs out. The timer is cancelled in onDestroy.
 */
package com.lemon.lemonhelper.Testpackage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.MainActivity;
import com.lemon.lemonhelper.helper.api.UrlParameters;

import java.util.Random;

public class TestPercentLayout extends Activity implements View.OnClickListener{

    private Button bt;
    private ImageView mImageView;
    private TextView tv;
    private int resId;
    private MyCountDownTimer timer;
    UrlParameters mUrl = new UrlParameters();

    private Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testlayoutforpercent);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // resId must be set before initView runs, because initView uses it as an index into the
        // drawable array.
        resId = BannerRandom();
        initView();
        tv.setOnClickListener(this);
        // Alpha runs from 0 to 255, so 100 leaves the label background about 39% opaque.
        tv.getBackground().setAlpha(100);
        // 5000 ms in total, with one tick every 1000 ms.
        timer = new MyCountDownTimer(5000, 1000);
        timer.start();
    }
    private void initView(){
        bt = (Button) findViewById(R.id.test_bt);
        tv = (TextView) findViewById(R.id.test_tv);
        mImageView = (ImageView) findViewById(R.id.test_iv);
        int[] mapid = {
                R.drawable.s600,
                R.drawable.f800,
                R.drawable.g600,
        };
        // mapid has three entries and resId is always 0, 1 or 2, so the index stays in range.
        // Adding an image also requires raising the bound in BannerRandom.
        mImageView.setBackgroundResource(mapid[resId]);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from firing after the activity is gone.
        timer.cancel();
    }


    /**
     * 生成0~2的随机数来从drawable中随机加载图片
     */
    private int BannerRandom() {
        // nextInt(3) returns 0, 1 or 2.
        return new Random().nextInt(3);
    }
    class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture 总时间
         * @param countDownInterval 间隔时间
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        /**
         * 计时完毕时触发
         */
        public void onFinish() {
            // Ends the activity once the full 5 seconds have elapsed.
            TestPercentLayout.this.finish();

        }

        @Override
        /**
         * 计时过程显示:参数millisUntilFinished为倒计的毫秒值，除以1000调整为秒后显示到TextView上
         */
        public void onTick(long millisUntilFinished) {

            // 设置要显示的时间格式
            tv.setText("跳过(" + millisUntilFinished / 1000 + "s)");

        }
    }

}
