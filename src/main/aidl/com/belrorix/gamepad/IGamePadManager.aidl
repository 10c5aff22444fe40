package com.belrorix.gamepad;

import com.belrorix.gamepad.IGamepadListener;
import com.belrorix.gamepad.IGamepadMonitor;

interface IGamePadManager {
    void registerMonitor(IGamepadMonitor monitor);
    void unregisterMonitor(IGamepadMonitor monitor);
    void registerListener(IGamepadListener listener);
    void unregisterListener(IGamepadListener listener);
    int getState(int id, int state);
    int getKeyCode(int id, int keyCode);
    int getInfo(int id);
    float getAxisValue(int id, int axis);
    void connectToDevice(String address, boolean connect);
    String getDeviceAddress(int id);
    void updateState(int id, int state);
    int getDeviceId(int deviceIndex);
    String getDeviceName(int deviceId);
    int getDeviceType(int deviceId);
}
