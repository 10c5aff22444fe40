/*
 * A game-list tab that fetches games from a URL derived from a title id, shows them in a
 * pull-to-refresh list, and mirrors them in an ACache disk cache under keys "gamebo"+index and a
 * "RecoTotal" count, each stored with a 24*60*60 lifetime. onCreate reads the URL and registers a
 * download receiver, which onDestroy unregisters. onViewCreated builds the adapter and fills it
 * from the cache. onResume rebuilds from the cache, fetches only when that leaves nothing, and
 * schedules getGameInfo to fetch per-game image arrays missing from the cache. The two-argument
 * loadData merges fresh results into the adapter by game id, and on failure falls back to the
 * cached list.
 */
package com.lemon.lemonhelper.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.adapters.GameAdapter;
import com.lemon.lemonhelper.helper.api.HeldJsonHttpResponseHandler;
import com.lemon.lemonhelper.helper.api.UrlParameters;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.GameInfoBO;
import com.lemon.lemonhelper.helper.api.service.Game;
import com.lemon.lemonhelper.helper.api.service.GameInfos;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.debug.LogUtil;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.helper.wigets.LoadingView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ViewMainFragment extends Fragment implements GameAdapter.GameLoadCallBack,
		Serializable {

	public static final String TAG = "ViewMainFragment";

	/**
	 * Bundle key under which newInstance stores the tab URL and onCreate reads it back.
	 */
	public static final String TAG_TAB_URL = "finalUrl";

	private ImageView mGameIv;

	private ListView mGameLv;

	private PullToRefreshListView mPullToRefreshLv;

	private GameAdapter mListAdapter;

	private LoadingView mLoadingLv;

	private ProgressBar mGamePb;

	/**
	 * Games rebuilt from the cache by setGameList or taken from the last successful response; its
	 * size decides whether the loading view shows and whether a network load is issued.
	 */
	private List<GameBO> mListGames = new ArrayList<GameBO>();

	/**
	 * Accumulates every game newly added from a base-URL response; it is only written to the saved
	 * state.
	 */
	private List<GameBO> mStateListGames = new ArrayList<GameBO>();

	private List<Bitmap> mListImage = new ArrayList<Bitmap>();

	private GameInfoBO mGameInfobo;

	private String url;

	/**
	 * Copy of the starting URL; only responses to this exact URL are merged into the list and
	 * cached.
	 */
	private String urlBase;

	private ACache mCache;

	private boolean gameIndexLoaded = false;
	
	private List<GameBO> listGameIndex = new ArrayList<GameBO>();

	/**
	 * Resolves the title id to a URL through ServicesUtil and stores it in the arguments, which
	 * onCreate requires to be present.
	 */
	public static Fragment newInstance(int titleId) {
		ViewMainFragment mFragment = new ViewMainFragment();
		Bundle bundle = new Bundle();

		bundle.putString(TAG_TAB_URL, ServicesUtil.getURLForGameTitle(titleId));
		mFragment.setArguments(bundle);

		return mFragment;
	}

	private static UrlParameters mUrl = new UrlParameters();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments must be non-null here, so the fragment has to be built through newInstance
		// or be given a bundle holding TAG_TAB_URL.
		url = getArguments().getString(TAG_TAB_URL);
		urlBase = this.url;
		mCache = ACache.get(getActivity());
		
		// Needs an attached activity; the matching unregister happens in onDestroy.
		registerBroad();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/** 广播接收 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both download actions are registered, but only completion is handled: download
			// status is re-read and the rows are redrawn so item buttons reflect it.
			if (android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				ServicesUtil.setDownloadStatusPackagesNames(getActivity());
				mListAdapter.notifyDataSetChanged();
			}
		}
	};

	private void registerBroad() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED);
		getActivity().registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Packs the three lists in the order games, added games, index list under the single key
		// "stateMListGames".
		ArrayList arrList = new ArrayList();
		arrList.add(mListGames);
		arrList.add(mStateListGames);
		arrList.add(listGameIndex);
		outState.putParcelableArrayList("stateMListGames", arrList);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LogUtil.i("ViewMain1", "onCreateView");

		return inflater.inflate(R.layout.activity_gameview, container, false);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		LogUtil.i("ViewMain1", "onViewCreated");
		mPullToRefreshLv = (PullToRefreshListView) view
				.findViewById(R.id.lv_game);
		// The pull-to-refresh widget wraps a plain ListView; the scroll listener, divider and
		// adapter all go on that inner view.
		mGameLv = mPullToRefreshLv.getRefreshableView();

		/**
		 * 初始化监听事件
		 */
		mGameLv.setOnScrollListener(onScrollListener);
		mGameLv.setDividerHeight(10);

		mLoadingLv = (LoadingView) view.findViewById(R.id.lv_loading);

		mGameIv = (ImageView) view.findViewById(R.id.iv_game);

		// The adapter starts over mListGames and the tab URL, and receives this fragment as its
		// load callback.
		mListAdapter = new GameAdapter(getActivity(),
				R.layout.layout_game_item1, mListGames, this, url,
				ApplicationMain.options);
		mGameLv.setAdapter(mListAdapter);
		mListAdapter.setRunInBackground(false);
		
		/**
		 * 默认停止追加数据
		 */
		mListAdapter.stopAppending();

		// The cache is read before the emptiness check, so a tab with cached games skips the
		// loading view entirely.
		setGameList();

		if (mListGames.size() == 0) {
			showLoading(true);
		}

		mPullToRefreshLv
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {

						// The pull sound is chosen again on every refresh, so a change to the
						// setting applies from the next pull.
						if (ServicesUtil.isKeySoundListRefreshEnable(getActivity()))
							setPullSoundListener();
						else
							mPullToRefreshLv.setOnPullEventListener(null);
						if (mPullToRefreshLv.isRefreshing()) {
							showLoading(true);
						}
						// Both the backing list and the adapter are emptied and appending is
						// stopped; the reload's success handler restarts appending.
						mListGames.clear();
						mListAdapter.getWrapperAdapter().clear();
						mListAdapter.notifyDataSetChanged();
						mListAdapter.stopAppending();
						loadData(url, "refresh");
						getGameInfo();
					}
				});
		mPullToRefreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(getActivity(),
						GameInfoDetailAcitivity.class);

				// The click position is shifted down by one to index both the adapter and
				// mListGames, so the two must stay in the same order.
				intent.putExtra(GameInfoDetailAcitivity.BUNDLE_GAME_BO,
						(Serializable) mListAdapter.getWrapperAdapter()
								.getItem(position - 1));
				intent.putExtra(GameInfoDetailAcitivity.BUNDLE_GAME_ID,
						mListGames.get(position - 1).getGameId());

				ViewMainFragment.this.startActivity(intent);

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume reloads the list from the cache and refreshes installed and downloading
		// package names so that rows show current install state.
		setGameList();
		System.out.println("afterSetGameList--->"+mListGames.size());
		ServicesUtil.setDownloadStatusPackagesNames(getActivity());
		mListAdapter
				.setlistInstalledApk(ServicesUtil
						.getInstalledPackagesNames(getActivity()));
		mListAdapter.notifyDataSetChanged();
		// The network is hit only when the cache produced nothing; image details are scheduled
		// regardless.
		if (mListGames.size() == 0) {
			loadData(url, "load");
		}
		getGameInfo();

	}

	/**
	 * Runs once, one second after the call: with an empty list it issues a full load, otherwise it
	 * requests details for every game lacking "images"+id in the cache. For example, with three
	 * games where only one has cached images, two detail requests go out.
	 */
	private void getGameInfo() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean flag = false;
				if (mListGames.size() == 0) {
					flag = true;
				}
				if (flag) {
					loadData(url, "load");
				}
				if (!flag) {
					for (int i = 0; i < mListGames.size(); i++) {
						String s = mCache.getAsString("images"
								+ mListGames.get(i).getGameId());
						if (s == null)
							loadData(ServicesUtil.getUrlbygameId(mListGames
									.get(i).getGameId()));
					}
					// Clears anything still pending on this handler, which was created for this
					// single call.
					handler.removeCallbacksAndMessages(null); // clear all Call
																// backs and
																// message
					handler.removeCallbacks(this); // clear "this" runnable
				}

			}
		}, 1000);
	}

	/**
	 * Linear scan of the adapter's items by game id; any exception during the scan yields false,
	 * so the caller treats the game as new.
	 */
	private boolean IsExistInList(String mID) {
		boolean mRes = false;
		try {
			for (int i = 0; i < mListAdapter.getWrapperAdapter().getCount(); i++) {
				GameBO mInfo = (GameBO) mListAdapter.getWrapperAdapter()
						.getItem(i);
				if (mInfo.getGameId().equals(mID)) {
					return true;
				}
			}
			return mRes;
		} catch (Exception e) {
			return mRes;
		}

	}

	/**
	 * 把tab中的ListView加载为空刷新，或者重新刷新；
	 */
	@Override
	public void loadData(final String loadUrl, String flag) {
		// Sends the request through Game. On success it ends the refresh indicator and hides the
		// loading view before parsing, even if the status turns out not to be "0".
		final Game game = new Game();

		JsonHttpResponseHandler handler = new HeldJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				super.onSuccess(statusCode, headers, response);

				ViewMainFragment.this.mPullToRefreshLv.onRefreshComplete();
				showLoading(false);
				game.parseResponse(response);

				// Results are applied only while the fragment is still attached and the service
				// reports status "0".
				if (ViewMainFragment.this.isAdded()
						&& game.getStatus().equals("0")) {

					mListGames = game.getList();
					showLoading(false);

					ArrayList<GameBO> mTempList = new ArrayList<GameBO>();

					// A response from any other URL is parsed but adds nothing. Example: a
					// response of [A, B, C] with B already shown adds A and C and caches them as
					// gamebo0 and gamebo2, leaving a gap that setGameList skips.
					if (loadUrl.equals(urlBase)) {
						for (int i = 0; i < mListGames.size(); i++) {
							if (!IsExistInList(mListGames.get(i).getGameId())) {
								mStateListGames.add(mListGames.get(i));
								mTempList.add(mListGames.get(i));
								mCache.put("gamebo" + i, game
										.getList().get(i), 24 * 60 * 60);
								// RecoTotal is rewritten for each new game, so the total of the
								// last new game in the response is the one kept.
								mCache.remove("RecoTotal");
								mCache.put("RecoTotal",
										game.getList().get(i).getTotal(),
										24 * 60 * 60);
							}
						}

					}
					System.out.println("首页有多少个游戏：" + mTempList.size());
					mListAdapter.getWrapperAdapter().addAll(mTempList);
					mListAdapter.notifyDataSetChanged();

					// Signals the adapter that data is in; appending is restarted after this
					// whether or not the status was "0".
					mListAdapter.onDataReady();
				}

				// 加载更多数据
				mListAdapter.restartAppending();
			}

			/**
			 * 请求失败时读取本地的缓存数据
			 */
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);

				mPullToRefreshLv.onRefreshComplete();
				LogUtil.i("dataBase", "failure");
				// On failure the list is rebuilt from whatever the cache still holds and shown; the
				// loading view stays up only when the cache holds nothing.
				setGameList();
				showLoading(mListGames.size() == 0);
				// Only ids missing from the adapter are added, so repeated failures do not
				// duplicate rows.
				for (GameBO mBo : mListGames) {
					if (!IsExistInList(mBo.getGameId())) {
						mListAdapter.getWrapperAdapter().add(mBo);
					}
				}
				mListAdapter.notifyDataSetChanged();

			}

		};

		game.requestGame(loadUrl, handler);

	}

	private void sendEmptyM() {
		// The message code is not inspected; any message simply redraws the list.
		myhandler.sendEmptyMessage(1);
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the fragment.
	 */
	private Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * True hides the list and shows the loading view; false does the reverse and also makes the
	 * inner ListView visible.
	 */
	private void showLoading(boolean flag) {
		if (flag) {
			mPullToRefreshLv.setVisibility(View.GONE);
			mLoadingLv.show();

		} else {
			mLoadingLv.dismiss();
			mPullToRefreshLv.setVisibility(View.VISIBLE);
			mGameLv.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fetches one game's details and stores its image array under "images"+gameId, the key
	 * getGameInfo checks. A failure only logs, so that game is requested again on the next
	 * getGameInfo.
	 */
	private void loadData(String url) {

		final GameInfos infos = new GameInfos();
		JsonHttpResponseHandler handler = new HeldJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				infos.parseResponse(response);
				if (infos.getStatus().equals("0")) {
					mGameInfobo = infos.getGameInfo();
					String[] images = mGameInfobo.getImageArrays();
					Log.i("GameinfoDF", mGameInfobo.toString());
					mCache.remove("images" + mGameInfobo.getGameId());
					mCache.put("images" + mGameInfobo.getGameId(), images,
							24 * 60 * 60);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);
				Log.w("json", "error");
			}
		};

		infos.requestGame(url, handler);
	}

	// 设置当下拉刷新时候的铃声
	private void setPullSoundListener() {
		SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(
				getActivity());
		soundListener.addSoundEvent(PullToRefreshBase.State.PULL_TO_REFRESH, R.raw.reset_sound);
		soundListener.addSoundEvent(PullToRefreshBase.State.REFRESHING, R.raw.refreshing_sound);
		mPullToRefreshLv.setOnPullEventListener(soundListener);
	}

	/**
	 * 作用：当界面进行了变化，如果存在相应的缓存之后，进行读取操作；
	 */
	private void setGameList() {
		// Reads RecoTotal as an int, which throws if the cached text is not numeric, then loads
		// gamebo0 to gamebo(total-1), skipping missing entries. For example, total 5 with only
		// gamebo0, gamebo1 and gamebo3 present gives three games. With no total, or a total of
		// zero or less, mListGames is left unchanged.
		int mTotal = 0;
		if (mCache.getAsString("RecoTotal") != null) {
				mTotal = Integer.parseInt(mCache.getAsString("RecoTotal"));
				 System.out.println("VMF--->total="+mTotal);
				if (mTotal > 0) {
					mListGames.clear();
					for (int i = 0; i < mTotal; i++) {
						GameBO mBo = (GameBO) mCache.getAsObject("gamebo" + i);
						if (mBo != null) {
							mListGames.add(mBo);
						}
					}
				}
		}
	}
	/**
	 * 作用：判断LisView是否滑动；
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		/**
		 * 滚动状态变化时进行的操作；
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Image loading resumes when scrolling stops; during touch scroll or fling it pauses
			// only when the cache's isNotNull check fails.
			switch (scrollState) {
			//静止状态
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				ServicesUtil.notifyImageLoad();
				break;
			//手指触摸滑动时，缓存不可用则暂停图片加载
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if(!mCache.isNotNull()){
					System.out.println("VMF--->mCache.get==null");
					ServicesUtil.stopImageLoad();
				}else{
					ServicesUtil.notifyImageLoad();
				}
				break;
			//惯性
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				if(!mCache.isNotNull()){
					System.out.println("VMF--->mCache.get==null");
					ServicesUtil.stopImageLoad();
				}else{
					ServicesUtil.notifyImageLoad();
				}
				break;
			default:
				break;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
}
