/*
 * Stand-in for the MOGA controller SDK (com.bda.controller): the key event that BTListenerManager
 * builds for IControllerListener clients. It parcels what its constructor takes, in that order.
 */
package com.bda.controller;

import android.os.Parcel;
import android.os.Parcelable;

public final class KeyEvent implements Parcelable {
    public static final Parcelable.Creator<KeyEvent> CREATOR = new Parcelable.Creator<KeyEvent>() {
        @Override
        public KeyEvent createFromParcel(Parcel p) {
            return new KeyEvent(p.readLong(), p.readInt(), p.readInt(), p.readInt());
        }

        @Override
        public KeyEvent[] newArray(int size) {
            return new KeyEvent[size];
        }
    };

    final long mEventTime;
    final int mControllerId;
    final int mKeyCode;
    final int mAction;

    public KeyEvent(long eventTime, int controllerId, int keyCode, int action) {
        mEventTime = eventTime;
        mControllerId = controllerId;
        mKeyCode = keyCode;
        mAction = action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mEventTime);
        out.writeInt(mControllerId);
        out.writeInt(mKeyCode);
        out.writeInt(mAction);
    }
}
