/*
 * setUp builds and binds the service through GamepadHost and creates a bonded pad with no name. It
 * initialises GamePadManager, collecting its bind result codes in bound and every key, motion and
 * state callback as a text in got. Tests rename the pad and connect it, then feed bytes into the
 * socket its driver opened. They wait with await for the expected texts, manager values or
 * broadcast extras. The lists are copy-on-write because the service's threads append to them while
 * the test thread reads.
 */
package com.belrorix.gamepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belrorix.gamepad.GamepadHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.bda.controller.IControllerListener;
import com.bda.controller.IControllerService;
import com.belrorix.gamepad.service.GamepadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The gamepad service as the app joins it; Robolectric's Bluetooth shadows stand in for the pad. */
@RunWith(RobolectricTestRunner.class)
public class GamepadServiceTest
{
    /**
     * The address of setUp's pad, used by connect and most assertions.
     */
    static final String ADDR = "00:11:22:33:44:55";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Texts such as "key 19 0" or "state 1 1", built by the listener in setUp.
     */
    final List<String> got = new CopyOnWriteArrayList<>();
    /**
     * Result codes passed to init's callback, in the order they arrive.
     */
    final List<Integer> bound = new CopyOnWriteArrayList<>();
    GamepadService service;
    BluetoothDevice pad;
    BluetoothSocket socket;
    GamePadManager manager;

    @Before
    public void setUp()
    {
        service = GamepadHost.bindService();
        pad = GamepadHost.pad(ADDR, null);

        manager = GamePadManager.getInstance(app);
        manager.init((code, msg) -> bound.add(code));
        // Idling the main looper lets the bind callback run before the listener is set.
        shadowOf(Looper.getMainLooper()).idle();
        manager.setListener(new GamepadListener()
        {
            public void onKeyEvent(KeyEvent e) { got.add("key " + e.getKeyCode() + " " + e.getAction()); }
            public void onMotionEvent(MotionEvent e) { got.add("motion x=" + e.getAxisValue(0) + " y=" + e.getAxisValue(1)); }
            public void onStateEvent(StateEvent e) { got.add("state " + e.getState() + " " + e.getAction()); }
        }, null);
    }

    /** What a MOGA key event parcels after its time and id: "keyCode action". */
    static String tail(Parcelable e)
    {
        Parcel p = Parcel.obtain();
        e.writeToParcel(p, 0);
        // The two ints read here must come in the order the event writes them in writeToParcel.
        p.setDataPosition(12);
        String s = p.readInt() + " " + p.readInt();
        // Returns the parcel to the pool once its two values are read.
        p.recycle();
        return s;
    }

    String extra(String action, String key)
    {
        // The first broadcast with the action decides; null means none was sent yet, which keeps
        // an await polling.
        for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) // the service's threads add to it
            if (action.equals(i.getAction()))
                return i.getStringExtra(key);
        return null;
    }

    /** Connects the pad under the given name and returns what feeds the socket its driver opened. */
    OutputStream connect(String name) throws Exception
    {
        shadowOf(pad).setName(name);
        // true connects; the tests pass false to disconnect.
        manager.connectToDevice(ADDR, true);
        // The socket is looked up only after this wait, because it is read from the driver of the
        // service's known device for the address.
        await(() -> manager.getInfo(1) == 1);
        socket = GamepadHost.socket(service, ADDR);
        // Bytes written to the feeder become what the driver reads from the socket's input.
        return shadowOf(socket).getInputStreamFeeder();
    }

    @Test
    public void lemonJoysInputReachesTheApp() throws Exception
    {
        // setUp's init bound exactly once and reported success.
        assertEquals(Collections.singletonList(GamePadManager.SERVICE_BIND_SUCCESS), bound);
        OutputStream in = connect("Lemon Joys");
        int id = manager.getDeviceId(0);
        assertEquals("Lemon Joys", manager.getDeviceName(id));
        assertEquals(ADDR, manager.getDeviceAddress(id));
        // Waits for both the state callback and the connected broadcast before checking the
        // connecting broadcast.
        await(() -> got.contains("state 1 1") && extra("com.belrorix.gamepad.connected", "address") != null);
        assertEquals(ADDR, extra("com.belrorix.gamepad.connecting", "address"));

        in.write(new byte[] { (byte) 0xFA, 0x05 });
        await(() -> got.contains("key 19 0"));
        assertEquals(0, manager.getkeyCode(id, 19));
        in.write(new byte[] { (byte) 0xEA, 0x15, (byte) 0xFF, 0x11, 0x40 });
        // The expected text uses the same float expression the listener prints, so -63f / 127 must
        // match as formatted, digit for digit.
        await(() -> got.contains("key 19 1") && got.contains("motion x=" + (-63f / 127) + " y=0.0"));
        // The stored key state follows the latest event's action for key 19.
        assertEquals(1, manager.getkeyCode(id, 19));

        manager.connectToDevice(ADDR, false);
        // A disconnect is seen both as a state callback and as a broadcast carrying the address.
        await(() -> got.contains("state 1 0") && ADDR.equals(extra("com.belrorix.gamepad.disconnected", "address")));
        assertEquals(0, manager.getInfo(1));
    }

    @Test
    public void lemonjoysUsesTheFrameDriver() throws Exception
    {
        OutputStream in = connect("LEMONJOYS");
        byte[] request = new byte[6];
        // The driver writes exactly six bytes to the pad when it connects, and they must match the
        // array below.
        assertEquals(6, shadowOf(socket).getOutputStreamSink().read(request));
        assertArrayEquals(new byte[] { 0x55, 4, 1, 4, 1, 0 }, request);

        // A stray byte, then a frame in two pieces: up pressed (buttons are active low).
        byte[] frame = { 1, (byte) 0xAA, 0x0E, 0, 4, 0, (byte) 0xFF, 0x7F, 0, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, 0, 0, 0 };
        // Splitting the frame at byte 9 checks that the driver keeps a partly received frame
        // across two reads.
        in.write(frame, 0, 9);
        in.write(frame, 9, 8);
        await(() -> got.contains("key 19 0"));
        assertEquals(0, manager.getkeyCode(manager.getDeviceId(0), 19));

        manager.connectToDevice(ADDR, false);
        await(() -> got.contains("state 1 0"));
        assertEquals(0, manager.getInfo(1));
    }

    @Test
    public void connectWithBluetoothOffBroadcastsTheError() throws Exception
    {
        shadowOf(pad).setName("Lemon Joys");
        // Turns the adapter off again after setUp switched it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.connectToDevice(ADDR, true);
        // The failure reaches the app only as the error broadcast's message text.
        await(() -> "Bluetooth is currently turned off.".equals(extra("com.belrorix.gamepad.error", "message")));
        assertEquals(0, manager.getInfo(1));
    }

    /**
     * Records only key events, as the two ints tail reads; motion and state events are ignored.
     */
    static IControllerListener recorder(List<String> keys)
    {
        return new IControllerListener.Stub()
        {
            public void onKeyEvent(com.bda.controller.KeyEvent e) { keys.add(tail(e)); }
            public void onMotionEvent(com.bda.controller.MotionEvent e) { }
            public void onStateEvent(com.bda.controller.StateEvent e) { }
        };
    }

    @Test
    public void mogaClientsGetMappedOrRawKeyCodes() throws Exception
    {
        IBinder[] binder = new IBinder[1];
        // Binding with the MOGA action returns the binder that GamepadHost registered for it.
        app.bindService(new Intent("com.bda.controller.IControllerService").setPackage(app.getPackageName()),
                new ServiceConnection()
                {
                    public void onServiceConnected(ComponentName name, IBinder service) { binder[0] = service; }
                    public void onServiceDisconnected(ComponentName name) { }
                }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, which fills binder[0].
        shadowOf(Looper.getMainLooper()).idle();
        IControllerService moga = IControllerService.Stub.asInterface(binder[0]);
        List<String> mapped = new CopyOnWriteArrayList<>(), raw = new CopyOnWriteArrayList<>();
        // The same pad press goes to a listener registered with registerListener and one
        // registered with registerListener2, so their key codes can be compared.
        moga.registerListener(recorder(mapped), 5);
        moga.registerListener2(recorder(raw), 5);

        connect("Lemon Joys").write(new byte[] { (byte) 0xFE, 0x01 });
        await(() -> mapped.contains("99 0") && raw.contains("100 0"));
        // The listener from registerListener received only the one event, with none of the raw
        // codes.
        assertEquals(Collections.singletonList("99 0"), mapped);
    }

    @Test
    public void initWithoutTheServiceReportsTheFailure()
    {
        // Makes binding the manager's action fail, so the next init cannot reach the service.
        shadowOf(app).declareActionUnbindable("com.belrorix.gamepad.IGamePadManager");
        GamePadManager unbound = GamePadManager.getInstance(app);
        assertFalse(unbound.init((code, msg) -> bound.add(code)));
        // The shared list holds setUp's success followed by this init's failure.
        assertEquals(Arrays.asList(GamePadManager.SERVICE_BIND_SUCCESS, GamePadManager.SERVICE_BIND_FAIL), bound);
        unbound.exit();
        // A connection that was never bound is not unbound by exit.
        assertFalse(shadowOf(app).getUnboundServiceConnections().contains(unbound.mServiceConnection));
    }

    void bond(BluetoothDevice device, int state)
    {
        shadowOf(device).setBondState(state);
        // Imitates the system's bond-state broadcast that the service listens for.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    @Test
    public void pairingPadsConnectWhicheverBondsFirst() throws Exception
    {
        // Two more pads with the same name, both made unbonded right below.
        BluetoothDevice a = GamepadHost.pad("00:11:22:33:44:0A", "Lemon Joys"), c = GamepadHost.pad("00:11:22:33:44:0C", "Lemon Joys");
        shadowOf(a).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(c).setBondState(BluetoothDevice.BOND_NONE);
        manager.connectToDevice(a.getAddress(), true); // pairing starts
        connect("Lemon Joys"); // a bonded pad meanwhile
        manager.connectToDevice(c.getAddress(), true);
        // c bonds first, so it is connected while a's pairing is still open.
        bond(c, BluetoothDevice.BOND_BONDED);
        await(() -> manager.getInfo(1) == 2);
        bond(a, BluetoothDevice.BOND_NONE); // a's pairing fails
        // a's failed pairing is reported as a disconnected broadcast with its address.
        await(() -> a.getAddress().equals(extra("com.belrorix.gamepad.disconnected", "address")));
        shadowOf(a).setBondState(BluetoothDevice.BOND_BONDED);
        manager.connectToDevice(a.getAddress(), true); // and is paired again
        // A third value is reached once a connects after being bonded.
        await(() -> manager.getInfo(1) == 3);
    }

    @Test
    public void hidCheckPassesOverANamelessPad()
    {
        // The checker is read by reflection from the service's device manager.
        Object checker = ReflectionHelpers.getField(service.mDeviceManager, "mHidChecker");
        // The list mixes setUp's pad, whose name is null, with a named pad, and searchDevices must
        // still return true.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(checker, "searchDevices", ClassParameter.from(List.class,
                Arrays.asList(pad, GamepadHost.pad("00:11:22:33:44:66", "Lemon Joys")))));
    }
}
