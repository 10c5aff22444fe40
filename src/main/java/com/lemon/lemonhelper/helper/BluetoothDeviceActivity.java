/*
 * Lists Bluetooth devices in two expandable groups and connects or disconnects them through
 * ApplicationMain.mController. The two groups are bonded devices named "Lemon Joys" and devices
 * found by a discovery scan. init fills both lists and marks bonded entries whose address the
 * controller already reports as state 2. A child tap picks connect or disconnect from the entry's
 * state and records the choice in mState and mConnectbluetoothDevice. The controller answers
 * through StateControllerListener, which reads those fields to move the entry into the connected
 * state, while four broadcast receivers registered in init feed scan results.
 */
package com.lemon.lemonhelper.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.belrorix.gamepad.GamepadListener;
import com.belrorix.gamepad.MotionEvent;
import com.belrorix.gamepad.StateEvent;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.adapters.BluetoothExpandListAdapter;
import com.lemon.lemonhelper.helper.data.BluetoothData;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothDeviceActivity extends AppCompatActivity {

	private Button mSearchBtn;
	private ExpandableListView mDeviceListView;
	private static final String GROUP_POSITION = "group_position";
	private static final String CHILD_POSITION = "child_position";
	private static final int MESSAGE_CONNECTING =0x0000;
	private static final int MESSAGE_DISCONNECTING =0x0001;
	
	private BluetoothExpandListAdapter mExpandListAdapter;
	private List<String> mGroupDataList;
	/**
	 * Maps each group title to its child list, and the adapter reads through this map, so any code
	 * that swaps a list object must put it back under its title.
	 */
	private Map<String,List<BluetoothData>> mChildDataList;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Entries here carry state 1 when bonded and state 2 when reported connected; a successful
	 * connection of a newly found device rebuilds this list with that device first.
	 */
	private ArrayList<BluetoothData> mPairedDeviceArray=new ArrayList<BluetoothData>();
	/**
	 * Devices found by the current scan, each in state 0; the list is cleared at the start of
	 * every search.
	 */
	private ArrayList<BluetoothData> mAvailableDeviceArray=new ArrayList<BluetoothData>();
	/**
	 * Holds the entry last tapped, so the listener can match it by address when the controller
	 * reports a finished connection.
	 */
	private BluetoothData mConnectbluetoothDevice;

	private int mCurrentGroupPosition=-1;
	private int mCurrentChildPosition=-1;

	private int mState = 0;//0为断开连接，1为连接已配对的设备，2为连接新发现的设备
	
	/**
	 * Shown while searching; closed by the discovery-finished broadcast, by a state event, or by
	 * the back key.
	 */
	private ProgressDialog mPd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetoothdevice);

		// Controller callbacks for this screen arrive in StateControllerListener, with mHandler
		// passed alongside it.
		ApplicationMain.mController.setListener(new StateControllerListener(), mHandler);

		mPd = new ProgressDialog(this);
		mPd.setMessage(getResources().getString(R.string.searchbluetooth));
		
		init();


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.primary);
		}
	}

	private void init()
	{
		// Each receiver registered here has a matching unregister call in onDestroy.
		registerReceiver(discoveryStartedMonitor,new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		registerReceiver(discoveryFinishedMonitor,new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		registerReceiver(deviceFoundMonitor, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(deviceBondedMonitor, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

		mGroupDataList=new ArrayList<String>();
		mChildDataList = new HashMap<String, List<BluetoothData>>();

		// Index 0 is the paired group and index 1 the available group; every put into
		// mChildDataList relies on this order.
		mGroupDataList.add(getResources().getString(R.string.paireddevices));
		mGroupDataList.add(getResources().getString(R.string.availabledevices));

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter, the list view, search button and listeners are never set up, so only
		// the toast is shown.
		if (mBluetoothAdapter == null)
		{
			Toast.makeText(this, getResources().getString(R.string.not_support_bluetooth), Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (!mBluetoothAdapter.isEnabled())
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The bonded set below is read at once, without waiting for the result of this
				// request; onActivityResult builds the screen again once Bluetooth is on.
				startActivityForResult(enableBtIntent, 1);
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0)
			{
				for (BluetoothDevice device : pairedDevices)
				{// 只保留名为 Lemon Joys 的已配对设备
					if("Lemon Joys".equals(device.getName()))
					{
						BluetoothData bluetooth=new BluetoothData();
						bluetooth.setBluetoothdevice(device);
						// State 1 marks a bonded entry that is not connected; a tap on it calls
						// connectDevice with mState set to 1.
						bluetooth.setState(1);
						mPairedDeviceArray.add(bluetooth);
					}
				}
			}

			mChildDataList.put(mGroupDataList.get(0),mPairedDeviceArray);
			mChildDataList.put(mGroupDataList.get(1), mAvailableDeviceArray);

			mDeviceListView = (ExpandableListView)findViewById(R.id.bluetoothdevice_expandlistview);

			mSearchBtn = (Button)findViewById(R.id.search_btn);
			mSearchBtn.setOnClickListener(mOnClickListener);

			mExpandListAdapter = new BluetoothExpandListAdapter(this, mGroupDataList, mChildDataList);
			mDeviceListView.setAdapter(mExpandListAdapter);

			// Both groups are expanded here, and because group clicks are consumed below they stay
			// open.
			int groupCount = mDeviceListView.getCount();

			for (int i = 0; i < groupCount; i++) {
				mDeviceListView.expandGroup(i);
			}

			ArrayList<String> addressArray=new ArrayList<String>();

			// Collects the address of each device the controller lists; getInfo(2) gives the loop
			// bound, and ids are fetched for indexes 0 through that count minus one.
			int ConnectedDeviceCount=ApplicationMain.mController.getInfo(2);
			for(int i=1;i<ConnectedDeviceCount+1;i++)
			{
				addressArray.add(ApplicationMain.mController.getDeviceAddress(ApplicationMain.mController.getDeviceId(i-1)));
			}
			System.out.println("size1="+addressArray.size());

			System.out.println("size2="+mPairedDeviceArray.size());

			// Checks every controller address against every paired entry; e.g. if the controller
			// lists one address equal to the second paired entry's, that entry becomes state 2 and
			// shows as connected.
			for(int j=0;j<addressArray.size();j++)
			{
				String address=addressArray.get(j).toString();
				System.out.println("address="+address);

				for(int i=0;i<mPairedDeviceArray.size();i++)
				{
					String pairDeviceAddress=mPairedDeviceArray.get(i).getBluetoothdevice().getAddress();
					if(pairDeviceAddress!=null&&address.equals(pairDeviceAddress))
					{
						mPairedDeviceArray.get(i).setState(2);
						mExpandListAdapter.notifyDataSetChanged();
					}
				}
			}

			mDeviceListView.setOnGroupClickListener(mOnGroupClickListener);
			mDeviceListView.setOnChildClickListener(mOnChildClickListener);
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			mPd.show();
			// Old results are cleared so each scan starts empty; the duplicate check in
			// deviceFoundMonitor only looks at this list.
			mAvailableDeviceArray.clear();
			mChildDataList.put(mGroupDataList.get(0), mPairedDeviceArray);
			mChildDataList.put(mGroupDataList.get(1), mAvailableDeviceArray);
			mExpandListAdapter.notifyDataSetChanged();

			// Results arrive through deviceFoundMonitor, and discoveryFinishedMonitor closes the
			// progress dialog when the scan ends.
			mBluetoothAdapter.startDiscovery();
		}
	};

	private ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener()
	{

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
									int groupPosition, final long id)
		{
			// Consuming the click stops the default expand and collapse toggle, so the groups
			// expanded in init cannot be collapsed.
			return true;
		}
	};

	private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener()
	{

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
									final int groupPosition, final int childPosition, final long id)
		{
			// The selection is stored before branching so that StateControllerListener can find
			// the device when the controller reports back.
			final BluetoothData bluetoothDevice=(BluetoothData)mExpandListAdapter.getChild(groupPosition, childPosition);

			mCurrentGroupPosition=groupPosition;
			mCurrentChildPosition=childPosition;
			mConnectbluetoothDevice=bluetoothDevice;

			// State 2 asks for confirmation before disconnecting; state 1 (bonded) and state 0
			// (newly found) connect at once, and mState 1 or 2 tells the listener which list to
			// update.
			if(bluetoothDevice.getState()==2)
			{
				mState=0;
				new AlertDialog.Builder(BluetoothDeviceActivity.this)
						.setTitle("")
						.setMessage(getResources().getString(R.string.sure_disconnected_bluetooth))
						.setNegativeButton(getResources().getString(R.string.toast_cancel), null)
						.setPositiveButton(getResources().getString(R.string.toast_ok),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
											DialogInterface dialog,
											int which)
									{
										disconnectDevice(bluetoothDevice, groupPosition, childPosition);
									}
								}).show();
			}
			else if(bluetoothDevice.getState()==1)
			{
				mState=1;
				connectDevice(bluetoothDevice,groupPosition,childPosition);
			}
			else if(bluetoothDevice.getState()==0)
			{
				mState=2;
				connectDevice(bluetoothDevice,groupPosition,childPosition);
			}
			return true;
		}
	};

	class StateControllerListener implements GamepadListener
	{
		public void onStateEvent(StateEvent event)
		{
			System.out.println("event.action="+event.getAction());
			// Only events with state 1 are handled; action 0 just closes the progress dialog, and
			// action 1 is treated as a finished connection.
			if (event.getState() == 1)
			{
				switch (event.getAction())
				{
					case 0:
					{
						mPd.cancel();
						break;
					}
					case 1:
					{
						mPd.cancel();

						BluetoothData bluetoothdevice=null;
						if(mExpandListAdapter!=null&&mConnectbluetoothDevice!=null)
						{
							bluetoothdevice=mConnectbluetoothDevice;
						}

						if(mExpandListAdapter!=null)
						{
							// With mState 1 the device is already in the paired list, so entries
							// with the same address are only switched to state 2.
							if(mState==1)
							{
								Toast.makeText(getApplicationContext(),getResources().getString(R.string.connected_bluetooth), Toast.LENGTH_SHORT).show();
								for(int i=0;i<mPairedDeviceArray.size();i++)
								{
									if(mPairedDeviceArray.get(i).getBluetoothdevice().getAddress().equals(bluetoothdevice.getBluetoothdevice().getAddress()))
									{
										mPairedDeviceArray.get(i).setState(2);//连接成功
										mExpandListAdapter.notifyDataSetChanged();
									}
								}
							}
							else if(mState==2)
							{
								// With mState 2 a newly found device moves out of the available
								// list to the front of the paired list, e.g. paired [A,B] plus new
								// C gives [C,A,B], and if C shares A's address A is dropped first,
								// giving [C,B].
								Toast.makeText(getApplicationContext(),getResources().getString(R.string.connected_bluetooth), Toast.LENGTH_SHORT).show();
								mAvailableDeviceArray.remove(bluetoothdevice);
								ArrayList<BluetoothData> tempList=new ArrayList<BluetoothData>();

								for(int i=0;i<mPairedDeviceArray.size();i++)
								{
									if(mPairedDeviceArray.get(i).getBluetoothdevice().getAddress().equals(bluetoothdevice.getBluetoothdevice().getAddress()))
									{
										mPairedDeviceArray.remove(i);
									}
								}

								bluetoothdevice.setState(2);//连接成功
								tempList.add(0,bluetoothdevice);

								for(int i=0;i<mPairedDeviceArray.size();i++)
								{
									tempList.add(i+1, mPairedDeviceArray.get(i));
								}

								mPairedDeviceArray.clear();
								mPairedDeviceArray=tempList;
								// The field now points at a new list, so the map entry is put
								// again for the adapter to see it.
								mChildDataList.put(mGroupDataList.get(0),mPairedDeviceArray);
								mChildDataList.put(mGroupDataList.get(1), mAvailableDeviceArray);
								mExpandListAdapter.notifyDataSetChanged();
							}
						}

						break;
					}
				}
			}
		}

		public void onKeyEvent(com.belrorix.gamepad.KeyEvent event)
		{

		}

		public void onMotionEvent(MotionEvent event)
		{

		}
	}
	
	/**
	 * Shows a connecting or disconnecting toast on the thread that owns this handler; each message
	 * carries the group and child positions in its Bundle under GROUP_POSITION and CHILD_POSITION.
	 */
	private final Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_CONNECTING:
				{
					int groupPosition = msg.getData().getInt(GROUP_POSITION);
					int childPosition = msg.getData().getInt(CHILD_POSITION);
					BluetoothData bluetoothDevice = (BluetoothData) mExpandListAdapter.getChild(groupPosition, childPosition);
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
					break;
				}

				case MESSAGE_DISCONNECTING:
				{
					int groupPosition = msg.getData().getInt(GROUP_POSITION);
					int childPosition = msg.getData().getInt(CHILD_POSITION);
					BluetoothData bluetoothDevice = (BluetoothData) mExpandListAdapter.getChild(groupPosition, childPosition);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.disconnecting), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private BroadcastReceiver discoveryStartedMonitor = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			System.out.println("discoveryStartedMonitor");
		}
	};

	private BroadcastReceiver discoveryFinishedMonitor = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			System.out.println("discoveryFinishedMonitor");
			// Ends the search dialog whether or not any device was found.
			mPd.cancel();
		}
	};

	private BroadcastReceiver deviceBondedMonitor = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			System.out.println("deviceBondedMonitor");
		}
	};

	private BroadcastReceiver deviceFoundMonitor = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
			{
				// A device can be reported more than once in one scan; matching by address keeps
				// one entry each, so a second ACTION_FOUND for an address already listed adds
				// nothing.
				boolean addressRepeat=false;
				BluetoothDevice founddevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// 已在列表中的设备不重复添加
				for(BluetoothData device:mAvailableDeviceArray)
				{
					if (device.getBluetoothdevice().getAddress().equals(founddevice.getAddress()))
					{
						addressRepeat=true;
						break;
					}
				}

				if (!addressRepeat && founddevice != null)
				{
					BluetoothData data = new BluetoothData();
					data.setBluetoothdevice(founddevice);
					// State 0 sends a later tap on this entry to connectDevice with mState set to
					// 2.
					data.setState(0);
					mAvailableDeviceArray.add(data);
					mChildDataList.put(mGroupDataList.get(0), mPairedDeviceArray);
					mChildDataList.put(mGroupDataList.get(1), mAvailableDeviceArray);
					mExpandListAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Cancels any running scan, since discovery slows a connection attempt. It then posts the
	 * connecting toast and asks the controller to connect to the device's address with true; the
	 * outcome arrives later as a StateEvent.
	 */
	private void connectDevice(BluetoothData device,int GroupPosition,int ChildPosition)
	{
		if(ApplicationMain.mController!=null)
		{
			try
			{
				if (mBluetoothAdapter.isDiscovering())
				{
					mBluetoothAdapter.cancelDiscovery();
				}
				Message msg = mHandler.obtainMessage(MESSAGE_CONNECTING);
				Bundle bundle = new Bundle();
				bundle.putInt(GROUP_POSITION,GroupPosition);
				bundle.putInt(CHILD_POSITION,ChildPosition);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				ApplicationMain.mController.connectToDevice(device.getBluetoothdevice().getAddress(),true);
			}
			catch(Exception e)
			{

			}
		}
	}

	/**
	 * Calls connectToDevice with false for the address, then removes the entry from the paired
	 * list at once rather than waiting for a state event, and refreshes the adapter.
	 */
	private void disconnectDevice(BluetoothData device,int groupPosition,int childPosition)
	{
		if(ApplicationMain.mController!=null)
		{
			try
			{
				if (mBluetoothAdapter.isDiscovering())
				{
					mBluetoothAdapter.cancelDiscovery();
				}
				ApplicationMain.mController.connectToDevice(device.getBluetoothdevice().getAddress(),false);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.disconnected_bluetooth), Toast.LENGTH_SHORT).show();
				mPairedDeviceArray.remove(device);
				mChildDataList.put(mGroupDataList.get(0), mPairedDeviceArray);
				mChildDataList.put(mGroupDataList.get(1), mAvailableDeviceArray);
				mExpandListAdapter.notifyDataSetChanged();
			}
			catch(Exception e)
			{

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Bluetooth is on once the enable request is accepted, and only then has a bonded set.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			recreate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(discoveryStartedMonitor);
		unregisterReceiver(discoveryFinishedMonitor);
		unregisterReceiver(deviceFoundMonitor);
		unregisterReceiver(deviceBondedMonitor);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
		boolean ret = true;

		// Back cancels the progress dialog and any running scan before finishing, so discovery
		// does not keep running after the screen closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& (event.getAction() == KeyEvent.ACTION_DOWN))
		{ 
			mPd.cancel();
			if(mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
			{
				mBluetoothAdapter.cancelDiscovery();
			}
			finish();
			ret = true;
		}
		else 
		{  
			ret = super.onKeyDown(keyCode, event);  
		}  
		return ret;  
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics session for this screen; onPause ends it.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
