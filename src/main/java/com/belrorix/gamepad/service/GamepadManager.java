/*
 * Serves IGamePadManager calls by forwarding each one to the owning GamepadService. Listener and
 * monitor calls go to mListenerManager and mMonitorManager with flag 0, after a null check. Device
 * queries, connection requests and state updates go to mDeviceManager with the arguments
 * unchanged, running on the calling binder thread.
 */
package com.belrorix.gamepad.service;

import android.os.RemoteException;

import com.belrorix.gamepad.IGamePadManager;
import com.belrorix.gamepad.IGamepadListener;
import com.belrorix.gamepad.IGamepadMonitor;

/**
 * Binder for the action "com.belrorix.gamepad.IGamePadManager". It has the same listener and
 * monitor calls as GamepadController, plus connection and device queries.
 */
class GamepadManager extends IGamePadManager.Stub {

    /**
     * Set once by the constructor; every method reads the managers through it.
     */
    GamepadService mService = null;

    GamepadManager(GamepadService service) {
        mService = service;
    }

    @Override
    public void registerMonitor(IGamepadMonitor monitor) throws RemoteException {
        if (monitor != null) {
            // Null monitors are dropped silently; flag 0 is passed as-is.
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
            // Goes to GPListenerManager, where the flag is not read and the listener joins both
            // the input and state lists.
            mService.mListenerManager.register(listener, 0/*flag*/);
        }
    }

    @Override
    public void unregisterListener(IGamepadListener listener) throws RemoteException {
        if (listener != null) {
            // Removes the listener from both GPListenerManager lists; a listener that was never
            // registered leaves them unchanged.
            mService.mListenerManager.unregister(listener, 0/*flag*/);
        }
    }

    @Override
    public int getState(int id, int state) throws RemoteException {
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
        return mService.mDeviceManager.getAxisValue(id, axis);
    }

    @Override
    public void connectToDevice(String address, boolean connect) throws RemoteException {
        // The address and the connect flag go to DeviceManager unchanged.
        mService.mDeviceManager.connectToDevice(address, connect);
    }

    @Override
    public String getDeviceAddress(int id) throws RemoteException {
        // The address comes from DeviceManager.getDeviceAddress for the given id.
        return mService.mDeviceManager.getDeviceAddress(id);
    }

    @Override
    public void updateState(int id, int state) throws RemoteException {
        // Forwards the new state for the device id to DeviceManager.
        mService.mDeviceManager.updateState(id, state);
    }

    @Override
    public int getDeviceId(int deviceIndex) throws RemoteException {
        // Translates a device index into a device id through DeviceManager; the other device
        // queries take that id.
        return mService.mDeviceManager.getDeviceId( deviceIndex);
    }

    @Override
    public String getDeviceName(int deviceId) throws RemoteException {
        return mService.mDeviceManager.getDeviceName( deviceId);
    }

    @Override
    public int getDeviceType(int deviceId) throws RemoteException {
        return mService.mDeviceManager.getDeviceType( deviceId);
    }
}
