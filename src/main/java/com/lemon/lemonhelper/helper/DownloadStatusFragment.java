/*
 * Fragment form of the download-status screen. It builds one row per DownloadManager list entry
 * inside dgic_root and keeps those rows updated from the system DownloadManager. setup runs from
 * onViewCreated once root has been found, so rows are added only after the view exists. onResume
 * registers a completion receiver through the host activity and starts a one-second Handler poll;
 * onPause unregisters the receiver and onDestroy clears pending polls. Rows are located by a tag
 * equal to the DownloadManager id. A finished row's button installs the stored file, and otherwise
 * it cancels the download and removes the row.
 */
package com.lemon.lemonhelper.helper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class DownloadStatusFragment extends Fragment {

	private final IntentFilter filter = new IntentFilter();
	private BroadcastReceiver downloadStatusBroadcastReceiver;
	private DownloadManager downloadManager;
	/**
	 * Bound to the thread constructing the fragment, so polls run on the main thread and may
	 * update views.
	 */
	private Handler handler = new Handler();
	private Runnable statusUpdater;
	// download id -> local file path of finished downloads
	private HashMap<Long, String> downloadedFiles = new HashMap<Long, String>();
	private LinearLayout root;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the container layout's layout_* attributes are not applied at
		// inflation; the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.layout_downloading_game_item_container, null, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.root = (LinearLayout) view.findViewById(R.id.dgic_root);
		// Must run after root is assigned, because setup adds every row to it.
		setup();
	}

	/**
	 * Needs an attached activity, because it reads the system service and the inflater from
	 * getActivity().
	 */
	protected void setup() {
		this.initializeFilter();
		this.initializeBroadcastReceiver();

		this.downloadManager = (DownloadManager) this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		int size = ApplicationMain.DOWNLOAD_LIST.size();

		LayoutInflater inflator = (getActivity().getLayoutInflater());

		for (int i = 0; i < size; i++) {
			final View view = inflator.inflate(R.layout.layout_downloading_game_item, root, false);
			view.findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Unboxes the row's tag as the download id. The same id is the key under which
					// the completion handler stores the finished file path.
					long tag = (long) view.getTag();
					if (downloadedFiles.containsKey(tag)) {
						String path = downloadedFiles.get(tag);
						// The host activity serves as the Context for installing the finished
						// file.
						ServicesUtil.installUpdateAPKForcefully(getActivity(), path);
					} else {
						long id = (long) view.getTag();
						// Cancels the download in the system manager and detaches the row, so
						// later polls and broadcasts for this id find no view.
						getDownloadManager().remove(id);
						removeDownload(id);
						DownloadStatusFragment.this.root.removeView(view);
					}
				}
			});
			root.addView(view);
		}
	}

	@Override public void onResume() {
		super.onResume();
		if (this.downloadStatusBroadcastReceiver != null) {
			// The receiver is registered on the host activity, so onPause must unregister it
			// through that same context to keep the pair matched.
			this.getActivity().registerReceiver(this.downloadStatusBroadcastReceiver, this.filter);
		}
		this.updateDownloadStatus();
	}

	@Override public void onPause() {
		super.onPause();
		if (this.downloadStatusBroadcastReceiver != null) {
			this.getActivity().unregisterReceiver(this.downloadStatusBroadcastReceiver);
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// A null token drops every pending poll, so nothing runs against this fragment's views
		// after it is destroyed.
		this.handler.removeCallbacksAndMessages(null);
		if (this.statusUpdater != null) this.handler.removeCallbacks(this.statusUpdater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void initializeFilter() {
		this.filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	}

	private void initializeBroadcastReceiver() {
		this.downloadStatusBroadcastReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// If the broadcast has no id extra, this reads 0.
					long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					removeDownload(downloadID);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadID);
					Cursor c = getDownloadManager().query(query);
					// No record for the id (for example, a cancelled download) gives an empty
					// cursor, and the row is left untouched.
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						String fileURI = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
						// Only a successful completion switches the button to the install text and
						// records the file path used by the click handler.
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							try {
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
							if (DownloadManager.STATUS_RUNNING == cursor.getInt(columnIndex)) {
								runningPolls++;
								System.out.println("sss=" + runningPolls);

								long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
								long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

								// The multiply-then-divide order keeps the percentage in integer
								// math. For example, 750 of 3,000 bytes gives 75,000 / 3,000 = 25.
								int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);

								try {
									ProgressBar pb = findProgressbar(cursor);
									pb.setProgress(dl_progress);
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								try {
									TextView tv = findProgressTV(cursor);
									// Size text has the form "downloaded/total", each part
									// formatted by humanReadableByteCount.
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
		// The manager is looked up again through the host activity only when the cached one is
		// null.
		if (this.downloadManager == null) this.downloadManager = (DownloadManager) this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		return this.downloadManager;
	}

	/**
	 * Matches the cursor row's COLUMN_ID against row tags under root. A missing row makes the
	 * child lookup throw, and every caller catches that.
	 */
	private ProgressBar findProgressbar(Cursor c) {
		long columnID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		LinearLayout parent = (LinearLayout) root.findViewWithTag(columnID);
		return (ProgressBar) parent.findViewById(R.id.dg_pb_progress);
	}

	private TextView findProgressTV(Cursor c) {
		long columnID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		LinearLayout parent = (LinearLayout) root.findViewWithTag(columnID);
		return (TextView) parent.findViewById(R.id.tv_total_size_by_current_size);
	}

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
