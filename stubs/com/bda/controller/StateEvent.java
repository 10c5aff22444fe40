/*
 * Stand-in for the MOGA controller SDK (com.bda.controller): the state event that BTListenerManager
 * builds for IControllerListener clients. It parcels what its constructor takes, in that order.
 */
package com.bda.controller;

import android.os.Parcel;
import android.os.Parcelable;

public final class StateEvent extends ControllerEvent {
    public static final Parcelable.Creator<StateEvent> CREATOR = new Parcelable.Creator<StateEvent>() {
        @Override
        public StateEvent createFromParcel(Parcel p) {
            return new StateEvent(p.readLong(), p.readInt(), p.readInt(), p.readInt());
        }

        @Override
        public StateEvent[] newArray(int size) {
            return new StateEvent[size];
        }
    };

    public StateEvent(long eventTime, int controllerId, int state, int action) {
        super(eventTime, controllerId, state, action);
    }
}
