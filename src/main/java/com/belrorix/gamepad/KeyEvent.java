package com.belrorix.gamepad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pad key change: an Android key code and its action (0 down, 1 up). The parcel holds the
 * InputEvent fields, then the key code and the action.
 */
public final class KeyEvent extends InputEvent
{
    public static final Parcelable.Creator<KeyEvent> CREATOR = new Parcelable.Creator<KeyEvent>()
    {
        @Override
        public KeyEvent createFromParcel(Parcel p)
        {
            return new KeyEvent(p);
        }

        @Override
        public KeyEvent[] newArray(int size)
        {
            return new KeyEvent[size];
        }
    };

    final int mKeyCode;
    final int mAction;

    public KeyEvent(long eventTime, int deviceId, int keyCode, int action)
    {
        super(eventTime, deviceId);
        mKeyCode = keyCode;
        mAction = action;
    }

    KeyEvent(Parcel p)
    {
        super(p);
        mKeyCode = p.readInt();
        mAction = p.readInt();
    }

    public final int getKeyCode()
    {
        return mKeyCode;
    }

    public final int getAction()
    {
        return mAction;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeInt(mKeyCode);
        out.writeInt(mAction);
    }
}
