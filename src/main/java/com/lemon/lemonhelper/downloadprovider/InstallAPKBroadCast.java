/*
 * Handles package-added broadcasts when delete-after-install is enabled. It scans the default
 * download directory and reads each file as an APK archive. Files whose package name matches the
 * newly installed package are deleted. getAppName runs first because it sets pm, which the loop
 * uses to parse each archive. A toast is shown afterwards whether or not any file was deleted.
 */
package com.lemon.lemonhelper.downloadprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.Toast;

import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.providers.DownloadManager;

import java.io.File;

public class InstallAPKBroadCast extends BroadcastReceiver{

	private DownloadManager mDownloadManager;
	private Cursor mDateSortedCursor;
	private DownloadManager.Query baseQuery;
	private int mColumnId;
	private PackageManager pm;
	private String mAppName;
	private ApplicationInfo appinfo;
	   @Override        
	    public void onReceive(Context context, Intent intent) {
		   if(ServicesUtil.isDeleteAPKAfterInstallation(context) 
				   && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
			   try {
				// pm is assigned before getApplicationInfo can throw, so the loop still has a
				// PackageManager even when the exception is caught here.
				getAppName(context);
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}   
			File file=ServicesUtil.createDefaultDownloadDir(context);
			// The data string has the form "package:<name>", so dropping 8 characters strips the
			// prefix. For example, "package:com.foo" becomes "com.foo".
			String packgeName = intent.getDataString().substring(8);
			File[] fs=file.listFiles();
			// listFiles() returns null when the download directory does not exist
			for(int i=0;fs!=null && i<fs.length;i++){
				String fileName = fs[i].getName();
				// Returns null for any file that cannot be parsed as an APK, so such files are
				// skipped below.
				PackageInfo info = pm.getPackageArchiveInfo(fs[i].getPath(), PackageManager.GET_ACTIVITIES);
				if(info != null){
					ApplicationInfo appInfo = info.applicationInfo;
					System.out.println("应用程序名===="+fileName);
					fileName.split(".");
					if(appInfo!=null){
						String namepackage = appInfo.packageName;
						System.out.println("namepackage = "+namepackage);
						// Only an exact package-name match deletes the file. APKs of other apps in
						// the directory are left alone.
						if(namepackage.equals(packgeName)){
							System.out.println("删除文件！！");
	                        fs[i].delete();
						}
					}
				}
            }
    	    Toast.makeText(context, "已安装", Toast.LENGTH_SHORT).show();
		   }
		}
	   /**
	    * Fills pm, appinfo and mAppName from this app's own package. It throws
	    * NameNotFoundException if that lookup fails.
	    */
	   private void getAppName(Context context) throws PackageManager.NameNotFoundException{
	    	pm = context.getPackageManager();
	    	appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
	    	mAppName=(String) pm.getApplicationLabel(appinfo);
	    }
	   private void initial(Context context) {
			mDownloadManager = new DownloadManager(context.getContentResolver(),
	                context.getPackageName());
			mDownloadManager.setAccessAllDownloads(true);
			if(mDownloadManager==null){
				System.out.println("installApk  mDownloadManager==null");
			}
	        baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
	        if(baseQuery==null){
	        	System.out.println("installApk  baseQuery==null");
	        }
	        mDateSortedCursor = mDownloadManager.query(baseQuery);
	        if(mDateSortedCursor==null){
	        	System.out.println("installApk  mDateSortedCursor==null");
	        }
		}

}
