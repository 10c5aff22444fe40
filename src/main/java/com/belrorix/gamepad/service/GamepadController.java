/*
 * Serves IGamepadService calls by forwarding them to the owning service's managers. Listener and
 * monitor registration is skipped for a null argument and passes flag 0, while per-device queries
 * go to DeviceManager.
 */
package com.belrorix.gamepad.service;

import android.os.RemoteException;

import com.belrorix.gamepad.IGamepadListener;
import com.belrorix.gamepad.IGamepadMonitor;
import com.belrorix.gamepad.IGamepadService;

/**
 * Binder returned for the action "com.belrorix.gamepad.IGamePadService". Calls arrive on binder
 * threads, which is why the listener managers lock their lists.
 */
public class GamepadController extends IGamepadService.Stub {
    
    /**
     * Gives access to mListenerManager, mMonitorManager and mDeviceManager.
     */
    final GamepadService mService;
    
    GamepadController(GamepadService service) {
        mService = service;
    }
    
    @Override
    public void registerMonitor(IGamepadMonitor monitor) throws RemoteException {
        
        // A null monitor is ignored, with no error returned to the caller.
        if (monitor != null) {
            mService.mMonitorManager.register(monitor, 0);
        }
    }

    @Override
    public void unregisterMonitor(IGamepadMonitor monitor) throws RemoteException {
        if (monitor != null) {
            mService.mMonitorManager.unregister(monitor, 0);
        }
    }

    @Override
    public void registerListener(IGamepadListener listener) throws RemoteException {
        if (listener != null) {
            // The IGamepadListener overload routes to GPListenerManager, which ignores flags, so
            // the listener gets both input and state events.
            mService.mListenerManager.register(listener, 0/*flag*/);
        }
    }

    @Override
    public void unregisterListener(IGamepadListener listener) throws RemoteException {
        if (listener != null) {
            // Removes the listener from both GPListenerManager lists.
            mService.mListenerManager.unregister(listener, 0/*flag*/);
        }
    }

    @Override
    public int getState(int id, int state) throws RemoteException {
        // The id is passed on as given, unlike MogaController, which always queries device 1.
        return mService.mDeviceManager.getState(id, state);
    }

    @Override
    public int getKeyCode(int id, int keyCode) throws RemoteException {
        return mService.mDeviceManager.getKeyCode(id, keyCode);
    }

    @Override
    public int getInfo(int id) throws RemoteException {
        return mService.mDeviceManager.getInfo(id);
    }

    @Override
    public float getAxisValue(int id, int axis) throws RemoteException {
        return mService.mDeviceManager.getAxisValue( id, axis);
    }

    @Override
    public int  getDeviceId(int index) throws RemoteException {
        return 0;
    }

    @Override
    public String getDeviceName(int id) throws RemoteException {
        return null;
    }

    @Override
    public int getDeviceIndex(int deviceId) throws RemoteException {
        return 0;
    }

}
