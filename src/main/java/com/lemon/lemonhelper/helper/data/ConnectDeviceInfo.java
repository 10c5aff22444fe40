package com.lemon.lemonhelper.helper.data;

/**
 * One gamepad in the connect-device list: its id in the gamepad service, name, Bluetooth address
 * and state (ConnectDeviceActivity.BLUETOOTH_DISCONNECTED, _PAIRED or _CONNECTED).
 */
public class ConnectDeviceInfo {
    private int id;
    private String name;
    private String mac;
    private int state;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
