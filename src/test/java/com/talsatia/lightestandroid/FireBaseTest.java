/*
 * Checks what the app writes to Firestore and when. Alerts go into the "Alert" collection under
 * ids of the form name_kind, and value snapshots go into a collection named after the device type,
 * under the Bluetooth name. No snapshot is written while the pole-pair count is 0 or the protocol
 * is OLD. A forced alert falls back to the stored last pole count, and an unforced send leaves an
 * existing snapshot untouched. The last test pins down the shape of the rows that uploads are
 * built from.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Cloud upload and alerts, and the rules of what is sent. */
public class FireBaseTest extends AppTest {

    /**
     * Reads getResult() at once, without waiting on the task, and maps each document id to its
     * field map, so an absent id gives null from get().
     */
    private static Map<String, Map<String, Object>> documents(String collection) {
        Map<String, Map<String, Object>> documents = new HashMap<>();
        for (DocumentSnapshot document : FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments())
            documents.put(document.getId(), document.getData());
        return documents;
    }

    @Test
    public void aWheelSensorAlertIsUploadedOnceUnderItsOwnDocument() {
        Activity hub = connect();
        // With bit 4117 set, SystemCheckUp writes the MOTOR1234_WheelProblem alert.
        Value.setBit(4117, true);
        ActivityFireBase.SystemCheckUp(hub);
        host.idle(10);
        Map<String, Object> alert = documents("Alert").get("MOTOR1234_WheelProblem");
        assertEquals("Sensore Ruota sospetto...", alert.get("-ALERT"));

        // Blanking the stored alert shows whether a second check rewrites it; it stays empty, so
        // the alert is sent once.
        FirebaseFirestore.getInstance().collection("Alert").document("MOTOR1234_WheelProblem").set(new HashMap<>());
        ActivityFireBase.SystemCheckUp(hub);
        assertTrue(documents("Alert").get("MOTOR1234_WheelProblem").isEmpty());
    }

    @Test
    public void nothingIsSentWithoutPolePairsOrFromAnOldKitAndUnforcedSendsWait() {
        // A pole-pair value of 0 keeps the tick from uploading, even with value 1168 set to 11.
        motor.value(Value.motor_pole_pair, 0);
        motor.value(1168, 11f);
        Activity hub = connect();
        host.idle(1000);
        assertNull(documents("Lightest 16P").get("MOTOR1234"));

        // A forced alert goes out on the last pole count stored.
        new AppSettings(hub).data.lastPoleCount(8);
        Value.setBit(4117, true);
        ActivityFireBase.SystemCheckUp(hub);
        host.idle(10);
        assertEquals("Sensore Ruota sospetto...", documents("Alert").get("MOTOR1234_WheelProblem").get("-ALERT"));

        // With pole pairs back at 8 but the protocol OLD, even a forced init writes to neither
        // "Lightest 16P" nor "Best".
        Value.setFloat(Value.motor_pole_pair, 8);
        Value.protocolType = Value.protocol.OLD;
        ActivityFireBase.Firestore_init(hub, true);
        assertNull(documents("Lightest 16P").get("MOTOR1234"));
        assertNull(documents("Best").get("MOTOR1234"));

        Value.protocolType = Value.protocol.NEW;
        ActivityFireBase.Firestore_init(hub, true);
        // The key is "F", then 1168 / 4 = 292 zero-padded to three digits, a dot and the label:
        // "F292.<label>".
        assertEquals(hub.getString(R.string.blank_f, 11f), documents("Lightest 16P").get("MOTOR1234").get(String.format("F%03d.%s", 1168 / 4, Value.getLabel(1168))));
        Value.setFloat(1168, 12f);
        // An unforced init after value 1168 changes to 12 leaves the stored 11 in place.
        ActivityFireBase.Firestore_init(hub, false);
        assertEquals(hub.getString(R.string.blank_f, 11f), documents("Lightest 16P").get("MOTOR1234").get(String.format("F%03d.%s", 1168 / 4, Value.getLabel(1168))));
    }

    @Test
    public void theCloudSnapshotHasARowForEveryValue() {
        connect();
        String[][] rows = expExcel.getCloudNames(true);
        // 12 + 416 + 8 + 464 = 900 rows; 464 is (0x800 - 0xC0) / 4, the same count the generator
        // and advanced lists show.
        assertEquals(12 + 416 + 8 + 464, rows.length);
        assertEquals("-TYPE", rows[0][0]);
        // For the last row, 0x7FC / 4 = 511, giving the key "F511.<label>".
        assertEquals(String.format("F%03d.%s", 0x7FC / 4, Value.getLabel(0x7FC)), rows[rows.length - 1][0]);

        Value.setFloat(Value.motor_pole_pair, 7);
        // With pole pairs at 7 the forced form returns null, while the unforced form still returns
        // rows, with "TYPE" in column 1 of the first row.
        assertNull(expExcel.getCloudNames(true));
        assertEquals("TYPE", expExcel.getCloudNames(false)[0][1]);
    }
}
