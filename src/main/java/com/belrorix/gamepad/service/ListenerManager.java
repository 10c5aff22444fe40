/*
 * Single entry point for listener handling that pairs a BTListenerManager for IControllerListener
 * callbacks with a GPListenerManager for IGamepadListener callbacks. Registration and narrowcast
 * calls are overloaded, so the compile-time listener type chooses the manager, while each
 * broadcast goes to both managers.
 */
package com.belrorix.gamepad.service;

import com.bda.controller.IControllerListener;
import com.belrorix.gamepad.IGamepadListener;

public class ListenerManager {
    
    final GamepadService mService;
    final BTListenerManager mMogaListener;
    final GPListenerManager mGPListener;
    
    public ListenerManager( GamepadService service) {
        mService = service;
        
        // Both managers share the service and its mHandler.
        mMogaListener = new BTListenerManager( service);
        mGPListener = new GPListenerManager(service);
    }

    public void kill() {
        mMogaListener.kill();
        mGPListener.kill();
    }

    /**
     * Flags 5 and 6 add the listener to or remove it from the remapped-key input list; see
     * BTListenerManager.register.
     */
    public void register(IControllerListener callback, int flags) {
        mMogaListener.register(callback, flags);
    }
    public void register2(IControllerListener callback, int flags) {
        // Same flags, applied to the raw-key input list.
        mMogaListener.register2(callback, flags);
    }

    public void unregister(IControllerListener callback, int flags) {
        mMogaListener.unregister(callback, flags);
    }

    public void narrowcastState(int id, int state, int value, IControllerListener callback) {
        mMogaListener.narrowcastState(id, state, value, callback);
    }
    
    public void register(IGamepadListener callback, int flags) {
        mGPListener.register(callback, flags);
    }


    public void unregister(IGamepadListener callback, int flags) {
        mGPListener.unregister(callback, flags);
    }


    public void narrowcastState(int id, int state, int value, IGamepadListener callback) {
        mGPListener.narrowcastState(id, state, value, callback);
    }

    public void broadcastKey(int id, int keyCode, int action) {
        // Each manager builds its own event and takes its own timestamp, so the two copies may
        // differ slightly; both are queued on mHandler in this order.
        mMogaListener.broadcastKey(id, keyCode, action);
        mGPListener.broadcastKey(id, keyCode, action);
    }

    public void broadcastMotion(int id, int[] integerAxes, float[] floatAxes,
            int[] integerPrecisions, float[] floatPrecisions) {
        mMogaListener.broadcastMotion(
                id, integerAxes, floatAxes, integerPrecisions, floatPrecisions);
        mGPListener.broadcastMotion(
                id, integerAxes, floatAxes, integerPrecisions, floatPrecisions);
    }

    public void broadcastState(int id, int state, int value) {
        mMogaListener.broadcastState(id, state, value);
        mGPListener.broadcastState(id, state, value);
    }

}
