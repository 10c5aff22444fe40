package com.belrorix.gamepad;

interface IGamepadMonitor {
    void onLog(int level, int deviceId, String msg);
}
