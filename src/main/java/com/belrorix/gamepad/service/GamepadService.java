/*
 * Android service that owns two handler threads, the listener, monitor and device managers, and
 * three binders that forward client calls to those managers. onCreate starts the threads and
 * creates mHandler and mConnectHandler before DeviceManager.init, and the listener managers post
 * every event delivery to mHandler. onBind picks the binder by the intent action. onDestroy kills
 * the callback lists, stops the device manager and quits both threads.
 */
package com.belrorix.gamepad.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.belrorix.gamepad.device.DeviceManager;

public final class GamepadService extends Service {

    private static final String TAG = "GamepadService";
    private static final boolean D = true;

    /*********************************************************
     * Handler / HandlerThread
     ********************************************************/
    public Handler  mHandler = null;
    /**
     * Bound to mConnectThread's looper in onCreate; null until then, like mHandler.
     */
    public Handler  mConnectHandler = null;
    
    /**
     * Both threads are created with the object but only started in onCreate; getLooper needs a
     * started thread.
     */
    final HandlerThread mThread = new HandlerThread("", Process.THREAD_PRIORITY_DEFAULT);
    final HandlerThread mConnectThread = new HandlerThread("", Process.THREAD_PRIORITY_DEFAULT);

    /**
     * The binders and managers are built during construction, before onCreate, so nothing may use
     * mHandler from their constructors while it is still null.
     */
    final GamepadController mServiceBinder = new GamepadController(this);
    final GamepadManager mManagerBinder = new GamepadManager(this);
    final MogaController mMogaServiceBinder = new MogaController(this);
    
    public final ListenerManager mListenerManager = new ListenerManager(this);
    public final MonitorManager mMonitorManager = new MonitorManager(this);
    public final DeviceManager mDeviceManager = new DeviceManager(this);

    // ///////////////////////////////////////////////////////////////////////////
    //
    // Service Lifecycle methods.
    //
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
        if (BuildOptions.LOG) Log.v(TAG, "GamepadService : onCreate().");
        mThread.start();
        // The thread is started on the line above so getLooper can return its looper.
        mHandler = new Handler(mThread.getLooper());
        mConnectThread.start();
        mConnectHandler = new Handler(mConnectThread.getLooper());
        // Called last, once both handlers exist.
        mDeviceManager.init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (BuildOptions.LOG) Log.v(TAG, "GamepadService : onStartCommand().");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (BuildOptions.LOG) Log.v(TAG, "GamepadService : onBind().");
        String action = intent.getAction();
        // Each action maps to one binder; an intent with any other action, or with none, gets a
        // null binder.
        if ("com.bda.controller.IControllerService".equals(action)) {
            return mMogaServiceBinder;
        } else if ("com.belrorix.gamepad.IGamePadService".equals(action)) {
            return mServiceBinder;
        }else if ("com.belrorix.gamepad.IGamePadManager".equals(action)) {
          return mManagerBinder;
        }
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        if (BuildOptions.LOG) Log.v(TAG, "GamepadService : onRebind().");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (BuildOptions.LOG) Log.v(TAG, "GamepadService : onUnBind().");
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        if (BuildOptions.LOG) Log.v(TAG, "GamepadService : onDestroy().");
        // Callback lists are killed first so queued broadcasts find no listeners; quit then
        // discards runnables still waiting in each looper.
        mListenerManager.kill();
        mMonitorManager.kill();
        mDeviceManager.exit();
        mThread.quit();
        mConnectThread.quit();
        super.onDestroy();
    }
}
