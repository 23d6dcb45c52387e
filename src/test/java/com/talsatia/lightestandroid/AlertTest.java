/*
 * Checks that the alerts screen shows exactly the rows of the error bits the controller has set,
 * with their labels, that the rows follow later changes while the screen stays open, and that its
 * switch stores the alert flag.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

/** The alerts screen. */
public class AlertTest extends AppTest {

    @Test
    public void showsExactlyTheActiveErrorRowsWithTheirLabels() {
        // Error bits start at 4096, so bits 3 and 31 are rows error03 and error31, labelled from
        // addresses 4099 and 4127.
        motor.bit(4096 + 3, true);
        motor.bit(4096 + 31, true);
        connect();
        ActivityAlert alerts = open(R.id.alertButton, ActivityAlert.class);
        // 1.5 s covers several 500 ms ticks, so the screen has read the bits.
        host.idle(1500);

        int[] rows = {R.id.error00TableRow, R.id.error03TableRow, R.id.error30TableRow, R.id.error31TableRow};
        boolean[] shown = {false, true, false, true};
        for (int i = 0; i < rows.length; i++)
            assertEquals(shown[i] ? View.VISIBLE : View.GONE, alerts.findViewById(rows[i]).getVisibility());
        assertEquals("#03 " + Value.getLabel(4099), ((TextView) alerts.findViewById(R.id.error03Text)).getText().toString());
        assertEquals("#31 " + Value.getLabel(4127), ((TextView) alerts.findViewById(R.id.error31Text)).getText().toString());

        // The rows follow the controller while the screen stays open.
        motor.bit(4096 + 3, false);
        motor.bit(4096 + 9, true);
        // Four more ticks let the screen catch up with bit 3 cleared and bit 9 set.
        host.idle(2000);
        assertEquals(View.GONE, alerts.findViewById(R.id.error03TableRow).getVisibility());
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.error09TableRow).getVisibility());
    }

    @Test
    public void theAlertSwitchTogglesTheStoredFlag() {
        connect();
        ActivityAlert alerts = open(R.id.alertButton, ActivityAlert.class);
        Button toggle = alerts.findViewById(R.id.errorSettings);
        assertEquals(host.app.getString(R.string.off), toggle.getText().toString());

        toggle.performClick();
        // A new AppSettings reads the stored preferences, so this proves the click stored the flag
        // and did not only relabel the button.
        assertTrue(new AppSettings(alerts).alert.getAlertStatus());
        assertEquals(host.app.getString(R.string.on), toggle.getText().toString());
        toggle.performClick();
        assertFalse(new AppSettings(alerts).alert.getAlertStatus());
    }
}
