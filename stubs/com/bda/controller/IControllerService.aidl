// Stand-in for the MOGA controller SDK (com.bda.controller): the service interface, with the
// methods that MogaController implements, written from that implementation.
package com.bda.controller;

import com.bda.controller.IControllerListener;
import com.bda.controller.IControllerMonitor;

interface IControllerService {
    void registerMonitor(IControllerMonitor monitor, int flags);
    void unregisterMonitor(IControllerMonitor monitor, int flags);
    void sendMessage(int which, int data);
    void registerListener2(IControllerListener listener, int flag);
    void registerListener(IControllerListener listener, int flag);
    void unregisterListener(IControllerListener listener, int flag);
    void disallowNewConnections();
    void allowNewConnections();
    boolean isAllowingNewConnections();
    int getState(int id, int state);
    int getKeyCode2(int id, int keyCode);
    int getKeyCode(int id, int keyCode);
    int getInfo(int infoId);
    float getAxisValue(int id, int axis);
}
