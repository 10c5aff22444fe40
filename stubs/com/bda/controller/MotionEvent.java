/*
 * Stand-in for the MOGA controller SDK (com.bda.controller): the motion event that
 * BTListenerManager builds for IControllerListener clients. It parcels what its constructor
 * takes, in that order: axis ids with their values, then axis ids with their precisions.
 */
package com.bda.controller;

import android.os.Parcel;
import android.os.Parcelable;

public final class MotionEvent implements Parcelable {
    public static final Parcelable.Creator<MotionEvent> CREATOR = new Parcelable.Creator<MotionEvent>() {
        @Override
        public MotionEvent createFromParcel(Parcel p) {
            return new MotionEvent(p.readLong(), p.readInt(), p.createIntArray(), p.createFloatArray(),
                    p.createIntArray(), p.createFloatArray());
        }

        @Override
        public MotionEvent[] newArray(int size) {
            return new MotionEvent[size];
        }
    };

    final long mEventTime;
    final int mControllerId;
    final int[] mAxes;
    final float[] mValues;
    final int[] mPrecisionAxes;
    final float[] mPrecisions;

    public MotionEvent(long eventTime, int controllerId, int[] axes, float[] values,
            int[] precisionAxes, float[] precisions) {
        mEventTime = eventTime;
        mControllerId = controllerId;
        mAxes = axes;
        mValues = values;
        mPrecisionAxes = precisionAxes;
        mPrecisions = precisions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mEventTime);
        out.writeInt(mControllerId);
        out.writeIntArray(mAxes);
        out.writeFloatArray(mValues);
        out.writeIntArray(mPrecisionAxes);
        out.writeFloatArray(mPrecisions);
    }
}
