/*
 * Stand-in for the MOGA controller SDK (com.bda.controller): the key event that BTListenerManager
 * builds for IControllerListener clients. It parcels what its constructor takes, in that order.
 */
package com.bda.controller;

import android.os.Parcel;
import android.os.Parcelable;

public final class KeyEvent extends ControllerEvent {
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

    public KeyEvent(long eventTime, int controllerId, int keyCode, int action) {
        super(eventTime, controllerId, keyCode, action);
    }
}
