/*
 * Base for Bluetooth gamepad drivers: it opens an RFCOMM link to one controller address, then
 * turns the incoming byte stream into state on a bound Device. ConnectDevice checks the adapter
 * and calls doConnect, which retries setupConnection followed by the subclass's sendCommand(0).
 * run then loops, reading into a 256-byte buffer and handing it to the subclass's parseInputData,
 * and carries any unconsumed trailing bytes into the next read. The socket and stream fields are
 * shared by all of these and are reset to null when a connection attempt fails or stop is called.
 */
package com.belrorix.gamepad.driver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.belrorix.gamepad.device.Device;
import com.belrorix.gamepad.service.BuildOptions;
import com.belrorix.gamepad.service.ImprovedBluetoothDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public abstract class BluetoothDriver {
	private static final boolean D = false;
	private static final String TAG = "BluetoothDriver";
	
	private static final int RETRY_CONNECT_COUNT = 2;
	
	
	protected BluetoothAdapter mAdapter;
	
	protected BluetoothSocket mSocket;
	protected InputStream mInput;
	protected OutputStream mOutput;
	
	/**
	 * Used by the subclasses' fallback connect to open a socket from the service record when the
	 * channel-1 socket fails.
	 */
	protected static final UUID GAMEPAD_SPP_UUID = 
		UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	//-----------------------------------------------------------------------------------------------
	protected String mAddress;
	protected String mDeviceName;
	
	
	/**
	 * Picks createInsecureRfcommSocket over createRfcommSocket in setupConnection; the constructor
	 * sets it to true.
	 */
	protected boolean mUseInsecureChannel;
	
	//-----------------------------------------------------------------------------------------------
	protected Device mDevice;	
	
	protected ImprovedBluetoothDevice mBtDevice;
	
	public BluetoothDriver(String address) {
		mAdapter = null;
		mSocket = null;
		mInput = null;
		mOutput = null;
		mAddress = null;
		mDeviceName = null;
		mUseInsecureChannel = true;
		mDevice = null;
		
		mAddress = address;
	
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// getRemoteDevice throws IllegalArgumentException unless the address is a valid
		// colon-separated Bluetooth address. Without an adapter ConnectDevice reports it.
		if (null != mAdapter) {
			mBtDevice = new ImprovedBluetoothDevice(mAdapter.getRemoteDevice(mAddress));
			mDeviceName = mBtDevice.getName();
		}
	}
	
	/**
	 * The adapter checks come first so a missing or disabled adapter fails with a readable
	 * message, instead of reaching mBtDevice, which is null without an adapter. Any failure closes
	 * and clears the socket, then rethrows the same exception.
	 */
	public void ConnectDevice() throws Exception {
		try {
			if (null == mAdapter) {
				throw new Exception("Bluetooth is not supported on this device.");
			}
			if (!mAdapter.isEnabled()) {
				throw new Exception("Bluetooth is currently turned off.");
			}

			try {
				mAdapter.cancelDiscovery();
			} catch (Exception e) {
				
			}
			
			doConnect();
		} catch (Exception e) {
			try {
				if (null != mSocket) {
					mSocket.close();
				}
			} catch (Exception s) {
				
			}
			
			if (D ||
				BuildOptions.LOG) {
				Log.v(TAG + getDriverName(), "Failed to connect to " + mAddress + ", message : " + e.toString());
			}
			
			mSocket = null;
			
			throw e;
		}
	}
	
	
	protected void doConnect() throws Exception {
		try {
			byte[] buffer = new byte[256];
			
			int read = -1;			
			if (D ||
				BuildOptions.LOG) {
				Log.v(TAG + getDriverName(), "Connecting to " + mAddress);
			}
			
			// One first attempt plus RETRY_CONNECT_COUNT retries.
			int retryCount = RETRY_CONNECT_COUNT;
		    // Trace with RETRY_CONNECT_COUNT 2: failures leave retryCount at 2, then 1, then 0, so
		    // the third failure is rethrown. A success sets it to 0, and the post-decrement test 0
		    // > 0 ends the loop. sendCommand declares no checked exception, so retries are driven
		    // by setupConnection or by unchecked exceptions.
		    do {
				try {
					setupConnection(mBtDevice);
					sendCommand(0);
				    retryCount = 0;
		        } catch (Exception ex) {
		        	if (0 == retryCount) {
		        		throw ex;
		        	}
		        	
		        	try {
						if (null != mSocket) {
							mSocket.close();
						}
		        	} catch (Exception s) {
		        		
		        	}
		        	
		        	mSocket = null;
		        }
		    } while (retryCount-- > 0);
		    	
			if (D ||
				BuildOptions.LOG) {
				Log.v(TAG + getDriverName(), "Welcome message from controller was " + getHexString(buffer, 0, read));
			}
			
			validateWelcomeMessage(buffer, read);
		} catch (Exception e) {
			// ConnectDevice repeats this cleanup; by then mSocket is null, so its close is
			// skipped.
			try {
				if (null != mSocket) {
					mSocket.close();
				}
			} catch (Exception s) {
			
			}

			if (D ||
				BuildOptions.LOG) {
				Log.v(TAG + getDriverName(), "Failed to connect to " + mAddress + ", message: " + e.toString());
			}
			
			mSocket = null;
			
			throw e;
		}
	}
		
	/**
	 * Releases whatever a previous attempt left behind, then opens a fresh link on RFCOMM channel
	 * 1. Each field is nulled in a finally block, so a close that throws still leaves no stale
	 * handle.
	 */
	protected void setupConnection(ImprovedBluetoothDevice device) throws Exception {
		if (null != mInput) {
			if (D ||
				BuildOptions.LOG) {
				Log.v(TAG + getDriverName(), "Closing input stream on retry, " + mInput);
			}
			
			try {
				mInput.close();
			} catch (Exception e) {
				
			} finally {
				mInput = null;
			}
		}

		if (null != mOutput) {
			if (D ||
				BuildOptions.LOG) {
				Log.v(TAG + getDriverName(), "Closing output stream on retry, " + mOutput);
			}
			
			try {
				mOutput.close();
			} catch (Exception e) {
				
			} finally {
				mOutput = null;
			}
		}
		
		if (null != mSocket) {
			if (D ||
				BuildOptions.LOG) {
				Log.v(TAG + getDriverName(), "Closing socket on retry, " + mSocket);
			}
			
			try {
				mSocket.close();
			} catch (Exception e) {
				
			} finally {
				mSocket = null;
			}
		}
		
		mSocket = mUseInsecureChannel ? device.createInsecureRfcommSocket(1) : device.createRfcommSocket(1);
		// connect blocks until the link is up or it throws. The streams are taken only after it
		// succeeds, so on failure mInput and mOutput stay null.
		mSocket.connect();
		
		if (D ||
			BuildOptions.LOG) {
			Log.v(TAG + getDriverName(), "Connected to " + mAddress);
		}
		
		mInput = mSocket.getInputStream();
		mOutput = mSocket.getOutputStream();
	}

	/**
	 * Sends the whole array, whatever its length, then flushes. This needs a successful
	 * setupConnection, since mOutput is null otherwise.
	 */
	protected void write(byte[] buffer) throws Exception {
		try {
			mOutput.write(buffer);
			mOutput.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public abstract void sendCommand(int command);
	
	public String getDeviceName() {
		return mDeviceName;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	/**
	 * Must be called before run, whose loop condition reads this Device's mIsRunning.
	 */
	public void bindDevice(Device device) {
		mDevice = device;
	}
	
	public void run() {
		byte[] buffer = new byte[256];
		int unparsed = 0;
		
		while (mDevice.mIsRunning) {
			try {
				int read;
				// Each read appends after the bytes carried from the last pass, so the parser
				// always sees one continuous run starting at index 0.
				read = mInput.read(buffer, unparsed, buffer.length - unparsed);
				read += unparsed;
				unparsed = parseInputData(buffer, read);
				// For example, an end-of-stream read of -1 with nothing carried gives read -1,
				// which both parsers in this package return unchanged.
				if (unparsed < 0) { unparsed = 0; }
				
				// Dropping a carry of 246 bytes or more keeps at least 11 bytes free; a full
				// buffer would make read ask for zero bytes and return 0, so parsing could never
				// advance.
				if (unparsed >= (buffer.length - 10)) {
					if (D ||
						BuildOptions.LOG) {
						Log.v(TAG + getDriverName(), "Dumping unparsed data: " + getHexString(buffer, 0, unparsed));
					}
					
					unparsed = 0;
				}
				
				// If read equals unparsed, nothing was consumed and the leftover already starts at
				// 0. Example: with 20 bytes of which the parser leaves 4, bytes 16..19 move to
				// 0..3 and the next read fills from 4.
				if ((unparsed > 0) && (read != unparsed)) {
					if (D ||
						BuildOptions.LOG) {
						Log.v(TAG + getDriverName(), "Sliding array before: " + getHexString(buffer, 0, buffer.length));
					}
					
					if (D ||
						BuildOptions.LOG) {
						Log.v(TAG + getDriverName(), "Sliding array params, read: " + read + ", unparsed: " + unparsed);
					}
					
					// Some messages got left over can't be parsed yet.
					// Slide them to beginning of array.
					System.arraycopy(buffer, read - unparsed, buffer, 0, unparsed);

					if (D ||
						BuildOptions.LOG) {
						Log.v(TAG + getDriverName(), "Sliding array after: " + getHexString(buffer, 0, buffer.length));
					}
				}
			} catch (Exception e) {
				// Any read or parse failure ends the loop and calls ACL_Stop on the device.
				mDevice.mIsRunning = false;
				mDevice.ACL_Stop();
			}
		}	
	}
	
	public void stop() {
		if (D ||
				BuildOptions.LOG) {
				Log.v(TAG, "device is stopping.");
		}
		
		if (null != mSocket) {
			try {
				mSocket.close();
			} catch (Exception e) {
				if (D ||
						BuildOptions.LOG) {
						Log.v(TAG + getDriverName(), e.toString());
				}
			}
		}
		
		mSocket = null;
		
		mInput = null;
		
		mOutput = null;
	}
	
	/**
	 * count is an end index, not a length: bytes offset..count-1 are printed as two lowercase hex
	 * digits plus a space each, so {0x0A, 0xFF} gives "0a ff ". count at or below offset gives an
	 * empty string.
	 */
	public static String getHexString(byte[] b, int offset, int count) {
		StringBuilder buf = new StringBuilder();

		for (int i = offset; i < count; i++) {
			// Pad single-digit values with a leading zero.
			if ((b[i] & 0xFF) < 0x10) {
				buf.append("0");
			}

			buf.append(Integer.toHexString(b[i] & 0xFF)).append(" ");
		}

		return buf.toString();
	}
	
	//-----------------------------------------------------------------------------------------------
	public abstract String getDriverName();
	
	protected abstract void validateWelcomeMessage(byte[] buffer, int read);
	/**
	 * Receives buffer[0..read) and returns how many bytes at its end were not consumed; run slides
	 * those to the front and reads after them.
	 */
	protected abstract int parseInputData(byte[] buffer, int read);
}
