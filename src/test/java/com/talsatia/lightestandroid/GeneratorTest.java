/*
 * Exercises the hidden QR code generator reached from the connection screen. It covers building a
 * code from an id, an address and a value, narrowing the address list by label, filling rows from
 * a power preset, and locale-proof number formatting. It also covers the cloud export that a
 * date-based keyword unlocks. Each test reaches the generator through openGenerator, which
 * connects first and opens the advanced screen before the connection screen. Generated codes are
 * saved as pictures and shared through a chooser, and the export reads the uploaded Firestore
 * collection back into a workbook. Native graphics mode gives the drawn QR bitmap real pixels that
 * can be read.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The hidden QR generator and cloud export. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeneratorTest extends AppTest {

    /** Advanced settings once opened, two taps on the connection info and one on the search. */
    private ActivityGenerator openGenerator() {
        connect();
        open(R.id.advanceButton, ActivityAdvance.class);
        host.launch(ActivityConnection.class);
        // At this point host.top() is the connection screen launched just above, so both taps land
        // on its info view.
        host.top().findViewById(R.id.connection_info).performClick();
        host.top().findViewById(R.id.connection_info).performClick();
        return open(R.id.connection_search, ActivityGenerator.class);
    }

    @Test
    public void codesWithoutTheDaysKeyAreMarkedInvalidSavedAndShared() {
        ActivityGenerator generator = openGenerator();
        ((EditText) generator.findViewById(R.id.id_input)).setText("1234");
        // type_btn1 picks the first row's kind before its address and value are typed.
        generator.findViewById(R.id.type_btn1).performClick();
        ((EditText) generator.findViewById(R.id.adr_input1)).setText("142");
        ((EditText) generator.findViewById(R.id.val_input1)).setText("250");
        generator.findViewById(R.id.generate_btn).performClick();

        assertEquals(View.VISIBLE, generator.findViewById(R.id.qr).getVisibility());
        // The centre pixel of the 400-wide code reads opaque red (ARGB 0xFFFF0000), the colour the
        // test name ties to an invalid code.
        assertEquals(0xFFFF0000, generator.lastBitmap.getPixel(200, 200));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Download/Lightest/QR").listFiles();
        assertEquals(1, saved.length);
        // The id 1234 appears zero-padded to six digits in the file name.
        assertTrue(saved[0].getName().startsWith("QR_LIGHTEST_ID001234_"));

        generator.findViewById(R.id.qr).performClick();
        host.idle(10);
        // Tapping the code shares the saved picture, and the chooser intent is the first one the
        // host recorded leaving the app.
        assertEquals(Intent.ACTION_CHOOSER, host.external.get(0).getAction());
    }

    @Test
    public void theLabelSearchNarrowsTheList() {
        ActivityGenerator generator = openGenerator();
        generator.findViewById(R.id.num_btn).performClick();
        ListView list = generator.findViewById(R.id.list_helper);
        // (0x800 - 0xC0) / 4 = 1856 / 4 = 464 entries, one per step of four from 0xC0 up to 0x7FC.
        assertEquals((0x800 - 0xC0) / 4, list.getAdapter().getCount());
        ((EditText) generator.findViewById(R.id.search)).setText("motor pole");

        // The list filters as soon as the text is set, and "motor pole" leaves only the pole-pair
        // entry.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains(Value.getLabel(Value.motor_pole_pair)));
    }

    @Test
    public void aPowerPresetFillsARowForEachOfItsValues() {
        ActivityGenerator generator = openGenerator();
        ((EditText) generator.findViewById(R.id.custom)).setText("1000W");
        // The address fields are reached through the generator's adr_input field by reflection, in
        // row order.
        EditText[] addresses = ReflectionHelpers.getField(generator, "adr_input");
        // The 1000W preset fills the first ten rows with these addresses, in this order.
        String[] expected = {"142", "253", "141", "254", "255", "256", "406", "407", "393", "394"};
        for (int row = 0; row < expected.length; row++)
            assertEquals(expected[row], addresses[row].getText().toString());
    }

    @Test
    public void numbersInACodeKeepTheirDotInAnyLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ITALY);
        try {
            // The Italian locale would write a comma as the decimal mark, but formatDouble keeps a
            // dot, and a whole number such as 250 gets no fractional part.
            assertEquals("250", ActivityGenerator.formatDouble(250));
            assertEquals("2.5", ActivityGenerator.formatDouble(2.5));
        } finally {
            // Restoring the locale in finally keeps Italy from leaking into later tests, even when
            // an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theDaysFireCodeOpensTheCloudExportOfAnUploadedCollection() throws Exception {
        motor.value(1168, 1234.5f);
        ActivityGenerator generator = openGenerator();
        // The keyword is "FIRE" followed by the month and day, two digits each, so it changes
        // daily; typing it reveals fire_container.
        String fire = "FIRE" + new SimpleDateFormat("MMdd", Locale.getDefault()).format(new Date());
        ((EditText) generator.findViewById(R.id.custom)).setText(fire);
        assertEquals(View.VISIBLE, generator.findViewById(R.id.fire_container).getVisibility());

        generator.findViewById(R.id.export_btn).performClick();
        // Picks the first entry of the export dialog's list; the log line below names it as
        // "Lightest 16P".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        host.idle(1000);

        assertTrue(((TextView) generator.findViewById(R.id.log)).getText().toString().contains("Lightest 16P have 1 Logs"));
        File[] exports = new File(Environment.getExternalStorageDirectory(), "Download/Lightest/Cloud").listFiles();
        assertEquals(1, exports.length);
        try (XSSFWorkbook workbook = new XSSFWorkbook(exports[0])) {
            // Row 0 holds the titles and row 1 the single uploaded document, so the cells map lets
            // columns be found by title whatever their order.
            Row titles = workbook.getSheet("CLOUD").getRow(0), document = workbook.getSheet("CLOUD").getRow(1);
            Map<String, String> cells = new HashMap<>();
            for (int column = 0; column < titles.getLastCellNum(); column++)
                cells.put(titles.getCell(column).getStringCellValue(), document.getCell(column).getStringCellValue());
            assertEquals("MOTOR1234", cells.get("-BT NAME"));
            // The exported value uses the same F292 key and blank_f formatting as the upload.
            assertEquals(generator.getString(R.string.blank_f, 1234.5f), cells.get(String.format("F%03d.%s", 1168 / 4, Value.getLabel(1168))));
        }
    }
}
