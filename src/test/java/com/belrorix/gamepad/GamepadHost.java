package com.belrorix.gamepad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.belrorix.gamepad.service.GamepadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the gamepad service under Robolectric: the service built and its binders
 * handed to bindService, Bluetooth on, and stand-in pads from Robolectric's Bluetooth shadows.
 */
public class GamepadHost
{
    /** Builds the service and hands its binders to bindService, also to the bindings made before it was there (the Application's). */
    public static GamepadService bindService()
    {
        Application app = RuntimeEnvironment.getApplication();
        GamepadService service = Robolectric.buildService(GamepadService.class).create().get();
        ComponentName name = new ComponentName(app, GamepadService.class);
        IBinder manager = null;
        for (String action : new String[] { "com.bda.controller.IControllerService", "com.belrorix.gamepad.IGamePadManager" })
        {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            manager = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, manager);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
            connection.onServiceConnected(name, manager);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return service;
    }

    /** A bonded stand-in pad under the name. */
    public static BluetoothDevice pad(String address, String name)
    {
        BluetoothDevice pad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(pad).setName(name);
        shadowOf(pad).setBondState(BluetoothDevice.BOND_BONDED);
        return pad;
    }

    /** The socket the service's driver opened for the connected pad: its input is fed the pad's bytes. */
    public static BluetoothSocket socket(GamepadService service, String address)
    {
        Map<String, ?> known = ReflectionHelpers.getField(service.mDeviceManager, "mKnownDevices");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(known.get(address), "mDriver"), "mSocket");
    }

    /** Runs the main looper while the service's threads work, until done; fails after 5 s. */
    public static void await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
