package com.belrorix.gamepad;

 // 接收手柄事件接口
public interface GamepadListener
{
    // 自定义手柄按键事件
    public abstract void onKeyEvent(KeyEvent event);

    // 自定义手柄轴事件 
    public abstract void onMotionEvent(MotionEvent event);

    // 自定义手柄状态事件
    public abstract void onStateEvent(StateEvent event);
}
