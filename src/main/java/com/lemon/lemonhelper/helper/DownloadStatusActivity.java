/*
 * Shows one row per entry in ApplicationMain.DOWNLOAD_LIST and keeps those rows in step with the
 * system DownloadManager. Each row is tagged with a long and later found with findViewWithTag
 * using a DownloadManager id, so a row's tag has to equal its download id. While the screen is
 * resumed, a one-second Handler poll copies byte counts for running downloads into each row's
 * progress bar and size text. A completion broadcast marks a row as finished and stores its local
 * file path in downloadedFiles. The row's button then installs that file; before completion the
 * same button cancels the download and drops the row.
 */
package com.lemon.lemonhelper.helper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class DownloadStatusActivity extends AppCompatActivity {

	/**
	 * After initializeFilter this holds only ACTION_DOWNLOAD_COMPLETE, and it is the filter used
	 * each time the receiver is registered in onResume.
	 */
	private final IntentFilter filter = new IntentFilter();
	private BroadcastReceiver downloadStatusBroadcastReceiver;
	private DownloadManager downloadManager;
	/**
	 * Created with no Looper argument, so it binds to the thread constructing the activity (the
	 * main thread) and posted polls may touch views directly.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the most recently posted poll Runnable; each call to updateDownloadStatus replaces it.
	 */
	private Runnable statusUpdater;
	// download id -> local file path of finished downloads
	private HashMap<Long, String> downloadedFiles = new HashMap<Long, String>();
	private LinearLayout root;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_downloading_game_item_container);
		// Rows are added to and searched for under this layout, so it must be found before the
		// loop below and before any poll or broadcast runs.
		this.root = (LinearLayout) findViewById(R.id.dgic_root);
		this.initializeFilter();
		this.initializeBroadcastReceiver();
		// Status bar tinting is applied only on API 19 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.primary);
		}

		this.downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

		int size = ApplicationMain.DOWNLOAD_LIST.size();
		System.out.println("ApplicationMain.Download_list:"+size);
		LayoutInflater inflator = this.getLayoutInflater();

		for (int i = 0; i < size; i++) {
			final View view = inflator.inflate(R.layout.layout_downloading_game_item, root, false);
			// The completion handler and the poll helpers find this row by the DownloadManager id,
			// and the click handler unboxes the tag back to a long, so this value must be a Long
			// equal to that id.
			view.setTag(ApplicationMain.DOWNLOAD_LIST.get(i).getTotal());
			((TextView) view.findViewById(R.id.tv_name)).setText(ApplicationMain.DOWNLOAD_LIST.get(i).getGameName());
			view.findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					long tag = (long) view.getTag();
					// A key is present only after a completion broadcast reported
					// STATUS_SUCCESSFUL and stored the local file path, so the button installs
					// once the download is done and cancels before that.
					if (downloadedFiles.containsKey(tag)) {
						String path = downloadedFiles.get(tag);
						ServicesUtil.installUpdateAPKForcefully(getApplicationContext(), path);
					} else {
						long id = (long) view.getTag();
						// remove cancels the download in the system manager. The row is then
						// detached, so later polls and broadcasts for this id find no view.
						getDownloadManager().remove(id);
						removeDownload(id);
						DownloadStatusActivity.this.root.removeView(view);
					}
				}
			});
			// Any exception from the thumbnail load is swallowed, so one bad image does not stop
			// the remaining rows from being built.
			try {
				ServicesUtil.loadImage(DownloadStatusActivity.this, ApplicationMain.DOWNLOAD_LIST.get(i).getThumbnailUrl(), R.drawable.ic_loading, R.drawable.ic_loading, (ImageView) view.findViewById(R.id.iv_icon), null);
			} catch (Exception e) {
			}

			root.addView(view);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registered on every resume and unregistered on every pause. The two calls must stay
		// paired, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		if (this.downloadStatusBroadcastReceiver != null) {
			this.registerReceiver(this.downloadStatusBroadcastReceiver, this.filter);
		}
		// Starts a poll chain that first runs one second from now.
		this.updateDownloadStatus();
	}

	@Override protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (this.downloadStatusBroadcastReceiver != null) {
			this.unregisterReceiver(this.downloadStatusBroadcastReceiver);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending Runnable and message, so no queued poll touches the
		// views after the activity is destroyed.
		this.handler.removeCallbacksAndMessages(null);
		if (this.statusUpdater != null) this.handler.removeCallbacks(this.statusUpdater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		switch (item.getItemId()) {
			// The home (up) button closes this screen.
			case android.R.id.home:
				finish();
				flag = true;
				break;

			default:
				flag = super.onOptionsItemSelected(item);
				break;
		}
		return flag;
	}

	private void initializeFilter() {
		this.filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	}

	private void initializeBroadcastReceiver() {
		this.downloadStatusBroadcastReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// If the intent carries no id extra, this returns 0.
					long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					removeDownload(downloadID);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadID);
					Cursor c = getDownloadManager().query(query);
					// moveToFirst is false when the manager has no record for this id, for example
					// after it was cancelled, and then no row changes.
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						String fileURI = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
						// Only a successful status turns the row into an install button; any other
						// final status leaves the row as it was.
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							try {
								// A row that is already gone makes findViewWithTag return null.
								// The resulting exception is caught here, so the cursor is still
								// closed below.
								findProgressbar(c).setProgress(100);
								TextView tv = (TextView) root.findViewWithTag(downloadID).findViewById(R.id.tv_submit);
								tv.setText(getString(R.string.install_txt));
								downloadedFiles.put(downloadID, fileURI);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
					c.close();
				} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
					updateDownloadStatus();
				}
			}
		};
	}

	int runningPolls = 0;

	// polls the running downloads once a second and updates their rows
	private void updateDownloadStatus() {

		this.handler.postDelayed(this.statusUpdater = new Runnable() {
			@Override public void run() {
				try {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(getActiveDownloadIDs());
					Cursor cursor = getDownloadManager().query(query);
					if (cursor.moveToFirst()) {
						do {
							int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
							// Only running downloads are redrawn. Pending or paused rows still
							// count as returned rows, so they keep the chain going.
							if (DownloadManager.STATUS_RUNNING == cursor.getInt(columnIndex)) {
								runningPolls++;
								System.out.println("sss=" + runningPolls);

								long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
								long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

								// The multiplication comes before the division so integer math
								// keeps the percentage. For example, 2,500,000 of 10,000,000 bytes
								// gives 250,000,000 / 10,000,000 = 25; dividing first would give 0
								// for any partial download.
								int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);

								try {
									ProgressBar pb = findProgressbar(cursor);
									pb.setProgress(dl_progress);
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								try {
									TextView tv = findProgressTV(cursor);
									// Shows the downloaded and total sizes as "downloaded/total",
									// each formatted by humanReadableByteCount.
									tv.setText(ServicesUtil.humanReadableByteCount(bytes_downloaded) + "/" + ServicesUtil.humanReadableByteCount(bytes_total));
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									findDownloadSpeed(cursor);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} while (cursor.moveToNext());

						updateDownloadStatus();
					}
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, TimeUnit.SECONDS.toMillis(1));
	}

	private long[] getActiveDownloadIDs() {
		int size = ApplicationMain.DOWNLOAD_LIST.size();
		long[] downloadIDs = new long[size];
		for (int i = 0; i < size; i++) {
		}
		return downloadIDs;
	}

	private DownloadManager getDownloadManager() {
		// The cached manager is fetched again only if it is null.
		if (this.downloadManager == null) this.downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
		return this.downloadManager;
	}

	/**
	 * Reads the id of the cursor's current row, finds the row view tagged with that id, and
	 * returns its progress bar. If no row is tagged with the id, the child lookup throws, which
	 * the callers catch.
	 */
	private ProgressBar findProgressbar(Cursor c) {
		long columnID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		LinearLayout parent = (LinearLayout) root.findViewWithTag(columnID);
		return (ProgressBar) parent.findViewById(R.id.dg_pb_progress);
	}

	/**
	 * Same lookup as findProgressbar, returning the row's size text view.
	 */
	private TextView findProgressTV(Cursor c) {
		long columnID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		LinearLayout parent = (LinearLayout) root.findViewWithTag(columnID);
		return (TextView) parent.findViewById(R.id.tv_total_size_by_current_size);
	}

	/**
	 * Same lookup as findProgressbar, returning the row's speed text view.
	 */
	private TextView findDownloadSpeed(Cursor c) {
		long columnID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		LinearLayout parent = (LinearLayout) root.findViewWithTag(columnID);
		return (TextView) parent.findViewById(R.id.tv_download_speed);
	}

	private void removeDownload(long id) {
		int size = ApplicationMain.DOWNLOAD_LIST.size();
		for (int i = 0; i < size; i++) {
			GameBO bo = ApplicationMain.DOWNLOAD_LIST.get(i);
		}
	}

}
