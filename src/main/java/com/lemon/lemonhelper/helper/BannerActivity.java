/*
 * Full-screen viewer that pages through the image URLs passed in the launching intent, starting at
 * the passed position, with one indicator dot per image. With more than three images, the pager
 * reports Integer.MAX_VALUE pages and maps each page to an image by position modulo the image
 * count, so paging wraps around. With three or fewer, there is exactly one page per image. Tapping
 * an image or the pager closes the screen with a scale animation.
 */
package com.lemon.lemonhelper.helper;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.util.ACache;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 上方图片轮播界面
 * 
 * 
 */
public class BannerActivity extends AppCompatActivity {

	/**
	 * viewPager中的imageView集合
	 */
	private List<ImageView> imageViewContainer = null;
	/**
	 * 大图viewPager
	 */

	private ViewPager bigpic;
	/**
	 * 指示点容器
	 */
	private LinearLayout llDotGroup;
	/**
	 * 是否停止线程
	 */
	private boolean isStop = false;
	/**
	 * 滚动时间间隔
	 */
	private long scrollTimeOffset = 5000;
	/**
	 * 前一个点的位置
	 */
	private int preDotPosition = 0;

	/**
	 * Index from the "position" extra, default 0. It has to be below the number of URLs, because
	 * getChildAt returns null past the last dot.
	 */
	private int startPosition;
	private ACache mCache;

	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the opening transition uses these scale animations; finish
		// sets the matching closing ones.
		overridePendingTransition(R.anim.scale_in, R.anim.scale_out_parent);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_banner);
		mCache = ACache.get(this);
		initView();
		bigpic.setOnClickListener(new BigToSmall());
	};

	@Override
	protected void onDestroy() {
		isStop = true;
		super.onDestroy();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		bigpic = (ViewPager) findViewById(R.id.detail_big_pic);
		llDotGroup = (LinearLayout) findViewById(R.id.ll_dot_group);
		imageViewContainer = new ArrayList<ImageView>();
		Intent mIntent = getIntent();
		Bundle bundle = mIntent.getExtras();
		startPosition = bundle.getInt("position", 0);

		ArrayList<String> images = bundle.getStringArrayList("GameUrls");

		for (int id = 0; id < images.size(); id++) {
			ImageView mImageView = new ImageView(this);
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			ServicesUtil.bannarLoadGame(this, images.get(id), mImageView);

			imageViewContainer.add(mImageView);

			// Each dot is 20 by 20 pixels with a 10-pixel left margin and starts disabled. Only
			// the dot of the current image is enabled.
			View dot = new View(this);
			dot.setBackgroundResource(R.drawable.dot_bg_selector);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					20, 20);
			params.leftMargin = 10;
			dot.setEnabled(false);
			dot.setLayoutParams(params);

			llDotGroup.addView(dot);
		}
		bigpic.setAdapter(new BannerAdapter());
		bigpic.setOnPageChangeListener(new BannerPageChangeListener());
		llDotGroup.getChildAt(startPosition).setEnabled(true);
		// Picks a page near the middle of the Integer.MAX_VALUE range whose remainder modulo the
		// image count equals startPosition, so the user can swipe both ways. Example: with 5
		// images, Integer.MAX_VALUE / 2 is 1073741823 with remainder 3, so the base is 1073741820.
		// startPosition 2 then gives page 1073741822, which maps to image 2.
		int index = startPosition + (Integer.MAX_VALUE / 2)
				- ((Integer.MAX_VALUE / 2) % imageViewContainer.size());
		if (imageViewContainer.size() > 3) {
			bigpic.setCurrentItem(index);
		} else {
			bigpic.setCurrentItem(startPosition);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scale_in_parent, R.anim.scale_out);
	}

	/**
	 * 启动viewPager页面轮播线程
	 */
	@SuppressWarnings("unused")
	private void startBannerScrollThread() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				while (!isStop) {
					SystemClock.sleep(scrollTimeOffset);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							int newindex = bigpic.getCurrentItem() + 1;
							bigpic.setCurrentItem(newindex);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * viewPager界面滑动监听该类
	 * 
	 * 
	 */
	private class BannerPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {

			// Maps the virtual page back to an image index, then moves the enabled state from the
			// previous dot to the matching one.
			int newPositon = position % imageViewContainer.size();

			llDotGroup.getChildAt(preDotPosition).setEnabled(false);
			llDotGroup.getChildAt(newPositon).setEnabled(true);

			preDotPosition = newPositon;
		}

	}

	/**
	 * 设置viewPager适配器
	 * 
	 * 
	 */
	private class BannerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Uses the same modulo mapping as instantiateItem, so the view removed is the one that
			// was added for this position.
			container.removeView(imageViewContainer
					.get(position % imageViewContainer.size()));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Several positions share one ImageView. With the pager's default offscreen limit of
			// one, at most three pages are attached at once, so more than three images keeps any
			// ImageView from being needed by two live pages.
			final View view = imageViewContainer.get(position
					% imageViewContainer.size());
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BannerActivity.this.finish();
				}
			});

			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			return imageViewContainer.size() > 3 ? Integer.MAX_VALUE
					: imageViewContainer.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key.
			return view == object;
		}

	}

	/**
	 * 功能描述：点击大图关闭当前界面。
	 */
	public class BigToSmall implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			BannerActivity.this.finish();
		}
	}

	protected void onResume() {
		super.onResume();
		// Reports the screen to Umeng analytics; onPause closes the matching session.
		MobclickAgent.onResume(this);
	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};
}
