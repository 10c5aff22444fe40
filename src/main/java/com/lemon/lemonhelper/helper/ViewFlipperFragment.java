/*
 * Shows one tab of a game list in a pull-to-refresh list. The list is seeded from an ACache
 * snapshot and then replaced by a JSON request whose URL comes from the fragment arguments. Each
 * row's button reflects package status lists refreshed through ServicesUtil, and it starts,
 * pauses, resumes, installs or launches a game. After a start or resume, a Runnable posted on
 * mHandler re-queries the download provider every 500 ms and drives that row's progress bar.
 * Download-complete broadcasts refresh the status lists and redraw rows, and tab position 3 loads
 * collections instead of ranked games and ignores item clicks.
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
import com.lemon.lemonhelper.helper.api.pojo.GameCollections;
import com.lemon.lemonhelper.helper.api.pojo.GameRankBO;
import com.lemon.lemonhelper.helper.api.pojo.PojoParent;
import com.lemon.lemonhelper.helper.api.service.GameRankList;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.debug.LogUtil;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.helper.wigets.LoadingView;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.lemon.lemonhelper.providers.downloads.ReadApkInfo;
import com.lemon.lemonhelper.viewpagerindicator.CirclePageIndicator;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ViewFlipperFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Argument key for the tab index: 0 gives row 0 the plain wrapped view, and 3 switches
	 * loadData to collections and disables item clicks.
	 */
	public static final String TAG_TAB_POSITION_INT = "tab_position";
	public static final String TAG_TAB_URL = "";

	private int tabposition;
	private String url;
	/**
	 * The URL as received in the arguments; pull-down copies it back into url, which undoes any
	 * page rewrite made by loadData(String).
	 */
	private String urlBase;
	/**
	 * Backs the ArrayAdapter built in onViewCreated, is filled from cache by setGameList and is
	 * reassigned to the response list by a successful ranked load.
	 */
	private List<GameRankBO> listGames = new ArrayList<GameRankBO>();
	private List<GameCollections> listcollections = new ArrayList<GameCollections>();
	/**
	 * Package-name lists that getView checks to pick a button state; setDownStatus replaces them
	 * from ServicesUtil, and setlistInstalledApk can overwrite the installed list.
	 */
	private List<String> listInstalledAPKNames = new ArrayList<String>();
	private List<String> mDownloadCompleList = new ArrayList<String>();
	private List<String> mDownloadingList = new ArrayList<String>();
	private List<String> mDownloadFailedList = new ArrayList<String>();
	private List<String> mDownloadstopList = new ArrayList<String>();
	private ACache imageCache = null;
	private Toast toast = null;
	private String GameIconUrl;
	private ListView mRankList;
	private ViewFlipper flipper;
	private Button btnRetry;
	private LoadingView mLoadingLv;
	private TextView tvErrorMsg;
	private List<Integer> imageIdList;
	private TextView tv_feature1, tv_feature2;
	private BroadcastReceiver mReceiver;
	private Handler handler;
	private GameListAdapter listAdapter;
	private PullToRefreshListView mListview;
	private ACache mCache;
	private Cursor mCursor;
	private DownloadManager mDownloadManager;
	private Handler mHandler;
	/**
	 * Written by the progress poll on every row it inspects, so after a run they hold the last row
	 * read, not necessarily the matched one.
	 */
	private long mCurrentSize;
	private long mTotalSize;
	private int mProgress;
	private long _id;// 下载表中的 id
	private String mPollGame;// the game whose download row the poll reads
	/**
	 * Column indices shared by the poll and handleItemClick; each setCursor call refreshes them,
	 * so a cursor must come from setCursor before these are used with it.
	 */
	private int mIdColumnId;
	private int mStatusColumnId;
	private int mCurrentsizeColumnId;
	private int mTotalsizeColumnId;
	private int mTitleColumnId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the Bundle that newInstance sets; a fragment created without arguments gets a
		// null bundle here.
		Bundle bundle = getArguments();
		tabposition = bundle.getInt(TAG_TAB_POSITION_INT);
		url = bundle.getString(TAG_TAB_URL);
		urlBase = url;
		mCache = ACache.get(getActivity());
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		// Two receivers listen for ACTION_DOWNLOAD_COMPLETE: this one and mBroadcastReceiver,
		// registered by registerBroad; onDestroy unregisters both.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				ApkUpdateFlipperFragment.newInstance(0);
			}

		};
		getActivity().registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerBroad();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.layout_grid_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListview = (PullToRefreshListView) view.findViewById(R.id.gv_root);
		mRankList = mListview.getRefreshableView();
		mRankList.setDividerHeight(10);
		mLoadingLv = (LoadingView) view.findViewById(R.id.lv_loading);
		mLoadingLv.show();
		tvErrorMsg = (TextView) view.findViewById(R.id.tv_err_message);
		btnRetry = (Button) view.findViewById(R.id.btn_retry);
		// The adapter wraps listGames as its data; appending stays stopped until a response
		// handler calls restartAppending.
		listAdapter = new GameListAdapter(getActivity(), R.layout.layout_game_item1, listGames,
				ApplicationMain.options);
		mRankList.setAdapter(listAdapter);
		listAdapter.setRunInBackground(false);
		listAdapter.stopAppending();
		// Rows cached by an earlier load are shown at once; only when the cache yields nothing
		// does the spinner cover the list.
		setGameList();
		if (listGames.size() == 0)
			showLoading(true);
		// Retry empties the field list and the adapter, shows the spinner and repeats the request
		// with the current url.
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listGames.clear();
				listAdapter.getWrapperAdapter().clear();
				listAdapter.getWrapperAdapter().notifyDataSetChanged();
				showLoading(true);
				loadData();
			}
		});
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int p, long id) {
				// Tab 3 rows are collections rather than ranked games, so clicks there open
				// nothing.
				if (tabposition == 3)
					return;
				Log.i("mListview", "Clicked on item " + p);
				Intent intent = new Intent(getActivity(), GameInfoDetailAcitivity.class);
				// All three branches pass the same pair: the adapter item at p - 1 and the game id
				// of listGames entry p - 1, so list position 1 opens the first game.
				if (p >= listAdapter.getWrapperAdapter().getCount()) {
					intent.putExtra(GameInfoDetailAcitivity.BUNDLE_GAME_RANKBO,
							(Serializable) listAdapter.getWrapperAdapter().getItem(p - 1));
					intent.putExtra(GameInfoDetailAcitivity.BUNDLE_GAME_ID, listGames.get(p - 1).getGameId());
				} else if (tabposition == 0) {
					intent.putExtra(GameInfoDetailAcitivity.BUNDLE_GAME_RANKBO,
							(Serializable) listAdapter.getWrapperAdapter().getItem(p - 1));
					intent.putExtra(GameInfoDetailAcitivity.BUNDLE_GAME_ID, listGames.get(p - 1).getGameId());
				} else {
					intent.putExtra(GameInfoDetailAcitivity.BUNDLE_GAME_RANKBO,
							(Serializable) listAdapter.getWrapperAdapter().getItem(p - 1));
					intent.putExtra(GameInfoDetailAcitivity.BUNDLE_GAME_ID, listGames.get(p - 1).getGameId());
				}
				startActivity(intent);
			}

		});
		mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The sound setting is read again on every pull, so changing it takes effect on
				// the next refresh.
				if (ServicesUtil.isKeySoundListRefreshEnable(getActivity()))
					setPullSoundListener();
				else
					mListview.setOnPullEventListener(null);
				if (mListview.isRefreshing())
					showLoading(true);
				listGames.clear();
				listAdapter.getWrapperAdapter().clear();
				listAdapter.notifyDataSetChanged();
				// Restores the base URL and empties the list before reloading, so a pull-down
				// always fetches the first page from scratch.
				url = urlBase;
				listAdapter.stopAppending();
				loadData();
			}

			// Pull-up has no handler, so scrolling past the end loads nothing.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

		});
	}

	public void onResume() {
		super.onResume();
		// Status lists are refreshed before the redraw so buttons reflect installs and downloads
		// that finished while the fragment was paused.
		setDownStatus();
		listAdapter.setlistInstalledApk(listInstalledAPKNames);
		listAdapter.notifyDataSetInvalidated();
		// A fresh Handler on each resume; onStop clears its pending work.
		handler = new Handler();
		if (listGames.size() == 0)
			loadData();
		else
			showLoading(false);
		if (tabposition == 3)
			dividemListviewColumns();
		// A single retry 3000 ms later if no rows arrived; the Runnable never reposts itself. When
		// rows exist it clears the handler and sets the field to null, which onStop checks.
		handler.postDelayed(new Runnable() {
			public void run() {
				Log.i("Handler", "loadData()");
				if(listGames.size() == 0){
					loadData();
				}else{
					try{					
						handler.removeCallbacksAndMessages(null);
						handler.removeCallbacks(this);
						handler = null; 
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}

			}
		}, 3000);
	}

	/**
	 * Cancels the pending retry from onResume so no request starts while the fragment is stopped.
	 */
	public void onStop() {
		super.onStop();
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Unregisters both receivers registered in onCreate. Every registerReceiver there needs its
	 * match here. A download's progress poll stops with the fragment.
	 */
	public void onDestroy() {
		getActivity().unregisterReceiver(mReceiver);
		getActivity().unregisterReceiver(mBroadcastReceiver);
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Stores the tab index and the URL that ServicesUtil maps from titleId; onCreate reads both
	 * back.
	 */
	public static Fragment newInstance(int tabPosition, int titleId) {
		ViewFlipperFragment f = new ViewFlipperFragment();
		Bundle b = new Bundle();
		b.putInt(TAG_TAB_POSITION_INT, tabPosition);
		b.putString(TAG_TAB_URL, ServicesUtil.getURLForGameTitle(titleId));
		f.setArguments(b);
		return f;
	}

	/**
	 * 下载进度
	 */
	Thread thread = new Thread(new Runnable() {

		@Override
		public void run() {
			// This Runnable is only posted to mHandler and never started as a thread, so run
			// executes on the thread that created mHandler, the UI thread in the click listener.
			// Each tick opens a fresh cursor, and setCursor closes the previous one.
			mCursor = setCursor(mCursor);
			Message msg = new Message();
			mCursor.moveToLast();
			// Walks the download rows from last to first and takes the first one of mPollGame with
			// both sizes above 0. If no row qualifies, arg1 stays 0 and polling continues.
			for (; !mCursor.isBeforeFirst(); mCursor.moveToPrevious()) {
				mTotalSize = mCursor.getLong(mTotalsizeColumnId);
				mCurrentSize = mCursor.getLong(mCurrentsizeColumnId);
				System.out.println("mTotalSize:" + mTotalSize + "," + "mCurrentSize" + mCurrentSize);
				if (mTotalSize > 0 && mCurrentSize > 0 && mPollGame.equals(mCursor.getString(mTitleColumnId))) {
					// Example: 3145728 bytes of 12582912 gives 3145728 * 100 / 12582912 = 25, so
					// the bar shows 25.
					msg.arg1 = getProgressValue(mCurrentSize, mTotalSize);
					break;
				}
			}
			System.out.println("GameAdapter Progress:" + msg.arg1);
			// Below 100 the message makes handleMessage post this Runnable again, which forms the
			// polling loop. At 100 it hides the bar and the loop ends.
			if (msg.arg1 <= 100) {
				mHandler.sendMessage(msg);
			} else {
				// Only reached when arg1 exceeds 100; no message is sent, so the bar keeps its
				// last value and the poll stops.
				mHandler.removeCallbacks(thread);
			}
		}
	});
	/**
	 * On download complete it refreshes ServicesUtil's package status and redraws the rows; the
	 * notification-clicked action in the filter reaches onReceive but matches no branch.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				ServicesUtil.setDownloadStatusPackagesNames(getActivity());
				listAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 注册广播
	 */
	private void registerBroad() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		getActivity().registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * A new sound listener is built on each pull-down while the setting is on: one sound plays on
	 * pull and another when refreshing starts.
	 */
	private void setPullSoundListener() {
		final SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(getActivity());
		soundListener.addSoundEvent(PullToRefreshBase.State.PULL_TO_REFRESH, R.raw.reset_sound);
		soundListener.addSoundEvent(PullToRefreshBase.State.REFRESHING, R.raw.refreshing_sound);
		mListview.setOnPullEventListener(soundListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (tabposition == 3) {
			dividemListviewColumns();
		}
	}

	@SuppressWarnings("deprecation")
	private void dividemListviewColumns() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mListview != null)
				mListview.getRefreshableView();
		} else {
			if (mListview != null)
				mListview.getRefreshableView();
		}

	}

	/**
	 * Rewrites the last path segment of url to a page number and reloads. Example:
	 * "a/rank/3?lang=x" with nextPage "2" splits into "a/rank/3" and "?lang=x", reads 3, and
	 * requests "a/rank/5?lang=x".
	 */
	private void loadData(String nextPage) {
		System.out.println("nextPage=" + nextPage);
		// Precondition: url must contain "?lang"; otherwise indexOf returns -1 and substring
		// throws.
		String postFix = url.substring(url.indexOf("?lang"));
		LogUtil.i("StringURl", postFix);
		url = url.substring(0, url.indexOf("?lang"));

		LogUtil.i("StringURl", url);

		int index = url.lastIndexOf('/');
		int latestValue_ = 0;
		try {
			// An empty last segment counts as page 0, and a non-numeric one lands in the catch
			// with latestValue_ left at 0.
			String lastvalue = url.substring(url.lastIndexOf('/') + 1, url.length());
			if (lastvalue.equalsIgnoreCase("")) {
				lastvalue = "0";
			}
			latestValue_ = Integer.valueOf(lastvalue);
			System.out.println("latestValue_=" + latestValue_);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A sum of exactly 1 is sent as page 2. Example: "a/rank/?lang=x" with nextPage "1" gives
		// 0 + 1 = 1 and requests "a/rank/2?lang=x".
		if (latestValue_ + (Integer.valueOf(nextPage)) == 1)
			url = url.substring(0, index) + "/" + "2";
		else
			url = url.substring(0, index) + "/" + (latestValue_ + (Integer.valueOf(nextPage)));
		url = url + postFix;
		Log.i("Loading data with ", url);
		System.out.println("Loading data with url = " + url);
		loadData();
	}

	/**
	 * 判断项目基于BO里
	 */
	private boolean IsExistInList(String mID) {
		// Linear scan of the wrapped adapter by game id; any exception during the scan, including
		// a failed GameBO cast, returns false, so the game counts as new.
		boolean mRes = false;
		try {
			for (int i = 0; i < listAdapter.getWrapperAdapter().getCount(); i++) {
				GameBO mInfo = (GameBO) listAdapter.getWrapperAdapter().getItem(i);
				if (mInfo.getGameId().equals(mID))
					return true;
			}
		} catch (Exception ex) {
			mRes = false;
		}
		return mRes;
	}

	/**
	 * Chooses the request by tab: tab 3 fetches collections, every other tab fetches ranked games.
	 * Both success paths end the refresh animation and call restartAppending, and both failure
	 * paths show the retry screen.
	 */
	private void loadData() {
		try {
			if (tabposition == 3) {
				final GameCollections collections = new GameCollections();
				JsonHttpResponseHandler handler = new HeldJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						mListview.onRefreshComplete();
						collections.parse(response);
						List<GameCollections> list = collections.getList();
						// Results that arrive after the fragment is detached are parsed but not
						// shown; the spinner is still dismissed.
						if (isAdded()) {
							listcollections = list;
							listAdapter.getWrapperAdapter().clear();
							listAdapter.getWrapperAdapter().addAll(listcollections);
							listAdapter.notifyDataSetChanged();
							listAdapter.onDataReady();
						}
						showLoading(false);
						listAdapter.restartAppending();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
						super.onFailure(statusCode, headers, throwable, response);
						System.out.println("VFM--->failure");
						setErrorMessage("请检查您的网络是否畅通");
						if (listAdapter.getWrapperAdapter().getCount() < 0) {
							setErrorMessage(throwable.getMessage());
						}
					}

				};
				collections.requestCollections(url, handler);
			} else {
				final GameRankList gamerank = new GameRankList();
				JsonHttpResponseHandler handler = new HeldJsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						mListview.onRefreshComplete();
						showLoading(false);
						gamerank.parseResponse(response);
						// Only a response whose status is "0" replaces the rows; any other status
						// leaves the current rows and hides the spinner.
						if (isAdded()&&gamerank.getStatus().equals("0")) {
							listGames = gamerank.getList();
							List<GameRankBO> mTempList = new ArrayList<GameRankBO>();
							for (int i = 0; i < listGames.size(); i++) {
								// Games already in the adapter are skipped. IsExistInList treats
								// any exception during the scan as "not found".
								if (!IsExistInList(listGames.get(i).getGameId())) {
									mTempList.add(listGames.get(i));
									// Cache keys use index i in the response, not the position
									// among new games, so skipped games leave gaps that
									// setGameList tolerates. 3600 * 24 = 86400 is the lifetime
									// passed to ACache.
									mCache.remove("gamerankbo" + i);
									mCache.put("gamerankbo" + i, gamerank.getList().get(i),
											3600 * 24);
									mCache.remove("RankTotal");
									// Rewritten for every new game, so RankTotal ends as the total
									// reported by the last new game in the response.
									mCache.put("RankTotal", gamerank.getList().get(i).getTotal(), 3600 * 24);
								}

							}
							listAdapter.notifyDataSetChanged();
							// Clear then addAll leaves only the games that were not already shown;
							// after a pull-down or retry the adapter is empty, so every returned
							// game is kept.
							listAdapter.getWrapperAdapter().clear();
							listAdapter.getWrapperAdapter().addAll(mTempList);
							listAdapter.onDataReady();
						}
						listAdapter.restartAppending();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
						super.onFailure(statusCode, headers, throwable, response);
						setErrorMessage("请检查您的网络是否畅通");
						if (listAdapter.getWrapperAdapter().getCount() < 0) {
							setErrorMessage(throwable.getMessage());
						}
					}

				};
				gamerank.requestGameRankList(url, handler);

			}

		} catch (Exception ex) {
			// Exceptions while building or sending the request are only printed; the spinner stays
			// up until the onResume retry or a manual refresh.
			ex.printStackTrace();
		}
	}

	/**
	 * Showing the spinner hides the list. Hiding it also hides the error text and retry button and
	 * shows the list again.
	 */
	private void showLoading(boolean show) {
		if (show) {
			mListview.setVisibility(View.GONE);
			mLoadingLv.show();
		} else {
			mLoadingLv.dismiss();
			btnRetry.setVisibility(View.GONE);
			mListview.setVisibility(View.VISIBLE);
			tvErrorMsg.setVisibility(View.GONE);
		}
	}

	private void setErrorMessage(String message) {
		// showLoading(false) runs first and makes the list visible, so the next line must hide it
		// again for the error screen to show alone.
		showLoading(false);
		mListview.setVisibility(View.GONE);
		tvErrorMsg.setText(message);
		tvErrorMsg.setVisibility(View.VISIBLE);
		btnRetry.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String arg1) {
	}

	/**
	 * EndlessAdapter around an ArrayAdapter over the given list, with objects kept as the same
	 * list for getView. As an inner class it reads and writes the fragment's status lists, cursor,
	 * handler and column indices.
	 */
	public class GameListAdapter extends EndlessAdapter

	{
		private final Context mContext;
		private final int mResource;
		private List<? extends PojoParent> objects;
		private RotateAnimation rotate = null;
		private View pendingView = null;
		private CirclePageIndicator mIndicator;
		private int currentIndex = 0;
		private DisplayImageOptions mOption;

		public GameListAdapter(Context context, int resource, List<? extends PojoParent> objects,
				DisplayImageOptions options) {
			// The wrapped ArrayAdapter is what getWrapperAdapter returns; the fragment's clear and
			// addAll calls act on it.
			super(new ArrayAdapter(context, resource, objects), getActivity());
			mContext = context;
			mResource = resource;
			this.objects = objects;
			// Spins a view a full turn around its own centre every 600 ms, repeating without end;
			// startProgressAnimation applies it to the pending row's throbber.
			rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
					RotateAnimation.RELATIVE_TO_SELF, 0.5F);
			rotate.setDuration(600);
			rotate.setRepeatMode(Animation.RESTART);
			rotate.setRepeatCount(Animation.INFINITE);
			mOption = options;
		}

		/**
		 * Writes the fragment's field, the same list getView checks first.
		 */
		public void setlistInstalledApk(List<String> listNames) {
			listInstalledAPKNames = listNames;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View resultView = null;
			// Row 0 of tab 0 is returned straight from the wrapped adapter without any game
			// binding; the orientation check has an empty body.
			if (tabposition == 0 && position == 0) {
				if (getResources()
						.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) // 竖屏
				{
				}
				resultView = super.getView(position, convertView, parent);
			} else {
				ViewHolder viewHolder;
				// Recycled rows keep their ViewHolder as the tag, so the six findViewById lookups
				// run only for newly inflated rows.
				if (convertView != null) {
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					viewHolder = null;
				}

				if (viewHolder == null) {
					viewHolder = new ViewHolder();
					final LayoutInflater inflater = getActivity().getLayoutInflater();
					convertView = inflater.inflate(mResource, parent, false);
					viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
					viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
					viewHolder.size = (TextView) convertView.findViewById(R.id.tv_size);
					viewHolder.actionDownload = (Button) convertView.findViewById(R.id.tv_submit);
					viewHolder.downloads = (TextView) convertView.findViewById(R.id.tv_downloads);
					viewHolder.downloadpb = (NumberProgressBar) convertView.findViewById(R.id.download_pb);
					convertView.setTag(viewHolder);
				}
				viewHolder = (ViewHolder) convertView.getTag();
				final Button downloadBt = viewHolder.actionDownload;
				final NumberProgressBar downloadpb = viewHolder.downloadpb;
				try {
					// Any exception in binding, such as a failed cast, a bad size or count string,
					// or an index outside objects, is swallowed by the empty catch, and the row is
					// still returned from super.getView.
					GameRankBO bRankBo = (GameRankBO) objects.get(position);
					GameIconUrl = ApplicationMain.getFileUrl() + bRankBo.getThumbnailUrl();
					ServicesUtil.loadImage(mContext, GameIconUrl, R.drawable.ic_loading, R.drawable.ic_loading,
							viewHolder.icon, null);
					viewHolder.name.setText(bRankBo.getGameName());
					Float f = Float.valueOf(bRankBo.getPackageSize());
					// Package size is read as a float, truncated, then multiplied by 1024.
					// Example: "2048.7" becomes 2048 * 1024 = 2097152 bytes.
					long lSize = f.intValue() * 1024;
					viewHolder.size.setText(ServicesUtil.humanReadableByteCount(lSize));
					viewHolder.downloads
							.setText(downCounts(bRankBo.getDownCount()) + getResources().getString(R.string.lbl_people_downloaded) + "  |");
					final String Package = bRankBo.getPackageName();
					// The first matching list wins, in the order installed, completed,
					// downloading, stopped. A stopped package shows the same disabled downloading
					// label as a running one, and an unlisted package gets an enabled download
					// button.
					if (listInstalledAPKNames.contains(Package)) {
						viewHolder.actionDownload.setText(mContext.getResources().getString(R.string.lbl_launch));
						viewHolder.actionDownload.setEnabled(true);
						viewHolder.actionDownload.setBackgroundColor(mContext.getResources().getColor(R.color.rdo_back));
						viewHolder.actionDownload.getBackground().setAlpha(255);
						viewHolder.actionDownload.setTextColor(mContext.getResources().getColor(
								R.color.black_overlay));
					} else if (mDownloadCompleList.contains(Package)) {
						viewHolder.actionDownload.setText(mContext.getResources().getString(R.string.install_txt));
						viewHolder.actionDownload.setEnabled(true);
						viewHolder.actionDownload.setBackgroundColor(mContext.getResources().getColor(
								R.color.bg_connect_blue));
						viewHolder.actionDownload.getBackground().setAlpha(255);
						viewHolder.actionDownload.setTextColor(mContext.getResources().getColor(
								R.color.black_overlay));
					} else if (mDownloadingList.contains(Package)) {
						viewHolder.actionDownload.setEnabled(false);
						viewHolder.actionDownload.setText(mContext.getResources().getString(R.string.lbl_downloading));
						viewHolder.actionDownload.setBackgroundColor(mContext.getResources().getColor(
								R.color.lemon_color));
						viewHolder.actionDownload.setTextColor(mContext.getResources().getColor(
								R.color.black_overlay));
						viewHolder.actionDownload.getBackground().setAlpha(100);
					} else if (mDownloadstopList.contains(Package)) {
						viewHolder.actionDownload.setEnabled(false);
						viewHolder.actionDownload.setText(mContext.getResources().getString(R.string.lbl_downloading));
						viewHolder.actionDownload.setBackgroundColor(mContext.getResources().getColor(
								R.color.lemon_color));
						viewHolder.actionDownload.setTextColor(mContext.getResources().getColor(
								R.color.black_overlay));
						viewHolder.actionDownload.getBackground().setAlpha(100);
					} else {
						viewHolder.actionDownload.setEnabled(true);
						viewHolder.actionDownload.setText(mContext.getResources().getString(R.string.lbl_download));
						viewHolder.actionDownload.setBackgroundColor(mContext.getResources().getColor(
								R.color.lemon_color));
						viewHolder.actionDownload.getBackground().setAlpha(255);
						viewHolder.actionDownload.setTextColor(mContext.getResources().getColor(
								R.color.black_overlay));
					}
					// Clicks branch on the button's current label, so the label doubles as the
					// row's state; the stop and continue labels are set only by this listener.
					viewHolder.actionDownload.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (((Button) view).getText()
									.equals(mContext.getResources().getString(R.string.lbl_download))) {
								// onItemClickedProxy disables the button and asks ReadApkInfo for
								// the download; the poll that follows finds the new row in the
								// provider by title.
								onItemClickedProxy(position, downloadBt);
								mCursor = setCursor(mCursor);
								// The poll matches provider rows whose title equals this game
								// name, so only one row's progress is tracked at a time.
								mPollGame = ((GameRankBO) objects.get(position)).getGameName();
								// Each start replaces mHandler; the handler captures this row's
								// progress bar, and the shared poll Runnable reads it through the
								// field.
								mHandler = new Handler() {
									public void handleMessage(final Message msg) {
										System.out.println("进入了mHanlder");
										// Below 100 the bar updates and the poll repeats after 500
										// ms; at 100 or more the bar is hidden and polling ends.
										if (msg.arg1 < 100) {
											downloadpb.setProgress(msg.arg1);
											mHandler.postDelayed(thread, 500);
										} else {
											downloadpb.setVisibility(View.GONE);
											mHandler.removeCallbacks(thread);
										}
									}
								};
								mHandler.post(thread);
								showToast("下载开始...");
							} else if (((Button) view).getText()
									.equals(mContext.getResources().getString(R.string.lbl_launch))) {
								onDownloadedItemClicked(position);
							} else if (((Button) view).getText()
									.equals(mContext.getResources().getString(R.string.install_txt))) {
								ServicesUtil.setInstall(mContext, null,
										((GameRankBO) objects.get(position)).getPackageName());
							} else if (((Button) view).getText()
									.equals(mContext.getResources().getString(R.string.lbl_stop))) {
								// Stop flips the label to continue, pauses the matching download
								// through handleItemClick and cancels pending poll ticks.
								downloadBt.setText(R.string.lbl_continue);
								handleItemClick(mCursor, position);
								mHandler.removeCallbacks(thread);
								showToast("下载暂停，可到下载管理中查看");
							} else if (((Button) view).getText()
									.equals(mContext.getResources().getString(R.string.lbl_continue))) {
								// Continue flips the label back, resumes through handleItemClick,
								// then restarts polling exactly as a fresh start does.
								downloadBt.setText(R.string.lbl_stop);
								handleItemClick(mCursor, position);
								mCursor = setCursor(mCursor);
								mPollGame = ((GameRankBO) objects.get(position)).getGameName();
								mHandler = new Handler() {
									public void handleMessage(final Message msg) {
										System.out.println("进入了mHanlder");
										if (msg.arg1 < 100) {
											downloadpb.setProgress(msg.arg1);
											mHandler.postDelayed(thread, 500);
										} else {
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
				resultView = super.getView(position, convertView, parent);
			}
			return resultView;
		}

		/**
		 * 处理下载项
		 */
		private void handleItemClick(Cursor mCursor, int position) {
			// Resolves to the adapter's own setCursor, which closes the cursor passed in, the
			// shared mCursor, and returns a new one that this method closes at the end.
			Cursor mCursor_Info = setCursor(mCursor);
			String mGamename = ((GameRankBO) getWrapperAdapter().getItem(position)).getGameName();
			for (mCursor_Info.moveToFirst(); !mCursor_Info.isAfterLast(); mCursor_Info.moveToNext()) {
				String title = mCursor_Info.getString(mTitleColumnId);
				// _id is set on every row, so after the loop it holds the id of the last row
				// scanned.
				_id = mCursor_Info.getInt(mIdColumnId);
				// Every provider row titled with this game's name is acted on, so duplicate
				// downloads of one game are all toggled.
				if (mGamename.equals(title)) {
					// Running or pending pauses, paused resumes, failed restarts, and successful
					// does nothing; the same call therefore toggles between pause and resume.
					switch (mCursor_Info.getInt(mStatusColumnId)) {
					case DownloadManager.STATUS_RUNNING:
					case DownloadManager.STATUS_PENDING:
						mDownloadManager.pauseDownload(_id);
						break;
					case DownloadManager.STATUS_PAUSED:
						mDownloadManager.resumeDownload(_id);
						break;
					case DownloadManager.STATUS_SUCCESSFUL:
						break;
					case DownloadManager.STATUS_FAILED:
						mDownloadManager.restartDownload(_id);
						break;
					}
					// Status lists are refreshed after each matching row so the next redraw uses
					// the new state.
					setDownStatus();
				}
			}
			mCursor_Info.close();
		}

		/**
		 * The argument, the cursor this one replaces, is closed. Each call creates a new
		 * DownloadManager and query and refreshes the shared column indices used by the poll and
		 * by handleItemClick. The indices are updated only when the query returns a cursor.
		 */
		public Cursor setCursor(Cursor mCursor) {
			// Same query as the fragment's setCursor, through the adapter's own Context.
			if (mCursor != null) mCursor.close();
			mDownloadManager = new DownloadManager(mContext.getContentResolver(), mContext.getPackageName());
			mDownloadManager.setAccessAllDownloads(true);
			DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
			Cursor mCursor_Info = mDownloadManager.query(baseQuery);
			if (mCursor_Info != null) {
				mIdColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
				mStatusColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
				mTitleColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
				mTotalsizeColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				mCurrentsizeColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			}
			return mCursor_Info;
		}

		/**
		 * One Toast is reused, so a new message replaces the text of one still on screen instead
		 * of queueing.
		 */
		private void showToast(final String msg) {
			if (toast == null)
				toast = Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT);
			else
				toast.setText(msg);

			toast.show();
		}

		@Override
		protected View getPendingView(final ViewGroup parent) {
			View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, null);
			pendingView = row.findViewById(android.R.id.text1);
			pendingView.setVisibility(View.GONE);
			pendingView = row.findViewById(R.id.throbber);
			pendingView.setVisibility(View.GONE);
			startProgressAnimation();
			return (row);
		}

		public ArrayAdapter<PojoParent> getWrapperAdapter() {
			// Unchecked cast of the wrapped adapter; it is always the ArrayAdapter built in the
			// constructor.
			return (ArrayAdapter<PojoParent>) getWrappedAdapter();
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			if (objects != null && objects.size() > 0) {
			}
			return true;
		}

		@Override
		protected void appendCachedData() {

		}

		void startProgressAnimation() {
			if (pendingView != null) {
				pendingView.startAnimation(rotate);
			}
		}

		private void onItemClickedProxy(int position, final Button downloadBt) {
			Log.i("onItemClickedProxy:", position + "");
			// Reads the item through the fragment's listAdapter, which is this same adapter; items
			// that are not GameRankBO are ignored.
			Object obj = listAdapter.getItem(position);
			if (obj instanceof GameRankBO) {
				GameRankBO mRankBo = (GameRankBO) listAdapter.getItem(position);
				GameBO clickedBO = new GameBO();
				RankboToGamebo(mRankBo, clickedBO);
				try {
					downloadBt.setEnabled(false);
					downloadBt.setText(getActivity().getResources().getString(R.string.lbl_downloading));
					downloadBt.setTextColor(getResources().getColor(R.color.black_overlay));
					downloadBt.getBackground().setAlpha(100);
					ReadApkInfo.getDownloadUrl(clickedBO, mContext, this);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Copies the nine fields shared by both types so the download request gets a GameBO.
		 */
		private void RankboToGamebo(GameRankBO rankBO, GameBO gameBO) {
			gameBO.setGameId(rankBO.getGameId());
			gameBO.setGameName(rankBO.getGameName());
			gameBO.setPackageName(rankBO.getPackageName());
			gameBO.setDownCount(rankBO.getDownCount());
			gameBO.setPackageSize(rankBO.getPackageSize());
			gameBO.setThumbnailUrl(rankBO.getThumbnailUrl());
			gameBO.setGameDesc(rankBO.getGameDesc());
			gameBO.setPackageVersion(rankBO.getPackageVersion());
			gameBO.setPackageVersionName(rankBO.getPackageVersionName());
		}

		private void onDownloadedItemClicked(int lPosition) {
			Log.i("onDownloadedItemClicked", lPosition + "");
			GameRankBO clickedBO = (GameRankBO) listAdapter.getItem(lPosition);
			try {
				// The launch intent is looked up from the package name; a missing launcher or
				// failed start ends in the catch.
				Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(clickedBO.getPackageName());
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Holds one row's views so recycled rows skip the lookups in getView.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
		Button actionDownload;
		TextView downloads;
		NumberProgressBar downloadpb;
	}

	/**
	 * A total of -1 gives 0. Otherwise the result is a whole-number percentage, truncated.
	 * Example: 999 of 1000 gives 99. The poll calls it only when both sizes are above 0, so the
	 * division never sees 0.
	 */
	public int getProgressValue(long mCurrentSize_Progreess, long mTotalSize_Progress) {
		if (mTotalSize_Progress == -1) {
			return 0;
		}
		return (int) ((mCurrentSize_Progreess *100) / mTotalSize_Progress);
	}

	/**
	 * Used by the progress poll, a fragment field; closes the cursor passed in, queries all
	 * download rows visible in the downloads UI and refreshes the shared column indices.
	 */
	public Cursor setCursor(Cursor mCursor) {
		if (mCursor != null) mCursor.close();
		mDownloadManager = new DownloadManager(getActivity().getContentResolver(), getActivity().getPackageName());
		mDownloadManager.setAccessAllDownloads(true);
		DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
		Cursor mCursor_Info = mDownloadManager.query(baseQuery);
		if (mCursor_Info != null) {
			mIdColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
			mStatusColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
			mTitleColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
			mTotalsizeColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			mCurrentsizeColumnId = mCursor_Info.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			System.out.println("mCursor" + mIdColumnId + "," + mStatusColumnId + "," + mTitleColumnId);
			System.out.println("mCursor有多少个：" + mCursor_Info.getCount());
		}
		return mCursor_Info;
	}

	/**
	 * Rebuilds listGames from the keys gamerankbo0 up to RankTotal - 1, skipping missing ones.
	 * Example: RankTotal 5 with keys 0, 2 and 3 cached gives three games.
	 */
	private void setGameList() {
		if (mCache.getAsString("RankTotal") != null) {
			int mTotal = (Integer) mCache.getAsObject("RankTotal");
			System.out.println("VFF--->total=" + mTotal);
			if (mTotal > 0) {
				listGames.clear();
				for (int i = 0; i < mTotal; i++) {
					GameRankBO mBo = (GameRankBO) mCache.getAsObject("gamerankbo" + i);
					if (mBo != null) {
						listGames.add(mBo);
					}
				}
			}
		}
	}

	private void setDownStatus() {
		// ServicesUtil is refreshed first so the getters below return the current lists.
		ServicesUtil.setDownloadStatusPackagesNames(getActivity());
		listInstalledAPKNames = ServicesUtil.getInstalledPackagesNames(getActivity());
		mDownloadCompleList = ServicesUtil.getmDownCompleList();
		mDownloadingList = ServicesUtil.getmDowningList();
		mDownloadstopList = ServicesUtil.getmDownstopList();
	}

	/**
	 * Formats a download count. Examples: 999 gives "<1000", 4567 gives "4000+", and 123456 gives
	 * "12万+". A non-numeric string throws NumberFormatException, which getView's catch swallows.
	 */
	private String downCounts(String counts) {
		String downCounts = "";
		int downcounts = Integer.parseInt(counts);
		if (downcounts < 1000){
			downCounts = "<1000";
		}else if(1000 <= downcounts && downcounts < 10000){
			downCounts = downcounts/1000 + "000+";
		}else {
			downCounts = downcounts/10000+"万"+"+";
		}
		return downCounts;
	}
}
