package com.talsatia.lightestandroid;

import android.app.Activity;
import android.widget.ListView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import devices.Host;
import devices.MotorController;

/**
 * Runs the app as it joins itself, with the host's part and the device stand-ins. The app keeps
 * its state in statics, which outlive a test in Robolectric's sandbox, and so does the cloud stand-in's store: each test starts them anew
 * as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String MOTOR_ADDRESS = "C4:4F:33:12:34:56";
    Host host;
    MotorController motor;

    @Before
    public void newProcess() {
        Arrays.fill(Value.Sbit, false);
        Arrays.fill(Value.Schar, (byte) 0);
        Arrays.fill(Value.Sfloat, 0f);
        Value.protocolType = Value.protocol.UNKNOWN;
        Value.motor_update = false;
        Value.rec_state = false;
        Value.Stext = null;
        Value.heartRate = 0;
        Value.DisplayFirmwareRevision = 0;
        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_DISCONNECTED;
        BluetoothDeviceService.connectionHrs = BluetoothDeviceService.enum_connection.STATE_DISCONNECTED;
        BluetoothDeviceService.devGatt = null;
        BluetoothDeviceService.hrsGatt = null;
        BluetoothDeviceService.bluetoothManager = null;
        BluetoothDeviceService.bluetoothAdapter = null;
        BluetoothDeviceService.error_count = 0;
        BluetoothDeviceService.error_timeout = 0;
        BluetoothDeviceService.PAUSE_TX = false;
        BluetoothDeviceService.PAUSE_RX = false;
        BluetoothDeviceService.setAddress("00:00:00:00:00:00", "00:00:00:00:00:00");
        ActivityConnection.bluetoothDeviceService = null;
        ActivityConnection.restoring_connection = false;
        ActivityConnection.DFU_MAC = "00:00:00:00:00:00";
        ActivityAdvance.showKey = false;
        ActivityUpdate.motor_errors = false;
        for (String alert : new String[]{"ThermalProblem", "WheelProblem", "VoltProblem", "ServiceMessage", "mathProblem", "lockProblem"})
            ReflectionHelpers.setStaticField(ActivityFireBase.class, alert, true);
        ReflectionHelpers.setStaticField(ActivityFireBase.class, "FirestoreTimer", 0L);
        ReflectionHelpers.setStaticField(ActivityFireBase.class, "FirestoreTimeout", 5000L);
        ReflectionHelpers.<Map<?, ?>>getField(FirebaseFirestore.getInstance(), "collections").clear();

        host = new Host();
        motor = new MotorController(MOTOR_ADDRESS, "MOTOR 1234");
        motor.value(Value.motor_pole_pair, 8);
    }

    /** Accepts the disclaimer, taps the listed controller and waits for the hub. */
    ActivityPortrait connect() {
        Activity disclaimer = host.launch(ActivityDisclaimer.class);
        disclaimer.findViewById(R.id.disclaimerWebView).scrollTo(0, 100000);
        disclaimer.findViewById(R.id.acceptButton).performClick();
        ActivityConnection connection = host.until(ActivityConnection.class, 1000);
        host.idle(300);
        motor.advertise();
        host.idle(100);
        tapDevice(connection, 0);
        return host.until(ActivityPortrait.class, 10000);
    }

    static void tapDevice(ActivityConnection connection, int position) {
        ListView devices = connection.findViewById(R.id.devices_list);
        devices.performItemClick(devices.getAdapter().getView(position, null, devices), position, 0);
    }

    /** Taps a view of the screen in front and waits for the given screen. */
    <T extends Activity> T open(int id, Class<T> screen) {
        host.top().findViewById(id).performClick();
        return host.until(screen, 2000);
    }
}
