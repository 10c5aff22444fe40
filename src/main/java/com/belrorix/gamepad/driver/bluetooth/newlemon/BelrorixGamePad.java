/*
 * Drives a controller that reports its state in fixed 16-byte frames, each starting 0xAA with
 * length byte 0x0E and carrying two button masks and six axis bytes. On connect it writes a start
 * command. parseInputData scans the stream for complete frames of type 0x04 and hands each one to
 * updateController, which rewrites every key and axis on the bound Device before dispatching.
 * Connection first uses the base channel-1 socket and falls back to a service-record socket.
 */
package com.belrorix.gamepad.driver.bluetooth.newlemon;

import android.util.Log;

import com.belrorix.gamepad.driver.bluetooth.BluetoothDriver;
import com.belrorix.gamepad.service.BuildOptions;
import com.belrorix.gamepad.service.ImprovedBluetoothDevice;

import java.lang.reflect.InvocationTargetException;

public class BelrorixGamePad extends BluetoothDriver {
	private static final boolean D = true;
	private static final String TAG = "BelrorixGamePad";
	
	public static final String DRIVER_NAME = "lemon_belrorix";
	
	
	public BelrorixGamePad(String address) {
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
	 * Commands 0 and 4 send the same six bytes, but write sends the full 256-byte array, so 250
	 * zero bytes follow them. Write failures are swallowed here, so doConnect's retry never sees
	 * them. Other commands do nothing.
	 */
	@Override
	public void sendCommand(int command) {
		byte[] outBuffer = new byte[256];
		switch (command) {
		case 0:
		case 4:
			try {
				outBuffer[0] = (byte) 0x55;
				outBuffer[1] = 0x4;
				outBuffer[2] = 0x01;
				outBuffer[3] = 0x4;
				outBuffer[4] = 0x1;
				outBuffer[5] = 0x0;
				write(outBuffer);
			} catch (Exception e) {}
			break;
		default:
			break;
		}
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
				// Fallback: a socket from the service record for GAMEPAD_SPP_UUID; on success the
				// streams are set just as the base method does.
				mSocket = device.createRfcommSocketToServiceRecord(GAMEPAD_SPP_UUID);
				mSocket.connect();
				if (BuildOptions.LOG) { Log.v(TAG + getDriverName(), "Connected with createRfcommSocketToServiceRecord() to " + mAddress); }
				mInput = mSocket.getInputStream();
				mOutput = mSocket.getOutputStream();
			} catch (Exception f) {
				if (BuildOptions.LOG) { Log.e(TAG + getDriverName(), "Failed on createRfcommSocketToServiceRecord: " + f.getMessage()); }
				// Rethrows the first failure, not the fallback's, so callers see why the base
				// connect failed.
				throw e;
			}
		}
	}

	//-----------------------------------------------------------------------------------------------
	private float normalizeSint8(int value) {
		// Maps an unsigned 0..255 reading to -1..1, with 127 and 128 both treated as center. For
		// example, 64 gives (64-127)/127 ≈ -0.496, 200 gives (200-128)/127 ≈ 0.567, and 254 gives
		// 126/127; only 255 reaches exactly 1.
		if (value <= 0) { return -1.0f; }
		
		if (value >= 255) { return 1.0f; }
		
		if (value < 0x7f) {
			return (float) (value - 127) / (float) 127;
		}
		
		if (value > 128) {
			return (float) (value - 128) / (float) 127;
		}
		
		// Close to zero area, probably center position.
		return 0.0f;
	}
	
	/**
	 * Scales 0..255 linearly onto 0..1, so 51 gives 0.2.
	 */
	private float normalizeUint8(int value) {
		if (value <= 0) { return 0.0f; }
		
		if (value >= 255) { return 1.0f; }
		
		return (float) value / (float) 255;
	}
	
	//-----------------------------------------------------------------------------------------------
	private int checksumData(byte[] buffer, int startOffset, int endOffsetExclusive) {
		int sum = 0;
				
		if (endOffsetExclusive >= startOffset) {
			for (int i = startOffset; i < endOffsetExclusive; i++) {
				sum += buffer[i] & 0xff;
			}
			
			return (sum & 0xff);
		}
		
		return -1;
	}
	
	protected int parseInputData(byte[] buffer, int read) {
		int offset = 0, msgLen, msgCRC;

		// Fewer than 16 bytes cannot hold a frame, so the whole input is returned as unparsed and
		// run appends the next read to it.
		if (read >= 16) {
	        while (offset < read) {
                  if ((buffer[offset] & 0xff) != 0xaa) {
                     offset++;
                     continue;
                  }

                  msgLen = buffer[offset + 1];
                  // A start byte whose length is not 14 is treated as noise, and the scan moves on
                  // one byte.
                  if (msgLen != 0x0E) {
                	    offset++;
                        continue;
                  }

                  // A frame needs 16 bytes: 14 counted by the length byte plus the start and
                  // length bytes. A partial frame stops the scan, so read - offset hands it to run
                  // to carry; for example, with 20 bytes and a frame starting at 18, 2 bytes are
                  // returned.
                  if ((msgLen + 2) <= (read - offset)) {
                     msgCRC = buffer[offset + msgLen + 1] & 0xFF;
                     
                     // Byte 3 is the frame type. Any type other than 0x04 advances only one byte,
                     // so a 0xAA inside that frame can still be found.
                     switch (buffer[offset + 3] & 0xff) {
                     case 0x04:
                    	 updateController(buffer, offset);
                         offset += 16;
                    	 break;
                     default:
                    	 offset ++;
                        break;
                     }
                  }else {
                      break;
                  }
			}
		}
		
		return read - offset;
	}

	private void updateController(byte[] buffer, int offset) {
		// Buttons are active low.
		int key = buffer[offset + 5] & 0xff;
		// Example: byte 5 of 0xFE has only bit 0 clear, so mKey[6] becomes 1 (pressed) and the
		// other seven keys from this byte become 0.
		mDevice.mKey[6] = ((key >> 0) & 1) ^ 1;
		mDevice.mKey[4] = ((key >> 1) & 1) ^ 1;
		mDevice.mKey[5] = ((key >> 2) & 1) ^ 1;
		mDevice.mKey[7] = ((key >> 3) & 1) ^ 1;
		mDevice.mKey[8] = ((key >> 4) & 1) ^ 1;
		mDevice.mKey[9] = ((key >> 5) & 1) ^ 1;
		mDevice.mKey[10] = ((key >> 6) & 1) ^ 1;
		mDevice.mKey[11] = ((key >> 7) & 1) ^ 1;
		
		key = buffer[offset + 6] & 0xff;
		mDevice.mKey[15] = ((key >> 0) & 1) ^ 1;
		mDevice.mKey[14] = ((key >> 1) & 1) ^ 1;
		mDevice.mKey[12] = ((key >> 2) & 1) ^ 1;
		mDevice.mKey[13] = ((key >> 3) & 1) ^ 1;
		mDevice.mKey[2] = ((key >> 4) & 1) ^ 1;
		mDevice.mKey[1] = ((key >> 5) & 1) ^ 1;
		mDevice.mKey[3] = ((key >> 6) & 1) ^ 1;
		mDevice.mKey[0] = ((key >> 7) & 1) ^ 1;	
			
		mDevice.mAxis[0] = normalizeSint8(buffer[offset + 8] & 0xff);
		mDevice.mAxis[1] = normalizeSint8(buffer[offset + 9] & 0xff);
		mDevice.mAxis[2] = normalizeSint8(buffer[offset + 10] & 0xff);
		mDevice.mAxis[3] = normalizeSint8(buffer[offset + 11] & 0xff);
		
		mDevice.mAxis[4] = normalizeUint8(buffer[offset + 12] & 0xff);
		mDevice.mAxis[5] = normalizeUint8(buffer[offset + 13] & 0xff);

		// Dispatch all motion and key events.
		mDevice.DispatchKeyEvent();
		// Both dispatches run after every field is written, so listeners see the whole frame at
		// once.
		mDevice.DispatchMotionEvent();
	}

	
}
