// Stand-in for the MOGA controller SDK (com.bda.controller): the listener callback that
// BTListenerManager calls, written from that caller.
package com.bda.controller;

import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

interface IControllerListener {
    void onKeyEvent(in KeyEvent event);
    void onMotionEvent(in MotionEvent event);
    void onStateEvent(in StateEvent event);
}
