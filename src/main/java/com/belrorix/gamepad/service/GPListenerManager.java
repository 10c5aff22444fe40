/*
 * Delivers key, motion and state events to remote IGamepadListener callbacks, in the same way as
 * BTListenerManager but with one input list and no key-code remapping. Each broadcast posts a
 * Runnable to the service's mHandler; the Runnable's event is timestamped when it is built, and
 * callbacks run on that handler's thread. register ignores its flags and puts a listener in both
 * the input and the state lists, and unregister removes it from both.
 */
package com.belrorix.gamepad.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.belrorix.gamepad.IGamepadListener;
import com.belrorix.gamepad.KeyEvent;
import com.belrorix.gamepad.MotionEvent;
import com.belrorix.gamepad.StateEvent;

class GPListenerManager {
    
    final GamepadService mService;
    /**
     * Receives key and motion events; every registered listener is here.
     */
    final RemoteCallbackList<IGamepadListener> mInputCallbacks = new RemoteCallbackList<IGamepadListener>();;
    /**
     * Receives state events; holds the same listeners as mInputCallbacks.
     */
    final RemoteCallbackList<IGamepadListener> mStateCallbacks = new RemoteCallbackList<IGamepadListener>();;

    public GPListenerManager( GamepadService service) {
        mService = service;
    }

    /**
     * Disables both lists; later broadcasts find no listeners.
     */
    public void kill() {
        synchronized (mInputCallbacks) {
            mInputCallbacks.kill();
        }

        synchronized (mStateCallbacks) {
            mStateCallbacks.kill();
        }
    }

    class BroadcastKeyRunnable implements Runnable {
        final KeyEvent mEvent;

        public BroadcastKeyRunnable(int id, int keyCode, int action) {
            long eventTime = SystemClock.uptimeMillis();
            // The key code is sent unchanged, unlike the remapped list in BTListenerManager.
            mEvent = new KeyEvent(eventTime, id, keyCode, action);
        }

        @Override
        public void run() {
            // Held for the whole broadcast so no other beginBroadcast on this list overlaps it.
            synchronized (mInputCallbacks) {
                // Snapshot count of live listeners; indexes run from count-1 down to 0.
                int i = mInputCallbacks.beginBroadcast();

                while (i > 0) {
                    i--;
                    try {
                        mInputCallbacks.getBroadcastItem(i).onKeyEvent(mEvent);
                    } catch (RemoteException ex) {
                        // The RemoteCallbackList will take care of removing
                        // the dead listeners.
                    }
                }
                // Ends the broadcast and releases the snapshot; skipping it makes the next
                // beginBroadcast on this list fail.
                mInputCallbacks.finishBroadcast();
            }
        }
    }

    class BroadcastMotionRunnable implements Runnable {
        final MotionEvent mEvent;
        public BroadcastMotionRunnable(int id, int[] integerAxes,
                float[] floatAxes, int[] integerPrecisions, float[] floatPrecisions) {
            mEvent = new MotionEvent(
                    SystemClock.uptimeMillis(), id, integerAxes, floatAxes, integerPrecisions, floatPrecisions);
        }

        @Override
        public void run() {
            synchronized (mInputCallbacks) {
                int i = mInputCallbacks.beginBroadcast();
                while (i > 0) {
                    i--;

                    try {
                        mInputCallbacks.getBroadcastItem(i).onMotionEvent(mEvent);
                    } catch (RemoteException ex) {
                        // The RemoteCallbackList will take care of removing
                        // the dead listeners.
                    }
                }

                mInputCallbacks.finishBroadcast();
            }

        }
    }

    class BroadcastStateRunnable implements Runnable {
        final StateEvent mEvent;

        public BroadcastStateRunnable(int id, int state, int value) {
            mEvent = new StateEvent(SystemClock.uptimeMillis(), id, state, value);
        }

        @Override
        public void run() {
            synchronized (mStateCallbacks) {
                int i = mStateCallbacks.beginBroadcast();
                while (i > 0) {
                    i--;

                    try {
                        // A listener whose process has died throws RemoteException here and is
                        // skipped; the loop goes on to the rest.
                        mStateCallbacks.getBroadcastItem(i).onStateEvent(mEvent);
                    } catch (RemoteException ex) {
                        // The RemoteCallbackList will take care of removing
                        // the dead listeners.
                    }
                }
                mStateCallbacks.finishBroadcast();
            }
        }
    }

    class NarrowcastStateRunnable implements Runnable {
        final IGamepadListener mCallback;
        final StateEvent mEvent;

        public NarrowcastStateRunnable(int id, int state, int value, IGamepadListener callback) {
            mEvent = new StateEvent(SystemClock.uptimeMillis(), id, state, value);
            mCallback = callback;
        }

        @Override
        public void run() {
            try {
                // Sent only to this callback, registered or not; failures are ignored.
                mCallback.onStateEvent(mEvent);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Needs mHandler, which GamepadService creates in onCreate; the post returns before any
     * listener is called.
     */
    public void broadcastKey(int id, int keyCode, int action) {
        mService.mHandler.post(new BroadcastKeyRunnable(id, keyCode, action));
    }

    public void broadcastMotion(int id, int[] integerAxes, float[] floatAxes,
            int[] integerPrecisions, float[] floatPrecisions) {
        mService.mHandler.post(new BroadcastMotionRunnable(
                id, integerAxes, floatAxes, integerPrecisions, floatPrecisions));
    }

    public void broadcastState(int id, int state, int value) {
        mService.mHandler.post(new BroadcastStateRunnable(id, state, value));
    }

    public void narrowcastState(int id, int state, int value, IGamepadListener callback) {
        mService.mHandler.post(new NarrowcastStateRunnable(id, state, value, callback));
    }

    /**
     * flags is not read: each call puts the listener in both lists, so it gets input and state
     * events.
     */
    public void register(IGamepadListener callback, int flags) {
        synchronized (mInputCallbacks) {
            mInputCallbacks.register(callback);
        }
        
        synchronized (mStateCallbacks) {
            mStateCallbacks.register(callback);
        }
    }


    /**
     * flags is not read; the listener is removed from both lists.
     */
    public void unregister(IGamepadListener callback, int flags) {
        synchronized (mInputCallbacks) {
            mInputCallbacks.unregister(callback);
        }

        synchronized (mStateCallbacks) {
            mStateCallbacks.unregister(callback);
        }
    }
}
