package com.lemon.lemonhelper.providers.downloads;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Interface for OS-related facilities used by DownloadManager.
 */
interface SystemFacade {
    /**
     * @return current time in milliseconds.
     */
    long currentTimeMillis();

    /**
     * @return the active network type, as defined in {@link android.net.ConnectivityManager}
     */
    Integer getActiveNetworkType();

    /**
     * @return the recommended maximum size of a download that may start on the current network.
     */
    Long getRecommendedMaxBytesOverMobile();

    /**
     * @return the maximum size of a download that may start on the current network.
     */
    Long getMaxBytesOverMobile();

    /**
     * Throws NameNotFoundException when no package has the given name.
     */
    boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException;

    void sendBroadcast(Intent intent);
    
    boolean isNetworkRoaming();
    
    void startThread(Thread thread);
	void postNotification(long mId, Notification mNotification);
	 boolean isThreadrunning(Thread mThread) ;
    /**
     * ReadApkInfo passes each download row's _id here, so notification ids must match download
     * ids.
     */
    void cancelNotification(long id);

    void cancelAllNotifications();
}
