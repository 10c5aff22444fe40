/*
 * Parcelable gamepad event that carries an event time and a device id across the binder.
 */
package com.belrorix.gamepad;

import android.os.Parcel;
import android.os.Parcelable;

class InputEvent implements Parcelable
{
    /**
     * Rebuilds each event through the Parcel constructor.
     */
    public static final Parcelable.Creator<InputEvent> CREATOR = new Parcelable.Creator<InputEvent>()
    {
        @Override
        public InputEvent createFromParcel(Parcel p)
        {
            return new InputEvent(p);
        }

        @Override
        public InputEvent[] newArray(int size)
        {
            return new InputEvent[size];
        }
    };

    final long mEventTime;
    final int mDeviceId;

    // 构造
    public InputEvent(long eventTime, int deviceId)
    {
        mEventTime = eventTime;
        mDeviceId = deviceId;
    }

    /**
     * Reads the long and then the int, the same order writeToParcel writes them; changing one side
     * without the other corrupts both fields.
     */
    InputEvent(Parcel p)
    {
        mEventTime = p.readLong();
        mDeviceId = p.readInt();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are held, so the content flags are 0.
        return 0;
    }

    public final int getDeviceId()
    {
        return mDeviceId;
    }

    public final long getEventTime()
    {
        return mEventTime;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(mEventTime);
        out.writeInt(mDeviceId);
    }
}
