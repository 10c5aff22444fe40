package com.belrorix.gamepad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pad axis change: axis ids with their values, and axis ids with their precisions. The parcel
 * holds the InputEvent fields, then the four arrays in that order.
 */
public final class MotionEvent extends InputEvent
{
    public static final Parcelable.Creator<MotionEvent> CREATOR = new Parcelable.Creator<MotionEvent>()
    {
        @Override
        public MotionEvent createFromParcel(Parcel p)
        {
            return new MotionEvent(p);
        }

        @Override
        public MotionEvent[] newArray(int size)
        {
            return new MotionEvent[size];
        }
    };

    final int[] mAxes;
    final float[] mValues;
    final int[] mPrecisionAxes;
    final float[] mPrecisions;

    public MotionEvent(long eventTime, int deviceId, int[] axes, float[] values,
            int[] precisionAxes, float[] precisions)
    {
        super(eventTime, deviceId);
        mAxes = axes;
        mValues = values;
        mPrecisionAxes = precisionAxes;
        mPrecisions = precisions;
    }

    MotionEvent(Parcel p)
    {
        super(p);
        mAxes = p.createIntArray();
        mValues = p.createFloatArray();
        mPrecisionAxes = p.createIntArray();
        mPrecisions = p.createFloatArray();
    }

    public final float getAxisValue(int axis)
    {
        for (int i = 0; i < mAxes.length; i++)
        {
            if (mAxes[i] == axis)
            {
                return mValues[i];
            }
        }
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeIntArray(mAxes);
        out.writeFloatArray(mValues);
        out.writeIntArray(mPrecisionAxes);
        out.writeFloatArray(mPrecisions);
    }
}
