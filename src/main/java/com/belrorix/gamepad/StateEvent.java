package com.belrorix.gamepad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pad state change. State 1 is the connection, whose action is 1 when connected and 0 when
 * disconnected. The parcel holds the InputEvent fields, then the state and the action.
 */
public final class StateEvent extends InputEvent
{
    public static final Parcelable.Creator<StateEvent> CREATOR = new Parcelable.Creator<StateEvent>()
    {
        @Override
        public StateEvent createFromParcel(Parcel p)
        {
            return new StateEvent(p);
        }

        @Override
        public StateEvent[] newArray(int size)
        {
            return new StateEvent[size];
        }
    };

    final int mState;
    final int mAction;

    public StateEvent(long eventTime, int deviceId, int state, int action)
    {
        super(eventTime, deviceId);
        mState = state;
        mAction = action;
    }

    StateEvent(Parcel p)
    {
        super(p);
        mState = p.readInt();
        mAction = p.readInt();
    }

    public final int getState()
    {
        return mState;
    }

    public final int getAction()
    {
        return mAction;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeInt(mState);
        out.writeInt(mAction);
    }
}
