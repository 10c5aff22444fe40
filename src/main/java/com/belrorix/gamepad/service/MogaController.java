/*
 * Serves the IControllerService interface by forwarding calls to the owning GamepadService.
 * Listener calls pass their flag on to ListenerManager: registerListener uses the remapped-key
 * list and registerListener2 the raw-key list. State, key and axis queries ignore the caller's id
 * and ask DeviceManager about device 1. getKeyCode undoes the key-code remapping so its answers
 * match the codes those listeners see.
 */
package com.belrorix.gamepad.service;

import android.os.RemoteException;

import com.bda.controller.IControllerListener;
import com.bda.controller.IControllerMonitor;
import com.bda.controller.IControllerService;

class MogaController extends IControllerService.Stub {
    
    GamepadService mService = null;

    MogaController( GamepadService service) {
        mService = service;
    }

    @Override
    public void registerMonitor(IControllerMonitor monitor, int flags)
            throws RemoteException {
        if( monitor != null) {
            // Monitor flags are passed on unchanged, unlike the other binders, which always send
            // 0.
            mService.mMonitorManager.register(monitor, flags);
        }
    }

    @Override
    public void unregisterMonitor(IControllerMonitor monitor, int flags)
            throws RemoteException {
        if( monitor != null) {
            mService.mMonitorManager.unregister(monitor, flags);
        }
    }

    @Override
    public void sendMessage(int which, int data) throws RemoteException {
        // Both arguments are ignored; each call sends DeviceManager.updateState(1, 1).
        mService.mDeviceManager.updateState( 1, 1);
    }

    @Override
    public void registerListener2(IControllerListener listener, int flag)
            throws RemoteException {
        if( listener != null) {
            // Flag 5 adds the listener to the raw-key input list and 6 removes it; state events
            // are delivered in either case.
            mService.mListenerManager.register2(listener, flag);
        }
    }

    @Override
    public void registerListener(IControllerListener listener, int flag)
            throws RemoteException {
        if( listener != null) {
            // Flag 5 adds it to the remapped-key list, where key codes 99 and 100 arrive as 98 and
            // 99.
            mService.mListenerManager.register(listener, flag);
        }
    }

    @Override
    public void unregisterListener(IControllerListener listener, int flag)
            throws RemoteException {
        if( listener != null) {
            // The flag is not read; the listener leaves every list.
            mService.mListenerManager.unregister(listener, flag);
        }
    }

    @Override
    public void disallowNewConnections() throws RemoteException {

    }

    @Override
    public void allowNewConnections() throws RemoteException {

    }

    @Override
    public boolean isAllowingNewConnections() throws RemoteException {
        return false;
    }

    @Override
    public int getState(int id, int state) throws RemoteException {
        // The id argument is not used; the state always comes from device 1.
        return mService.mDeviceManager.getState( 1, state);
    }

    @Override
    public int getKeyCode2(int id, int keyCode) throws RemoteException {
        // No remapping, matching listeners from registerListener2.
        return mService.mDeviceManager.getKeyCode( 1, keyCode);
    }

    @Override
    public int getKeyCode(int id, int keyCode) throws RemoteException {
        // Reverse of the key code remapping applied to broadcast key events.
        int button = 0;
        // Example: a query for 98 reads device code 99 and one for 99 reads 100, so a
        // remapped-list listener can look up the codes it was sent; other codes, including 100,
        // are read unchanged.
        switch (keyCode) {
            case 98:
                button = mService.mDeviceManager.getKeyCode( 1, 99);
                
                break;
            case 99:
                button = mService.mDeviceManager.getKeyCode( 1, 100);
                break;
            default:
                button = mService.mDeviceManager.getKeyCode( 1, keyCode);
                break;
        }

        return button;
    }

    @Override
    public int getInfo(int infoId) throws RemoteException {
        // infoId is passed on as given, not replaced by 1.
        return mService.mDeviceManager.getInfo( infoId);
    }

    @Override
    public float getAxisValue(int id, int axis) throws RemoteException {
        // Axis values always come from device 1.
        return mService.mDeviceManager.getAxisValue( 1, axis);
    }
}
