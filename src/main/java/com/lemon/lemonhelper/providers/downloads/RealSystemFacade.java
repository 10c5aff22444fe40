/*
 * Implements SystemFacade over the platform's own services: the system clock, NotificationManager,
 * ConnectivityManager, PackageManager and Context broadcasts. The notification manager is looked
 * up once in the constructor, while the connectivity manager is looked up again on each network
 * query. Neither mobile byte limit is set.
 */
package com.lemon.lemonhelper.providers.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * SystemFacade on the device's own services. Notification ids are download ids.
 */
class RealSystemFacade implements SystemFacade {
    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public RealSystemFacade(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public Integer getActiveNetworkType() {
        NetworkInfo info = activeNetwork();
        // Null when there is no active network, and otherwise the type of the active one.
        return info == null ? null : info.getType();
    }

    /** No size limit on mobile networks. */
    @Override
    public Long getRecommendedMaxBytesOverMobile() {
        return null;
    }

    @Override
    public Long getMaxBytesOverMobile() {
        // No hard limit either: null.
        return null;
    }

    @Override
    public boolean userOwnsPackage(int uid, String packageName)
            throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package that is not installed; otherwise true only
        // when its uid equals the one given.
        return mContext.getPackageManager().getApplicationInfo(packageName, 0).uid == uid;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    @Override
    public boolean isNetworkRoaming() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isRoaming();
    }

    @Override
    public void startThread(Thread thread) {
        thread.start();
    }

    @Override
    public void postNotification(long mId, Notification mNotification) {
        // The long id is cast to int, and cancelNotification casts the same way, so both reach the
        // same notification.
        mNotificationManager.notify((int) mId, mNotification);
    }

    @Override
    public boolean isThreadrunning(Thread mThread) {
        // A null thread or one whose run has returned counts as not running, which makes the
        // caller start a fresh thread.
        return mThread != null && mThread.isAlive();
    }

    @Override
    public void cancelNotification(long id) {
        mNotificationManager.cancel((int) id);
    }

    @Override
    public void cancelAllNotifications() {
        // Cancels every notification this app has posted, not just download ones.
        mNotificationManager.cancelAll();
    }

    private NetworkInfo activeNetwork() {
        return ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }
}
