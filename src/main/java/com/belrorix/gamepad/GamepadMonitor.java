/*
 * Callback interface that receives the service's log lines, with level and device id.
 */
package com.belrorix.gamepad;

// 接收手柄日志接口
public interface GamepadMonitor
{
    public abstract void onLog(int level, int id, String data); // 手柄日志
}
