/*
 * Binds to a gamepad service in this app's own package and forwards calls to it. It relays the
 * service's event and log callbacks to the application. init starts and binds the service, and
 * once onServiceConnected stores the proxy it registers the two callback stubs and reports to the
 * service listener. setListener and setMonitor can be called before or after connecting, because
 * each one unregisters, swaps the field, and registers again. Events arrive on binder threads and
 * are posted to the given Handler, or run inline when there is none. Queries return fixed defaults
 * while unbound or when a remote call throws, and exit clears the callbacks and unbinds.
 */
package com.belrorix.gamepad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

public final class GamePadManager
{
    /**
     * These codes reach GamepadServiceListener.onBind: FAIL from init(listener) when bindService
     * refuses, SUCCESS from onServiceConnected, DISCONNECTED from onServiceDisconnected.
     */
    public static final int SERVICE_BIND_FAIL = 0x9000; // 绑定SERVICE失败
    public static final int SERVICE_BIND_SUCCESS = 0x9001; // 绑定SERVICE成功
    public static final int SERVICE_DISCONNECTED = 0x9002; // 取消与SERVICE连接

    /**
     * Set from bindService's return value and cleared only by exit, so it stops init from binding
     * twice and exit from unbinding a connection that was never made.
     */
    boolean mIsBound = false;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every forwarding method
     * checks it and falls back to a default.
     */
    IGamePadManager mService = null;
    /**
     * A null Handler means listener callbacks run on the binder thread that delivered them.
     */
    Handler mHandler = null;
    /**
     * One stub object lives as long as the manager, so unregister always passes the same binder
     * that register passed.
     */
    final IGamepadListener.Stub mListenerStub = new IGamePadListenerStub();
    final IGamepadMonitor.Stub mMonitorStub = new IGamePadMonitorStub();
    GamepadListener mListener = null;
    GamepadMonitor mMonitor = null;
    GamepadServiceListener mServiceListener = null;

    final Context mContext;

    final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IGamePadManager.Stub.asInterface(service);

            // 连接成功后,注册回调函数
            registerListener();
            // Callbacks set before the connection came up were only stored, since mService was
            // null then; they are registered with the service here.
            registerMonitor();

            if (mServiceListener != null)
                mServiceListener.onBind(SERVICE_BIND_SUCCESS, "Succeed to bind gamepad service.");
        }

        @Override public void onServiceDisconnected(ComponentName name) 
        {
            // mIsBound stays true, so init will not bind again, while exit still unbinds.
            mService = null;

            if (mServiceListener != null)
                mServiceListener.onBind(SERVICE_DISCONNECTED, "Disconnected to gamepad service.");

        }
    };

    /*************************************子类定义****************************************/
    class KeyRunnable implements Runnable
    {
        /**
         * The event is captured so it can be delivered later on the Handler's thread.
         */
        KeyEvent mEvent;

        public KeyRunnable(KeyEvent event)
        {
            mEvent = event;
        }

        @Override
        public void run()
        {
            // mListener is checked again because setListener(null, ...) may run between the post
            // and this run; it is read once, as another thread may clear it after the check.
            GamepadListener listener = mListener;
            if (listener != null)
                listener.onKeyEvent(mEvent);
        }
    }

    class MotionRunnable implements Runnable
    {
        MotionEvent mEvent;

        public MotionRunnable(MotionEvent event)
        {
            mEvent = event;
        }

        @Override
        public void run()
        {
            GamepadListener listener = mListener;
            if (listener != null)
                listener.onMotionEvent(mEvent);
        }
    }

    class StateRunnable implements Runnable
    {
        StateEvent mEvent;

        public StateRunnable(StateEvent event)
        {
            mEvent = event;
        }

        @Override
        public void run()
        {
            GamepadListener listener = mListener;
            if (listener != null)
                listener.onStateEvent(mEvent);
        }
    }

    // 封装手柄事件回调接口,有Handler时转到Handler线程
    class IGamePadListenerStub extends IGamepadListener.Stub 
    {
        @Override
        public void onKeyEvent(KeyEvent event) throws RemoteException
        {
            // This early check avoids allocating a runnable when no listener is set; the runnable
            // checks again when it runs.
            if (mListener != null)
            {
                KeyRunnable runnable = new KeyRunnable(event);

                // The Handler is read once, so a concurrent setListener cannot swap it between the
                // null check and the post.
                Handler handler = mHandler;
                if (handler != null)
                    handler.post(runnable);
                else
                    runnable.run();
            }
        }

        @Override
        public void onMotionEvent(MotionEvent event) throws RemoteException
        {
            if (mListener != null)
            {
                MotionRunnable runnable = new MotionRunnable(event);

                Handler handler = mHandler;
                if (handler != null)
                    handler.post(runnable);
                else
                    runnable.run();
            }
        }

        @Override
        public void onStateEvent(StateEvent event) throws RemoteException
        {
            if (mListener != null)
            {
                StateRunnable runnable = new StateRunnable(event);

                Handler handler = mHandler;
                if (handler != null)
                    handler.post(runnable);
                else
                    runnable.run();
            }
        }
    }

    // 封装手柄日志回调接口
    class IGamePadMonitorStub extends IGamepadMonitor.Stub 
    {
        @Override
        public void onLog(int level, int deviceId, String msg) throws RemoteException
        {
            // The field is read into a local once, so a monitor cleared on another thread after
            // the check is not dereferenced as null.
            GamepadMonitor monitor = mMonitor;
            if (monitor != null)
                monitor.onLog(level, deviceId, msg);
        }
    }

    /*****************************************公共接口************************************/
    // 构造
    GamePadManager(Context context)
    {
        // The same Context must be used by exit, because unbindService has to run on the context
        // that bound.
        mContext = context;
    }

    // 实例化,每次返回新对象
    public static final GamePadManager getInstance(Context context)
    {
        // Each call builds a separate manager with its own binding and stubs, so each instance
        // needs its own init and exit.
        return new GamePadManager(context);
    }

    // 释放
    public final void exit()
    {
        // Callbacks are unregistered while the service is still bound, before unbindService drops
        // the connection.
        setListener(null, null);
        setMonitor(null);

        if (mIsBound == true)
        {
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    // 获取轴事件数据
    public final float getAxisValue(int deviceId, int axisIndex)
    {
        if (mService != null)
        {
            try
            {
                return mService.getAxisValue(deviceId, axisIndex);
            }
            catch (RemoteException e)
            {
            }
        }

        // A zero here cannot be told apart from a real zero axis value read from the service.
        return 0.0f;
    }

    // 获取info值
    public final int getInfo(int infoId)
    {
        if (mService != null)
        {
            try
            {
                return mService.getInfo(infoId);
            }
            catch (RemoteException e)
            {
            }
        }

        return 0;
    }

    // 手柄android接口返回按键值
    public final int getkeyCode(int deviceId, int keyCode)
    {
        if (mService != null)
        {
            try
            {
                return mService.getKeyCode(deviceId, keyCode);
            }
            catch (RemoteException e)
            {
            }
        }

        // Unlike the other getters, the fallback value is 1, not 0.
        return 1;
    }

    // 获取状态值
    public final int getState(int deviceId, int stateIndex)
    {
        if (mService != null)
        {
            try
            {
                return mService.getState(deviceId, stateIndex);
            }
            catch (RemoteException e)
            {
            }
        }

        return 0;
    }

    // 初始化
    public final boolean init()
    {
        // mIsBound turns true once bindService accepts the binding. Later calls neither start nor
        // bind again.
        if (mIsBound == false)
        {
            // setPackage restricts the match to this app's own package, so the service must be
            // declared there.
            Intent intent = new Intent("com.belrorix.gamepad.IGamePadManager");
            intent.setPackage(mContext.getPackageName());
            // Calling startService before binding keeps the service running as a started service
            // after it is unbound.
            mContext.startService(intent);
            // If binding is refused, mIsBound stays false, so a later init tries again.
            mIsBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        return mIsBound;
    }

    // 初始化
    public final boolean init(GamepadServiceListener listener)
    {
        // 设置首次监听回调函数
        if (mIsBound == false)
        {
            // The listener is stored only when binding is attempted; a call made while already
            // bound ignores the new listener.
            mServiceListener = listener;
            Intent intent = new Intent("com.belrorix.gamepad.IGamePadManager");
            intent.setPackage(mContext.getPackageName());
            mContext.startService(intent);
            // A refused bind is reported at once with SERVICE_BIND_FAIL, while success arrives
            // later, asynchronously, through onServiceConnected.
            mIsBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // 通知初始化失败
        if (mIsBound == false)
            listener.onBind(SERVICE_BIND_FAIL, "Fail to bind gamepad service.");

        return mIsBound;
    }

    /**
     * Both lifecycle hooks are empty and keep the binding untouched across pause and resume.
     */
    public final void onPause()
    {
    }

    public final void onResume()
    {
    }

    // 连接设备
    public final void connectToDevice(String address, boolean connect)
    {
        if (mService != null)
        {
            try
            {
                // Failures are swallowed, so the caller gets no sign that the connect or
                // disconnect request did not reach the service.
                mService.connectToDevice(address, connect);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    // 获取deviceId对应手柄的设备地址
    public final String getDeviceAddress(int deviceId)
    {
        if (mService != null)
        {
            try
            {
                return mService.getDeviceAddress(deviceId);
            }
            catch (RemoteException e)
            {
            }
        }

        return null;
    }

    // 根据第几个index获取存在的手柄设备id
    public final int getDeviceId(int index)
    {
        if (mService != null)
        {
            try
            {
                // Maps a position among present gamepads to a device id; returns 0 when unbound or
                // when the call fails.
                return mService.getDeviceId(index);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return 0;
    }

    // 获取deviceId对应手柄的设备名字
    public final String getDeviceName(int deviceId)
    {
        if (mService != null)
        {
            try
            {
                return mService.getDeviceName(deviceId);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    void registerListener()
    {
        // Both are required: without a listener, events would be dropped, and without the service
        // there is nothing to register with.
        if (mListener != null && mService != null)
        {
            try
            {
                mService.registerListener(mListenerStub);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    void registerMonitor()
    {
        if (mMonitor != null && mService != null)
        {
            try
            {
                mService.registerMonitor(mMonitorStub);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    // 设置回调函数
    public final void setListener(GamepadListener listener, Handler handler)
    {
        // Unregistering first means the service never holds the shared stub twice; with a null
        // listener, registerListener skips and the stub stays unregistered.
        unregisterListener();
        mListener = listener;
        // Runnables already posted to the old Handler read mListener when they run, so they reach
        // the new listener, or are dropped if it is null.
        mHandler = handler;
        registerListener();
    }

    public final void setMonitor(GamepadMonitor monitor)
    {
        // Same unregister, swap, register order as setListener, applied to the log stub.
        unregisterMonitor();
        mMonitor = monitor;
        registerMonitor();
    }

    void unregisterListener()
    {
        // Unregistering happens even if nothing was registered; what the service does then is up
        // to the service.
        if (mService != null)
        {
            try
            {
                mService.unregisterListener(mListenerStub);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    void unregisterMonitor()
    {
        if (mService != null)
        {
            try
            {
                mService.unregisterMonitor(mMonitorStub);
            }
            catch (RemoteException e)
            {
            }
        }
    }
}
