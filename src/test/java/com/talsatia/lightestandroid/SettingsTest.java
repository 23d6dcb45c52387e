/*
 * Covers the tuning and advanced settings lists and the heart-rate sensor link. Rows are tapped by
 * building their views from the adapter. Typed values go through a key-entry dialog that the
 * screen's tick opens after a tap, which enter() fills and confirms. The text at 0x98 is written
 * as twenty characters, and a non-number typed into a numeric row brings up a toast and leaves the
 * device value as it was. The last test picks a sensor on the connection screen and reads a beat
 * through it.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import devices.HeartRateSensor;

/** The settings lists with key entry, and the heart-rate sensor. */
public class SettingsTest extends AppTest {

    private static void tapRow(ListView list, int position, int button) {
        // getView with a null convertView builds a fresh row, so the click reaches that row's own
        // listeners.
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
    }

    /** Types into the key entry the screen's tick opened, and confirms it. */
    private void enter(String text) {
        // Idling first gives the tick time to open the dialog, so the latest dialog is the key
        // entry.
        host.idle(600);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(500);
    }

    @Test
    public void settingsFlagsToggleOnTheDeviceAndTextsAreTypedIn() {
        connect();
        ActivityTuning tuning = open(R.id.tuningButton, ActivityTuning.class);
        host.idle(600);
        ListView list = tuning.findViewById(R.id.tuning_elements);
        // 8 + 416 = 424 rows; tapping row 8 + 104 = 112 toggles bit 4096 + 104 = 4200.
        assertEquals(8 + 416, list.getAdapter().getCount());

        tapRow(list, 8 + 104, R.id.elementEditButton);
        host.idle(1000);
        assertTrue(motor.bit(4096 + 104));

        tapRow(list, 5, R.id.stringEditButton);
        // Row 5 edits the text at 0x98 = 152, and ActivityAdvance.mAddress records that address.
        assertEquals(0x98, ActivityAdvance.mAddress);
        enter("Mountain-Express-9-and-on");
        // The 25-character input is cut to its first 20 characters.
        assertEquals("Mountain-Express-9-a", motor.text(0x98, 20));
        tapRow(list, 5, R.id.stringEditButton);
        enter("Zed");
        // "Zed" is padded with 17 NUL characters to 20, so a shorter text also clears the old
        // tail.
        assertEquals("Zed" + "\0".repeat(17), motor.text(0x98, 20));
    }

    @Test
    public void advancedNumbersAreTypedInAndANonNumberIsRefused() {
        connect();
        ActivityAdvance advance = open(R.id.advanceButton, ActivityAdvance.class);
        assertTrue(new AppSettings(advance).bluetooth.getAdvance());
        host.idle(600);
        ListView list = advance.findViewById(R.id.advance_elements);
        assertEquals((0x800 - 0xC0) / 4, list.getAdapter().getCount());
        // The list starts at 0xC0 with one row per four addresses, so the row index is
        // (nominal_power - 0xC0) / 4.
        int position = (Value.nominal_power - 0xC0) / 4;

        tapRow(list, position, R.id.elementEditButton);
        enter("250");
        assertEquals(250f, motor.value(Value.nominal_power), 0f);

        tapRow(list, position, R.id.elementEditButton);
        enter("fast");
        // "fast" is refused with the invalid_number toast, and the device keeps 250.
        assertEquals(host.app.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals(250f, motor.value(Value.nominal_power), 0f);
    }

    @Test
    public void aPickedHeartRateSensorIsConnectedAndItsBeatsRead() {
        HeartRateSensor sensor = new HeartRateSensor("D0:11:22:33:44:55", "HRM 1");
        connect();
        ActivityTuning tuning = open(R.id.tuningButton, ActivityTuning.class);
        tuning.findViewById(R.id.hrsButton).performClick();
        // The heart-rate button sends the user to the connection screen to pick a sensor.
        ActivityConnection pick = host.until(ActivityConnection.class, 1000);
        host.idle(300);
        sensor.advertise();
        host.idle(100);
        tapDevice(pick, 0);
        host.idle(500);

        // After the pick, the tuning screen is on top again and the scan flag is cleared.
        assertEquals(tuning, host.top());
        assertFalse(new AppSettings(tuning).bluetooth.isInHrsScan());
        assertEquals("HRM 1", Bluetooth.getHeartRateName());
        assertEquals(BluetoothDeviceService.enum_connection.STATE_CONNECTED, BluetoothDeviceService.connectionHrs);
        // The sensor link and the main device link are connected at the same time.
        assertEquals(BluetoothDeviceService.enum_connection.STATE_CONNECTED, BluetoothDeviceService.deviceState);
        sensor.beat(72);
        assertEquals(72, Value.heartRate);
    }
}
