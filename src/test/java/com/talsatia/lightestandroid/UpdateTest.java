/*
 * Covers the update screen. It tests QR codes scanned by the camera, the checks that refuse a
 * wrong key or a changed digit, and the settings workbook export. It also tests sending motor
 * firmware in pieces, the autolearning steps and their abort, the debug console, and the display
 * firmware offer. Codes are built with ActivityGenerator.encrypt for MOTOR_ID, drawn to a PNG by
 * showCamera and handed to the scanner through ZXingScannerView.frame, which the next qrButton tap
 * reads. openUpdate writes MOTOR_ID into value 576 before connecting, and the export shows it as
 * "MOTOR 1234". console joins the screen's log list so its messages can be searched.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** The update screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest extends AppTest {
    /**
     * Used both as the device's value 576 and as the id that codes are encrypted for.
     */
    static final int MOTOR_ID = 1234;

    private ActivityUpdate openUpdate() {
        // Written before connect, so the value is in place when the hub and the update screen
        // start.
        motor.value(576, MOTOR_ID);
        connect();
        ActivityUpdate update = open(R.id.updateButton, ActivityUpdate.class);
        host.idle(600);
        return update;
    }

    /** Shows the camera a QR code of the text, as a picture file. */
    static void showCamera(String text) throws Exception {
        // A 400 by 400 module matrix, copied pixel by pixel: set modules become opaque black
        // 0xFF000000 and the rest opaque white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        // Saved as a temporary PNG at quality 100.
        File picture = File.createTempFile("camera", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The frame stays set until replaced, so every later qrButton tap scans this picture.
        ZXingScannerView.frame = picture;
    }

    private static String console(ActivityUpdate update) {
        ListView log = update.findViewById(R.id.log_list);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < log.getAdapter().getCount(); i++)
            lines.append(log.getAdapter().getItem(i)).append('\n');
        return lines.toString();
    }

    @Test
    public void aCodeMadeWithTheUpdateKeyForTheDeviceIsApplied() throws Exception {
        ActivityUpdate update = openUpdate();
        // Back from a camera that saw no code shows the page again.
        ZXingScannerView.frame = null;
        update.findViewById(R.id.qrButton).performClick();
        update.onBackPressed();
        // Back from that empty scan shows qrButton again.
        assertEquals(View.VISIBLE, update.findViewById(R.id.qrButton).getVisibility());

        // ">142250" sets address 142 to 250; the device stores it at 142 * 4 = 568, which is what
        // motor.value reads.
        char[] code = Robolectric.buildActivity(ActivityGenerator.class).get().encrypt(">142250".toCharArray(), new char[20], MOTOR_ID);
        showCamera(String.valueOf(code));
        update.findViewById(R.id.qrButton).performClick();
        host.idle(3000);

        assertEquals(250f, motor.value(142 * 4), 0f);
        // Applying the code also sets bit 4177 and logs code_applied.
        assertTrue(motor.bit(4177));
        assertTrue(console(update).contains(update.getString(R.string.code_applied)));
    }

    @Test
    public void aTextCodeWritesItsCharacter() throws Exception {
        ActivityUpdate update = openUpdate();
        // "=152R" writes 'R' as the text at 152, which is 0x98, the text field that SettingsTest
        // types into.
        showCamera(String.valueOf(Robolectric.buildActivity(ActivityGenerator.class).get().encrypt("=152R".toCharArray(), new char[20], MOTOR_ID)));
        update.findViewById(R.id.qrButton).performClick();
        host.idle(2000);

        assertEquals("R", motor.text(152, 1));
    }

    @Test
    public void aGeneratorCodeIsRefusedAsInvalid() throws Exception {
        // The generator's code for this command and device, as its key makes it.
        ActivityGenerator generator = Robolectric.buildActivity(ActivityGenerator.class).setup().get();
        showCamera(String.valueOf(generator.encrypt(">142250".toCharArray(), generator.key, MOTOR_ID)));

        ActivityUpdate update = openUpdate();
        update.findViewById(R.id.qrButton).performClick();
        host.idle(3000);

        // The code is refused with "! INVALID CODE !" in the log, and 568 stays 0.
        assertTrue(console(update).contains("! INVALID CODE !"));
        assertEquals(0f, motor.value(142 * 4), 0f);
    }

    @Test
    public void theQrChecksumCatchesAChangedDigit() {
        ActivityUpdate update = openUpdate();
        char[] code = Robolectric.buildActivity(ActivityGenerator.class).get().encrypt("AUTOLEARNING".toCharArray(), new char[20], MOTOR_ID);
        char[] changed = code.clone();
        // clear decodes a valid code back to text that begins with the plain command.
        assertTrue(update.clear(code, MOTOR_ID).startsWith("AUTOLEARNING"));

        // A '0' becomes '1' and any other character becomes '0', so character 10 always differs
        // from the original.
        changed[10] = changed[10] == '0' ? '1' : '0';
        // A failed check makes clear return just "\r\n".
        assertEquals("\r\n", update.clear(changed, MOTOR_ID));
        assertTrue(console(update).contains("! INVALID CODE !"));
        // After a refused code, a code made for the number in the device's name still counts.
        assertTrue(update.clear(code, 5678).startsWith("AUTOLEARNING"));
    }

    @Test
    public void exportWritesTheSettingsWorkbookAndSharesIt() throws Exception {
        motor.value(1168, 1234.5f);
        // The text at 0x34 = 52 and bit 4500 = 4096 + 404 seed the rows looked up below.
        motor.text(0x34, "2026-12-16");
        motor.bit(4500, true);
        ActivityUpdate update = openUpdate();
        // A long idle first, after which exportButton must be enabled.
        host.idle(10000);
        assertTrue(update.findViewById(R.id.exportButton).isEnabled());
        update.findViewById(R.id.exportButton).performClick();
        host.idle(500);

        File[] files = new File(Environment.getExternalStorageDirectory(), "Download/Lightest/Settings").listFiles((dir, name) -> name.startsWith("SET_MOTOR1234_"));
        assertEquals(1, files.length);
        try (XSSFWorkbook workbook = new XSSFWorkbook(files[0])) {
            String distance = null, date = null, bit = null;
            // Column 1 holds the address and column 3 the value; the bit row is the one with "50"
            // in column 1 and "404" in column 2.
            for (Row row : workbook.getSheet("SETTINGS")) {
                if (row.getCell(1).getStringCellValue().equals("1168"))
                    distance = row.getCell(3).getStringCellValue();
                if (row.getCell(1).getStringCellValue().equals("52"))
                    date = row.getCell(3).getStringCellValue();
                if (row.getCell(1).getStringCellValue().equals("50") && row.getCell(2).getStringCellValue().equals("404"))
                    bit = row.getCell(3).getStringCellValue();
            }
            // 1234.5 is written as text, not as a numeric cell.
            assertEquals("1234.5", distance);
            assertTrue(date.startsWith("2026-12-16"));
            assertEquals("1", bit);
            // Row 1's value column carries the device name built from MOTOR_ID.
            assertEquals("MOTOR 1234", workbook.getSheet("SETTINGS").getRow(1).getCell(3).getStringCellValue());
        }
        assertEquals(Intent.ACTION_CHOOSER, host.external.get(0).getAction());
    }

    @Test
    public void theMotorFirmwareGoesToTheDeviceInPiecesItAsksFor() throws Exception {
        motor.bit(4206, true);
        ActivityUpdate update = openUpdate();
        Button start = update.findViewById(R.id.updateMotorButton);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        // Two confirmation dialogs follow the start tap, and each is accepted with its positive
        // button.
        for (int dialog = 0; dialog < 2; dialog++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle(10);
        }
        host.idle(2000);

        assertTrue(motor.firmwareComplete);
        assertEquals(update.getString(R.string.update_end), start.getText().toString());
        byte[] asset;
        try (InputStream in = update.getAssets().open("ENG114")) {
            asset = in.readAllBytes();
        }
        byte[] firmware = motor.firmware.toByteArray();
        // The asset's first 10 bytes are not sent, and the rest must match the start of what the
        // motor received. For example, a 1010-byte asset's bytes 10 to 1009 are compared with
        // received bytes 0 to 999, and anything received after that is not compared.
        assertArrayEquals(Arrays.copyOfRange(asset, 10, asset.length), Arrays.copyOf(firmware, asset.length - 10));
    }

    @Test
    public void autolearningRunsItsStepsOnTheDevice() {
        motor.bit(4206, true);
        ActivityUpdate update = openUpdate();
        update.findViewById(R.id.autolearningButton).performClick();
        assertEquals(View.VISIBLE, update.findViewById(R.id.AutolearningContainer).getVisibility());
        Button step = update.findViewById(R.id.autolearning_btn);
        step.performClick();
        host.idle(5000);
        // After 5000 the first step has set bits 4164 and 4167.
        assertTrue(motor.bit(4164) && motor.bit(4167));
        // A further 40000 lets the remaining steps finish.
        host.idle(40000);

        assertEquals(update.getString(R.string.end), step.getText().toString());
        assertTrue(!motor.bit(4164) && !motor.bit(4167) && motor.bit(4333) && motor.bit(4177));
        // At the end, 0x340 = 832 holds 300.
        assertEquals(300f, motor.value(0x340), 0f);
    }

    @Test
    public void backDuringAutolearningAbortsItsSteps() {
        motor.bit(4206, true);
        ActivityUpdate update = openUpdate();
        update.findViewById(R.id.autolearningButton).performClick();
        update.findViewById(R.id.autolearning_btn).performClick();
        host.idle(5000);
        assertTrue(motor.bit(4164) && motor.bit(4167));

        // Back mid-run hides the container, clears 4164 and 4167 and sets 4333; 4177 is not
        // checked here.
        update.onBackPressed();
        host.idle(3000);
        assertEquals(View.GONE, update.findViewById(R.id.AutolearningContainer).getVisibility());
        assertTrue(!motor.bit(4164) && !motor.bit(4167) && motor.bit(4333));
    }

    @Test
    public void aScreenTheSystemDestroysStopsItsTick() {
        connect();
        // Back closes the hub, so only the update screen built below is left ticking.
        host.top().onBackPressed();
        // Built straight through Robolectric, not from the hub; setup() takes it through create,
        // start and resume.
        ActivityController<ActivityUpdate> update = Robolectric.buildActivity(ActivityUpdate.class).setup();
        host.idle(1000);
        assertTrue(motor.bit(4285));

        // Taking it through pause, stop and destroy, as the system would, must turn bit 4285 back
        // off.
        update.pause().stop().destroy();
        host.idle(2000);
        assertFalse(motor.bit(4285));
    }

    @Test
    public void threeTitleTapsOpenTheDebugConsoleThatSendsCommands() {
        motor.bit(4206, true);
        ActivityUpdate update = openUpdate();
        for (int tap = 0; tap < 3; tap++)
            update.findViewById(R.id.option_title).performClick();
        assertEquals(View.VISIBLE, update.findViewById(R.id.sendCommand).getVisibility());
        ((EditText) update.findViewById(R.id.pinEditText)).setText("ver");
        update.findViewById(R.id.sendTitle).performClick();
        host.idle(100);

        // "ver" reaches the device as the last packet, in ASCII, with a newline appended.
        assertEquals("ver\n", new String(motor.received.get(motor.received.size() - 1), StandardCharsets.US_ASCII));
    }

    @Test
    public void aNewerBundledDisplayFirmwareIsOffered() {
        // A revision of "10" is below the bundled 12, so the display update is offered.
        motor.firmwareRevision = "10";
        ActivityUpdate update = openUpdate();
        assertEquals(View.VISIBLE, update.findViewById(R.id.updateDisplayButtonContainer).getVisibility());
        // 12 is the bundled version, the same number the DFU screen shows.
        assertEquals(update.getString(R.string.update_display_version, 12), ((TextView) update.findViewById(R.id.display_version_update_info)).getText().toString());
        update.findViewById(R.id.updateDisplayButton).performClick();
        assertEquals(View.VISIBLE, update.findViewById(R.id.UpdateDisplayContainer).getVisibility());
    }
}
