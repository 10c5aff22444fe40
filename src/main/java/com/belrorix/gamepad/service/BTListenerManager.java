/*
 * Delivers controller key, motion and state events to remote IControllerListener callbacks kept in
 * three RemoteCallbackLists. Each broadcast method builds a Runnable, which stamps its event with
 * SystemClock.uptimeMillis when it is constructed. The Runnable is posted to the service's
 * mHandler, so callbacks run on that handler's thread while the caller returns at once. Key and
 * motion events go to both input lists, with key codes remapped for the first; state events go to
 * the state list; narrowcastState reaches one given callback. Every registration also enters the
 * state list, and the flags decide membership in an input list.
 */
package com.belrorix.gamepad.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.bda.controller.IControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

class BTListenerManager {

    final GamepadService mService;
    /**
     * Listeners added by register with flags 5; they receive key events with codes 99 and 100
     * shifted down by one.
     */
    final RemoteCallbackList<IControllerListener> mInputCallbacks = new RemoteCallbackList<IControllerListener>();;
    /**
     * Listeners added by register2 with flags 5; they receive key events with the codes unchanged.
     */
    final RemoteCallbackList<IControllerListener> mInputCallbacks2 = new RemoteCallbackList<IControllerListener>();;
    /**
     * Every listener passed to register or register2 lands here, whatever its flags, so it always
     * receives state events.
     */
    final RemoteCallbackList<IControllerListener> mStateCallbacks = new RemoteCallbackList<IControllerListener>();;
    
    public BTListenerManager( GamepadService service) {
        mService = service;
    }

    /**
     * Disables all three lists and drops their listeners; the two input locks are taken in the
     * same nested order as in unregister.
     */
    public void kill() {
        synchronized (mInputCallbacks) {
            mInputCallbacks.kill();
            synchronized (mInputCallbacks2) {
                mInputCallbacks2.kill();
            }
        }

        synchronized (mStateCallbacks) {
            mStateCallbacks.kill();
        }
    }

    class BroadcastKeyRunnable implements Runnable {

        final KeyEvent mRawEvent;
        final KeyEvent mMappedEvent;

        public BroadcastKeyRunnable(int id, int keyCode, int action) {
            long eventTime = SystemClock.uptimeMillis();

            // Built unconditionally so mInputCallbacks2 always gets the code the device reported.
            mRawEvent = new KeyEvent(eventTime, id, keyCode, action);

            // Listeners in mInputCallbacks get remapped key codes,
            // listeners in mInputCallbacks2 get the raw ones.
            switch (keyCode) {
                // Example: keyCode 99 becomes 98 and 100 becomes 99 for mInputCallbacks; 98 itself
                // passes through unchanged, so a mapped 98 can come from either a raw 98 or a raw
                // 99.
                case 99:
                    mMappedEvent = new KeyEvent(eventTime, id, 98, action);
                    break;
                case 100:
                    mMappedEvent = new KeyEvent(eventTime, id, 99, action);
                    break;
                default:
                    // Other codes share the raw event object, so both lists receive the same
                    // instance.
                    mMappedEvent = mRawEvent;
                    break;
            }
        }

        @Override
        public void run() {
            // The lock keeps another thread from starting a broadcast on the same list while this
            // one is open, which RemoteCallbackList does not allow.
            synchronized (mInputCallbacks) {
                // beginBroadcast returns the number of live callbacks at this moment; the loop
                // walks indexes from count-1 down to 0, and a count of 0 skips the loop.
                int i = mInputCallbacks.beginBroadcast();

                while (i > 0) {
                    i--;

                    try {
                        mInputCallbacks.getBroadcastItem(i).onKeyEvent(mMappedEvent);
                    } catch (RemoteException ex) {
                        // The RemoteCallbackList will take care of removing
                        // the dead listeners.
                    }
                }

                // Must run after every beginBroadcast, even with zero listeners, or the next
                // beginBroadcast on this list fails.
                mInputCallbacks.finishBroadcast();
            }
            
            // Runs only after the first list has finished, so raw-code listeners are called after
            // remapped-code listeners for the same event.
            synchronized (mInputCallbacks2) {
                int i = mInputCallbacks2.beginBroadcast();

                while (i > 0) {
                    i--;

                    try {
                        mInputCallbacks2.getBroadcastItem(i).onKeyEvent(mRawEvent);
                    } catch (RemoteException ex) {
                        // The RemoteCallbackList will take care of removing
                        // the dead listeners.
                    }
                }

                mInputCallbacks2.finishBroadcast();
            }
        }
    }

    class BroadcastMotionRunnable implements Runnable {

        final MotionEvent mEvent;

        public BroadcastMotionRunnable(int id, int[] integerAxes, float[] floatAxes,
                int[] integerPrecisions, float[] floatPrecisions) {
            // The axis arrays go into MotionEvent as given; one event object is sent to both input
            // lists, since motion needs no remapping.
            mEvent = new MotionEvent(SystemClock.uptimeMillis(), id, integerAxes, floatAxes,
                    integerPrecisions, floatPrecisions);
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
            
            synchronized (mInputCallbacks2) {
                int i = mInputCallbacks2.beginBroadcast();

                while (i > 0) {
                    i--;

                    try {
                        mInputCallbacks2.getBroadcastItem(i).onMotionEvent(mEvent);
                    } catch (RemoteException ex) {
                        // The RemoteCallbackList will take care of removing
                        // the dead listeners.
                    }
                }

                mInputCallbacks2.finishBroadcast();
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
            // State events use only mStateCallbacks, which holds every listener registered through
            // either register method.
            synchronized (mStateCallbacks) {
                int i = mStateCallbacks.beginBroadcast();

                while (i > 0) {
                    i--;

                    try {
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

        final IControllerListener mCallback;
        final StateEvent mEvent;

        public NarrowcastStateRunnable(int id, int state, int value, IControllerListener callback) {
            mEvent = new StateEvent(SystemClock.uptimeMillis(), id, state, value);
            mCallback = callback;
        }

        @Override
        public void run() {
            try {
                // Calls the single callback directly, not through a list, so it need not be
                // registered; a RemoteException is dropped and nothing is removed.
                mCallback.onStateEvent(mEvent);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Requires GamepadService.onCreate to have run, since mHandler is assigned there; the event
     * time is taken here, before posting.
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

    public void narrowcastState(int id, int state, int value, IControllerListener callback) {
        mService.mHandler.post(new NarrowcastStateRunnable(id, state, value, callback));
    }

    /**
     * Always adds the callback to mStateCallbacks. Flags 5 also adds it to mInputCallbacks, flags
     * 6 removes it from mInputCallbacks while keeping state delivery, and any other value leaves
     * input membership alone. Example: register(cb, 5) then register(cb, 6) leaves cb receiving
     * only state events.
     */
    public void register(IControllerListener callback, int flags) {
        synchronized (mStateCallbacks) {
            mStateCallbacks.register(callback);
            switch (flags) {
                case 5:
                    synchronized (mInputCallbacks) {
                        mInputCallbacks.register(callback);
                    }
                    break;
                case 6:
                    synchronized (mInputCallbacks) {
                        mInputCallbacks.unregister(callback);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same as register, but flags 5 and 6 act on mInputCallbacks2, the raw-code list.
     */
    public void register2(IControllerListener callback, int flags) {
        synchronized (mStateCallbacks) {
            mStateCallbacks.register(callback);
            switch (flags) {
                case 5:
                    synchronized (mInputCallbacks2) {
                        mInputCallbacks2.register(callback);
                    }
                    break;
                case 6:
                    synchronized (mInputCallbacks2) {
                        mInputCallbacks2.unregister(callback);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ignores flags and removes the callback from all three lists; a list that does not hold the
     * callback is left unchanged.
     */
    public void unregister(IControllerListener callback, int flags) {
        synchronized (mInputCallbacks) {
            mInputCallbacks.unregister(callback);
            synchronized (mInputCallbacks2) {
                mInputCallbacks2.unregister(callback);
            }
        }

        synchronized (mStateCallbacks) {
            mStateCallbacks.unregister(callback);
        }
    }
}
