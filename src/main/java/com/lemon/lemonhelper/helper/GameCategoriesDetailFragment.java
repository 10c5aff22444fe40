/*
 * Shows one category's games as a pull-to-refresh list, fetched from a URL that ServicesUtil
 * derives from the category id. Each fetch adds only games whose ids are not already in the
 * adapter, and caches each one for 86400 seconds. Each row's button label comes from package-name
 * lists: installed, download complete, downloading and stopped. The label then decides what a
 * click does: download, launch, install, pause or continue. Starting or continuing a download
 * opens a download cursor, sets the column-index fields, and starts a 500 ms loop between mHandler
 * and the thread runnable that updates that row's progress bar.
 */
package com.lemon.lemonhelper.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.adapters.EndlessAdapter;
import com.lemon.lemonhelper.helper.api.HeldJsonHttpResponseHandler;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.GameInCategoryBO;
import com.lemon.lemonhelper.helper.api.service.GameInCategory;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.debug.LogUtil;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.helper.wigets.LoadingView;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.lemon.lemonhelper.providers.downloads.ReadApkInfo;
import com.lemon.lemonhelper.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fragment showing the games of one category in a pull-to-refresh list.
 */
public class GameCategoriesDetailFragment extends Fragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	// Main UI
	private PullToRefreshListView gridView;
	private ListView listView;

	private LoadingView mLoadingLv;
	private TextView tvErrorMsg;
	private Button btnRetry;

	// Request & Response
	private String baseURL;
	/**
	 * Row data. The adapter's ArrayAdapter is built over this list, but a successful load makes
	 * this field point to the freshly parsed list. getView reads rows by position from whatever
	 * list this field points to at that moment.
	 */
	private List<GameInCategoryBO> listGames = new ArrayList<GameInCategoryBO>();
	private GameListAdapter listAdapter;

	// Instance
	public static final String TAG_TAB_ID = "tab_id";	
	private String cgid;
	private int tabposition;
	public static final String TAG_TAB_POSITION_INT = "tab_position";
	private ACache mCache;

	/**
	 * Package-name lists that setDownStatus replaces. getView tests a row's package against them
	 * in a fixed order to pick the button state.
	 */
	private List<String> listInstalledAPKNames = new ArrayList<String>();
	private List<String> mDownloadCompleList = new ArrayList<String>();
	private List<String> mDownloadingList = new ArrayList<String>();
	private List<String> mDownloadFailedList = new ArrayList<String>();
	private List<String> mDownloadstopList = new ArrayList<String>();
	
	private ImageView mImageView;// 当游戏列表为空时显示

	private String GameIconUrl;// icon url;
	private ViewFlipper flipper;
	
	private Handler mHandler; 

	private long mCurrentSize;
	private long mTotalSize;

	private ACache imageCache = null;
	
	/**
	 * Column indices into the download query. Both setCursor methods write them, and run() and
	 * handleItemClick read them. They are only set once a query has returned a non-null cursor.
	 */
	private int mIdColumnId; 
	private int mStatusColumnId; 
	private int mTitleColumnId; 
	private int mTotalsizeColumnId;
	private int mCurrentsizeColumnId;
	
	/**
	 * Replaced by every setCursor call; handleItemClick pauses, resumes or restarts downloads
	 * through the latest instance.
	 */
	private DownloadManager mDownloadManager;
	private long _id;
	/**
	 * The cursor that the progress poll reads. Each setCursor call closes the cursor passed to it,
	 * so this field can refer to a closed cursor until it is reassigned.
	 */
	private Cursor mCursor;
	private int mProgress;
	private String mPollGame;// the game whose download row the poll reads

	private Toast toast = null;

	/**
	 * Reads the latest download progress from the download cursor and posts it to mHandler.
	 */
	Thread thread = new Thread(new Runnable() {
		@Override
		public void run() {
			// Walks the download rows from last to first and takes the first one of mPollGame whose
			// total and current sizes are both positive. If no row qualifies, arg1 stays 0, which
			// counts as below 100, so the message is still sent.
			mCursor = setCursor(mCursor);
			Message msg = new Message();
			mCursor.moveToLast();
			while (!mCursor.isBeforeFirst()) {
				mTotalSize = mCursor.getLong(mTotalsizeColumnId);
				mCurrentSize = mCursor.getLong(mCurrentsizeColumnId);
				System.out.println("mTotalSize:" + mTotalSize + ",mCurrentSize"
						+ mCurrentSize);
				if (mTotalSize > 0 && mCurrentSize > 0
						&& mPollGame.equals(mCursor.getString(mTitleColumnId))) {
					msg.arg1 = getProgressValue(mCurrentSize, mTotalSize);
					break;
				}
				mCursor.moveToPrevious();
			}
			System.out.println("GameAdapter Progress:" + msg.arg1);
			// handleMessage posts this runnable again while progress is under 100. The two form a
			// polling loop that ends, hiding the bar, once the row reaches 100.
			if (msg.arg1 <= 100) {
				mHandler.sendMessage(msg);
			} else {
				mHandler.removeCallbacks(thread);
			}
		}
	});

	/**
	 * Create the fragment through this method: onCreate reads both arguments from getArguments()
	 * without a null check.
	 */
	public static Fragment newInstance(String categoryid, int tabposition) {
		GameCategoriesDetailFragment f = new GameCategoriesDetailFragment();

		Bundle bundle = new Bundle();
		bundle.putString(TAG_TAB_ID, categoryid);
		bundle.putInt(TAG_TAB_POSITION_INT, tabposition);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Get categoryid from arguments
		Bundle bundle = getArguments();		
		// The category id fixes baseURL for the fragment's lifetime, so every reload and every
		// pull-to-refresh fetches the same URL.
		this.cgid = bundle.getString(TAG_TAB_ID);
		this.baseURL = ServicesUtil.getUrlbycategoryId(cgid);
		this.tabposition = bundle.getInt(TAG_TAB_POSITION_INT);

		mCache = ACache.get(getActivity());
		// The listener is registered here, but onSharedPreferenceChanged is empty, so preference
		// changes currently have no effect.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A download's progress poll stops with the fragment.
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.layout_grid_list, container, false);
	}

	/**
	 * 注册广播
	 */
	private void registerBroad() {
		// Both download actions are registered, but onReceive handles only DOWNLOAD_COMPLETE; a
		// notification click does nothing here.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		intentFilter.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");		
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	/**
	 * 广播接受者
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			// Refreshes the download status lists before redrawing, so the finished game's button
			// can switch to its installed or install state.
			if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
				LogUtil.i("ViewMainFragment", "c");
				ServicesUtil.setDownloadStatusPackagesNames(getActivity());
				listAdapter.notifyDataSetChanged();		
			} 
		}
	};
		
	@Override
	public void onPause() {
		super.onPause();	
		// Pairs with the registerBroad call in onResume; each resume registers the receiver once
		// and each pause removes it.
		getActivity().unregisterReceiver(mBroadcastReceiver);

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		gridView = (PullToRefreshListView) view.findViewById(R.id.gv_root);
        listView = gridView.getRefreshableView();
        listView.setDividerHeight(10);

		mLoadingLv = (LoadingView) view.findViewById(R.id.lv_loading);
		mLoadingLv.show();
		mImageView = (ImageView) view.findViewById(R.id.iv_no_content);// 显示背景
		tvErrorMsg = (TextView) view.findViewById(R.id.tv_err_message);// 显示的错误信息
		btnRetry = (Button) view.findViewById(R.id.btn_retry);
		
		listInstalledAPKNames = ServicesUtil.getInstalledPackagesNames(getActivity());
		listAdapter = new GameListAdapter(getActivity(),
				R.layout.layout_game_item1, listGames);
        listView.setAdapter(listAdapter);
        // Appending stays stopped until a successful load calls restartAppending.
        listAdapter.setRunInBackground(false);
        listAdapter.stopAppending();
		if (listGames.size() == 0)
			showLoading(true);
		btnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clears the shared list and the wrapped adapter's view of it, then shows only the
				// loading state while loadData fetches again.
				listGames.clear();
				listAdapter.getWrapperAdapter().notifyDataSetChanged();
				showLoading(true);
				loadData();
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("gridView", "Clicked on item " + position);
				// position - 1 skips the pull-to-refresh header row.
				Intent intent = new Intent(getActivity(),
						GameInfoDetailAcitivity.class);
				intent.putExtra(
						GameInfoDetailAcitivity.BUNDLE_GAME_CATEGORYBO,
						listAdapter.getWrapperAdapter().getItem(position-1));
				startActivity(intent);
			}
		});
        
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// The sound preference is read on every pull, so turning it off takes effect on
            	// the next refresh.
            	if(ServicesUtil.isKeySoundListRefreshEnable(getActivity())){
            		setPullSoundListener();
               } else {
               		gridView.setOnPullEventListener(null);
               }
            	 // Both the list this field points to and the wrapped adapter's rows are cleared
            	 // before reloading, so IsExistInList treats every fetched game as new.
            	 listGames.clear();
 				 listAdapter.getWrapperAdapter().clear();
 				 listAdapter.notifyDataSetChanged();
 				 loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView
            ) {
            }
        });
		
	}
	
	/**
	 * 刷新声音 
	 */
	private void setPullSoundListener() {
        final SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(getActivity());
        soundListener.addSoundEvent(PullToRefreshBase.State.PULL_TO_REFRESH, R.raw.reset_sound);
        soundListener.addSoundEvent(PullToRefreshBase.State.REFRESHING, R.raw.refreshing_sound);
        gridView.setOnPullEventListener(soundListener);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Status lists and installed packages are reread on each resume, so a game installed or
		// downloaded while the fragment was paused shows its new state.
		setDownStatus();
		listAdapter.setlistInstalledApk(ServicesUtil
				.getInstalledPackagesNames(getActivity()));
		listAdapter.notifyDataSetInvalidated();
		if (listGames.size() == 0)
			// first time load, do NOT do it if orientation change.
			loadData();
		else				
			showLoading(false);
				// Runs on every resume whichever branch above was taken, because the else covers
				// only the showLoading call.
				registerBroad();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	/**
	 * The page argument is ignored; this does the same full reload as loadData().
	 */
	private void loadData(String nextPage) {
		loadData();
	}
	
	/**
	 * 判断该游戏是否已在列表中
	 */
	private boolean IsExistInList(String mID){
		// Linear scan over the wrapped adapter's rows comparing game ids. Any exception during the
		// scan, such as a null id, makes it report false.
		boolean mRes = false;
		try {
			for (int i = 0; i < listAdapter.getWrapperAdapter().getCount(); i++) {
				GameInCategoryBO mInfo = listAdapter.getWrapperAdapter()
						.getItem(i);
				if (mInfo.getGameId().equals(mID)) {
					mRes = true;
					return mRes;
				}
			}
		} catch (Exception e) {
			return mRes;
		}
		
		return mRes;
	}
	/**
	 * 加载数据
	 */
	private void loadData() {
		try {
			// Asynchronous. The handler callbacks update the list, the loading view and the error
			// views, and both of them end any pull-to-refresh animation first.
			final GameInCategory gameInCategory = new GameInCategory();
			gameInCategory.requestGameInCategory(baseURL,
					new HeldJsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// Called before parsing so the refresh indicator stops even if the
							// fragment is no longer attached.
							gridView.onRefreshComplete();
							System.out.println("GameCata success");
							gameInCategory.parseResponse(response);
							if (isAdded()) {
								// Rows are added only when the parsed status is "0" and the
								// fragment is still attached; otherwise listGames keeps its
								// previous contents.
								if (gameInCategory.getStatus().equals("0")) {
									listGames = gameInCategory.getListBO();
									List<GameInCategoryBO> mTempList = new ArrayList<GameInCategoryBO>();									
									for (int i = 0; i < listGames.size(); i++){
										if(!IsExistInList(listGames.get(i).getGameId())){
											mTempList.add(listGames.get(i));
											// Cache keys use the index in the response, so a
											// response of three games writes "gameincategory0" to
											// "gameincategory2", each game under its response
											// index. A key is written only when that game is new.
											mCache.remove("gameincategory" + i);
											mCache.put(
													"gameincategory" + i,
													gameInCategory.getListBO().get(i),
													86400);
											mCache.remove("gameincategoryTotal");
											// Overwritten for each new game, so the stored total
											// is the one from the last new game in the response.
											mCache.put("gameincategoryTotal",
													listGames.get(i).getTotal(), 86400);
										}
									}
									listAdapter.notifyDataSetChanged();
									listAdapter.getWrapperAdapter().addAll(
											mTempList);
									listAdapter.onDataReady();
								}
							}
							// No results: show the empty-content image.
							if (listGames.size() == 0) {
								// When no rows were added this tests the previous list, so an
								// empty image appears only if the list was already empty.
								mImageView.setVisibility(View.VISIBLE);
								mLoadingLv.dismiss();
								mLoadingLv.setVisibility(View.GONE);
							} else
								showLoading(false);
							Log.w("Data Parsed", listGames.toString());
							try {
								// Re-enables the pending row that onViewCreated and onFailure
								// stop.
								listAdapter.restartAppending();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							gridView.onRefreshComplete();
							Log.w("json", "error");
							showLoading(false);
							// The error text and retry button appear only when nothing is listed;
							// with rows already shown, a failed refresh just ends the spinner.
							if (listAdapter.getWrapperAdapter().getCount() == 0)
								setErrorMessage(throwable.getMessage());
							listAdapter.stopAppending();
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showLoading(boolean show) {

		// Showing hides only the list; the loading view itself is shown in onViewCreated. Hiding
		// dismisses the loading view and resets the list, retry button and error text to their
		// normal visibility.
		if (show) {
			gridView.setVisibility(View.GONE);

		} else {
			mLoadingLv.dismiss();
			btnRetry.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			tvErrorMsg.setVisibility(View.GONE);
		}
	}

	private void setErrorMessage(String message) {
		// The order matters: showLoading(false) makes the list visible and hides the error, and
		// the next lines then hide the list and show the error with the retry button.
		showLoading(false);
		gridView.setVisibility(View.GONE);
		tvErrorMsg.setText(message);
		tvErrorMsg.setVisibility(View.VISIBLE);
		btnRetry.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the game list from the cache.
	 */
	private void setGameList() {
		// Restores up to categoryTotal cached games from keys "gameincategory0" onward, skipping
		// missing or expired ones. listGames is replaced only when the stored total is positive.
		if (mCache.getAsObject("categoryTotal") != null) {
			int mTotal = (Integer) mCache.getAsObject("categoryTotal");
			System.out.println("VMF--->total=" + mTotal);
			if (mTotal > 0) {
				listGames.clear();
				for (int i = 0; i < mTotal; i++) {
					GameInCategoryBO mBo = (GameInCategoryBO) mCache
							.getAsObject("gameincategory" + i);
					if (mBo != null)
						listGames.add(mBo);
				}
			}
		}
	}
	

	public int getProgressValue(long currentBytes, long totalBytes) {
		// Integer percentage: 512 of 2048 bytes gives 25. A total of -1 gives 0. The poll calls
		// this only with a positive total.
		return totalBytes == -1 ? 0 : (int) (currentBytes * 100 / totalBytes);
	}
	
	/**
	 * Each call builds a new DownloadManager and query, and closes the argument, the cursor this
	 * one replaces. The column indices go into fields shared with the progress runnable and
	 * handleItemClick. A null cursor leaves those indices unchanged, and getColumnIndexOrThrow
	 * throws if a column is missing.
	 */
	public Cursor setCursor(Cursor cursor){
		if (cursor != null) cursor.close();
		mDownloadManager = new DownloadManager(getActivity()
				.getContentResolver(), getActivity().getPackageName());
		mDownloadManager.setAccessAllDownloads(true);
		
		// Only downloads visible in the downloads UI are returned, so the poll and handleItemClick
		// see just those rows.
		DownloadManager.Query baseQuery = new DownloadManager.Query()
				.setOnlyIncludeVisibleInDownloadsUi(true);

		Cursor cursor1 = mDownloadManager.query(baseQuery);
		if (cursor1 != null) {
			mIdColumnId = cursor1
					.getColumnIndexOrThrow("_id");
			mStatusColumnId = cursor1
					.getColumnIndexOrThrow("status");
			mTitleColumnId = cursor1
					.getColumnIndexOrThrow("title");
			mTotalsizeColumnId = cursor1
					.getColumnIndexOrThrow("total_size");
			mCurrentsizeColumnId = cursor1
					.getColumnIndexOrThrow("bytes_so_far");
			System.out.println("mCursor" + mIdColumnId+","+mStatusColumnId+","+mTitleColumnId);
			System.out.println("mCursor有多少个："+cursor1.getCount());
		}
		return cursor1;
	}
	
	private void setDownStatus(){
		// This ServicesUtil call runs before the getters that fill the status lists getView reads.
		ServicesUtil.setDownloadStatusPackagesNames(getActivity());
		listInstalledAPKNames = ServicesUtil
				.getInstalledPackagesNames(getActivity());// 已经安装列表
		mDownloadCompleList = ServicesUtil
				.getmDownCompleList();// 已经下载列表
		mDownloadingList = ServicesUtil
				.getmDowningList();// 正在下载中的		
		mDownloadstopList = ServicesUtil
				.getmDownstopList();
	}
	
	private String downCounts(String counts){
		String total = "";
		// Integer.parseInt throws on non-numeric input; getView catches it. Examples: 999 gives
		// "<1000", 4500 gives "4000+", and 25000 gives "2万+".
		int downcounts = Integer.parseInt(counts);
		if(downcounts <1000){
			total = "<1000";
		}else if(1000<= downcounts && downcounts <10000){
			total = downcounts/1000+"000+";
		}else{
			total = downcounts/10000+"万+";
		}
		return total;
	}
	
	
	/**
	 * Holds the views of one game row.
	 */
	static class ViewHolder {
		/**
		 * getView fills only icon, name, size, actionDownload, downloads and downloadpb; the other
		 * fields stay null.
		 */
		NumberProgressBar downloadpb;
		TextView downloads;
		TextView size;
		TextView openDownloadedApp;
		Button actionDownload;
		TextView description;
		ImageView icon;
		TextView name;
		ImageView rating;
		TextView tags;
		ImageView iconTop;
	}

	/**
	 * The list view adapter for game items.
	 */
	private class GameListAdapter extends EndlessAdapter {
		private RotateAnimation rotate = null;
		private View pendingView = null;
		private int currentIndex = 0;
		private final Context mContext;
		private List<GameInCategoryBO> objects;
		private final int mResource;
		private CirclePageIndicator mIndicator;

		public GameListAdapter(Context context, int resource,
				List<GameInCategoryBO> objects) {
			// The wrapped ArrayAdapter is built over the list passed in, which is listGames at
			// construction time; getWrapperAdapter returns it.
			super(new ArrayAdapter<GameInCategoryBO>(context, resource,
					objects), GameCategoriesDetailFragment.this.getActivity());
			mContext = context;
			this.mResource = resource;
			this.objects = objects;

			// A full turn around the view's centre every 600 ms, repeating forever, used on the
			// pending row's throbber.
			rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(600);
			rotate.setRepeatMode(Animation.RESTART);
			rotate.setRepeatCount(Animation.INFINITE);
		}

		@Override
		public void stopAppending() {
			// Hides the pending row's throbber, then redraws so the list drops the extra row.
			super.stopAppending();
			if (pendingView != null) {
				pendingView.setVisibility(View.GONE);
			}
			notifyDataSetChanged();
		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;

			// A recycled view without a ViewHolder tag is replaced by a newly inflated row.
			if (view != null) {				
				holder = (ViewHolder) view.getTag();
			}
			if (holder == null) {
				holder = new ViewHolder();
				view = getActivity().getLayoutInflater().inflate(mResource, parent, false);
				holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
				holder.name = (TextView) view.findViewById(R.id.tv_name);
				holder.size = (TextView) view.findViewById(R.id.tv_size);
				holder.actionDownload = (Button) view
						.findViewById(R.id.tv_submit);
				holder.downloads = (TextView) view
						.findViewById(R.id.tv_downloads);				
				holder.downloadpb = (NumberProgressBar) view
						.findViewById(R.id.download_pb);
				view.setTag(holder);
			}
			final Button downloadBt = holder.actionDownload;
			final NumberProgressBar downloadpb = holder.downloadpb;
			try {
				// Any exception while binding, such as a non-numeric size or download count, ends
				// binding for this row early and is swallowed by the catch below.
				GameInCategoryBO bo = listGames.get(position);

				// The icon URL is the application's file base URL plus the game's relative
				// thumbnail path.
				GameIconUrl = ApplicationMain.getFileUrl()+ bo.getThumbnailUrl();
				ServicesUtil.loadImage(mContext,
						GameIconUrl, R.drawable.ic_loading,
						R.drawable.ic_loading, holder.icon, null);
				holder.name.setText(bo.getGameName());
				holder.size.setText(byteToMB(bo.getPackageSize()));
				holder.downloads.setText(downCounts(bo.getDownCount())+getResources().getString(R.string.lbl_people_downloaded)+"  |");
								
				String mpackageName = listGames.get(position).getPackageName();
				// The first list that contains the package decides the state. An installed game
				// shows launch even if it is also listed as downloaded. The stopped state looks
				// the same as downloading: disabled, with the background at alpha 100.
				if (listInstalledAPKNames.contains(mpackageName)) {
					holder.actionDownload.setText(mContext.getResources()
							.getString(R.string.lbl_launch));// 启动
					holder.actionDownload.setEnabled(true);
					holder.actionDownload.getBackground().setAlpha(255);
					holder.actionDownload.setBackgroundColor(mContext
							.getResources().getColor(R.color.rdo_back));
					holder.actionDownload.setTextColor(mContext
							.getResources().getColor(R.color.black_overlay));
				} else if (mDownloadCompleList.contains(mpackageName)) {
					holder.actionDownload.setText(mContext.getResources()
							.getString(R.string.install_txt));// 安装
					holder.actionDownload.setEnabled(true);
					holder.actionDownload.setBackgroundColor(mContext
							.getResources().getColor(R.color.bg_connect_blue));
					holder.actionDownload.getBackground().setAlpha(255);
					holder.actionDownload.setTextColor(mContext
							.getResources().getColor(R.color.black_overlay));
				} else if (mDownloadingList.contains(mpackageName)) {
					holder.actionDownload.setEnabled(false);
					holder.actionDownload.setText(mContext.getResources()
							.getString(R.string.lbl_downloading));// 正在下载
					holder.actionDownload.setBackgroundColor(mContext
							.getResources().getColor(R.color.lemon_color));
					holder.actionDownload.setTextColor(mContext
							.getResources().getColor(R.color.black_overlay));
					holder.actionDownload.getBackground().setAlpha(100);
				} else if (mDownloadstopList.contains(mpackageName)){
					holder.actionDownload.setEnabled(false);
					holder.actionDownload.setText(mContext.getResources()
							.getString(R.string.lbl_downloading));// 正在下载
					holder.actionDownload.setBackgroundColor(mContext
							.getResources().getColor(R.color.lemon_color));
					holder.actionDownload.setTextColor(mContext
							.getResources().getColor(R.color.black_overlay));
					holder.actionDownload.getBackground().setAlpha(100);
				}else {
					holder.actionDownload.setBackgroundColor(mContext
							.getResources().getColor(R.color.lemon_color));
					holder.actionDownload.setEnabled(true);
					holder.actionDownload.setText(mContext.getResources()
							.getString(R.string.lbl_download));// 下载
					holder.actionDownload.getBackground().setAlpha(255);
					holder.actionDownload.setTextColor(mContext
							.getResources().getColor(R.color.black_overlay));
				}

				// The click action is chosen by comparing the button's current text with string
				// resources, so the label is the only record of the row's state.
				holder.actionDownload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View button_view) {
						Button btn = (Button) button_view;

						if (btn.getText().equals(
								mContext.getResources().getString(
										R.string.lbl_download))) {
							// Download
							onItemClickedProxy(position, downloadBt);
							// Opens a fresh download cursor and sets the game whose row the poll
							// will track before the first run.
							mCursor = setCursor(mCursor);
							mPollGame = objects.get(position).getGameName();
							// Created on the main thread during the click, so handleMessage runs
							// there. While progress is below 100 it updates this row's bar and
							// posts the runnable again after 500 ms. At 100 it hides the bar.
							mHandler= new Handler() {
								@Override
								public void handleMessage(Message msg) {
									System.out.println("进入了mHanlder");
									if (msg.arg1<100) {									
										downloadpb.setProgress(msg.arg1);
										mHandler.postDelayed(thread, 500);
									}else {
										downloadpb.setVisibility(View.GONE);
										mHandler.removeCallbacks(thread);
									}
								}
							};
							mHandler.post(thread);
							showToast("下载开始...");
						} else if (btn.getText().equals(
								mContext.getResources().getString(
										R.string.lbl_launch))) {
							// Launch
							onDownloadedItemClicked(position);
						} else if (btn.getText().equals(
								mContext.getResources().getString(
										R.string.install_txt))) {// 安装
							ServicesUtil.setInstall(mContext, null,
									objects.get(position).getPackageName());
						}else if (btn.getText().equals(
								mContext.getResources().getString(
										R.string.lbl_stop))){//停止
							// The stop label is set only by the continue branch; this toggles it
							// to continue and pauses through handleItemClick.
							downloadBt.setText(R.string.lbl_continue);						
							handleItemClick(mCursor, position);
							mHandler.removeCallbacks(thread);
							showToast("下载暂停，可到下载管理中查看");
						}else if (btn.getText().equals(
								mContext.getResources().getString(
										R.string.lbl_continue))){//继续
							// Resumes the download through handleItemClick, which closes mCursor,
							// then reopens the cursor and restarts polling as in the download
							// branch.
							downloadBt.setText(R.string.lbl_stop);
							handleItemClick(mCursor, position);
							mCursor = setCursor(mCursor);
							mPollGame = objects.get(position).getGameName();
							mHandler= new Handler() {
								@Override
								public void handleMessage(Message msg) {
									System.out.println("进入了mHanlder");
									if (msg.arg1<100) {									
										downloadpb.setProgress(msg.arg1);
										mHandler.postDelayed(thread, 500);
									}else {
										downloadpb.setVisibility(View.GONE);
										mHandler.removeCallbacks(thread);
									}
								}
							};
							mHandler.post(thread);
							showToast("下载继续...");
					  }
					}
				});
			} catch (Exception ex) {

			}

			// Hide the extra row past the end of the list.
			if (position == listGames.size()) {
				view.setPadding(0, -10000, 0, 0);
				view.setVisibility(View.GONE);
			}
			return view;
		}

		/**
		 * Starts the download of the game at the given position.
		 */
		private void onItemClickedProxy(int position,
				Button downloadBt) {
			Log.i("onItemClickedProxy:", "" + position);
			// Acts only when the row item is a GameInCategoryBO. The button is disabled and shows
			// downloading before the download URL is requested.
			Object obj = listAdapter.getItem(position);
			if (obj instanceof GameInCategoryBO) {
				GameInCategoryBO CGgameBO = (GameInCategoryBO) listAdapter
						.getItem(position);
				GameBO clickedBO = new GameBO();
				CGboToGamebo(CGgameBO, clickedBO);
				try {
					downloadBt.setEnabled(false);
					downloadBt.setText(getActivity().getResources().getString(R.string.lbl_downloading));
					downloadBt.setTextColor(getResources().getColor(R.color.black_overlay));	
					downloadBt.getBackground().setAlpha(100);
					ReadApkInfo.getDownloadUrl(clickedBO, mContext, this);
					
				} catch (Exception e) {
					e.printStackTrace();
					
				}

			}
		}
		private void onDownloadedItemClicked(int position) {
			Log.i("item_clicked", "" + position);
			GameInCategoryBO clickedBO = (GameInCategoryBO) listAdapter
					.getItem(position);
			try {
				// getLaunchIntentForPackage returns null for a package with no launcher entry; any
				// exception from launching is caught and logged.
				Intent intent = getActivity()
						.getPackageManager()
						.getLaunchIntentForPackage(clickedBO.getPackageName());
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		private void CGboToGamebo(GameInCategoryBO cggameBo, GameBO gameBO) {
			// Copies only the fields that the download request needs from the category item into a
			// new GameBO.
			gameBO.setGameId(cggameBo.getGameId());
			gameBO.setGameName(cggameBo.getGameName());
			gameBO.setPackageName(cggameBo.getPackageName());
			gameBO.setDownCount(cggameBo.getDownCount());
			gameBO.setPackageSize(cggameBo.getPackageSize());
			gameBO.setThumbnailUrl(cggameBo.getThumbnailUrl());
			gameBO.setGameDesc(cggameBo.getGameDesc());
			gameBO.setPackageVersion(cggameBo.getPackageVersion());
			gameBO.setPackageVersionName(cggameBo.getPackageVersionName());
		}

		/**
		 * KB, MB, GB TB
		 */
		public String byteToMB(String size){
			String byteSize;
			// Long.parseLong throws on non-numeric input; getView's catch absorbs it.
			long gamesize = Long.parseLong(size);
			final long MB = 1024;
			final long GB = MB * 1024;
			final long TB = GB * 1024;
			// The unit named MB is 1024, so the input is read as kilobytes. 500 gives "500 KB",
			// 2048 gives "2.0 MB", and 153600 gives "150 MB" (no decimal above 100). Exactly
			// 1048576 prints "1.0 GB".
			if (gamesize >= TB) {
				float f = (float) gamesize / TB;
				byteSize = String.format(f > 100 ? "%.0f TB" : "%.1f TB", f);
			} else if (gamesize >= GB) {
				float f = (float) gamesize / GB;
				byteSize = String.format(f > 100 ? "%.0f GB" : "%.1f GB", f);
			} else if (gamesize >= MB) {
				float f = (float) gamesize / MB;
				byteSize = String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
			} else {
				byteSize = String.format("%d KB", gamesize);
			}
			return byteSize;

		}
		
		public void setlistInstalledApk(List<String> listNames) {
			// Replaces the fragment's installed-package list, which getView checks first when
			// choosing a button state.
			listInstalledAPKNames = listNames;
		}

		/**
		 * Pauses, resumes or restarts the download whose title matches the game at the given position.
		 */
		private void handleItemClick(Cursor cursor,int position) {
			// Requeries through setCursor, which closes the cursor passed in. Every row whose
			// title equals the game name is acted on.
			Cursor cursor1 = setCursor(cursor);	
				String mGamename = getWrapperAdapter().getItem(position).getGameName();
				for (cursor1.moveToFirst(); !cursor1.isAfterLast(); cursor1
						.moveToNext()){
					
					String title = cursor1.getString(mTitleColumnId);
					// Reassigned for every row scanned, so after the loop the field holds the id
					// of the last row.
					_id = cursor1.getInt(mIdColumnId);
					if (mGamename.equals(title)) {
						
						int status = cursor1.getInt(mStatusColumnId);
						// Paused rows resume, pending or running rows pause, and failed rows
						// restart. Any other status is left unchanged, but the status lists are
						// still refreshed.
						switch (status) {
						case DownloadManager.STATUS_PAUSED: // paused
							mDownloadManager.resumeDownload(_id);
							break;
						case DownloadManager.STATUS_PENDING: // pending
						case DownloadManager.STATUS_RUNNING: // running
							mDownloadManager.pauseDownload(_id);
							break;
						case DownloadManager.STATUS_FAILED: // failed
							mDownloadManager.restartDownload(_id);
							break;
						}
						setDownStatus();
					}
				}
				// The query cursor opened here is closed before returning, so mCursor is not left
				// pointing at it.
				cursor1.close();
		}

		private void showToast(String msg) {
			// A single Toast is reused, so a new message replaces the one on screen instead of
			// queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(mContext.getApplicationContext(), msg,
						Toast.LENGTH_SHORT);
			} else {
				toast.setText(msg);
			}
			toast.show();
		}
		

		/**
		 * Same query as the fragment's setCursor. It writes the same shared column-index fields
		 * and also closes its argument.
		 */
		public Cursor setCursor(Cursor cursor){
			if (cursor != null) cursor.close();
			mDownloadManager = new DownloadManager(mContext.getContentResolver(),
					mContext.getPackageName());
			mDownloadManager.setAccessAllDownloads(true);
			DownloadManager.Query baseQuery = new DownloadManager.Query()
					.setOnlyIncludeVisibleInDownloadsUi(true);

			Cursor cursor1 = mDownloadManager.query(baseQuery);
			if (cursor1 != null) {
				mIdColumnId = cursor1
						.getColumnIndexOrThrow("_id");
				mStatusColumnId = cursor1
						.getColumnIndexOrThrow("status");
				mTitleColumnId = cursor1
						.getColumnIndexOrThrow("title");
				mTotalsizeColumnId = cursor1
						.getColumnIndexOrThrow("total_size");
				mCurrentsizeColumnId = cursor1
						.getColumnIndexOrThrow("bytes_so_far");

			}
			return cursor1;
		}
		
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			// The pending row's text is hidden and pendingView ends up as the throbber, which
			// stopAppending hides and startProgressAnimation rotates.
			View row = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row, null);
			pendingView = row.findViewById(android.R.id.text1);
			pendingView.setVisibility(View.GONE);
			pendingView = row.findViewById(R.id.throbber);
			pendingView.setVisibility(View.VISIBLE);

			startProgressAnimation();

			return (row);
		}

		/**
		 * Nothing is loaded in the background; always reports that more data is available.
		 */
		@Override
		protected boolean cacheInBackground() throws Exception {
			return (true);
		}

		@Override
		protected boolean onException(View pendingView, Exception e) {
			// Returning true keeps appending enabled after an error.
			super.onException(pendingView, e);
			return true;
		}

		@Override
		protected void appendCachedData() {
		}

		void startProgressAnimation() {
			// Does nothing before the first getPendingView call has set pendingView.
			if (pendingView != null) {
				pendingView.startAnimation(rotate);
			}
		}

		public ArrayAdapter<GameInCategoryBO> getWrapperAdapter() {
			// Unchecked cast of the adapter wrapped by EndlessAdapter, which is the ArrayAdapter
			// created in the constructor.
			return (ArrayAdapter<GameInCategoryBO>) getWrappedAdapter();
		}
	}
	
}
