/*
 * Checks the statistics screen. Its rows live in Value.EditModelStatisticsArrayList and follow
 * enable bits on the device. The list grows while the screen is open, as when value 1184 is set
 * under bit 4277. Leaving the app turns the device's bit 4285 off until the screen returns, and
 * both reset dialogs zero values and set bits on the device. openStatistics connects, opens the
 * screen from the hub and idles 600 before returning it.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;

/** The statistics screen. */
public class StatisticsTest extends AppTest {

    private ActivityStatistics openStatistics() {
        connect();
        ActivityStatistics statistics = open(R.id.statisticsButton, ActivityStatistics.class);
        host.idle(600);
        return statistics;
    }

    @Test
    public void rowsFollowTheEnableBits() {
        // Bits 4256 and 4261 give four rows, with the wheel-speed row at index 3 showing value
        // 0x4E8 (1256).
        motor.bit(4256, true);
        motor.bit(4261, true);
        motor.value(0x4E8, 25.5f);
        motor.value(0x538, 1f);
        ActivityStatistics statistics = openStatistics();

        assertEquals(4, Value.EditModelStatisticsArrayList.size());
        assertEquals(host.app.getString(R.string.wheel_speed), Value.EditModelStatisticsArrayList.get(3).Title);
        ListView rows = statistics.findViewById(R.id.statistics_elements);
        TextView wheel = rows.getAdapter().getView(3, null, rows).findViewById(R.id.elementSxValue);
        assertEquals(host.app.getString(R.string.blank_f, 25.5f), wheel.getText().toString());
    }

    @Test
    public void aRowAddedWithinAGroupIsShown() {
        motor.bit(4277, true);
        ActivityStatistics statistics = openStatistics();
        // Bit 4277 alone yields six rows, and setting value 1184 to 1 adds a seventh after the
        // idle.
        assertEquals(6, Value.EditModelStatisticsArrayList.size());
        motor.value(1184, 1f);
        host.idle(1500);

        assertEquals(7, Value.EditModelStatisticsArrayList.size());
        // Scrolled down to it, the new row shows and keeps being refreshed.
        ListView rows = statistics.findViewById(R.id.statistics_elements);
        rows.setSelection(6);
        host.idle(1000);
        // A last visible position of 6 confirms that the added row at index 6 is laid out.
        assertEquals(6, rows.getLastVisiblePosition());
    }

    @Test
    public void leavingTheAppTurnsTheStreamOffUntilTheScreenIsBack() {
        openStatistics();
        host.leave();
        host.idle(3000);
        assertFalse(motor.bit(4285));

        host.comeBack();
        host.idle(3000);
        assertTrue(motor.bit(4285));
    }

    @Test
    public void resetAllClearsOnTheDevice() {
        motor.bit(4256, true);
        ActivityStatistics statistics = openStatistics();
        statistics.findViewById(R.id.resetAllButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(1500);

        // Reset all sets bits 4338 and 4177 on the device, and the local float 1172 reads 0.
        assertTrue(motor.bit(4338));
        assertTrue(motor.bit(4177));
        assertEquals(0f, Value.getFloat(1172), 0f);
    }

    @Test
    public void resettingOneRowZeroesItAndItsPartnerOnTheDevice() {
        motor.bit(4261, true);
        motor.value(0x4E8, 25.5f);
        motor.value(0x538, 30f);
        ActivityStatistics statistics = openStatistics();
        ListView rows = statistics.findViewById(R.id.statistics_elements);
        // Tapping the value of row 3 asks whether to reset that row.
        rows.getAdapter().getView(3, null, rows).findViewById(R.id.elementSxValue).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(3000);

        assertEquals(0f, motor.value(0x4E8), 0f);
        assertEquals(0f, motor.value(0x538), 0f);
        // 0x1051 is 4177, the same bit that reset all sets; the row's value 0x4E8 and its partner
        // 0x538 (1336) both read 0.
        assertTrue(motor.bit(0x1051));
    }
}
