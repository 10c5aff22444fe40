/*
 * Tracks Bluetooth gamepads for a service. A device's upper-cased name is looked up in a fixed
 * name-to-driver table, the device is bonded if needed, and a ConnectRunnable is posted to a
 * service handler; that runnable builds a Device with the matching driver and starts it.
 * connectingQueue holds addresses with a request outstanding and is shared by connectToDevice, the
 * runnables and the broadcast receiver. The receiver calls connectToDevice again when a bond
 * completes, and schedules disconnects when a bond is lost or the adapter turns off. Each
 * registered device gets the lowest free player number from 1 up, and the getters read active
 * devices by that number while holding the active map's lock. init must run before any connect,
 * since it registers the receiver and fills the driver table.
 */
package com.belrorix.gamepad.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.bda.controller.IControllerListener;
import com.belrorix.gamepad.driver.bluetooth.BluetoothDriver;
import com.belrorix.gamepad.driver.bluetooth.newlemon.BelrorixGamePad;
import com.belrorix.gamepad.driver.bluetooth.newlemon.LemonGamePad;
import com.belrorix.gamepad.service.BuildOptions;
import com.belrorix.gamepad.service.GamepadService;
import com.belrorix.gamepad.service.ImprovedBluetoothDevice;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceManager
{
    private static final String TAG = "DeviceManager";
    /**
     * Upper-case device name to driver name; empty until init fills it, so connectToDevice finds
     * no driver and does nothing before then.
     */
    private final HashMap<String, String> mBtDrivers;
    /**
     * Null when the hardware has no Bluetooth; init and exit then skip the receiver and driver
     * setup.
     */
    protected final BluetoothAdapter mAdapter;
    /**
     * Only creates the collections; no receiver is registered and no driver is known until init
     * runs.
     */
    public DeviceManager(GamepadService service)
    {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mBtDrivers = new HashMap<String, String>();
        mActiveDevices = new HashMap<Integer, Device>();
        mKnownDevices = new HashMap<String, Device>();
        mIds = new BitSet();
        connectingQueue = new ConcurrentLinkedQueue<String>();
        mService = service;
    }

    protected final GamepadService mService;
    /**
     * Gates the disconnect log in disconnectFromDevice independently of BuildOptions.LOG.
     */
    private static final boolean D = true;

    /**
     * Holds the wrapper for the last device that connectToDevice started a bond with.
     */
    protected ImprovedBluetoothDevice  mDevice;

    public void init()
    {
        if(BuildOptions.LOG)
            Log.v(TAG, "DeviceManager : Init().");

        if (mAdapter == null)
        {
            if (BuildOptions.LOG)
                Log.v(TAG, "No Bluetooth hardware.");
        }
        else
        {
            //set broadcast listener
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            // Registered on the service, so exit must unregister this same receiver object.
            mService.registerReceiver(mBroadcastReceiver, intentFilter);

            initDriverList();
        }
    }

    private void initDriverList()
    {
        // Maps upper-case Bluetooth device names to driver names.
        mBtDrivers.put("LEMON JOYS", "lemon_200B");
        // Matching is exact on the upper-cased name: "Lemon Joys" finds lemon_200B, but "LEMON
        // JOYS 2" finds nothing and is ignored.
        mBtDrivers.put("BLUETOOTH GAMEPAD", "lemon_200B");
        mBtDrivers.put("LEMONJOYS", "lemon_belrorix");
        mBtDrivers.put("5851S-NFQ2", "lemon_belrorix");
        mBtDrivers.put("5851S-NFQ1", "lemon_belrorix");
    }

    /**
     * Unregisters first, so no further adapter or bond event schedules work. It then posts a
     * disconnect for each active device.
     */
    public void exit()
    {
        if (mAdapter != null)
        {
            mService.unregisterReceiver(mBroadcastReceiver);
            stopDevices();
        }
    }

    protected boolean mBond = true;

    private synchronized void onBluetoothAdapterStateOn()
    {

    }

    /**
     * Called by the receiver when the adapter reports STATE_TURNING_OFF; it posts a disconnect for
     * every active device.
     */
    private synchronized void onBluetoothAdapterStateTurningOff()
    {
        stopDevices();
    }


    /**
     * Returns without effect for a null address, a null name or a name with no driver entry. Any
     * exception is printed and swallowed. If bonding is still in progress, the address stays in
     * connectingQueue until the receiver's BOND_BONDED branch removes it and calls back in with
     * connect true.
     */
    public synchronized void connectToDevice(String address, boolean connect)
    {

        if (address != null)
        {
            try
            {
                BluetoothDevice btDevice = mAdapter.getRemoteDevice(address);

                String btName = btDevice.getName();
                if (btName != null)
                {
                    final String upperCaseName = btName.toUpperCase();
                    final String driverName = mBtDrivers.get(upperCaseName);

                    if(BuildOptions.LOG)
                        Log.v(TAG, "connect to " + address + " " + upperCaseName);

                    if (driverName != null)
                    {
                        // connectingQueue holds addresses with a request in progress, so a second
                        // request for the same address is dropped until the first is taken out.
                        if(connectingQueue.contains(address)){
                            Log.v("exit","exit connecting");
                            return;
                        }
                        connectingQueue.add(address);
                        if(BuildOptions.LOG)
                            Log.v(TAG, "connect to " + address);
                        // Discovery is cancelled before pairing or connecting, because an ongoing
                        // scan slows Bluetooth connections.
                        mAdapter.cancelDiscovery();

                        // A disconnect skips bonding and goes to mHandler, while a connect goes to
                        // mConnectHandler, so the two kinds run on separate handlers.
                        if(!connect) {
                            mService.mHandler.post(new ConnectRunnable(address, driverName, connect));
                        }
                        else{
                            if(btDevice.getBondState() == BluetoothDevice.BOND_NONE){
                                mDevice=new ImprovedBluetoothDevice(mAdapter.getRemoteDevice(address));
                                try {
                                    mDevice.createBond();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failed createBond takes the address back out of the queue,
                                    // so a later request for it is not dropped as a duplicate.
                                    connectingQueue.remove(address);
                                    return;
                                }
                            }
                            // The bond state is read again after createBond. While bonding is
                            // still under way it is not BOND_BONDED, so nothing is posted here and
                            // the queued address waits for the bond broadcast.
                            if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED)
                            {
                                mService.mConnectHandler.post(new ConnectRunnable(address, driverName, connect));
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Finds a device address
     * @param playerNumber - Player number to find the device for.
     */
    public String getDeviceAddress(int playerNumber)
    {
        // Stays null when no active device holds that player number.
        String deviceAddress = null;

        synchronized (mActiveDevices)
        {
            Device device = mActiveDevices.get(playerNumber);

            if (device != null)
            {
                deviceAddress = device.getDeviceAddress();
            }
        }

        return deviceAddress;
    }

    /**
     * Returns the player number of the active device at the given index, or 0 if there is none.
     */
    public int getDeviceId(int index)
    {
        int result = 0;
        int i = 0;

        Device device = null;

        synchronized (mActiveDevices)
        {
            // The index counts entries in the map's iteration order, which HashMap does not
            // define, so it is not the same as the player number.
            Iterator<Integer> keys = mActiveDevices.keySet().iterator();
            int key;

            while (keys.hasNext())
            {
                key = keys.next();
                device = mActiveDevices.get(key);

                if (i == index)
                {
                    result = device.mControllerId;
                    break;
                }
                i++;
            }
        }

        return result;
    }

    /**
     * Finds a device name
     * @param playerNumber - Player number to find the device for.
     */
    public String getDeviceName(int playerNumber)
    {
        // Stays null when no active device holds that player number.
        String deviceName = null;

        synchronized (mActiveDevices)
        {
            final Device device = mActiveDevices.get(playerNumber);

            if (device != null)
            {
                deviceName = device.getDeviceName();
            }
        }

        return deviceName;
    }

    /**
     * Device types are not tracked; always returns 0.
     * @param playerNumber - Player number.
     */
    public int getDeviceType(int playerNumber)
    {
        return 0;
    }

    /**
     * Stops & disconnects all devices.
     */
    private void stopDevices()
    {
        if (BuildOptions.LOG)
            Log.v(TAG, "stop devices.");

        //clean queue
        connectingQueue.clear();
        synchronized (mActiveDevices)
        {
            final Iterator<Device> ik = mActiveDevices.values().iterator();

            while (ik.hasNext())
            {
                final Device dev = ik.next();
                // Each disconnect is posted to mHandler rather than run inline, and a device whose
                // name has no driver entry is passed over by connectToDevice. The queue was
                // cleared above so the duplicate check there cannot drop these requests.
                connectToDevice(dev.getDeviceAddress(), false);
            }
        }
    }

    //-------------------------------------------------------------------------
    // Active devices

    /**
     * A map from player number to device.
     */
    private final HashMap<Integer, Device> mActiveDevices;

    /**
     * Known devices by address.
     */
    private final HashMap<String, Device> mKnownDevices;

    /**
     * Manages the device ids.
     */
    private final BitSet mIds;

    /**
     * Registers a device.
     */
    public void register(Device device)
    {
        final int bit;

        synchronized (mIds)
        {
            // Searching from bit 1 keeps 0 free to mean "unassigned", the value unregister sets.
            // Example: with ids 1 and 3 taken, the next device gets 2.
            bit = mIds.nextClearBit(1);
            mIds.set(bit);
            device.mControllerId = bit;
        }

        synchronized (mActiveDevices)
        {
            mActiveDevices.put(device.mControllerId, device);
        }
    }

    /**
     * Unregister a device.
     */
    public void unregister(Device device)
    {
        synchronized (mActiveDevices)
        {
            mActiveDevices.remove(device.mControllerId);
        }

        // The bit is freed and the id reset inside one mIds lock, so a concurrent register cannot
        // hand out the bit while this device still carries it.
        synchronized (mIds)
        {
            mIds.clear(device.mControllerId);
            device.mControllerId = 0;
        }
    }

    //-------------------------------------------------------------------------

    public float getAxisValue(int playerNumber, int axisIndex){
        // Stays 0 when no active device holds that player number.
        float result = 0.0f;

        Device device = null;

        synchronized (mActiveDevices)
        {
            device = mActiveDevices.get(playerNumber);

            if (device != null)
            {
                result = device.getAxisValue(axisIndex);
            }
        }

        return result;
    }

    public int getInfo(int infoType)
    {
        int result = 0;

        // Info types 1 and 2 both return the number of active devices; any other type returns 0.
        switch (infoType)
        {
            case 1:
                synchronized (mActiveDevices)
                {
                    result = mActiveDevices.size();
                }
                break;

            case 2:
                synchronized (mActiveDevices)
                {
                    result = mActiveDevices.size();
                }
                break;

            default:
                break;
        }

        return result;
    }

    public int getKeyCode(int playerNumber, int androidKeyCode){
        // Stays 1 when no active device holds that player number.
        int result = 1;

        Device device = null;

        synchronized (mActiveDevices)
        {
            device = mActiveDevices.get(playerNumber);

            if (device != null)
            {
                result = device.getKeyCode(androidKeyCode);
            }
        }

        return result;
    }

    public void setVibrate(int playerNumber, int milliseconds, int power)
    {

    }

    public int getState(int playerNumber, int state){
        // Stays 0 when no active device holds that player number.
        int result = 0;

        Device device = null;

        synchronized (mActiveDevices)
        {
            device = mActiveDevices.get(playerNumber);

            if (device != null)
            {
                result = device.getState(state);
            }
        }

        return result;
    }

    public void allowNewConnections()
    {

    }

    public void disallowNewConnections()
    {

    }

    public boolean isAllowingNewConnections()
    {
        return true;
    }

    public void narrowcastState(IControllerListener listener)
    {

    }

    public void updateState(int playerNumber, int state)
    {
        // The value comes from getState, so a player number with no active device broadcasts 0.
        mService.mListenerManager.broadcastState(playerNumber, state, getState(playerNumber, state));
    }


    /**
     * Profile ids passed to getProfileProxy; the checker asks for both and treats a match on
     * either as a HID connection.
     */
    final int HID_PROFILE3 = 3;
    final int HID_PROFILE4 = 4;
    /**
     * Volatile so that threads other than the checker see its latest one-second result.
     */
    public volatile boolean hidConnected = false;

    /**
     * Runs on its own thread. It requests proxies for profiles 3 and 4, and its listener fills
     * mProfile3 and mProfile4 when the system binds them. It then polls once a second until
     * isExited is set and closes both proxies on the way out. If either proxy request throws, the
     * outer loop prints the error and asks again.
     */
    class HidChecker extends Thread{
        BluetoothProfile mProfile3 = null;
        BluetoothProfile mProfile4 = null;


        @Override
        public void run() {
            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                    if(profile == HID_PROFILE3)
                        mProfile3 = null;
                    if(profile == HID_PROFILE4)
                        mProfile4 = null;
                }
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if(profile ==HID_PROFILE3)
                        mProfile3 = proxy;
                    if(profile ==HID_PROFILE4)
                        mProfile4 = proxy;
                }
            };
            // Loops only to retry after an exception; the normal way out is the return after both
            // proxies are closed.
            while (true)
                try{
                    mAdapter.getProfileProxy(mService, profileListener,
                            HID_PROFILE3);
                    try {
                        mAdapter.getProfileProxy(mService, profileListener,
                                HID_PROFILE4);
                        // Poll once a second whether a known gamepad is connected over HID.
                        while (!isExited){
                            boolean connected = false;
                            // Proxies arrive asynchronously, so early polls can see both still
                            // null and report false.
                            if(mProfile4 != null ){
                                connected = searchDevices(mProfile4.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED}));
                            }
                            // Profile 3 is checked only when profile 4 found nothing, so a match
                            // on either sets the flag.
                            if(mProfile3 != null && !connected){
                                connected = searchDevices(mProfile3.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED}));
                            }
                            hidConnected = connected;
                            Log.v(TAG,"hid connect status is "+String.valueOf(hidConnected));
                            try{
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e){
                                e.printStackTrace();
                            }
                        }
                        mAdapter.closeProfileProxy(HID_PROFILE3, mProfile3);
                        mAdapter.closeProfileProxy(HID_PROFILE4, mProfile4);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
        }
        /**
         * A connected device counts only if its upper-cased name equals a key of the driver table
         * exactly; one without a name never counts.
         */
        boolean searchDevices(List<BluetoothDevice> devices){
            final Iterator<BluetoothDevice> ik = devices.iterator();
            boolean found=false;
            while (ik.hasNext())
            {
                final Iterator keys=mBtDrivers.keySet().iterator();
                String name = ik.next().getName();

                while (keys.hasNext())
                {
                    String key=(String)keys.next();
                    if(name != null && name.toUpperCase().equals(key)) found =true;
                }
            }
            return found;
        }
    }
    /**
     * Created along with the manager; hidConnected changes only while this thread is running.
     */
    Thread mHidChecker = new HidChecker();

    /**
     * Runs on whichever service handler connectToDevice posted it to. Both paths end by removing
     * the address from connectingQueue, which lets the next request for that address through. The
     * connected broadcast goes out even when connectDevice failed, because that method reports
     * failures through its own error broadcast and returns normally.
     */
    private class ConnectRunnable implements Runnable
    {
        String m_address;
        String m_driver;
        boolean m_connect;

        public ConnectRunnable(String address, String driver, boolean connect)
        {
            m_address = address;
            m_driver = driver;
            m_connect = connect;
        }



        public void run()
        {
            if( m_connect == true)
            {
                Intent connectingBroadcast = new Intent("com.belrorix.gamepad.connecting");
                connectingBroadcast.putExtra("address", m_address);
                mService.sendBroadcast(connectingBroadcast);

                connectDevice(m_address, m_driver);

                Intent finishBroadcast = new Intent("com.belrorix.gamepad.connected");
                finishBroadcast.putExtra("address", m_address);
                mService.sendBroadcast(finishBroadcast);

                // Removes this request's own address, wherever it stands in the queue.
                connectingQueue.remove(m_address);
            }
            else
            {
                disconnectFromDevice(m_address);
                Intent disconnectBroadcast = new Intent("com.belrorix.gamepad.disconnected");
                disconnectBroadcast.putExtra("address", m_address);
                mService.sendBroadcast(disconnectBroadcast);

                connectingQueue.remove(m_address);
            }
        }
    }

    /**
     * Used only for membership by address; order is not relied on. It is a concurrent queue
     * because the receiver, the handlers and the synchronized connect path may reach it from
     * different threads.
     */
    private Queue<String> connectingQueue;

    private class HidConnectRunnable implements Runnable{

        @Override
        public void run() {

        }

    }

    /**
     * Stop flag polled by the HID checker once a second; when it is true the checker closes its
     * proxies and ends.
     */
    boolean isExited = false;

    /**
     * Registered without a handler, so it runs on the main thread. Each registered action is
     * tested separately, but only one matches a given intent. Adapter STATE_ON does nothing, and
     * STATE_TURNING_OFF stops all devices.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state)
                {
                    case BluetoothAdapter.STATE_ON:
                        onBluetoothAdapterStateOn();
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        onBluetoothAdapterStateTurningOff();
                        break;

                    default:
                        break;
                }
            }

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            {
                // A missing extra yields ERROR, which falls to the default case and does nothing.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (state)
                {
                    case BluetoothDevice.BOND_BONDED:
                        // The bonded device's address is taken out of the queue before calling
                        // connectToDevice again, otherwise the duplicate check there would drop
                        // this retry. A device that was not pending is left alone.
                        if(connectingQueue.remove(device.getAddress())){
                            connectToDevice(device.getAddress(),true);
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.v("bond_none",String.valueOf(connectingQueue.size()));
                        // Losing the bond schedules a disconnect for that address. A pending
                        // request for it (a failed pairing) is dropped first, or the duplicate
                        // check there would drop the disconnect.
                        connectingQueue.remove(device.getAddress());
                        connectToDevice(device.getAddress(),false);
                        break;
                    default:
                        break;
                }
            }

            // ACL connect and disconnect events are received, but they only read the device and
            // take no action.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
            {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            }

            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
            {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            }
        }
    };

    /**
     * Inputs and the adapter are validated first. A running Device already known for the address
     * makes the call return at once, and a stopped one is torn down before a new one is built.
     * Driver lemon_200B, in any case, gets LemonGamePad, and every other driver name gets
     * BelrorixGamePad. Every failure, whether thrown by the checks or by the device, goes to
     * notifyError.
     */
    public void connectDevice(String address, String driver){
        try
        {

            if ((driver == null) || (driver.trim().length() == 0))
            {
                throw new Exception("Invalid call, no driver specified, this is an API violation, please report to the app maker");
            }

            if ((address == null) || (address.trim().length() == 0))
            {
                throw new Exception("No device selected, please select a device");
            }

            if (mAdapter == null)
            {
                throw new Exception("Bluetooth is not supported on this device.");
            }

            if (!mAdapter.isEnabled())
            {
                throw new Exception("Bluetooth is currently turned off.");
            }

            Device device = null;

            synchronized (mKnownDevices)
            {
                if (mKnownDevices.containsKey(address))
                {
                    device = mKnownDevices.get(address);
                }

                if (device != null)
                {
                    if (device.isRunning())
                    {
                        return;
                    }
                    else
                    {
                        disconnectFromDevice(address);
                    }
                }

                BluetoothDriver btDriver;


                if (driver.toLowerCase().equals(("lemon_200B").toLowerCase()))
                    btDriver = new LemonGamePad(address);
                else btDriver = new BelrorixGamePad(address);

                device = new Device(mService);
                device.LoadDriver(btDriver);
                // Only a device named BLUETOOTH GAMEPAD, in any case, gets product version 1;
                // other lemon_200B devices are not given one here.
                if("BLUETOOTH GAMEPAD".equals(mAdapter.getRemoteDevice(address).getName().toUpperCase()))
                    device.setProductVerison(1);
                device.ConnectDevice();
                // The device is recorded only after ConnectDevice returns. If that throws, nothing
                // is stored and notifyError disconnects an address that has no entry.
                mKnownDevices.put(address, device);
            }

            // start is called after the mKnownDevices lock is released.
            device.start();

        }
        catch (Exception ex)
        {
            notifyError(ex, address);
        }
    }


    /**
     * Removes the known device for the address and stops it if it is running. Whatever is thrown,
     * the finally block makes sure no entry for the address remains.
     */
    private void disconnectFromDevice(String address)
    {
        try
        {
            Device device = null;

            if (D)
                Log.v(TAG, "disconnect " + address);

            synchronized (mKnownDevices)
            {
                if ((address != null) && (mKnownDevices.containsKey(address)))
                {
                    // Taken out before stop, so the error handler's disconnect does not stop
                    // it again.
                    device = mKnownDevices.remove(address);
                }

                if (device != null)
                {
                    if (device.isRunning())
                    {
                        device.stop();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // notifyError calls back into this method, but the entry is already gone, so the
            // second call finds nothing, throws nothing and ends the chain.
            notifyError(ex, address);
        }
        finally
        {
            synchronized (mKnownDevices)
            {
                if ((address != null) && (mKnownDevices.containsKey(address)))
                {
                    mKnownDevices.remove(address);
                }
            }
        }
    }

    /**
     * Sends an error broadcast through the application context carrying the exception's message
     * and its toString form, then disconnects the address so a failed connect leaves no stale
     * entry.
     */
    private void notifyError(Exception ex, String from)
    {
        if (BuildOptions.LOG)
            Log.v(TAG, ex.toString());

        Intent errorBroadcast = new Intent("com.belrorix.gamepad.error");
        // getMessage may be null for exceptions created without a message, so the extra can be
        // null.
        errorBroadcast.putExtra("message", ex.getMessage());
        errorBroadcast.putExtra("stacktrace", ex.toString());
        mService.getApplicationContext().sendBroadcast(errorBroadcast);

        disconnectFromDevice(from);
    }
}
