/*
 * Drives a display firmware update from start to finish. A device advertising in DFU mode is found
 * on the connection screen, and tapping it opens ActivityDFU. Its start button then hands the
 * bundled firmware to DfuService. The test plays the service's side by broadcasting a progress
 * report and checks that the screen shows it. The device's address links every step, from
 * ActivityConnection.DFU_MAC to the service intent and the broadcast.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;

import devices.DfuModeDevice;
import no.nordicsemi.android.dfu.DfuBaseService;

/** Display firmware over Nordic's DFU. */
public class DisplayFirmwareTest extends AppTest {

    @Test
    public void aDfuModeDeviceGetsTheBundledFirmwareThroughTheDfuService() {
        DfuModeDevice display = new DfuModeDevice("E1:22:33:44:55:66", "DfuTarg");
        ActivityConnection connection = host.launch(ActivityConnection.class);
        host.idle(300);
        display.advertise();
        host.idle(100);
        // The address is picked up from the advertisement alone, before any row is tapped.
        assertEquals("E1:22:33:44:55:66", ActivityConnection.DFU_MAC);
        tapDevice(connection, 0);
        ActivityDFU dfu = host.until(ActivityDFU.class, 1000);

        assertEquals("Display firmware 12", ((TextView) dfu.findViewById(R.id.dfu_version)).getText().toString());
        assertEquals(View.VISIBLE, dfu.findViewById(R.id.startButton).getVisibility());
        dfu.findViewById(R.id.startButton).performClick();
        host.idle(600);

        Intent start;
        // Other services can be started before DfuService, so started intents are drained until
        // the DFU one turns up.
        do
            start = shadowOf(host.app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(DfuService.class.getName()));
        assertEquals("E1:22:33:44:55:66", start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The URI must name a real file of nonzero length, so the service is given actual firmware
        // bytes.
        assertTrue(new File(((Uri) start.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI)).getPath()).length() > 0);

        // The service reports its progress as it sends the firmware.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "E1:22:33:44:55:66")
                .putExtra(DfuBaseService.EXTRA_DATA, 42));
        host.idle(10);
        // The progress value of 42 appears twice on the screen: formatted into the status text and
        // as the progress bar position.
        assertEquals(dfu.getString(R.string.dfu_uploading_part, 42), ((TextView) dfu.findViewById(R.id.dfu_status)).getText().toString());
        assertEquals(42, ((ProgressBar) dfu.findViewById(R.id.dfuProgressBar)).getProgress());
    }
}
