/*
 * Handles download broadcasts. On a completed download, when auto-install is enabled, it looks up
 * the finished download by its id and reads the file path from the local_uri column. It then
 * passes that path to ServicesUtil.setInstall. A notification click is only logged. The manager
 * and query are rebuilt by initial on every broadcast before they are used.
 */
package com.lemon.lemonhelper.downloadprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.providers.DownloadManager;

public class DownloadBroadCast extends BroadcastReceiver {
	private DownloadManager mDownloadManager;
	private Cursor mDateSortedCursor;
	private DownloadManager.Query baseQuery;
	private int mLocalUriColumnId;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Must run first, because it creates both mDownloadManager and baseQuery, which the query
        // below relies on.
        initial(context);
        if("android.intent.action.DOWNLOAD_COMPLETE".equals(action) && ServicesUtil.isAutoInstallEnabled(context)){
        	System.out.println("isAutoInstallEnabledtrue");
        	long completeDownloadId =
        			intent.getLongExtra("extra_download_id", -1);
        	// The base query keeps only rows visible in the downloads UI, so a hidden download is
        	// not found even when its id matches.
        	mDateSortedCursor = mDownloadManager.query(baseQuery.setFilterById(completeDownloadId));  
            if(mDateSortedCursor != null){
                mDateSortedCursor.moveToNext();
                mLocalUriColumnId = mDateSortedCursor.getColumnIndexOrThrow("local_uri");
                try {
                	// Any failure inside setInstall is caught and printed, so the cursor below is
                	// still closed.
                	ServicesUtil.setInstall(context, mDateSortedCursor.getString(mLocalUriColumnId),null);
				} catch (Exception e) {
					e.printStackTrace();
				}
                mDateSortedCursor.close();
            }
        }
        if("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED".equals(action)){
        	Log.i("DownloadBroad", "aaaaaa");
        }
    }

	private void initial(Context context) {
		mDownloadManager = new DownloadManager(context.getContentResolver(),
                context.getPackageName());
        // Limits results to downloads shown in the downloads UI.
        baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
	}
}
