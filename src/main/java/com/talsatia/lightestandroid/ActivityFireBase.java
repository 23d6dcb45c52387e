/*
 * Uploads a snapshot of controller values to Cloud Firestore and sends one-off alert uploads when
 * SystemCheckUp finds faults in the shared Value data. Firestore_init does nothing until the
 * disclaimer is accepted, sets up Firebase once, then calls sendDataToFirestore. That method
 * rate-limits through FirestoreTimer and a doubling FirestoreTimeout. SystemCheckUp may set
 * alert_summary, then calls Firestore_alert, which forces a send whose document ID carries that
 * summary. All state is static, so the timers, the one-shot flags and the Firestore handle are
 * shared by every caller in the process.
 */
package com.talsatia.lightestandroid;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class ActivityFireBase {
    private static final String TAG = "ActivityFireBase";

    private static boolean firebaseinitialized = false;
    static private FirebaseFirestore db;
    /**
     * Uptime in ms before which an unforced send is skipped; starting at 0 lets the first call
     * through.
     */
    static private long FirestoreTimer = 0;
    /**
     * Current backoff step, doubled after each attempt that passes the pole-pair check, so waits
     * run 5, 10, 20, 40, 80, then 120 s each time.
     */
    static private long FirestoreTimeout = 5000;//msec

    /**
     * One-shot flags for SystemCheckUp: each is only ever set to false, so each alert fires at
     * most once while the class stays loaded.
     */
    static private boolean ThermalProblem = true;
    static private boolean WheelProblem = true;
    static private boolean VoltProblem = true;
    static private boolean ServiceMessage = true;
    static private boolean mathProblem = true;
    static private boolean lockProblem = true;

    /**
     * ID suffix for the next Alert document; SystemCheckUp sets it and the next Alert-type send
     * appends it and nulls it.
     */
    static private String alert_summary = null;

    /**
     * Sends only when uptime has passed FirestoreTimer or the call is forced; each early return
     * below reschedules the timer first.
     */
    static private void sendDataToFirestore(Activity activity, boolean force_sending, String alert_msg) {
        if ((SystemClock.uptimeMillis() > FirestoreTimer) || force_sending) {
            // Without a pole-pair value nothing is sent, and the backoff restarts at 2 s; a forced
            // send goes on when a last pole count is stored, which stands in for it below.
            if (Value.getInt(Value.motor_pole_pair) < 1 && !(force_sending && new AppSettings(activity).data.lastPoleCount() > 0)) {
                Log.e(TAG, "motor_pole_pair not shared!");
                FirestoreTimeout = 2000;
                FirestoreTimer = SystemClock.uptimeMillis() + FirestoreTimeout;
                return;
            }

            // The cap applies before scheduling, so the stored step can briefly hold 240000 but
            // the wait never exceeds 120 s.
            if (FirestoreTimeout > 120000) FirestoreTimeout = 120000;//max 2 minutes
            FirestoreTimer = SystemClock.uptimeMillis() + FirestoreTimeout;
            FirestoreTimeout *= 2;

            int lastPoleCount = new AppSettings(activity).data.lastPoleCount();

            // Forced send with no live pole pair: the stored count is copied into Value before the
            // cloud rows are read.
            if ((Value.getInt(Value.motor_pole_pair) < 1) && (lastPoleCount > 0) && force_sending) {
                Log.w(TAG, "POLE PAIR VALUE NOT SHARED!!!\nSET TO: " + lastPoleCount);
                Value.setFloat(Value.motor_pole_pair, lastPoleCount);
            }

            if (alert_msg != null)
                expExcel.setAlert(alert_msg);

            // Each row is a name/value pair; a null result retries after 2 s and keeps the already
            // doubled step.
            String[][] text = expExcel.getCloudNames(true);

            if (text == null) {
                Log.e(TAG, "CloudNames invalid!");
                FirestoreTimer = SystemClock.uptimeMillis() + 2000;
                return;
            }

            // Saves the pole pair now in use, so a later forced send can fall back to it.
            new AppSettings(activity).data.lastPoleCount(Value.getInt(Value.motor_pole_pair));

            // Create a new Map
            Map<String, Object> elements = new HashMap<>();

            // Rows with a null name are dropped; a repeated name keeps its last value, because
            // HashMap.put overwrites.
            for (int i = 0; i < text.length; i++) {
                if (text[i][0] != null) {
                    elements.put(text[i][0], text[i][1]);
                }
            }

            // Fewer than 10 named rows counts as incomplete data and is retried after 2 s.
            if (elements.size() < 10) {
                Log.e(TAG, "elements invalid!");
                FirestoreTimer = SystemClock.uptimeMillis() + 2000;
                return;
            }

            String MOTOR_TYPE;

            // Alerts go to the Alert collection and ordinary uploads use the -TYPE row. A missing
            // -TYPE or -BT NAME row throws on toString, and the catch in Firestore_init then
            // retries after 2 s.
            if (alert_msg != null)
                MOTOR_TYPE = "Alert";
            else
                MOTOR_TYPE = elements.get("-TYPE").toString();

            String MOTOR_ID = elements.get("-BT NAME").toString();

            // Example: a wheel alert whose -BT NAME row holds X is written as
            // Alert/X_WheelProblem.
            if ((alert_summary != null) && MOTOR_TYPE.equals("Alert")) {
                MOTOR_ID += "_" + alert_summary;
                alert_summary = null;
            }

            // A Best type is never uploaded and resets the backoff step to 2 s.
            if (MOTOR_TYPE.equals("Best")) {
                Log.e(TAG, "MOTOR_TYPE->Best invalid!");
                FirestoreTimeout = 2000;
                FirestoreTimer = SystemClock.uptimeMillis() + FirestoreTimeout;
                return;
            }

            // Write the document under the motor type collection, keyed by the BT name
            db.collection(MOTOR_TYPE).
                    document(MOTOR_ID)
                    .set(elements)
                    .addOnSuccessListener(aVoid -> Log.d(TAG, "Firestore -> DocumentSnapshot successfully written!"))
                    .addOnFailureListener(e -> Log.w(TAG, "Firestore -> Error writing document", e));
        }
    }

    /**
     * Public entry point for the periodic upload; it passes no alert text.
     */
    static public void Firestore_init(Activity activity, boolean force_sending) {

        Firestore_init(activity, force_sending, null);
    }

    static private void Firestore_init(Activity activity, boolean force_sending, String alert_msg) {
        // Nothing runs, not even Firebase setup, until the disclaimer is accepted.
        if (new AppSettings(activity).data.disclaimerAccepted()) {

            try {
                if (!firebaseinitialized) {

                    // Set before initializeApp, so setup is tried only once even if it throws.
                    firebaseinitialized = true;

                    Log.d(TAG, "Firestore initializeApp()");
                    FirebaseApp.initializeApp(activity.getBaseContext());

                    // Access a Cloud Firestore instance from your Activity
                    db = FirebaseFirestore.getInstance();
                }

                sendDataToFirestore(activity, force_sending, alert_msg);

            } catch (Exception e) {
                // Any exception from setup or sending delays the next unforced try by 2 s.
                FirestoreTimer = SystemClock.uptimeMillis() + 2000;
                Log.e(TAG, "Firestore - Errors:\n\n" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Forced, so it bypasses the timer, and the pole-pair check while a last pole count is stored,
     * but not the row checks.
     */
    static private void Firestore_alert(Activity activity, String alert_msg) {

        Firestore_init(activity, true, alert_msg);
    }

    static public void SystemCheckUp(Activity activity) {
       Log.d(TAG, "SystemCheckUp");

        // Fires only when the motor temperature is unreadable, the firmware is above 120, both ADC
        // readings are above 10 and neither NTC is disabled. Each reading outside 150..3950
        // disables its own NTC and is named in the message.
        if (Value.getBit(Value.unreadable_motor_temp) && (Value.getInt(Value.current_firmware) > 120) && (Value.getInt(Value.adc_temp_motor1) > 10) && (Value.getInt(Value.adc_temp_motor2) > 10) && !Value.getBit(Value.disable_motor_ntc_1) && !Value.getBit(Value.disable_motor_ntc_2) && ThermalProblem) {
            ThermalProblem = false;

            String alert_msg = "Sensore Termico motore difettoso -> ";

            if ((Value.getInt(Value.adc_temp_motor1) > 3950) || (Value.getInt(Value.adc_temp_motor1) < 150)) {
                Value.writeSetBit(Value.disable_motor_ntc_1, true, 0);
                alert_msg += "Sensore n°1";
            }

            if ((Value.getInt(Value.adc_temp_motor2) > 3950) || (Value.getInt(Value.adc_temp_motor2) < 150)) {
                Value.writeSetBit(Value.disable_motor_ntc_2, true, 0);
                alert_msg += "Sensore n°2";
            }

            Firestore_alert(activity, alert_msg);
        }

        if (Value.getBit(Value.unreadable_wheel_sensor) && WheelProblem) {
            WheelProblem = false;

            String alert_msg = "Sensore Ruota sospetto...";
            alert_summary = "WheelProblem";
            Firestore_alert(activity, alert_msg);
        }

        if ((Value.getBit(Value.high_voltage) || Value.getBit(Value.low_voltage)) && VoltProblem) {
            VoltProblem = false;

            alert_summary = "VoltProblem";

            String alert_msg = "Serie batteria configurate male -> " + Value.getFloat(Value.voltage) + "V " + Value.getInt(Value.number_of_cells_series) + "S";
            Firestore_alert(activity, alert_msg);
        }

        // Example: tot_km 10001 gives 10001 % 5000 = 1, so the check fires; 10002 gives 2 and does
        // not; 4999 fails the > 4999 test.
        if ((Value.getBit(Value.maintenance_info) || (Value.getInt(Value.tot_km) % 5000 < 2 && Value.getInt(Value.tot_km) > 4999)) && ServiceMessage) {
            ServiceMessage = false;

            alert_summary = "ServiceMessage";

            String alert_msg = "Raggiunti multipli di 5000km -> " + Value.getInt(Value.tot_km);
            Firestore_alert(activity, alert_msg);
        }

        if (Value.getBit(Value.math_error) && mathProblem) {
            mathProblem = false;

            alert_summary = "mathProblem";

            String alert_msg = "Errori Matematici pos:";

            for (int pos = Value.float_start; pos < Value.float_end; pos++) {// list every value slot holding NaN
                if (Float.isNaN(Value.getFloat(pos)))
                    alert_msg += pos + " ";
            }

            Firestore_alert(activity, alert_msg);
        }

        // Needs both the locked bit and the authentication-error bit.
        if (Value.getBit(Value.system_locked) && Value.getBit(Value.authentication_error) && lockProblem) {
            lockProblem = false;

            alert_summary = "lockProblem";

            String alert_msg = "PIN sbagliato con luchetto chiuso " + Value.latitude + "N " + Value.longitude + "E";
            Firestore_alert(activity, alert_msg);
        }
    }
}
