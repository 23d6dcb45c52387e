/*
 * Covers the hub screen, ActivityPortrait, in three ways. Each of its five buttons opens its
 * screen, and back returns to the hub. Recording writes device values into an Excel log, a
 * LOG_MOTOR1234_ workbook under Download/Lightest/Log, which keeps recording when its per-minute
 * copy cannot be written. The workbook's LOG sheet keeps device values, bit values and the heart
 * rate in fixed columns. The periodic tick uploads a snapshot whose fields use the same
 * "F%03d.<label>" keys as the cloud export.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Objects;

/** The hub. */
public class HubTest extends AppTest {

    @Test
    public void eachButtonOpensItsScreenAndBackComesToTheHub() {
        connect();
        // The two arrays are paired by index, so a new button needs its screen class at the same
        // position.
        int[] buttons = {R.id.statisticsButton, R.id.alertButton, R.id.updateButton, R.id.tuningButton, R.id.advanceButton};
        Class<?>[] screens = {ActivityStatistics.class, ActivityAlert.class, ActivityUpdate.class, ActivityTuning.class, ActivityAdvance.class};
        for (int i = 0; i < buttons.length; i++) {
            // asSubclass turns each Class<?> entry into an Activity class that open() accepts.
            Activity screen = open(buttons[i], screens[i].asSubclass(Activity.class));
            assertNotNull(screens[i].getSimpleName(), screen);
            host.idle(600);
            screen.onBackPressed();
            // until waits up to 2000 for the hub to be on top again; a non-null result means back
            // returned to it.
            assertNotNull(host.until(ActivityPortrait.class, 2000));
        }
        // Back closes the hub, and its tick with it: the stream it switched off stays off.
        host.top().onBackPressed();
        host.idle(3000);
        assertFalse(motor.bit(4285));
    }

    @Test
    public void recordingWritesTheDevicesValuesIntoTheLogSheet() throws Exception {
        // A file stands where the minute's copies go, so each copy fails.
        File copies = new File(Environment.getExternalStorageDirectory(), "Download/Lightest/Log/scopy");
        assertTrue(copies.getParentFile().mkdirs() && copies.createNewFile());
        // Advancing two minutes means uptimeMillis() - 61000, used below, stays above zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        motor.value(1168, 1234.5f);
        // Value 1168 and bit 4096 give known contents for log columns 18 and 129.
        motor.bit(4096, true);
        connect();
        host.top().findViewById(R.id.recordButton).performClick();
        host.idle(2000);
        // A minute has passed: the log is saved, its copy fails, and the recording goes on.
        ReflectionHelpers.setStaticField(expExcel.class, "rec_initial_millis", SystemClock.uptimeMillis() - 61000);
        // The heart rate is set after the minute mark, so the last row carries 77 in column 171.
        Value.heartRate = 77;
        host.idle(1000);
        host.top().findViewById(R.id.recordButton).performClick();

        File[] logs = new File(Environment.getExternalStorageDirectory(), "Download/Lightest/Log").listFiles((dir, name) -> name.startsWith("LOG_MOTOR1234_"));
        // Exactly one LOG_MOTOR1234_ file exists; the blocking "scopy" file does not match this
        // prefix.
        assertEquals(1, logs.length);
        try (XSSFWorkbook workbook = new XSSFWorkbook(logs[0])) {
            Sheet log = workbook.getSheet("LOG");
            Row titles = log.getRow(0), last = log.getRow(log.getLastRowNum());
            // At least five rows: the title row plus four written while recording.
            assertTrue(log.getLastRowNum() >= 4);
            // Column 18 titles value 1168, and column 129 titles bit 4096 in brackets; the last
            // row holds 1234.5 and 1 in them.
            assertTrue(titles.getCell(18).getStringCellValue().startsWith(Value.getLabel(1168)));
            assertEquals(1234.5, last.getCell(18).getNumericCellValue(), 0.01);
            assertTrue(titles.getCell(129).getStringCellValue().endsWith("[" + Value.getLabel(4096) + "]"));
            assertEquals(1.0, last.getCell(129).getNumericCellValue(), 0);
            assertEquals("HearRate", titles.getCell(171).getStringCellValue());
            assertEquals(77.0, last.getCell(171).getNumericCellValue(), 0);
        }
    }

    @Test
    public void theTickUploadsTheSnapshotToTheCloud() {
        motor.value(1168, 1234.5f);
        connect();
        host.idle(1000);

        DocumentSnapshot document = null;
        // Scans the whole collection and keeps the document whose id is MOTOR1234.
        for (DocumentSnapshot d : FirebaseFirestore.getInstance().collection("Lightest 16P").get().getResult().getDocuments())
            if (d.getId().equals("MOTOR1234"))
                document = d;
        assertNotNull(document);
        // The "-TYPE" field repeats the collection's name.
        assertEquals("Lightest 16P", document.getData().get("-TYPE"));
        String distance = String.format("F%03d.%s", 1168 / 4, Value.getLabel(1168));
        // Objects.toString lets the check compare whatever type was stored as text.
        assertEquals(host.app.getString(R.string.blank_f, 1234.5f), Objects.toString(document.getData().get(distance)));
    }
}
