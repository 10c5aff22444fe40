/*
 * Callback that receives the manager's bind result codes with a text message.
 */
package com.belrorix.gamepad;

 // 绑定服务监听器
public interface GamepadServiceListener
{
    public abstract void onBind(int code, String msg);
}
