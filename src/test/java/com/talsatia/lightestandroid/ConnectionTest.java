/*
 * Covers finding and connecting: a tap connects, turns on streaming and opens the hub with live
 * values; the scan lists only controllers that pass its filter and stops when the screen is left;
 * the last controller reconnects without a tap; and a lost, failed or stalled connection shows
 * disconnected before the screen closes. connectOnce opens the connection screen directly and lets
 * the controller advertise, without the disclaimer or a tap. tapSilentController taps a second
 * controller whose link comes up with no services, so the link stays in discovery and never counts
 * as connected.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import devices.MotorController;

/** Find and connect. */
public class ConnectionTest extends AppTest {

    @Test
    public void tapConnectsSwitchesStreamingOnAndOpensTheHubWithLiveValues() {
        // A float at address 1168 and a firmware revision are set on the controller, to be read
        // back through Value once connected.
        motor.value(1168, 1234.5f);
        motor.firmwareRevision = "27";
        ActivityPortrait hub = connect();

        assertEquals(Value.protocol.NEW, Value.protocolType);
        // Bit 4285 is set on the controller right after connecting, because the hub's first tick
        // writes it while the counter starts above 4.
        assertTrue(motor.bit(4285));
        // One more 500 ms tick lets the polled value and the revision arrive.
        host.idle(500);
        assertEquals(1234.5f, Value.getFloat(1168), 0f);
        assertEquals(27, Value.DisplayFirmwareRevision);
        assertEquals("MOTOR 1234", Bluetooth.getDeviceName());
        assertEquals(MOTOR_ADDRESS, Bluetooth.getDeviceAddress());
        assertTrue(hub != null);
    }

    @Test
    public void scanListsOnlyFilteredDevices() {
        connectOnce();
        // Its scan record carries other data, so the list keeps only the first controller and its
        // count stays 1.
        MotorController stranger = new MotorController("C4:4F:33:00:00:01", "STRANGER 1") {
            @Override
            public byte[] scanRecord() {
                return scanRecord(new byte[]{3, 0x03, 0x0F, 0x18});
            }
        };
        stranger.advertise();
        host.idle(100);
        assertEquals(1, ((ListView) host.top().findViewById(R.id.devices_list)).getAdapter().getCount());

        // Back closes the page and its scan.
        host.top().onBackPressed();
        host.idle(100);
        // No LE scan callback is left registered once the screen has closed.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    private void connectOnce() {
        host.launch(ActivityConnection.class);
        host.idle(300);
        motor.advertise();
        host.idle(100);
    }

    @Test
    public void theLastDeviceReconnectsByItself() {
        connect();
        motor.drop();
        host.until(ActivityConnection.class, 2000);
        host.idle(4000);

        // No tap follows: the stored address alone is enough for the reopened screen to connect
        // and open the hub.
        connectOnce();
        assertTrue(host.until(ActivityPortrait.class, 10000) instanceof ActivityPortrait);
    }

    @Test
    public void aLostConnectionShowsDisconnectedAndCloses() {
        connect();
        BluetoothGatt link = BluetoothDeviceService.devGatt;
        motor.drop();
        ActivityConnection connection = host.until(ActivityConnection.class, 2000);
        // By the time the connection screen is in front, the old link has been closed.
        assertTrue(shadowOf(link).isClosed());

        assertEquals(host.app.getString(R.string.disconnected), ((TextView) connection.findViewById(R.id.connection_status)).getText().toString());
        // The disconnected status stays shown for a while, then the screen finishes.
        host.idle(3500);
        assertTrue(connection.isFinishing());
    }

    /** Taps a controller that connects but offers no service, so it never counts as connected. */
    private ActivityConnection tapSilentController() {
        MotorController silent = new MotorController("C4:4F:33:00:00:02", "MOTOR 99") {
            @Override
            protected android.bluetooth.BluetoothGattService[] services() {
                return new android.bluetooth.BluetoothGattService[0];
            }
        };
        connectOnce();
        silent.advertise();
        host.idle(100);
        ActivityConnection connection = (ActivityConnection) host.top();
        // Position 1, because connectOnce made the first controller advertise first and it took
        // position 0.
        tapDevice(connection, 1);
        host.idle(3100);
        return connection;
    }

    @Test
    public void aFailedConnectionShowsDisconnectedAndCloses() {
        ActivityConnection connection = tapSilentController();
        // Disconnecting and notifying the shadow make the silent link report a drop.
        BluetoothDeviceService.devGatt.disconnect();
        shadowOf(BluetoothDeviceService.devGatt).notifyDisconnection("C4:4F:33:00:00:02");
        host.idle(3000);

        assertEquals(host.app.getString(R.string.disconnected), ((TextView) connection.findViewById(R.id.connection_status)).getText().toString());
        host.idle(3000);
        assertTrue(connection.isFinishing());
    }

    @Test
    public void aConnectionStillDiscoveringAfter30sClosesTheScreen() {
        ActivityConnection connection = tapSilentController();
        assertEquals(host.app.getString(R.string.connection_to_device, "MOTOR 99"), ((TextView) connection.findViewById(R.id.connection_status)).getText().toString());
        // The 30 s are measured on the wall clock from the screen's start.
        ReflectionHelpers.setField(connection, "dataTime_Connection", System.currentTimeMillis() - 31000);
        // Backdating the start by 31 s passes the 30 s limit, so the next ticks show disconnected
        // while the screen stays open, and it finishes about three seconds later.
        host.idle(3000);
        assertFalse(connection.isFinishing());
        assertEquals(host.app.getString(R.string.disconnected), ((TextView) connection.findViewById(R.id.connection_status)).getText().toString());
        host.idle(3000);
        assertTrue(connection.isFinishing());
    }
}
