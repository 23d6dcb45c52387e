/*
 * Tests BluetoothDeviceService.writeRXCharacteristic with a four-byte packet. It refuses to write
 * before a connection, while PAUSE_TX is set, or while error_timeout lies in the future; otherwise
 * the packet reaches the device. Failed writes raise error_count one at a time, and the eleventh
 * failure in a row moves deviceState to STATE_CONNECTION_LOST.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** BluetoothDeviceService.writeRXCharacteristic: its gates and its count of failed writes. */
public class ServiceTest extends AppTest {
    /**
     * The reading byte, two zero bytes, then the reading byte again.
     */
    private static final byte[] PING = {Value.BEB_READING_BYTE, 0, 0, Value.BEB_READING_BYTE};

    @Test
    public void writesWaitForAProtocolThePauseAndTheErrorTimeout() {
        assertFalse(BluetoothDeviceService.writeRXCharacteristic(PING));
        connect();
        // Counting received packets here shows that the refused writes below never reach the
        // device.
        int sent = motor.received.size();

        BluetoothDeviceService.PAUSE_TX = true;
        assertFalse(BluetoothDeviceService.writeRXCharacteristic(PING));
        BluetoothDeviceService.PAUSE_TX = false;
        BluetoothDeviceService.error_timeout = System.currentTimeMillis() + 60000;
        assertFalse(BluetoothDeviceService.writeRXCharacteristic(PING));
        BluetoothDeviceService.error_timeout = 0;
        assertEquals(sent, motor.received.size());

        assertTrue(BluetoothDeviceService.writeRXCharacteristic(PING));
        assertEquals(sent + 1, motor.received.size());
        // A write that goes through leaves PAUSE_RX false.
        assertFalse(BluetoothDeviceService.PAUSE_RX);
    }

    @Test
    public void theEleventhFailedWriteInARowDropsTheLink() {
        connect();
        // GATT reports status 257 for every write from here on, so each attempt fails.
        shadowOf(BluetoothDeviceService.devGatt).setWriteCharacteristicResult(257);
        for (int failure = 1; failure <= 10; failure++) {
            // error_timeout is cleared before each try, so the timeout gate does not refuse the
            // write before it reaches GATT.
            BluetoothDeviceService.error_timeout = 0;
            assertFalse(BluetoothDeviceService.writeRXCharacteristic(PING));
            assertEquals(failure, BluetoothDeviceService.error_count);
            assertEquals(BluetoothDeviceService.enum_connection.STATE_CONNECTED, BluetoothDeviceService.deviceState);
        }
        BluetoothDeviceService.error_timeout = 0;
        BluetoothDeviceService.writeRXCharacteristic(PING);
        assertEquals(BluetoothDeviceService.enum_connection.STATE_CONNECTION_LOST, BluetoothDeviceService.deviceState);
    }
}
