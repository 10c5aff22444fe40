/*
 * Shows the installed apps that have newer versions available and lets the user pick several of
 * them to download again. Each resume reads the download records and keeps the gameIds whose
 * package is installed. It sends them to GameUpdateBO.checkForAppUpdates, and the callback adds
 * each returned entry that CheckNeed finds newer than its recorded version to mListUpdate, the
 * list behind the UpdateAdapter. myHandler switches between the list and the no-updates image.
 * Checking a row starts an action mode: its spinner selects all or none, and its menu button
 * fetches details for each checked game and passes them to ReadApkInfo.getDownloadUrl.
 */
package com.lemon.lemonhelper.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.adapters.UpdateAdapter;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.GameUpdateBO;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.api.service.UpdateAPKInterface;
import com.lemon.lemonhelper.helper.debug.LogUtil;
import com.lemon.lemonhelper.helper.wigets.LoadingView;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.lemon.lemonhelper.providers.downloads.DownloadItem;
import com.lemon.lemonhelper.providers.downloads.ReadApkInfo;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdateFlipperFragment extends Fragment implements DownloadItem.DownloadSelectListener {

	public static final String TAG = "ApkUpdateFlipperFragment";
	/**
	 * action mode的菜单选择栏
	 */
	private ActionMode mActionMode;
	private ImageView mUpdateIv;
	private ListView mUpdateLv;
	private LoadingView mLoadingLv;
	private Cursor mCursor;
	private UpdateAdapter mListApdater;
	private Spinner spinner;
	/**
	 * The same list object is handed to UpdateAdapter, so it is cleared and filled in place, never
	 * replaced. Rows are removed once their download has been started.
	 */
	private ArrayList<GameUpdateBO> mListUpdate = new ArrayList<GameUpdateBO>();
	private ArrayAdapter<String> mSpinnerAdapter;
	/**
	 * Labels of the action-mode spinner. Index 0 is the selected-count label, 1 selects all and 2
	 * clears. The spinner adapter is built over this array, so rewriting index 0 and notifying it
	 * updates the count.
	 */
	private String[] mSpinnerItem = new String[3];
	private DownloadManager mDownloadManager;
	private DownloadManager.Query baseQuery;
	/**
	 * Filled by getUpdategameIds with the gameIds of download records whose package is currently
	 * installed; all of them go out in one update check.
	 */
	private ArrayList<String> gameIds = new ArrayList<String>();

	/**
	 * Switches on msg.arg1, not msg.what. arg1 1 with a non-empty mListUpdate shows the list and
	 * reloads the adapter. arg1 1 with an empty list, or any other arg1, shows the empty image.
	 * The sendEmptyMessage(0) in initData leaves arg1 at 0, so it lands in the default branch.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("myHandler执行了没");
			switch (msg.arg1) {
			case 1:// 有更新
				if (mListUpdate.size() > 0) {
					System.out.println("应用有更新");
					LogUtil.i(TAG, mListUpdate.size()+"");
					mUpdateLv.setVisibility(View.VISIBLE);
					mLoadingLv.dismiss();
					mUpdateIv.setVisibility(View.GONE);
					mListApdater.setList();
					mListApdater.notifyDataSetChanged();
				} else {
					System.out.println("应用无更新");
					showNoUpdates();// 将listview隐藏 更新图标显示
				}
				break;
			default:
				System.out.println("应用无更新");
				showNoUpdates();// 将listview隐藏 更新图标显示

				break;
			}
		};
	};

	/**
	 * tabPosition is not used; each call returns a new fragment with no arguments.
	 */
	public static Fragment newInstance(int tabPosition) {
		return new ApkUpdateFlipperFragment();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered on the host activity, so onDestroy unregisters it through
		// getActivity().
		registerBroad();
	};

	/**
	 * 注册广播接收器
	 */
	private void registerBroad() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// ACTION_PACKAGE_REPLACED intents carry a package: URI, so a filter without this scheme
		// would match none of them.
		intentFilter.addDataScheme("package");
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.layout_update_list, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		mUpdateLv = (ListView) view.findViewById(R.id.lv_update);
		mUpdateLv.setDividerHeight(10);
		mUpdateIv = (ImageView) view.findViewById(R.id.iv_no_content_update);
		mLoadingLv = (LoadingView) view.findViewById(R.id.lv_loading);
		mListApdater = new UpdateAdapter(getActivity(), R.layout.layout_update_item,
				mListUpdate, this);
		mUpdateLv.setAdapter(mListApdater);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the download-state map before the adapter reloads it with setList. The update
		// list is then emptied and rebuilt by initData.
		ServicesUtil.setDownloadStatusPackagesNames(getActivity()); // 确定下载状态key=value
		mListApdater.setList();
		mListUpdate.clear();
		initData(); // 获取gameId集合

	}

	/**
	 * 获取数据库中已安装应用的gameID字段
	 */
	public void getUpdategameIds() {
		// Cleared first so that repeated resumes do not send duplicate ids.
		gameIds.clear();
		DownloadManager mDownloadManager = new DownloadManager(getActivity()
				.getContentResolver(), getActivity().getPackageName());
		mDownloadManager.setAccessAllDownloads(true);
		DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
		Cursor mCursor = mDownloadManager.query(baseQuery);
		int mGameColumId = 0, mPackagenameId = 0;
		if (mCursor != null) {
			// Each of these lookups throws IllegalArgumentException if the download table lacks
			// that column.
			mCursor.getColumnIndexOrThrow("_id");
			mGameColumId = mCursor.getColumnIndexOrThrow("gameId");
			mPackagenameId = mCursor.getColumnIndexOrThrow("packagename");
		}
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			// Rows without a gameId are ignored. For the rest, the package must be in the
			// installed-package list, which is fetched again for every row.
			if (mCursor.getString(mGameColumId) != null) {
				String mPackageName = mCursor.getString(mPackagenameId);
				if (ServicesUtil.getInstalledPackagesNames(getActivity())
						.contains(mPackageName)) {
					gameIds.add(mCursor.getString(mGameColumId));
				}
			}
			mCursor.moveToNext();
		}
		mCursor.close();
	}

	/**
	 * 获取数据
	 */
	public void initData() {
		getUpdategameIds();
		mListUpdate.clear();
		System.out.println("gameIds=" + gameIds.size());
		// With no ids no request is made, and the empty image shows.
		if (gameIds.size() != 0) {
			final GameUpdateBO bo = new GameUpdateBO();
			// myHandler is handed to the check alongside the callback. The callback itself only
			// fills mListUpdate and sets icons; it posts no message.
			bo.checkForAppUpdates(myHandler, gameIds, getActivity(),
					new UpdateAPKInterface() {

						@Override
						public void onSuccess(JSONObject response) {
							System.out.println("更新应用请求数据成功");
							// Entries are keyed by package name, and that key drives the
							// PackageManager lookups below.
							Map<String, GameUpdateBO> map = bo.parse(response);
							map.size();
							LayoutInflater.from(getActivity());
							Iterator<Map.Entry<String, GameUpdateBO>> iter = map
									.entrySet().iterator();

							PackageManager pm = getActivity()
									.getPackageManager();
							while (iter.hasNext()) {
								// The whole entry is in one try, so a failure skips only the rest
								// of that entry. A non-numeric version in CheckNeed leaves it out
								// of the list. A failed icon lookup leaves an already-added entry
								// listed without an icon.
								try {
									Map.Entry<String, GameUpdateBO> pairs = iter
											.next();
									String packageName = pairs.getKey();
									GameUpdateBO updateBO = pairs.getValue();
									// 如果需要更新 则
									if (CheckNeed(getActivity(), updateBO)) {

										mListUpdate.add(updateBO);
									}
									// The result is not kept. The call throws
									// NameNotFoundException when the package is not installed,
									// which ends this entry before the icon lookup.
									pm.getPackageInfo(packageName,
											PackageManager.GET_META_DATA);

									ApplicationInfo appInfo = pm
											.getApplicationInfo(packageName,
													PackageManager.GET_META_DATA);
									updateBO.setIcon(pm
											.getApplicationIcon(appInfo));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}

						@Override
						public void onFailure() {
							System.out.println("更新应用请求数据失败");
						}
					});

		} else {
			// An empty message has arg1 0, so myHandler shows the no-updates image.
			myHandler.sendEmptyMessage(0);
		}

	}

	/**
	 * 确定是否需要更新
	 * 
	 * @param context
	 * @param update
	 * @return
	 */
	private boolean CheckNeed(Context context, GameUpdateBO update) {
		// Scans every visible download record and returns true at the first row whose gameId
		// equals the update's and whose stored version is lower. Example: a row with gameId 12 and
		// version 3, checked against an update with gameId 12 and version 5, gives true; version 5
		// against 5 gives false. Versions and ids are parsed as int, so a non-numeric value throws
		// NumberFormatException to the caller.
		boolean checkNeed = true;
		mDownloadManager = new DownloadManager(context.getContentResolver(),
				context.getPackageName());
		baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
		// This writes the shared mCursor field, and each return path closes it.
		mCursor = mDownloadManager.query(baseQuery);
		int ColumngameId = 0, ColumnpackageVersion = 0;
		ColumngameId = mCursor.getColumnIndexOrThrow("gameId");
		ColumnpackageVersion = mCursor
				.getColumnIndexOrThrow("version");
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			// Rows without a gameId are skipped, as in getUpdategameIds.
			if (mCursor.getString(ColumngameId) == null) {
				mCursor.moveToNext();
				continue;
			}
			int mCurrentVersion = Integer.parseInt(mCursor
					.getString(ColumnpackageVersion));
			int mLastVersion = Integer.parseInt(update.getPackageVersion());
			int mCurrentgameId = Integer.parseInt(mCursor
					.getString(ColumngameId));
			int mLastgameId = Integer.parseInt(update.getGameId());
			if ((mCurrentgameId == mLastgameId)) {
				if (mCurrentVersion < mLastVersion) {
					System.out.println("checkNeed：true");
					mCursor.close();
					return checkNeed;
				}
			}
			mCursor.moveToNext();
		}
		System.out.println("checkNeed：false");
		mCursor.close();
		return checkNeed = false;
	}

	/**
	 * 更新spinner
	 */
	private void refreshSpinner() {

		// Requires mSpinnerAdapter, which exists only after initSpinnerData has run from
		// onCreateActionMode.
		mSpinnerAdapter.notifyDataSetChanged();
	}

	/**
	 * 全选
	 */
	public void allSelection() {
		for (int i = 0; i < mListApdater.getCount(); i++) {
			System.out.println("A");
			mListApdater.setItemChecked(i, true);
		}
		mListApdater.notifyDataSetChanged();
		refreshSpinner();

	}

	/**
	 * 清空
	 */
	public void clearSelection() {

		for (int i = 0; i < mListApdater.getCount(); i++) {
			// getItemChecked returns the per-row checked array, indexed like the adapter's rows.
			if (mListApdater.getItemChecked()[i]) {
				mListApdater.setItemChecked(i, false);
			}
		}
		mListApdater.notifyDataSetChanged();
		refreshSpinner();
	}

	/**
	 * Used both when the check finds nothing and when there were no ids to check.
	 */
	private void showNoUpdates() {
		LogUtil.i(TAG, "none");
		mUpdateLv.setVisibility(View.GONE);
		mLoadingLv.dismiss();
		mUpdateIv.setVisibility(View.VISIBLE);
	}

	/**
	 * 监听包安装完成后的广播
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only each row's download state is refreshed. mListUpdate is not rebuilt here, so a
			// replaced package stays listed until the next onResume.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
				ServicesUtil.setDownloadStatusPackagesNames(getActivity()); // 确定下载状态key=value
				mListApdater.setList();
				mListApdater.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 多选操作栏（Action mode）的回调
	 * 
	 */
	private ActionMode.Callback ModeCallback = new ActionMode.Callback() {

		private TextView tv_selectedcount; // 自定义视图选中的条数
		private View mMultiSelectActionBarView; // 自定义ActionBar视图
		private boolean allCheckMode;
		private ImageView iv_menu;

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			allCheckMode = false;

			getActivity().getMenuInflater().inflate(R.menu.multi_select_menu,
					menu);
			// The custom bar is inflated once and reused by later modes, because this callback
			// object lives as long as the fragment. The click listener is attached only on that
			// first inflation.
			if (mMultiSelectActionBarView == null) {
				mMultiSelectActionBarView = LayoutInflater
						.from(getActivity()).inflate(
								R.layout.list_multi_select_actionbar, null);
				spinner = (Spinner) mMultiSelectActionBarView
						.findViewById(R.id.action_bar_spinner);
				iv_menu = (ImageView) mMultiSelectActionBarView
						.findViewById(R.id.iv_menu);
				/**
				 * 菜单按钮 （更新选中项）
				 */
				iv_menu.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Ends the mode first, then walks the rows. Each checked row is unchecked
						// and its game details are requested by gameId.
						mActionMode.finish();

						for (int i = 0; i < mListApdater.getCount(); i++) {
							if (mListApdater.getItemChecked()[i]) {
								mListApdater.setItemChecked(i, false);
								// The row object is captured, not the index, because rows are
								// removed later in the asynchronous callbacks and indices shift.
								final GameUpdateBO gameBo = mListUpdate.get(i);
								ApplicationMain.getAsyncHttpClient().get(
										ServicesUtil.getUrlbygameId(gameBo
												.getGameId()),
										new JsonHttpResponseHandler() {

											public void onSuccess(
													int statusCode,
													Header[] headers,
													JSONObject response) {
												super.onSuccess(statusCode,
														headers, response);
												GameBO gameBO = new GameBO();
												try {
													// When the response parses, the download is started
													// and the row is dropped from mListUpdate. A
													// JSONException or ParseException leaves the row
													// listed.
													gameBO.JsonToBO(response.getJSONObject("result"),
															response);
													ReadApkInfo.getDownloadUrl(gameBO, getActivity(), null);
													mListUpdate.remove(gameBo);
													mListApdater
															.notifyDataSetChanged();

												} catch (JSONException e) {
													e.printStackTrace();
												} catch (ParseException e) {
													e.printStackTrace();
												}

											}

										});
							}
						}

					}
				});
			}
			mode.setCustomView(mMultiSelectActionBarView);
			iv_menu.setImageResource(R.drawable.ic_upgrade);
			// The labels are rebuilt on each new mode so the count starts from the current checked
			// total. initSpinnerData then makes a new adapter over them.
			mSpinnerItem[0] = getResources()
					.getString(R.string.lbl_haveselect)
					+ mListApdater.getCheckItemCount();
			mSpinnerItem[1] = getResources()
					.getString(R.string.lbl_allselect);
			mSpinnerItem[2] = getResources().getString(
					R.string.lbl_noselect);
			initSpinnerData();
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			return true;
		}

		// Clearing the field makes the next selection change start a new mode instead of updating
		// the label.
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
	};

	/**
	 * 初始化spinner数据
	 */

	private void initSpinnerData() {

		mSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.actionbar_spinner, mSpinnerItem);
		mSpinnerAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		// The spinner field points at the view inside the reused custom bar, so each new mode
		// replaces its listener and adapter.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0, the count label, triggers no action.
				if (position == 1) {

					allSelection();

				} else if (position == 2) {

					clearSelection();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		spinner.setAdapter(mSpinnerAdapter);
	}

	/**
	 * 当fragment 不显示的时候 结束mActionMode
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Closes the multi-select bar when the user pages away from this fragment.
		if (!isVisibleToUser && mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * 选中项变化时，更新已选数量或启动action mode
	 */
	public void onDownloadSelectionChanged(long downloadId, boolean isSelected) {
		// The first change starts the action mode, whose creation builds the labels with the
		// current count. Later changes only rewrite the count label in mSpinnerItem[0].
		if (mActionMode != null) {
			mSpinnerItem[0] = getResources().getString(
					R.string.lbl_haveselect)
					+ mListApdater.getCheckItemCount();
			refreshSpinner();
		} else {
			mActionMode = getActivity().startActionMode(ModeCallback);

		}

	}

	@Override
	public void insertId(long id) {

	}

	@Override
	public boolean isDownloadSelected(long id) {
		// No id is ever reported as selected here, and insertId ignores its id; the rows' checked
		// state lives in the adapter.
		return false;
	}

}
