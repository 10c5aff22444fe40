package com.belrorix.gamepad;

import com.belrorix.gamepad.IGamepadListener;
import com.belrorix.gamepad.IGamepadMonitor;

interface IGamepadService {
    void registerMonitor(IGamepadMonitor monitor);
    void unregisterMonitor(IGamepadMonitor monitor);
    void registerListener(IGamepadListener listener);
    void unregisterListener(IGamepadListener listener);
    int getState(int id, int state);
    int getKeyCode(int id, int keyCode);
    int getInfo(int id);
    float getAxisValue(int id, int axis);
    int getDeviceId(int index);
    String getDeviceName(int id);
    int getDeviceIndex(int deviceId);
}
