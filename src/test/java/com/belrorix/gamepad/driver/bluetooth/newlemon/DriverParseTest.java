package com.belrorix.gamepad.driver.bluetooth.newlemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belrorix.gamepad.device.Device;
import com.belrorix.gamepad.service.GamepadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drivers' message rules, read into a Device of a created service. */
@RunWith(RobolectricTestRunner.class)
public class DriverParseTest
{
    static final String ADDR = "00:11:22:33:44:55";
    final Device device = new Device(Robolectric.buildService(GamepadService.class).create().get());

    static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void belrorixFrameScanAndLeftovers()
    {
        BelrorixGamePad driver = new BelrorixGamePad(ADDR);
        device.LoadDriver(driver);
        byte[] frame = bytes(0xAA, 0x0E, 0, 0x04, 0, 0xFE, 0x7F, 0, 0x40, 0xC0, 0x80, 0xFF, 0xFF, 0, 0, 0);
        // Less than a frame is all kept.
        assertEquals(10, driver.parseInputData(frame, 10));
        assertArrayEquals(new int[16], device.mKey);

        // A stray byte and a frame of another type are skipped, the 0x04 frame read, a started one kept.
        byte[] buffer = new byte[24];
        System.arraycopy(bytes(0x01, 0xAA, 0x0E, 0, 0x05), 0, buffer, 0, 5);
        System.arraycopy(frame, 0, buffer, 5, 16);
        System.arraycopy(bytes(0xAA, 0x0E, 0), 0, buffer, 21, 3);
        assertEquals(3, driver.parseInputData(buffer, 24));
        // Active-low buttons: bit 0 of byte 5 is slot 6, bit 7 of byte 6 slot 0.
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, device.mKey);
        assertArrayEquals(new float[] { -63f / 127, 64f / 127, 0, 1, 1, 0 }, device.mAxis, 1e-6f);
    }

    @Test
    public void lemonAxisCutByTheReadWaitsForItsValue()
    {
        LemonGamePad driver = new LemonGamePad(ADDR);
        device.LoadDriver(driver);
        // Up pressed, then an axis header and id whose value byte comes in the next read.
        assertEquals(2, driver.parseInputData(bytes(0xFA, 0x05, 0xFF, 0x11, 0x20), 4));
        assertEquals(1, device.mKey[0]);
        assertEquals(0, device.mAxis[0], 0);
        assertEquals(0, driver.parseInputData(bytes(0xFF, 0x11, 0x40), 3));
        assertEquals(-63f / 127, device.mAxis[0], 1e-6f);
    }
}
