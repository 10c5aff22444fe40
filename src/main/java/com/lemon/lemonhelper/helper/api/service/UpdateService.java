package com.lemon.lemonhelper.helper.api.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lemon.lemonhelper.helper.MainActivity;

/**
 * Asks the portal, off the main thread, whether the games downloaded here and installed have
 * newer versions (ServicesUtil.hasUpdate), and broadcasts MainActivity.ACTION_UPDATEUI with the
 * answer in "show": the main screen's red dot. MainActivity starts it on every resume; it stops
 * once the answer is out.
 */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean show = ServicesUtil.hasUpdate();
                sendBroadcast(new Intent(MainActivity.ACTION_UPDATEUI).putExtra("show", show));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
