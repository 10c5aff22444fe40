package com.belrorix.gamepad.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Wraps a BluetoothDevice and reaches its hidden channel socket and bond calls by reflection. A
 * failure inside such a call comes out as InvocationTargetException.
 */
public class ImprovedBluetoothDevice {

    public final BluetoothDevice mDevice;

    public ImprovedBluetoothDevice(BluetoothDevice device) {
        mDevice = device;
    }

    private Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        return BluetoothDevice.class.getMethod(name, types).invoke(mDevice, args);
    }

    public String getName() {
        return mDevice.getName();
    }

    public BluetoothSocket createRfcommSocket(int channel) throws Exception {
        return (BluetoothSocket) invoke("createRfcommSocket", new Class<?>[] {int.class}, channel);
    }

    public BluetoothSocket createInsecureRfcommSocket(int channel) throws Exception {
        return (BluetoothSocket) invoke("createInsecureRfcommSocket", new Class<?>[] {int.class}, channel);
    }

    public BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return mDevice.createRfcommSocketToServiceRecord(uuid);
    }

    public boolean createBond() throws Exception {
        return (Boolean) invoke("createBond", new Class<?>[0]);
    }
}
