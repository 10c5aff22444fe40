/*
 * Stand-in for the MOGA controller SDK (com.bda.controller): what its key and state events share,
 * an event time, a controller id, a value (key code or state) and an action, parcelled in that
 * order.
 */
package com.bda.controller;

import android.os.Parcel;
import android.os.Parcelable;

abstract class ControllerEvent implements Parcelable {
    final long mEventTime;
    final int mControllerId;
    final int mValue;
    final int mAction;

    ControllerEvent(long eventTime, int controllerId, int value, int action) {
        mEventTime = eventTime;
        mControllerId = controllerId;
        mValue = value;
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
        out.writeInt(mValue);
        out.writeInt(mAction);
    }
}
