/*
 * Holds the Intent action names for gamepad connection, key, and error events, plus the keys of
 * their extras. The disconnected, connected and connecting actions all use the same "address" key.
 * Key presses carry "key" and "action" extras, and errors carry a short message and a full stack
 * trace.
 */
package com.belrorix.gamepad;

// Intent 属性
public final class GamePadEvent
{
    public static final String EVENT_DISCONNECTED = "com.belrorix.gamepad.disconnected";
    public static final String EVENT_DISCONNECTED_ADDRESS = "address";

    public static final String EVENT_CONNECTED = "com.belrorix.gamepad.connected";
    public static final String EVENT_CONNECTED_ADDRESS = "address";

    public static final String EVENT_CONNECTING = "com.belrorix.gamepad.connecting";
    public static final String EVENT_CONNECTING_ADDRESS = "address";

    public static final String EVENT_KEYPRESS = "com.belrorix.gamepad.keypress";
    public static final String EVENT_KEYPRESS_KEY = "key";
    public static final String EVENT_KEYPRESS_ACTION = "action";

    public static final String EVENT_ERROR = "com.belrorix.gamepad.error";
    public static final String EVENT_ERROR_SHORT = "message";
    public static final String EVENT_ERROR_FULL = "stacktrace";
}
