/*
 * Keeps two lists of remote log listeners, one per monitor interface, and sends each log line to
 * every listener in both lists. broadcast posts a BroadcastLogRunnable to the service's handler,
 * so delivery runs on the handler's thread, not the caller's. The runnable, register, unregister
 * and kill all lock the list object itself. Membership changes therefore never interleave with a
 * broadcast over the same list.
 */
package com.belrorix.gamepad.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.bda.controller.IControllerMonitor;
import com.belrorix.gamepad.IGamepadMonitor;

class MonitorManager {
    final GamepadService mService;
    /**
     * RemoteCallbackList drops entries whose remote process has died, so neither list needs manual
     * pruning.
     */
    final RemoteCallbackList<IControllerMonitor> mMogaCallbacks = new RemoteCallbackList<>();
    final RemoteCallbackList<IGamepadMonitor> mGPCallbacks = new RemoteCallbackList<>();

    public MonitorManager(GamepadService service) {
        mService = service;
    }

    /**
     * A null line is dropped before anything is posted, so the runnable never sends a null
     * message.
     */
    public void broadcast(int tag, int level, String logLine) {
        if (logLine != null) mService.mHandler.post(new BroadcastLogRunnable(tag, level, logLine));
    }

    /**
     * Once killed, a RemoteCallbackList rejects later registrations, so register returns false
     * from then on.
     */
    public void kill() {
        synchronized (mMogaCallbacks) {
            mMogaCallbacks.kill();
        }
        synchronized (mGPCallbacks) {
            mGPCallbacks.kill();
        }
    }

    /**
     * Returns false for a null callback, and false when the list has already been killed.
     */
    public boolean register(IControllerMonitor callback, int version) {
        if (callback != null) {
            synchronized (mMogaCallbacks) {
                return mMogaCallbacks.register(callback);
            }
        }
        return false;
    }

    public void unregister(IControllerMonitor callback, int version) {
        if (callback != null) {
            synchronized (mMogaCallbacks) {
                mMogaCallbacks.unregister(callback);
            }
        }
    }

    public boolean register(IGamepadMonitor callback, int version) {
        if (callback != null) {
            synchronized (mGPCallbacks) {
                return mGPCallbacks.register(callback);
            }
        }
        return false;
    }

    public void unregister(IGamepadMonitor callback, int version) {
        if (callback != null) {
            synchronized (mGPCallbacks) {
                mGPCallbacks.unregister(callback);
            }
        }
    }

    /**
     * Copies the arguments at post time, so the handler later delivers the same values the caller
     * passed.
     */
    class BroadcastLogRunnable implements Runnable {
        final int mTag;
        final int mLevel;
        final String mLogLine;

        public BroadcastLogRunnable(int tag, int level, String logLine) {
            mTag = tag;
            mLevel = level;
            mLogLine = logLine;
        }

        @Override
        public void run() {
            int i;
            synchronized (mMogaCallbacks) {
                // beginBroadcast snapshots the current listeners and returns their count. The loop
                // walks the indices downward, so with 3 listeners it visits 2, 1, then 0.
                i = mMogaCallbacks.beginBroadcast();
                while (i > 0) {
                    i--;
                    try {
                        mMogaCallbacks.getBroadcastItem(i).onLog(mTag, mLevel, mLogLine);
                    } catch (RemoteException ex) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                    }
                }
                // Each beginBroadcast must be matched by finishBroadcast before the next broadcast
                // starts. Holding the lock keeps a second run from starting in between.
                mMogaCallbacks.finishBroadcast();
            }
            // The second list is sent only after the first lock is released, so each list is
            // blocked only for its own loop.
            synchronized (mGPCallbacks) {
                i = mGPCallbacks.beginBroadcast();
                while (i > 0) {
                    i--;
                    try {
                        mGPCallbacks.getBroadcastItem(i).onLog(mTag, mLevel, mLogLine);
                    } catch (RemoteException ex) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                    }
                }
                mGPCallbacks.finishBroadcast();
            }
        }

    }

}
