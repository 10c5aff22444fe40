package com.belrorix.gamepad;

import com.belrorix.gamepad.KeyEvent;
import com.belrorix.gamepad.MotionEvent;
import com.belrorix.gamepad.StateEvent;

interface IGamepadListener {
    void onKeyEvent(in KeyEvent event);
    void onMotionEvent(in MotionEvent event);
    void onStateEvent(in StateEvent event);
}
