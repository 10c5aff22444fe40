/*
 * Shows one game's details and drives a single download, install and launch button for it.
 * onCreate merges whichever game record arrives in the intent extras into one GameBO. onResume
 * reloads installed and download state, then rebuilds the pager, banners and button, while a
 * broadcast receiver switches the button to install when this package finishes downloading. The
 * button's label carries the state: setDownbt picks it from the package lists, and onDownload
 * chooses its action by comparing the label text. While a download runs, a runnable posted to
 * mHandler re-queries the shared download cursor every 500 ms, and the handler shows the
 * percentage until it reaches 100.
 */
package com.lemon.lemonhelper.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.adapters.GameDetailAdapter;
import com.lemon.lemonhelper.helper.adapters.RecycleViewAdapter;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.GameInCategoryBO;
import com.lemon.lemonhelper.helper.api.pojo.GameRankBO;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.debug.LogUtil;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.lemon.lemonhelper.providers.downloads.ReadApkInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the download button; onClick routes only that button's id.
 */
public class GameInfoDetailAcitivity extends AppCompatActivity implements
		View.OnClickListener {
	private TextView mGameName, mGameSize, mPageTitle;
	private TextView mGameDownCountTv;
	private Button mGameDownBt;
	private ImageView mGameIv;
	private ProgressBar detail_num_pb;
	/**
	 * Package size scaled by 1024 in initData, e.g. a size of "2048" gives 2097152.
	 */
	private long ltotalsize;
	// 下载管理
	private DownloadManager mDownloadManager;
	/**
	 * Refreshed on every onResume; setDownbt checks this before any download list, so an installed
	 * game shows the launch label even if it is also listed as downloaded.
	 */
	private List<String> listInstalledAPKNames = new ArrayList<>();;
	/**
	 * Package names by download state, taken from ServicesUtil in onCreate; setDownbt checks them
	 * in the order complete, stopped, downloading.
	 */
	private List<String> mDownloadCompleList = new ArrayList<String>();
	private List<String> mDownloadingList = new ArrayList<String>();
	private List<String> mDownloadFailedList = new ArrayList<String>();
	private List<String> mDownloadstopList = new ArrayList<String>();

	// 下载信息查询
	private Cursor mCursor;
	// 列的编号

	private long _id;
	/**
	 * Column indexes into the download cursor, written by setCursor whenever its query returns a
	 * cursor, and read by the polling runnable and handleItemClick.
	 */
	private int mIdColumnId;
	private int mTitleColumnId;
	private int mStatusColumnId;
	private int mPackagenameColumnId;
	private int mTotalsizeColumnId;
	private int mCurrentsizeColumnId;
	/**
	 * Scratch sizes of the row being examined during a poll, from its bytes_so_far and total_size
	 * columns.
	 */
	private long mCurrentSize;
	private long mTotalSize;
	/**
	 * Created on the main thread, so runnables posted to it run there; setProgress later replaces
	 * it with a subclass that handles progress messages.
	 */
	private Handler mHandler = new Handler();
	// 创建Thread,在其run方法中更新进度。
	Thread thread = new Thread(new Runnable() {
		// mHandler posts this object as a Runnable, so run executes on the handler's looper rather
		// than on a thread of its own, and each pass is one poll.
		@Override
		public void run() {
			// arg1 stays 0 when no row matches, so the handler shows 0% and queues another poll.
			Message msg = new Message();
			msg.arg1 = 0;
			// A fresh query on each pass keeps the sizes current; setCursor also closes the
			// previous cursor.
			mCursor = setCursor(mCursor);
			mCursor.moveToFirst();
			// Cursor 中的一行表示一个下载任务
			while (mCursor.isAfterLast() == false) {
				mTotalSize = mCursor.getLong(mTotalsizeColumnId);
				mCurrentSize = mCursor.getLong(mCurrentsizeColumnId);
				String mPackagename = mCursor.getString(mPackagenameColumnId);
				// Rows are matched by package name, and only once both sizes are positive; the
				// first such row ends the scan. Example: 3 MB of 12 MB gives arg1 = 25.
				if (mPackagename.equals(gamebo.getPackageName()) && mTotalSize > 0
						&& mCurrentSize > 0) {
					msg.arg1 = getProgressValue(mCurrentSize, mTotalSize);
					System.out.println("GIDA--->" + msg.arg1);
					break;
				} else {
					mCursor.moveToNext();
				}
			}
			// A value above 100 sends nothing, which ends polling, because the next poll is queued
			// from handleMessage.
			if (msg.arg1 <= 100) {
				mHandler.sendMessage(msg);
			}
		}
	});

	// 简介折叠
	private PercentRelativeLayout desclayout;
	private ImageView mFold;
	private TextView mGameDesTv;
	/**
	 * Collapsed description height in lines; the fold arrow appears only when the text needs more.
	 */
	private int maxLine = 3;
	private boolean isShort = true;// 标识简介是否处于收起状态
	/**
	 * Intent extra keys; onCreate reads BUNDLE_GAME_BO, BUNDLE_GAME_RANKBO and
	 * BUNDLE_GAME_CATEGORYBO as serialized game records.
	 */
	public static String BUNDLE_GAME_BO = "$GAME_BO";
	public static String BUNDLE_GAME_ID = "gameId";
	public static String BUNDLE_GAME_INFOBO = "gameinfo_bo";
	public static String BUNDLE_GAME_RANKBO = "$GAME_RANKBO";
	public static String BUNDLE_GAME_CATEGORYBO = "$GAME_CATEGORYBO";
	private GameDetailAdapter mGameDetailAdapter;
	private GameBO mGameBo;
	/**
	 * The merged game record that every other method reads; onCreate fills it, with later sources
	 * overwriting earlier ones.
	 */
	private GameBO gamebo = new GameBO();
	private GameRankBO mGameRankBo;
	private GameInCategoryBO mGameIncategoryBo;
	// 配置本地仓库
	private ACache mCache;
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	// 配置recycleView
	private RecyclerView mRecyclerView;
	/**
	 * Full banner image URLs; cleared and refilled only when the cache holds image paths for this
	 * game.
	 */
	private ArrayList<String> mBanners = new ArrayList<String>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏软键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Must come before initView, which looks up the views in this layout.
		setContentView(R.layout.activity_gameinfo_detail);
		Bundle bundle = getIntent().getExtras();
		initView();
		// Any of the three extras may be missing; each one present is cast to its own type.
		if (bundle != null) {
			mGameBo = (GameBO) bundle.getSerializable(BUNDLE_GAME_BO);
			mGameRankBo = (GameRankBO) bundle.getSerializable(BUNDLE_GAME_RANKBO);
			mGameIncategoryBo = (GameInCategoryBO) bundle
					.getSerializable(BUNDLE_GAME_CATEGORYBO);
		}
		mCache = ACache.get(this);
		// Copied in the order plain, rank, category, so when several are supplied, the last one
		// present sets every field.
		if (mGameBo!=null) {
			gamebo.setGameId(mGameBo.getGameId());
			gamebo.setGameName(mGameBo.getGameName());
			gamebo.setPackageName(mGameBo.getPackageName());
			gamebo.setDownCount(mGameBo.getDownCount());
			gamebo.setPackageSize(mGameBo.getPackageSize());
			gamebo.setThumbnailUrl(mGameBo.getThumbnailUrl());
			gamebo.setGameDesc(mGameBo.getGameDesc());
		}
		if (mGameRankBo!=null) {
			gamebo.setGameId(mGameRankBo.getGameId());
			gamebo.setGameName(mGameRankBo.getGameName());
			gamebo.setPackageName(mGameRankBo.getPackageName());
			gamebo.setDownCount(mGameRankBo.getDownCount());
			gamebo.setPackageSize(mGameRankBo.getPackageSize());
			gamebo.setThumbnailUrl(mGameRankBo.getThumbnailUrl());
			gamebo.setGameDesc(mGameRankBo.getGameDesc());
		}
		if (mGameIncategoryBo!=null) {
			gamebo.setGameId(mGameIncategoryBo.getGameId());
			gamebo.setGameName(mGameIncategoryBo.getGameName());
			gamebo.setPackageName(mGameIncategoryBo.getPackageName());
			gamebo.setDownCount(mGameIncategoryBo.getDownCount());
			gamebo.setPackageSize(mGameIncategoryBo.getPackageSize());
			gamebo.setThumbnailUrl(mGameIncategoryBo.getThumbnailUrl());
			gamebo.setGameDesc(mGameIncategoryBo.getGameDesc());
		}

		// Read once here; onResume and the receiver refresh download state through ServicesUtil
		// without reassigning these fields.
		mDownloadCompleList = ServicesUtil.getmDownCompleList();
		mDownloadingList = ServicesUtil.getmDowningList();
		mDownloadstopList = ServicesUtil.getmDownstopList();
		Toolbar mToolbar = (Toolbar) findViewById(R.id.gida_toolbar);
		mToolbar.setNavigationIcon(R.drawable.arrow);
		mToolbar.setTitle(gamebo.getGameName());
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Status bar tinting is applied only on KitKat and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.primary);
		}
		// Paired with unregisterReceiver in onDestroy.
		registerBroad();
	}

	/**
	 * Runs after onCreate and on every return to the screen. Installed packages and download
	 * states are reloaded before the button is set, and initData rebuilds the pager adapter and
	 * banners each time.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
		listInstalledAPKNames = ServicesUtil.getInstalledPackagesNames(this);
		ServicesUtil.setDownloadStatusPackagesNames(this);
		mCursor = setCursor(mCursor);
		setDownbt();
		initData();
		System.out.println("aftersetDownbt");
	}

	// 友盟统计 start

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 友盟统计 end

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		// The progress poll stops with the screen. Each setCursor call closes the cursor it
		// replaces, so only the latest one is left to close here.
		mHandler.removeCallbacksAndMessages(null);
		mCursor.close();
	}

	/**
	 * Registered in onCreate for two download actions; it refreshes ServicesUtil's status lists
	 * before checking whether this package completed.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
				ServicesUtil.setDownloadStatusPackagesNames(context);
				// The button switches to the install label only on completion of this game's
				// package. The other registered action has no branch here.
				if (ServicesUtil.getmDownCompleList().contains(gamebo.getPackageName())) {
					mGameDownBt.setText(getResources().getString(R.string.install_txt));
					mGameDownBt.setEnabled(true);
				}
			}
		}
	};

	private void registerBroad() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		intentFilter.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Must run after setContentView; the recycler is made horizontal so the banners scroll
	 * sideways.
	 */
	public void initView() {
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);

		mGameIv = (ImageView) findViewById(R.id.iv_image);

		mGameDownCountTv = (TextView) findViewById(R.id.tx_downcount);
		mGameName = (TextView) findViewById(R.id.tx_name);
		mGameSize = (TextView) findViewById(R.id.tx_size);
		mGameDownBt = (Button) findViewById(R.id.detail_downbt);
		mGameDesTv = (TextView) findViewById(R.id.detail_desc);
		mFold = (ImageView) findViewById(R.id.detail_fold);
		desclayout = (PercentRelativeLayout) findViewById(R.id.desc_layout);
		mRecyclerView = (RecyclerView) findViewById(R.id.id_info_recycle_View);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this,
				LinearLayoutManager.HORIZONTAL, false));
		detail_num_pb = (ProgressBar) findViewById(R.id.detail_num_pb);
	}

	/**
	 * Opens the installed game through its launch intent; any exception from the lookup or the
	 * start is printed, and the click then has no effect.
	 */
	private void onDownloadedItemClicked(GameBO clickedBO) {
		try {

			Intent intent = getPackageManager().getLaunchIntentForPackage(
					clickedBO.getPackageName());
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_downbt:
			onDownload(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Sizes the pager to its page at position plus 100 px. measure(0, 0) passes unspecified specs,
	 * so the child reports its natural height, e.g. a 600 px page makes the pager 700 px. Nothing
	 * changes while no child exists at that position, and the cast requires LinearLayout params on
	 * the pager.
	 */
	public void resetViewPagerHeight(int position) {

		View child = pager.getChildAt(position);
		if (child != null) {

			child.measure(0, 0);

			int h = child.getMeasuredHeight();

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pager
					.getLayoutParams();

			params.height = h + 100;

			pager.setLayoutParams(params);

		}

	}

	/**
	 * Called from onResume, so the adapter, tab strip binding and banner adapter are rebuilt on
	 * each resume. It reads only gamebo and the cache, and ends by setting the button label and
	 * its listener.
	 */
	public void initData() {

		mGameDetailAdapter = new GameDetailAdapter(getSupportFragmentManager(),
				GameInfoDetailAcitivity.this, gamebo);
		pager.setAdapter(mGameDetailAdapter);

		// 8 dp converted to pixels for the screen density, e.g. 16 px at density 2.0.
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setPadding(pageMargin, pageMargin, pageMargin, 0);
		tabs.setIndicatorColorResource(R.color.white);
		// The tab strip is bound to the pager but made non-interactive.
		tabs.setClickable(false);
		tabs.setViewPager(pager);
		tabs.setIndicatorHeight(15);

		tabs.setEnabled(false);
		tabs.setFocusable(false);
		tabs.setFocusableInTouchMode(false);
		mGameName.setText(gamebo.getGameName());
		// Sizes go through byteToMB, so the package size string must parse as a whole number.
		mGameSize.setText("大小：" + byteToMB(gamebo.getPackageSize()) + "   |");
		mGameDownCountTv.setText("下载次数：" + downCounts(gamebo.getDownCount()));
		// The image URL is the cached base "fileUrl" followed by the game's thumbnail path.
		ServicesUtil.imageLoadGame(GameInfoDetailAcitivity.this, ApplicationMain.options,
				mCache.getAsString("fileUrl") + gamebo.getThumbnailUrl(), mGameIv);

		// 设置收缩高度
		mGameDesTv.setText(gamebo.getGameDesc());
		// Starts collapsed at maxLine lines, e.g. 3 lines of 40 px gives 120 px.
		mGameDesTv.setHeight(mGameDesTv.getLineHeight() * maxLine);
		// 获取立刻刷新的高度
		mGameDesTv.post(new Runnable() {

			@Override
			public void run() {
				// The line count is known only after layout, hence the post; the arrow and its
				// click handler are attached only when the text exceeds maxLine lines.
				mFold.setVisibility(mGameDesTv.getLineCount() > maxLine ? View.VISIBLE : View.GONE);

				// 重设ViewPager的高度
				resetViewPagerHeight(0);

				if (mFold.getVisibility() == View.VISIBLE) {
					desclayout.setOnClickListener(new ArrowTurnListener());
				}
			}
		});
		// recycleView load mbanners

		String[] imageurls = (String[]) mCache.getAsObject("images"
				+ gamebo.getGameId());
		String baseurlCache = mCache.getAsString("fileUrl");

		// With no cached image paths, the previous banner list is kept as it is.
		if (imageurls == null) {

			Log.i("GIDA", "imageurls==null");
		} else {
			mBanners.clear();

			for (int i = 0; i < imageurls.length; i++) {
				mBanners.add(baseurlCache + imageurls[i]);
			}
		}
		RecycleViewAdapter mAdapter = new RecycleViewAdapter(GameInfoDetailAcitivity.this,
				mBanners);
		mRecyclerView.setAdapter(mAdapter);
		// Float parsing accepts a decimal size; the fraction is dropped before scaling by 1024.
		Float ftotalsize = Float.valueOf(gamebo.getPackageSize());
		ltotalsize = ftotalsize.intValue() * 1024;
		// Second setDownbt of each resume; the listener attached next lets onDownload act on
		// whatever label it sets.
		setDownbt();
		mGameDownBt.setOnClickListener(this);

	}

	/**
	 * Toggles the description between maxLine lines and its full line count, turning the arrow 180
	 * degrees and animating the text height over 200 ms.
	 */
	public class ArrowTurnListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mGameDesTv.clearAnimation();
			// The height at click time is the starting point, so a click during an animation
			// continues from the current height after clearAnimation.
			final int startHight = mGameDesTv.getHeight();
			final int tempHight;
			// 1、箭头方向变化
			// 2、起始位置
			// 3、总共下移的距离
			Animation animation;
			int durationMillis = 200;

			// Expanding: the added height is the full text height minus the current one, e.g. line
			// height 40, 7 lines and a start of 120 give tempHight 160 and an end of 280.
			if (isShort) {
				Log.i("ArrowTrun", "展开效果");
				// 计算剩余的高度
				tempHight = mGameDesTv.getLineHeight()
						* mGameDesTv.getLineCount() - startHight;
				// 重设ViewPager的高度
				resetViewPagerHeight(0);
				// 箭头向上
				animation = new RotateAnimation(0, 180,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				// 设置时间
				animation.setDuration(durationMillis);
				// 保持状态
				animation.setFillAfter(true);
				// setFillAfter keeps the arrow turned after the rotation ends.
				mFold.startAnimation(animation);

				isShort = false;
			} else {
				// Collapsing: the change is negative, e.g. 40 * 3 - 280 = -160, which brings the
				// text back to 120.
				Log.i("ArrowTrun", "折叠效果");
				// 计算剩余的高度
				tempHight = mGameDesTv.getLineHeight() * maxLine - startHight;
				// 重设ViewPager的高度
				resetViewPagerHeight(0);
				// 箭头向下
				animation = new RotateAnimation(180, 0,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);

				animation.setDuration(durationMillis);

				animation.setFillAfter(true);
				mFold.startAnimation(animation);
				isShort = true;
			}

			// The variable is reused for a second animation whose per-frame step sets the height
			// between startHight and startHight + tempHight; it runs on the text view while the
			// rotation runs on the arrow.
			animation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					mGameDesTv.setHeight((int) (startHight + tempHight * interpolatedTime));
				}
			};
			animation.setDuration(durationMillis);
			mGameDesTv.startAnimation(animation);
		}

	}

	/**
	 * Picks the label, color and enabled state from the first list holding the package: installed,
	 * completed, stopped, then downloading. onDownload compares against exactly these labels. The
	 * downloading case only starts polling and leaves the label to the progress handler. The
	 * default label is the download text, a space and the byteToMB size.
	 */
	private void setDownbt() {
		final String packageName = gamebo.getPackageName();
		if (listInstalledAPKNames.contains(packageName)) { // 安装过
			mGameDownBt.setText(getResources().getString(R.string.lbl_launch));
			mGameDownBt.setBackgroundColor(getResources().getColor(R.color.rdo_back));
			mGameDownBt.setEnabled(true);

		} else if (mDownloadCompleList.contains(packageName)) { // 下载完成未安装
			mGameDownBt.setText(getResources().getString(R.string.install_txt));
			mGameDownBt.setBackgroundColor(getResources().getColor(
					R.color.bg_connect_blue));
			mGameDownBt.setEnabled(true);
		} else if (mDownloadstopList.contains(packageName)) { // 下载停止
			mGameDownBt.setText(getResources().getString(
					R.string.lbl_continue));
			mGameDownBt.setBackgroundColor(getResources().getColor(
					R.color.lemon_color));
			mGameDownBt.setEnabled(true);
		} else if (mDownloadingList.contains(packageName)) { // 下载中
			setProgress();
		} else {// 初始状态
			mGameDownBt.setBackgroundColor(getResources().getColor(
					R.color.lemon_color));
			mGameDownBt.setText(getResources().getString(R.string.lbl_download)
					+ " " + byteToMB(gamebo.getPackageSize()));
		}
			}

	/**
	 * A new DownloadManager is built on each call, the cursor it replaces is closed, and the
	 * shared column index fields are refreshed. run() and handleItemClick read those fields. When
	 * the query returns null, the indices keep their previous values.
	 */
	public Cursor setCursor(Cursor cursor) {
		// The old cursor is closed before the new query, so callers must keep the returned cursor,
		// not the one they passed in.
		if (cursor != null)
			cursor.close();
		mDownloadManager = new DownloadManager(getContentResolver(),
				getPackageName());
		mDownloadManager.setAccessAllDownloads(true);
		DownloadManager.Query baseQuery;
		// 设置Cursor可查询的数据信息，
		baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
		// 让mDownloadManager去查询所有下载信息
		cursor = mDownloadManager.query(baseQuery);
		// getColumnIndexOrThrow throws IllegalArgumentException if a named column is missing from
		// the result.
		if (cursor != null) {
			mIdColumnId = cursor
					.getColumnIndexOrThrow("_id");
			mStatusColumnId = cursor
					.getColumnIndexOrThrow("status");
			mTitleColumnId = cursor
					.getColumnIndexOrThrow("title");
			mTotalsizeColumnId = cursor
					.getColumnIndexOrThrow("total_size");
			mCurrentsizeColumnId = cursor
					.getColumnIndexOrThrow("bytes_so_far");
			mPackagenameColumnId = cursor
					.getColumnIndexOrThrow("packagename");
		}
		return cursor;
	}

	/**
	 * Starts or restarts the progress poll: it refreshes the cursor, swaps in a handler that shows
	 * each percentage, and posts the first poll at once.
	 */
	private void setProgress() {
		mCursor = setCursor(mCursor);
		// This replaces any earlier handler; the poll posted to the old one is removed first, so
		// one poll runs at a time.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Below 100, the bar, a half-transparent button (alpha 100 of 255) and a label
				// such as 下载进度:37% are updated, and the next poll is queued 500 ms later.
				if (msg.arg1 < 100) {
					detail_num_pb.setProgress(msg.arg1);
					// 背景半透明
					mGameDownBt.getBackground().setAlpha(100);
					mGameDownBt.setText("下载进度:" + msg.arg1 + "%");
					mHandler.postDelayed(thread, 500);
				} else {
					// Only 100 reaches this branch, since run sends nothing above it; polling
					// stops and the button shows install at full opacity.
					msg.arg1 = 0;
					mHandler.removeCallbacks(thread);
					detail_num_pb.setProgress(100);
					mGameDownBt.getBackground().setAlpha(255);
					mGameDownBt.setText(R.string.install_txt);
				}
			}
		};
		mHandler.post(thread);
	}

	/**
	 * Chooses the action by the button's current text. Start needs the exact download label
	 * including its size. Any text matched by no branch, such as a progress percentage, is treated
	 * as a pause request.
	 */
	private void onDownload(View v) {
		if (((Button) v).getText().equals(
				getResources().getString(R.string.lbl_download)
						+ " "
						+ byteToMB(gamebo
								.getPackageSize()))) {
			// Requests the download, then begins polling for its progress.
			ReadApkInfo.getDownloadUrl(gamebo,GameInfoDetailAcitivity.this, null);
			setProgress();

		} else if (((Button) v).getText().equals(
				getResources().getString(R.string.lbl_launch))) {
			onDownloadedItemClicked(gamebo);
		} else if (((Button) v).getText().equals(getResources().getString(R.string.install_txt))) {
			ServicesUtil.setInstall(GameInfoDetailAcitivity.this, null,
					gamebo.getPackageName());

		} else if (((Button) v).getText().equals(
				getResources().getString(R.string.lbl_continue))){
			// handleItemClick resumes the paused row before polling restarts.
			handleItemClick(mCursor);
			setProgress();

		} else {
			// The poll is removed first, so the handler cannot overwrite the continue label set
			// next.
			mHandler.removeCallbacksAndMessages(null);
			System.out.println("点击了暂停");
			mGameDownBt.setText(R.string.lbl_continue);
			handleItemClick(mCursor);
		}
	}

	/**
	 * Acts on every row whose title equals the game name, unlike the poll, which matches by
	 * package name: pending or running rows pause, paused rows resume and failed rows restart;
	 * failed and successful rows also remove any queued poll.
	 */
	private void handleItemClick(Cursor cursor) {
		// setCursor closes the cursor passed in; the new one is owned here and closed at the end.
		final Cursor cursor1 = setCursor(cursor);
		String mGamename = gamebo.getGameName();
		cursor1.moveToFirst();
		// 循环取得所有项
		while (cursor1.isAfterLast() == false) {
			String title = cursor1.getString(mTitleColumnId);
			// _id keeps the id of the last row scanned.
			_id = cursor1.getInt(mIdColumnId);
			System.out.println("handlerItemClick:" + title + _id);
			if (mGamename.equals(title)) {
				// 得到状态值：1 等待，2 下载中，4 暂停，8 成功，16 失败
				switch (cursor1.getInt(mStatusColumnId)) {
				case DownloadManager.STATUS_PENDING:
				case DownloadManager.STATUS_RUNNING:
					mDownloadManager.pauseDownload(_id);
					break;
				case DownloadManager.STATUS_PAUSED:
					mDownloadManager.resumeDownload(_id);
					break;
				case DownloadManager.STATUS_FAILED:
					mDownloadManager.restartDownload(_id);
					mHandler.removeCallbacks(thread);

					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					mHandler.removeCallbacks(thread);

					break;

				}
			}
			cursor1.moveToNext();
		}
		cursor1.close();
	}

	/**
	 * Integer percent by truncating division, done in long, e.g. 512 of 2048 gives 25; a total of
	 * -1 gives 0.
	 */
	public int getProgressValue(long currentBytes, long totalBytes) {

		return totalBytes == -1 ? 0 : (int) ((100 * currentBytes) / (totalBytes));
	}

	/**
	 * 方法描述：将大小转换为可读字符串 所需参数：String size
	 */
	public String byteToMB(String size) {

		// Throws NumberFormatException for text that is not a whole number. Units step by 1024,
		// starting at 1024 for MB, so 512 gives "512 KB", 2048 gives "2.0 MB" and 153600 gives
		// "150 MB".
		long gamesize = Long.parseLong(size);

		long MB = 1024 * 1;

		long GB = 1024 * MB;

		long TB = 1024 * GB;

		String fileSizeString = "";

		if (gamesize >= TB) {

			float result = (float) gamesize / TB;

			// Above 100 units the fraction is dropped; otherwise one decimal place is kept.
			fileSizeString = String.format(
					(result > 100 ? "%.0f TB" : "%.1f TB"), result);

		} else if (gamesize >= GB) {

			float result = (float) gamesize / GB;

			fileSizeString = String.format(
					(result > 100 ? "%.0f GB" : "%.1f GB"), result);

		} else if (gamesize >= MB) {

			float result = (float) gamesize / MB;

			fileSizeString = String.format(
					(result > 100 ? "%.0f MB" : "%.1f MB"), result);

		} else {

			fileSizeString = String.format("%d KB", gamesize);

		}

		return fileSizeString;

	}

	/**
	 * The action bar home item closes the screen; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtil.i(GameInfoDetailAcitivity.BUNDLE_GAME_BO, "back");
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);

		}

	}

	/**
	 * Buckets the count: under 1000 gives "<1000", up to 9999 rounds down to thousands (3456 gives
	 * "3000+"), and from 10000 rounds down in units of 10000 with 万 (25000 gives "2万+").
	 * Non-numeric text throws NumberFormatException.
	 */
	private String downCounts(String str) {
		int count = Integer.parseInt(str);
		if (count < 1000) {
			return "<1000";
		} else if (1000 <= count && count < 10000) {
			return (count / 1000 + "000+");
		} else
			return (count / 10000 + "万+");
	}

}
