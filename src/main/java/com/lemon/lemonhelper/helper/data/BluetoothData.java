/*
 * Plain holder that pairs a Bluetooth device with an int state, set and read through getters and
 * setters with no checks.
 */
package com.lemon.lemonhelper.helper.data;

import android.bluetooth.BluetoothDevice;

public class BluetoothData {
    private BluetoothDevice bluetoothdevice;
    private int State;

    public BluetoothDevice getBluetoothdevice() {
        return bluetoothdevice;
    }

    public void setBluetoothdevice(BluetoothDevice bluetoothdevice) {
        this.bluetoothdevice = bluetoothdevice;
    }

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

}
