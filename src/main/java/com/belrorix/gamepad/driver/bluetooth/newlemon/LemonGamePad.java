/*
 * Drives a controller that streams short variable-length messages: three-byte axis messages headed
 * 0xFF, two-byte key messages whose second byte is the bitwise complement of the first, and
 * two-byte 0xA5 or 0xE5 messages for key 13. parseInputData changes one key or axis per message on
 * the bound Device and dispatches at once, so events follow the stream in order. sendCommand is
 * empty, so a connect only opens the socket. The connection path and its service-record fallback
 * match BelrorixGamePad.
 */
package com.belrorix.gamepad.driver.bluetooth.newlemon;

import android.util.Log;

import com.belrorix.gamepad.driver.bluetooth.BluetoothDriver;
import com.belrorix.gamepad.service.BuildOptions;
import com.belrorix.gamepad.service.ImprovedBluetoothDevice;

import java.lang.reflect.InvocationTargetException;

public class LemonGamePad extends BluetoothDriver {
	private static final boolean D = true;
	private static final String TAG = "LemonGamePad";
	
	public static final String DRIVER_NAME = "lemon_200B";
	
	
	public LemonGamePad(String address) {
		super(address);
	}
	//-----------------------------------------------------------------------------------------------
	protected void validateWelcomeMessage(byte[] buffer, int read) {
		// Nothing to validate.
	}
	
	public String getDriverName() {
		return DRIVER_NAME;
	}
	
	/**
	 * Because this is empty, doConnect's opening sendCommand(0) writes nothing and cannot make a
	 * connect attempt fail.
	 */
	@Override
	public void sendCommand(int command) {
		
	}
	
	@Override
	protected void setupConnection(ImprovedBluetoothDevice device) throws Exception {
		try {
			// 建立连接
			if (BuildOptions.LOG) { 
				Log.v(TAG + getDriverName(), "Attempting reflection connect.");
			}
			
			super.setupConnection(device);
		} catch (Exception e) {
			// Log and ignore failure and attempt the createRfcommSocketToServiceRecord
			// method.
			if (BuildOptions.LOG) { Log.v(TAG + getDriverName(), "Reflection connect failed, error: " + e.getMessage()); }
			
			if (BuildOptions.LOG) {
				if (e instanceof InvocationTargetException) {
					InvocationTargetException i = (InvocationTargetException) e;
					Log.v(TAG + getDriverName(), "TargetInvocation cause: " + ((null == i.getCause()) ? "<null>" : i.getCause().toString()));
					Log.v(TAG + getDriverName(), "TargetInvocation target: " + ((null == i.getTargetException()) ? "<null>" : i.getTargetException().toString()));
				}
			}
			
			try {
				if (BuildOptions.LOG) { Log.v(TAG + getDriverName(), "Attempting createRfcommSocketToServiceRecord connect."); }
				mSocket = device.createRfcommSocketToServiceRecord(GAMEPAD_SPP_UUID);
				mSocket.connect();
				if (BuildOptions.LOG) { Log.v(TAG + getDriverName(), "Connected with createRfcommSocketToServiceRecord() to " + mAddress); }
				mInput = mSocket.getInputStream();
				mOutput = mSocket.getOutputStream();
			} catch (Exception f) {
				if (BuildOptions.LOG) { Log.e(TAG + getDriverName(), "Failed on createRfcommSocketToServiceRecord: " + f.getMessage()); }
				// Rethrows the base connect's failure, not the fallback's.
				throw e;
			}
		}
	}

	//-----------------------------------------------------------------------------------------------
	static float normalizeSint8(int value) {
		// Takes the raw byte as signed, -128..127. Raw 0..126 map to (v-127)/127, from -1 up to
		// -1/127. Raw 129..255 arrive as -127..-1 and map to (v+128)/127, from 1/127 up to 1. Raw
		// 127 and 128 hit the first test and give 0. Example: raw 0xC0 is -64 and gives 64/127 ≈
		// 0.504.
		float newVal = 0;
		if (value < -0x7F || value >= 0x7F) {
			return 0;
		}
		
		if (value > -1) {
			newVal = (float)(value - 127) / 127;
		} else if (value < 0) {
			newVal = (float)(value + 128) / 127;
		} else {
			newVal = (float)value / 127;
		}
		
		return newVal;
	}
	
	/**
	 * Returns the bytes left unparsed: 0 or 1, or 2 when an axis header arrives with only two
	 * bytes left, which run() keeps for the next read.
	 */
	protected int parseInputData(byte[] buffer, int read) {
		int offset = 0;
		
		int remain = read;
		

		// Stops with one byte left, which cannot start any message; that byte is returned and
		// carried by run.
		while (remain > 1) {
			int cmdhead = buffer[offset+0] & 0xff;
			int cmdtype = buffer[offset+1] & 0xff;
			// The 0xFF test comes first, so a pair FF 00, which would also pass the complement
			// test, is read as an axis message.
			if (cmdhead == 0xFF) {
				// Axis message: header, axis id, value.
				if (remain < 3) break;
				// Left signed, not masked with 0xff, because normalizeSint8 expects -128..127.
				int data = buffer[offset+2];
				switch (cmdtype) {
					case 0x11: mDevice.mAxis[0] = normalizeSint8(data); break;
					case 0x12: mDevice.mAxis[1] = normalizeSint8(data); break;
					case 0x13: mDevice.mAxis[2] = normalizeSint8(data); break;
					case 0x14: mDevice.mAxis[3] = normalizeSint8(data); break;
					default: break;
				}
				
				// Dispatch all motion events.
				mDevice.DispatchMotionEvent();
				offset += 3;
				remain = remain - 3;
			} else if ((cmdtype ^ cmdhead) == 0xFF) {
				// Key message: low nibble is the key, a set high nibble means released.
				switch (cmdtype & 0xF) {
					// Example: FE 01 complement each other, and low nibble 1 with high nibble 0
					// sets mKey[7] to 1 and dispatches key 7; EE 11 releases it.
					case 0x01: if ((cmdtype & 0xF0) != 0) mDevice.mKey[7] = 0; else mDevice.mKey[7] = 1; mDevice.DispatchKeyEvent(7); break;
					case 0x02: if ((cmdtype & 0xF0) != 0) mDevice.mKey[1] = 0; else mDevice.mKey[1] = 1; mDevice.DispatchKeyEvent(1); break;
					case 0x03: if ((cmdtype & 0xF0) != 0) mDevice.mKey[3] = 0; else mDevice.mKey[3] = 1; mDevice.DispatchKeyEvent(3); break;
					case 0x04: if ((cmdtype & 0xF0) != 0) mDevice.mKey[2] = 0; else mDevice.mKey[2] = 1; mDevice.DispatchKeyEvent(2); break;
					case 0x05: if ((cmdtype & 0xF0) != 0) mDevice.mKey[0] = 0; else mDevice.mKey[0] = 1; mDevice.DispatchKeyEvent(0); break;
					case 0x06: if ((cmdtype & 0xF0) != 0) mDevice.mKey[9] = 0; else mDevice.mKey[9] = 1; mDevice.DispatchKeyEvent(9); break;
					case 0x07: if ((cmdtype & 0xF0) != 0) mDevice.mKey[8] = 0; else mDevice.mKey[8] = 1; mDevice.DispatchKeyEvent(8); break;
					case 0x08: if ((cmdtype & 0xF0) != 0) mDevice.mKey[6] = 0; else mDevice.mKey[6] = 1; mDevice.DispatchKeyEvent(6); break;
					case 0x09: if ((cmdtype & 0xF0) != 0) mDevice.mKey[4] = 0; else mDevice.mKey[4] = 1; mDevice.DispatchKeyEvent(4); break;
					case 0x0A: if ((cmdtype & 0xF0) != 0) mDevice.mKey[5] = 0; else mDevice.mKey[5] = 1; mDevice.DispatchKeyEvent(5); break;
					case 0x0B: if ((cmdtype & 0xF0) != 0) mDevice.mKey[14] = 0; else mDevice.mKey[14] = 1; mDevice.DispatchKeyEvent(14); break;
					case 0x0C: if ((cmdtype & 0xF0) != 0) mDevice.mKey[15] = 0; else mDevice.mKey[15] = 1; mDevice.DispatchKeyEvent(15); break;
					case 0x0D: if ((cmdtype & 0xF0) != 0) mDevice.mKey[10] = 0; else mDevice.mKey[10] = 1; mDevice.DispatchKeyEvent(10); break;
					case 0x0E: if ((cmdtype & 0xF0) != 0) mDevice.mKey[11] = 0; else mDevice.mKey[11] = 1; mDevice.DispatchKeyEvent(11); break;
					case 0x0F: if ((cmdtype & 0xF0) != 0) mDevice.mKey[12] = 0; else mDevice.mKey[12] = 1; mDevice.DispatchKeyEvent(12); break;
					default: break;
				}
				
				offset += 2;
				remain = remain - 2;
			} else {
				switch (cmdhead) {
					case 0xA5: {
						// A5 25 releases key 13. A5 with any other second byte leaves the key
						// unchanged but still dispatches and consumes two bytes; E5 15 presses key
						// 13 in the same way.
						if (cmdtype == 0x25) {
							mDevice.mKey[13] = 0;
						}
						mDevice.DispatchKeyEvent(13);
						offset += 2;
						remain = remain - 2;
						break;
					}
					case 0xE5: {
						if (cmdtype == 0x15) {
							mDevice.mKey[13] = 1;
						}
						mDevice.DispatchKeyEvent(13);
						offset += 2;
						remain = remain - 2;
						break;
					}
					default: {
						// Unknown byte, skip it.
						offset += 1;
						remain = remain - 1;
						break;
					}
				}
			}
		} // while
		
		// This is negative only when read was negative, which run clamps to 0.
		return remain;
	}
}
