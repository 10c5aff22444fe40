/*
 * Lists the game controllers that GamePadManager reports and lets the user scan for them, connect
 * them and disconnect them. Tapping the header row starts Bluetooth discovery and shows a progress
 * dialog. deviceFoundMonitor hands each found address to connectToDevice, and
 * discoveryFinishedMonitor closes the dialog. Once the gamepad service binds, mHandler rebuilds
 * mConnectDeviceInfoList from the manager's device count. StateControllerListener then updates or
 * appends entries in that same list and refreshes mConnectDeviceAdapter. Receivers live from
 * onResume to onPause, and the manager is released in onDestroy.
 */
package com.lemon.lemonhelper.helper;

import android.annotation.SuppressLint;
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
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrorix.gamepad.GamePadManager;
import com.belrorix.gamepad.GamepadListener;
import com.belrorix.gamepad.GamepadServiceListener;
import com.belrorix.gamepad.KeyEvent;
import com.belrorix.gamepad.MotionEvent;
import com.belrorix.gamepad.StateEvent;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.adapters.ConnectDeviceAdapter;
import com.lemon.lemonhelper.helper.data.ConnectDeviceInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * The View.OnClickListener interface is only used for mHelpTv, whose click opens the help screen.
 */
public class ConnectDeviceActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String TAG = ConnectDeviceActivity.class.getSimpleName();

	private BluetoothAdapter mBluetoothAdapter;
	private ArrayList<ConnectDeviceInfo> mConnectDeviceInfoList;
	private ProgressDialog mPd;

	private GamePadManager mGamePadManager = null;

	/**
	 * Message codes handled by mHandler; DEVICE_COUNT_CHANGED is sent from the service onBind
	 * callback.
	 */
	private static final int MESSAGE_CONNECTING = 0;
	private static final int MESSAGE_DISCONNECTING = 1;
	private static final int DEVICE_COUNT_CHANGED = 2;

	/**
	 * State values stored in ConnectDeviceInfo; the item click chooses between connecting and
	 * asking to disconnect by comparing against these.
	 */
	public static final int BLUETOOTH_DISCONNECTED = 0;
	public static final int BLUETOOTH_PAIRED = 1;
	public static final int BLUETOOTH_CONNECTED = 2;

	private ListView mDeviceLv;
	private ConnectDeviceAdapter mConnectDeviceAdapter;
	private TextView mHelpTv;

	/**
	 * Position 0 is the header row added in onCreate, so it starts a scan; every other position is
	 * a device entry.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			System.out.println("position = " + position);
			if (position == 0) {
				if (mBluetoothAdapter != null) {
					mPd.show();
					// Cancelling first means a scan that is already running is restarted instead
					// of being left to run.
					mBluetoothAdapter.cancelDiscovery();
					mBluetoothAdapter.startDiscovery();

				} else {
					Toast.makeText(ConnectDeviceActivity.this, getResources().getString(R.string.not_support_bluetooth), Toast.LENGTH_SHORT).show();
				}
			} else {
				// parent.getAdapter() is the header-aware wrapper, so getItem(position) already
				// accounts for the header and needs no minus one; for example, position 1 yields
				// the first list entry.
				final ConnectDeviceInfo connectDeviceInfo = (ConnectDeviceInfo) parent.getAdapter().getItem(position);
				if (connectDeviceInfo != null) {
					System.out.println("connectDeviceInfo.getState()=" + connectDeviceInfo.getState());
					if (connectDeviceInfo.getState() == BLUETOOTH_DISCONNECTED) {
						// true is passed here to connect a listed but disconnected pad, and false
						// is passed after the disconnect confirmation below.
						mGamePadManager.connectToDevice(connectDeviceInfo.getMac(), true);
					} else if (connectDeviceInfo.getState() == BLUETOOTH_CONNECTED) {
						// A connected entry asks for confirmation before disconnecting; entries in
						// any other state do nothing on tap.
						new AlertDialog.Builder(ConnectDeviceActivity.this)
								.setMessage(R.string.sure_disconnected_bluetooth)
								.setNegativeButton(R.string.toast_cancel, null)
								.setPositiveButton(R.string.toast_ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										mGamePadManager.connectToDevice(connectDeviceInfo.getMac(), false);
									}
								})
								.create().show();
					}
				}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_device);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.cda_toolbar);
		mToolbar.setNavigationIcon(R.drawable.arrow);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		mToolbar.setTitle(R.string.lbl_connect_handler);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.primary);//通知栏所需颜色
		}
		// The list is built only after the service binds: onBind posts DEVICE_COUNT_CHANGED
		// whatever its status, and mHandler reads the device count from the manager.
		mGamePadManager = GamePadManager.getInstance(this);
		mGamePadManager.init(new GamepadServiceListener() {

			@Override
			public void onBind(int status, String info) {
				mHandler.sendEmptyMessage(DEVICE_COUNT_CHANGED);
			}
		});
		mDeviceLv = (ListView) findViewById(R.id.lv_device);
		mHelpTv = (TextView) findViewById(R.id.tv_help);

		// The header uses the same row layout as device entries; attachToRoot is false because
		// addHeaderView attaches it itself.
		View headerView = LayoutInflater.from(this).inflate(R.layout.listitem_device, mDeviceLv, false);

		ImageView ivIcon = (ImageView) headerView.findViewById(R.id.iv_icon);
		RelativeLayout layout = (RelativeLayout) headerView.findViewById(R.id.lly_content);
		TextView tvName = (TextView) headerView.findViewById(R.id.tv_name);
		TextView tvPrompt = (TextView) headerView.findViewById(R.id.tv_prompt);
		ivIcon.setImageResource(R.drawable.ic_add_device);
		tvName.setText(getResources().getString(R.string.lbl_connect_handler));
		tvPrompt.setText(getResources().getString(R.string.lbl_click_add_handler));
		// The header is added before any adapter is set (setAdapter happens later in mHandler),
		// which older ListView versions require.
		mDeviceLv.addHeaderView(headerView);
        // This is null on hardware without Bluetooth; the scan row checks for it and shows a toast
        // instead.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mPd = new ProgressDialog(this);
		mPd.setMessage(getResources().getString(R.string.searchbluetooth));
		// setListener must run after mDeviceLv, mHelpTv and mBluetoothAdapter are assigned, since
		// it uses all three.
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Receivers exist only while the activity is in the foreground, so devices found while
		// paused are not connected.
		registerReceiver(discoveryStartedMonitor,new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_STARTED"));
		registerReceiver(discoveryFinishedMonitor,new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
		registerReceiver(deviceFoundMonitor,new IntentFilter("android.bluetooth.device.action.FOUND"));
		registerReceiver(deviceBondedMonitor,new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(discoveryStartedMonitor);
		unregisterReceiver(discoveryFinishedMonitor);
		unregisterReceiver(deviceFoundMonitor);
		unregisterReceiver(deviceBondedMonitor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGamePadManager.exit();
	}

	private void setListener() {
		// The list object is created once; mHandler clears and refills it, and the state listener
		// edits it in place.
		mConnectDeviceInfoList = new ArrayList<ConnectDeviceInfo>();
		// If Bluetooth is present but switched off, the system prompt to enable it is launched.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}
		mDeviceLv.setOnItemClickListener(mOnItemClickListener);
		// The manager is given mHandler along with the state listener.
		mGamePadManager.setListener(new StateControllerListener(), mHandler);
		mHelpTv.setOnClickListener(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (mPd.isShowing()) {
			mPd.cancel();
			// mPd is only shown when the adapter exists, so the adapter is non-null whenever this
			// line runs.
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this,HelperAcitivity.class));
	}


	private BroadcastReceiver discoveryStartedMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	};

	/**
	 * Discovery ending, whether naturally or through cancelDiscovery, closes the search dialog.
	 */
	private BroadcastReceiver discoveryFinishedMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mPd.cancel();
		}

	};


	private BroadcastReceiver deviceBondedMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};


	private BroadcastReceiver deviceFoundMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())){
				// Every discovered device is passed to connectToDevice with no filtering by type
				// or name.
				final BluetoothDevice founddevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("founddevice address:"+founddevice.getAddress());
				mGamePadManager.connectToDevice(founddevice.getAddress(),true);
			}
		}
	};



	/**
	 * Created while the activity is constructed, so messages run on the main thread, where
	 * touching the list view is allowed.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_CONNECTING:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_DISCONNECTING:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.disconnecting), Toast.LENGTH_SHORT).show();
					break;
				case DEVICE_COUNT_CHANGED:
					// info 2: number of connected devices
					int ConnectedDeviceCount = mGamePadManager.getInfo(2);
					// Indices 0 to count-1 are mapped to device ids through getDeviceId. The list is
					// filled anew each time, so a pad is listed once.
					mConnectDeviceInfoList.clear();
					// For example, a count of 2 builds two entries from getDeviceId(0) and
					// getDeviceId(1), each marked connected.
					for (int i = 0; i < ConnectedDeviceCount; i++) {
						ConnectDeviceInfo connectDeviceInfo = new ConnectDeviceInfo();
						int id = mGamePadManager.getDeviceId(i);
						connectDeviceInfo.setId(id);
						System.out.println("id=" + id);
						System.out.println("name=" + mGamePadManager.getDeviceName(id));
						connectDeviceInfo.setName(mGamePadManager.getDeviceName(id));
						connectDeviceInfo.setMac(mGamePadManager.getDeviceAddress(id));
						connectDeviceInfo.setState(BLUETOOTH_CONNECTED);
						mConnectDeviceInfoList.add(connectDeviceInfo);
					}
					// A new adapter is created on each rebuild; StateControllerListener calls
					// notifyDataSetChanged on whichever adapter was set here last.
					mConnectDeviceAdapter = new ConnectDeviceAdapter(ConnectDeviceActivity.this, mConnectDeviceInfoList);
					mDeviceLv.setAdapter(mConnectDeviceAdapter);
					break;
				default:
					break;
			}
		}
	};



	/**
	 * Keeps the list in step with connection events by matching entries on the event's device id.
	 */
	class StateControllerListener implements GamepadListener {
         //手柄连接状态更改回调

		@Override
		public void onStateEvent(StateEvent event) {
			// state 1: controller state; action 1: connected, action 0: disconnected
			if (event.getState() == 1) {
				switch (event.getAction()) {
					case 1:
						System.out.println("连接上蓝牙设备");
						boolean isNewDevice = true;
						// An id already listed is flipped back to connected; an unknown id is
						// appended with its name and address fetched from the manager.
						for (ConnectDeviceInfo connectDevice:mConnectDeviceInfoList) {
							if(connectDevice.getId()==event.getDeviceId()){
								connectDevice.setState(BLUETOOTH_CONNECTED);
								mConnectDeviceAdapter.notifyDataSetChanged();
								isNewDevice = false;
								break;
							}
						}
						if(isNewDevice){
							ConnectDeviceInfo connectdeviceinfo = new ConnectDeviceInfo();
							int id = event.getDeviceId();
							connectdeviceinfo.setId(id);
							connectdeviceinfo.setName(mGamePadManager.getDeviceName(id));
							connectdeviceinfo.setMac(mGamePadManager.getDeviceAddress(id));
							connectdeviceinfo.setState(BLUETOOTH_CONNECTED);
							mConnectDeviceInfoList.add(connectdeviceinfo);
							mConnectDeviceAdapter.notifyDataSetChanged();
						}
						break;
					case 0:
						System.out.println("断开蓝牙设备");
						// A disconnected pad stays in the list with the disconnected state, so
						// tapping it later connects it again.
						for (ConnectDeviceInfo connectDevice:mConnectDeviceInfoList) {
							if(connectDevice.getId()==event.getDeviceId()){
								connectDevice.setState(BLUETOOTH_DISCONNECTED);
								mConnectDeviceAdapter.notifyDataSetChanged();
								break;
							}
						}
						break;
					default:
						break;
				}
			}
		}

		/**
		 * Motion and key input from the pads is ignored on this screen.
		 */
		@Override
		public void onMotionEvent(MotionEvent event) {}

		@Override
		public void onKeyEvent(KeyEvent event) {}

	}
}
