/*
 * Builds Apache POI workbooks from the values held in Value and Bluetooth and writes them as .xlsx
 * files into folders under external storage. createExcel waits briefly and checks the storage or
 * media permissions for the running SDK. If they are missing it asks once and retries; otherwise
 * excelComposer creates a fresh workbook of one of three kinds: a settings dump, a cloud table
 * built from maps passed in by the caller, or a log. Settings and cloud workbooks are saved,
 * offered through a share chooser when the write succeeds, and then dropped. A log workbook stays
 * in the static fields wb, sheet1 and sheet2, where addLog appends rows and saves periodically
 * until closeLog ends the session.
 */
package com.talsatia.lightestandroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * All state is static, so only one workbook exists at a time; starting any export replaces wb and
 * sheet1, including during an open log session.
 */
public class expExcel {

    public static String TAG = "expExcel";
    /**
     * Workbook being built; set to null once saveFile finishes a settings or cloud export, or when
     * closeLog ends a log session.
     */
    private static Workbook wb;
    /**
     * First sheet of wb: SETTINGS, LOG or CLOUD depending on the type; addLog writes its rows
     * here.
     */
    private static Sheet sheet1;
    /**
     * Used only by log workbooks, holding the settings snapshot that addLog refreshes before each
     * periodic save.
     */
    private static Sheet sheet2;
    /**
     * Address range of the float records logged per row, stepped by 4: (0x644 - 0x47C) / 4 = 114
     * columns in both createLogSheet and addLog.
     */
    private static final int rec_start = 0x47C;
    private static final int rec_end = 0x644;
    /**
     * Index of the next LOG row; row 0 holds the titles.
     */
    private static int log_row_count = 0;
    /**
     * Numbers the security copies S000_, S001_ and so on; reset when a log session starts.
     */
    private static int security_copy_count = 0;
    /**
     * Uptime in milliseconds when the log session started; 0 means no session, which makes addLog
     * return at once.
     */
    private static long rec_initial_millis = 0;
    /**
     * Elapsed seconds after which the next periodic save happens; set to 60 when a log session
     * starts.
     */
    private static long next_save = 0;
    /**
     * Timestamp text shared by every file saved from the current workbook, so repeated log saves
     * overwrite the same main file.
     */
    private static String data_string = "";
    private static final float periodic_save_minute = 1f;
    /**
     * Row count of the array that getCloudNames returns.
     */
    private static final int cloud_message_length = 900;
    /**
     * Maps given to the three-argument createExcel; createCloudSheet reads them when the CLOUD
     * workbook is composed.
     */
    private static Map<String, Object>[] cloudData;

    public enum ExcelType{
        SETTINGS,
        LOGS,
        CLOUD
    }

    /**
     * Media permissions checked and requested on API 33 and above.
     */
    private static final String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO};

    /**
     * Storage permissions requested below API 33.
     */
    private static final String[] storage_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};


    /**
     * Sums the checkSelfPermission results, where granted is 0 and denied is -1, so the sum is 0
     * only when every checked permission is granted; that 0 is then mapped to 1 for true. Below
     * API 23 both storage permissions are checked, on API 33 and up the three media permissions,
     * and in between only READ_EXTERNAL_STORAGE.
     */
    private static boolean isWriteExternalStorageEnabled(Activity activity) {
        int permissionState;
        Context context = activity.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //for SDK < 23

            permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE );
            permissionState = permissionState+ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE );
            permissionState = permissionState==0?1:0;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES);

            permissionState = permissionState+ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO);

            permissionState = permissionState+ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO);

            permissionState = permissionState==0?1:0;

        } else { //for android 6.0 and above

            permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

            permissionState = permissionState==0?1:0;
        }
        Log.d( TAG, "isWriteExternalStorageEnabled file "+(permissionState == 1) );

        return permissionState == 1;
    }

    /**
     * Chooses the set by SDK level; on API 33 and above it matches the set that
     * isWriteExternalStorageEnabled checks.
     */
    private static String [] permissions(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return storage_permissions_33;
        } else {
            return storage_permissions;
        }

    }

    /**
     * Shows the system permission dialog and returns without waiting; the answer goes to the
     * activity's onRequestPermissionsResult with request code 1, and the retry in createExcel
     * checks the state again later.
     */
    private static void enableWriteStorageExternal(Activity activity) {

        Log.w(TAG, "Enabling Storage after OnClick Event");

        int REQUEST_CODE_STORAGE  = 1;

        ActivityCompat.requestPermissions(activity,
                permissions(),
                REQUEST_CODE_STORAGE);
    }

    /**
     * Writes the device settings as rows of description, address, index and value, starting at row
     * 0. The rows hold a header, identity rows, the app version and the phone clock, then every
     * bit, the text values, the position and 464 floats. Rows are numbered by row_count, so each
     * writeLine call takes the next row.
     */
    private static void createSettingSheet(Sheet sheet, Activity activity ) {

        int row_count=0;

        Row row = sheet.createRow(row_count++);
        row.createCell(0).setCellValue("DESCRIPTION");
        row.createCell(1).setCellValue("ADDRESS");
        row.createCell(2).setCellValue("INDEX");
        row.createCell(3).setCellValue("VALUE");

        row = sheet.createRow(row_count++);
        row.createCell(0).setCellValue("BT NAME");
        row.createCell(1).setCellValue("");
        row.createCell(2).setCellValue("");
        Cell cell = row.createCell(3);
        // The Bluetooth name comes from the GATT device only when BLUETOOTH_CONNECT is granted;
        // otherwise, or if that lookup throws, the name from Bluetooth is used.
        try {
            if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) 
                    != PackageManager.PERMISSION_GRANTED) {
                cell.setCellValue(Bluetooth.getDeviceName());
            } else {
                cell.setCellValue(BluetoothDeviceService.devGatt.getDevice().getName());
            }
        } catch (Exception e) {
            cell.setCellValue(Bluetooth.getDeviceName());
            e.printStackTrace();
        }

        row = sheet.createRow(row_count++);
        row.createCell(0).setCellValue("MAC");
        row.createCell(1).setCellValue("");
        row.createCell(2).setCellValue("");
        cell = row.createCell(3);
        cell.setCellValue(BluetoothDeviceService.DevAddress);

        row = sheet.createRow(row_count++);
        row.createCell(0).setCellValue("Phone Info");
        row.createCell(1).setCellValue("");
        row.createCell(2).setCellValue("");
        cell = row.createCell(3);
        cell.setCellValue(Value.getDeviceName());

        row = sheet.createRow(row_count++);
        row.createCell(0).setCellValue("Software Info");
        row.createCell(1).setCellValue("");
        row.createCell(2).setCellValue("");
        cell = row.createCell(3);
        cell.setCellValue(Build.VERSION.SDK_INT);

        writeLine(new String[]{"App version","","",BuildConfig.VERSION_NAME}, sheet, row_count++);

        Calendar cal = Calendar.getInstance();
        // Calendar.HOUR_OF_DAY is the 0 to 23 hour field.
        writeLine(new String[]{"Calendar","","",String.format(Locale.getDefault(), 
                "%02d:%02d:%02d %02d/%02d/%04d", 
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), 
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))}
                , sheet, row_count++ );


        // Bit addresses carry high bits that bit & 0xFFF strips, and the address column is that
        // bit number divided by 8, so bit number 19 sits in byte 2. Labels are shown only when the
        // write_advance bit is set; otherwise the row is named bit N.
        for( int bit=Value.bit_start; bit<Value.bit_end; ++bit ) {
            writeLine(new String[]{
                            (Value.getBit(Value.write_advance) ?  Value.getLabel(bit) : "bit " + (bit&0xFFF)),
                            ""+(bit&0xFFF)/8,
                            ""+(bit&0xFFF),
                            (Value.getBit(bit) ? "1":"0")}, sheet, row_count++ );
        }
        // Text values are 0x14 = 20 addresses apart, from firmware_date_20 up to but not including
        // static_pin_10, which is written on its own next.
        for( int txt=Value.firmware_date_20;txt<Value.static_pin_10; txt+=0x14) {
            writeLine(new String[]{Value.getLabel(txt),
                            "" + txt,
                            "" + txt,
                            Value.getText(txt)}
                    , sheet, row_count++);
        }
        int txt = Value.static_pin_10;
        writeLine(new String[]{Value.getLabel(txt),
                        "" + txt,
                        "" + txt,
                        Value.getText(txt)}
                , sheet, row_count++);

        // position values follow the last text, two addresses apart
        txt += 2;
        writeLine( new String[]{"lat", "" + txt,
                        "" + txt,
                        ""+Value.latitude},
                sheet, row_count++);

        txt += 2;
        writeLine( new String[]{"lon",
                        "" + txt,
                        "" + txt,
                        ""+Value.longitude},
                sheet, row_count++);

        txt += 2;
        writeLine( new String[]{"ele", "" + txt,
                        "" + txt,
                        ""+Value.elevation},
                sheet, row_count++);

        // 0x1D0 = 464 floats, 4 addresses apart; the address column holds the full address and the
        // index column the float's position, so index 3 sits at float_start + 12.
        for( int index=0; index<0x1D0; ++index ) {
            writeLine(new String[]{
                            (Value.getBit(Value.write_advance) ? Value.getLabel(Value.float_start+index*4) : "float " + (0x0FFF&(Value.float_start+index*4))), ""+(Value.float_start+index*4),
                            ""+index,
                            ""+Value.getFloat(Value.float_start+index*4)}
                    , sheet, row_count++);
        }
        // POI column widths are in 1/256 of a character, so 10000 is about 39 characters and 3000
        // about 11.
        sheet.setColumnWidth(0, 10000);
        sheet.setColumnWidth(1, 3000);
        sheet.setColumnWidth(2, 3000);
        sheet.setColumnWidth(3, 10000);
    }

    /**
     * Alert text held for the next getCloudNames call, which reports it once and clears it.
     */
    private static String alert_message = "";
    public static void setAlert( String alert_msg ) {
        alert_message = alert_msg;
    }

    /**
     * Flattens the current state into name and value pairs: headers prefixed by a dash, then B, C
     * and F entries for bits, texts and floats. With check_data set it returns null when the motor
     * type under the new protocol is not recognised, so callers can skip data that is not yet
     * loaded. Any exception inside is caught and also gives null.
     */
    public static String[][] getCloudNames(boolean check_data) {
        //----------------------------UNIQUE HEADER----------------
        int s_count = 0;

        try {
            // Exactly 900 rows get filled: 12 header rows, 0x1A0 = 416 bit rows, 8 text rows and
            // (0x800 - 0xC0) / 4 = 464 float rows. Adding an entry anywhere needs
            // cloud_message_length raised to match.
            String[][] data = new String[cloud_message_length][2];

            Date date = new Date();

            String MOTOR_NAME = Bluetooth.getDeviceName();

            // strip trailing characters until the name ends with a digit
            while (MOTOR_NAME.charAt(MOTOR_NAME.length() - 1) < '0' || MOTOR_NAME.charAt(MOTOR_NAME.length() - 1) > '9')
                MOTOR_NAME = MOTOR_NAME.substring(0, MOTOR_NAME.length() - 1);

            // After the trim above, spaces are removed, so a name like "Ab 12 x" becomes "Ab 12"
            // and then "Ab12". A name with no digit is cut to nothing, the next charAt throws, and
            // the catch returns null.
            MOTOR_NAME= MOTOR_NAME.replace(" ","");

            String MOTOR_TYPE;
            // Only the new protocol reports pole pairs: 10 pairs map to Easy, 6 to Lightest 12P
            // and 8 to Lightest 16P. Any other count returns null when check_data is set and the
            // placeholder TYPE otherwise.
            if (Value.protocolType == Value.protocol.NEW) {
                switch (Value.getInt(Value.motor_pole_pair)) {
                    case 10:
                        MOTOR_TYPE = "Easy";
                        break;
                    case 6:
                        MOTOR_TYPE = "Lightest 12P";
                        break;
                    case 8:
                        MOTOR_TYPE = "Lightest 16P";
                        break;
                    default:
                        if (check_data)
                            return null;
                        MOTOR_TYPE = "TYPE";
                }
            } else {
                MOTOR_TYPE = "Best";
            }

            data[s_count][0]= "-TYPE"; //header
            data[s_count][1]= MOTOR_TYPE;

            s_count++; //BT NAME

            data[s_count][0]= "-BT NAME"; //header
            data[s_count][1]= MOTOR_NAME;

            s_count++; //DATE

            data[s_count][0]= "-DATE"; //header
            data[s_count][1]= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(date);

            s_count++; //COORDINATE

            data[s_count][0]= "-COORDINATE"; //header
            data[s_count][1]= Value.latitude+"N "+Value.longitude+"E";

            s_count++; //ELEVATION

            data[s_count][0]= "-ELEVATION"; //header
            data[s_count][1]= ""+Value.elevation+"m";

            s_count++; //ALERT

            data[s_count][0]= "-ALERT"; //header
            data[s_count][1]= alert_message;
            // Cleared after copying, so each alert reaches only one cloud record.
            alert_message ="";

            s_count++; //DISPLAY FW

            data[s_count][0]= "-DISP FW"; //header
            data[s_count][1]= ""+Value.DisplayFirmwareRevision;

            s_count++; //APP FW

            data[s_count][0]= "-APP FW"; //header
            data[s_count][1]= BuildConfig.VERSION_NAME;

            s_count++; //PHONE MODEL

            data[s_count][0]= "-PHONE MODEL"; //header
            data[s_count][1]= Value.getDeviceName();

            s_count++; //PHONE SDK

            data[s_count][0]= "-PHONE SDK"; //header
            data[s_count][1]= ""+Build.VERSION.SDK_INT;

            s_count++; //HRS NAME

            data[s_count][0]= "-HRS NAME"; //header
            data[s_count][1]= Bluetooth.getHeartRateName();

            s_count++; //MAC

            data[s_count][0]= "-MAC"; //header
            data[s_count][1]= Bluetooth.getDeviceAddress();

            // Each bit header is bit & 0xFFF in three digits plus the label, so bit number 5 gives
            // B005 followed by its label.
            for (int bit = Value.bit_start; bit < Value.bit_end; bit++) {
                String header = String.format(Locale.getDefault(), "B%03d.%s", bit&0xFFF, Value.getLabel(bit));

                s_count++;
                data[s_count][0]= header;
                data[s_count][1]=(Value.getBit(bit) ? "1":"0");
            }

            String header, value;

            // The eight texts are listed one by one, each named C plus its address and label.
            int text = Value.firmware_date_20;
            s_count++;
            header = String.format(Locale.getDefault(),"C%03d.%s", text, Value.getLabel(text));
            value = Value.getText(text);

            data[s_count][0]= header;
            data[s_count][1]= value;

            text = Value.manufacture_date_20;
            s_count++;
            header = String.format(Locale.getDefault(),"C%03d.%s", text, Value.getLabel(text));
            value = Value.getText(text);

            data[s_count][0]= header;
            data[s_count][1]= value;

            text = Value.battery_manufacture_date_20;
            s_count++;
            header = String.format(Locale.getDefault(),"C%03d.%s", text, Value.getLabel(text));
            value = Value.getText(text);

            data[s_count][0]= header;
            data[s_count][1]= value;

            text = Value.first_firmware_note_20;
            s_count++;
            header = String.format(Locale.getDefault(),"C%03d.%s", text, Value.getLabel(text));
            value = Value.getText(text);

            data[s_count][0]= header;
            data[s_count][1]= value;

            text = Value.current_firmware_note_20;
            s_count++;
            header = String.format(Locale.getDefault(),"C%03d.%s", text, Value.getLabel(text));
            value = Value.getText(text);

            data[s_count][0]= header;
            data[s_count][1]= value;

            text = Value.name_20;
            s_count++;
            header = String.format(Locale.getDefault(),"C%03d.%s", text, Value.getLabel(text));
            value = Value.getText(text);

            data[s_count][0]= header;
            data[s_count][1]= value;

            text = Value.dynamic_pin_10;
            s_count++;
            header = String.format(Locale.getDefault(),"C%03d.%s", text, Value.getLabel(text));
            value = Value.getText(text);

            data[s_count][0]= header;
            data[s_count][1]= value;

            text = Value.static_pin_10;
            s_count++;
            header = String.format(Locale.getDefault(),"C%03d.%s", text, Value.getLabel(text));
            value = Value.getText(text);

            data[s_count][0]= header;
            data[s_count][1]= value;

            // Floats are read through getText and named by address / 4, so the float at address
            // 0x100 is F064.
            for( int index=Value.float_start; index<Value.float_end; index+=0x4 ) {


                header = String.format(Locale.getDefault(),"F%03d.%s", index/4, Value.getLabel(index));

                value = Value.getText(index);

                s_count++;
                data[s_count][0]= header;
                data[s_count][1]= value;
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the keys of the last map, sorted alphabetically, as the column titles in row 0, then
     * writes one row per map in order from row 1. A key missing from a map gives an empty cell,
     * Double values stay numeric and anything else is written as text. An empty array leaves the
     * sheet empty.
     */
    private static void createCloudSheet( Sheet sheet) {

        if( cloudData.length<1 )
            return;

        String[] header = cloudData[cloudData.length-1].keySet().toArray(new String[0]);
        Arrays.sort(header);

        Row row = sheet.createRow(0);

        for (int i = 0; i < header.length; i++) {
            row.createCell(i).setCellValue(header[i]);
        }

        for( int s_row=1; s_row<cloudData.length+1; ++s_row ) {
            row = sheet.createRow(s_row);
            for (int s_cel = 0; s_cel < header.length; s_cel++) {
                Object value = cloudData[s_row-1].get(header[s_cel]);
                if( value instanceof Double ) {
                    row.createCell(s_cel).setCellValue((double) value);
                } else if( value==null ) {
                    row.createCell(s_cel).setCellValue("");
                } else if( value instanceof String ) {
                    row.createCell(s_cel).setCellValue((String) value);
                } else {
                    row.createCell(s_cel).setCellValue(value.toString());
                }
            }
        }
    }

    /**
     * Writes the LOG title row, whose columns must match the order that addLog fills. There are 13
     * position, time and charge columns, 114 records, 2 NTC values, 40 bits, 2 gear bits and the
     * heart rate, which adds up to 0xAC = 172. It also resets log_row_count, so data starts at row
     * 1.
     */
    private static void createLogSheet( Sheet sheet) {

        String[] title = new String[0xAC];
        int s_count = 0;

        title[s_count++] = "Pos North (latitude)";
        title[s_count++] = "Pos East (longitude)";
        title[s_count++] = "Pos Elevation";
        title[s_count++] = "YEAR";
        title[s_count++] = "MONTH";
        title[s_count++] = "DAY OF MONTH";
        title[s_count++] = "HOUR OF DAY";
        title[s_count++] = "MINUTE";
        title[s_count++] = "SECOND";
        title[s_count++] = "second [s]";
        title[s_count++] = "minute [m]";
        title[s_count++] = "phone charge [%]";
        title[s_count++] = "charge [%]";

        for( int rec=rec_start; rec<rec_end; rec+=0x4 ) {
            // At the clock address the column shows the battery capacity label instead, matching
            // addLog, which logs that value there; other records get their label and unit.
            title[s_count++] = (rec==Value.clock?Value.getLabel(Value.res_battery_capacity):Value.getLabel(rec) + " [" + Value.getUnit(rec) + "]");
        }

        title[s_count++] = Value.getLabel(Value.ntc_drv_serie_resistor)+" ["+Value.getUnit(Value.ntc_drv_serie_resistor)+"]";
        title[s_count++] = Value.getLabel(Value.ntc_drv_voltage_source)+" ["+Value.getUnit(Value.ntc_drv_voltage_source)+"]";

        // Bits 0x1000 to 0x1027 give 40 columns of width 0x300, about 3 characters each.
        for( int bit=0x1000; bit<0x1028; ++bit ) {
            sheet.setColumnWidth(s_count,0x300);
            title[s_count++] = String.format(Locale.getDefault(),"%2d [%s]", bit&0xFF, Value.getLabel(bit));
        }
        // The two gear columns take the labels of shift_gear_ratio_lightest and the next address;
        // addLog fills the second one from shift_gear_ratio_stronger.
        int bit = Value.shift_gear_ratio_lightest;
        title[s_count++] = String.format(Locale.getDefault(),"%2d [%s]", bit&0xFF, Value.getLabel(bit));
        title[s_count++] = String.format(Locale.getDefault(),"%2d [%s]", (bit&0xFF)+1, Value.getLabel(bit+1));
        title[s_count++] = "HearRate";

        log_row_count = 0;
        writeLine(title, sheet,log_row_count++);

        sheet.setColumnWidth(0,0x500);
        sheet.setColumnWidth(1,0x300);
        sheet.setColumnWidth(2,0x300);
        sheet.setColumnWidth(3,0x300);
        sheet.setColumnWidth(4,0x300);
        sheet.setColumnWidth(5,0x300);
    }

    /**
     * Seconds since the log session began, taken from uptimeMillis, which does not advance during
     * deep sleep; 90500 ms gives 90.5.
     */
    public static float getLogElapse() {
        return (SystemClock.uptimeMillis()-rec_initial_millis)*0.001f;
    }

    public static void addLog(Activity activity) {
        Context context = activity.getApplicationContext();

        float float_seconds_elapsed = getLogElapse();
        // Without a session rec_initial_millis is 0, so rows are written only between
        // excelComposer(LOGS) and closeLog.
        if( rec_initial_millis<1)
            return;

        // Holds the same 172 columns in the same order as the titles in createLogSheet; adding a
        // value means adding a title there and raising 0xAC in both places.
        double[] data = new double[0xAC];
        int s_count = 0;
        data[s_count++] = Value.latitude;
        data[s_count++] = Value.longitude;
        data[s_count++] = Value.elevation;
        Calendar calendar = Calendar.getInstance();
        data[s_count++] = calendar.get(Calendar.YEAR);
        data[s_count++] = (calendar.get(Calendar.MONTH)+1);
        data[s_count++] = calendar.get(Calendar.DAY_OF_MONTH);
        data[s_count++] = calendar.get(Calendar.HOUR_OF_DAY);
        data[s_count++] = calendar.get(Calendar.MINUTE);
        data[s_count++] = calendar.get(Calendar.SECOND);
        data[s_count++] = float_seconds_elapsed;
        data[s_count++] = (float_seconds_elapsed/60f);
        // Phone charge is negative while the phone is not charging, so 80% on battery logs -80.
        data[s_count++] = (Value.isCharging(context) ? 1:-1)*Value.getBatteryPercentage(context);
        data[s_count++] = Value.getInt(Value.SOC);

        for( int rec=rec_start; rec<rec_end; rec+=0x4 ) {
            data[s_count++] = (rec==Value.clock ? Value.getFloat(Value.res_battery_capacity) : Value.getFloat(rec));
        }
        data[s_count++] = Value.getFloat(Value.ntc_drv_serie_resistor);
        data[s_count++] = Value.getFloat(Value.ntc_drv_voltage_source);

        for( int bit=0x1000; bit<0x1028; ++bit ) {
            data[s_count++] = (Value.getBit(bit) ? 1: 0);
        }
        data[s_count++] = (Value.getBit(Value.shift_gear_ratio_lightest) ? 1: 0);
        data[s_count++] = (Value.getBit(Value.shift_gear_ratio_stronger) ? 1: 0);
        data[s_count++] = Value.heartRate;

        writeLine(data,expExcel.sheet1,log_row_count++);

        // Saves once a minute after the first minute: with next_save at 60, the row at 61 s saves
        // and moves next_save to 121, and the row at 122 s saves and moves it to 182. Each save
        // refreshes the settings sheet and writes the main file, which keeps its name and is
        // overwritten, plus a numbered security copy.
        int seconds_elapsed = (int) float_seconds_elapsed;
        if( seconds_elapsed>=60) {
            if( seconds_elapsed>next_save ) {
                next_save = seconds_elapsed+60;
                expExcel.createSettingSheet(expExcel.sheet2, activity);
                Value.showMessage(activity.getString(R.string.scopy_done));
                expExcel.saveFile(ExcelType.LOGS, activity,"Download/Lightest/Log");
                expExcel.saveFile(ExcelType.LOGS, activity,"Download/Lightest/Log/scopy");
            }
        }
    }

    /**
     * Zeroing rec_initial_millis first stops addLog from writing more rows; saveFile keeps log
     * workbooks, so the workbook is dropped here.
     */
    public static void closeLog(Activity activity) {
        rec_initial_millis = 0;
        expExcel.saveFile(ExcelType.LOGS, activity,"Download/Lightest/Log");
        wb = null;
        sheet1 = null;
        sheet2 = null;
    }

    /**
     * Creates row r_count and writes each entry as a text cell, in columns starting from 0.
     */
    private static void writeLine( String[] column, Sheet sheet, int r_count) {
        Row row = sheet.createRow(r_count);

        for ( int s_count=0; s_count<column.length; ++s_count) {

            final Cell cell = row.createCell(s_count);
            cell.setCellValue(column[s_count]);
        }

    }

    /**
     * Same as the String version but with numeric cells.
     */
    private static void writeLine( double[] column, Sheet sheet, int r_count) {
        Row row = sheet.createRow(r_count);

        for ( int s_count=0; s_count<column.length; ++s_count) {

            final Cell cell = row.createCell(s_count);
            cell.setCellValue(column[s_count]);
        }

    }

    /**
     * Chooses the cell type from each entry's runtime class; any other object is written through
     * toString, and a null entry becomes an empty cell because its toString call throws.
     */
    private static void writeLine( Object[] column, Sheet sheet, int r_count) {

        Row row = sheet.createRow(r_count);

        for ( int s_count=0; s_count<column.length; ++s_count) {
            final Cell cell = row.createCell(s_count);

            if (column[s_count] instanceof String)
                cell.setCellValue((String) column[s_count]);
            else if (column[s_count] instanceof Float)
                cell.setCellValue((float) column[s_count]);
            else if (column[s_count] instanceof Double)
                cell.setCellValue((double) column[s_count]);
            else if (column[s_count] instanceof Intent)
                cell.setCellValue((int) column[s_count]);
            else if (column[s_count] instanceof Boolean)
                cell.setCellValue((boolean) column[s_count]);
            else try {
                cell.setCellValue(column[s_count].toString());
            } catch (Exception e) {
                cell.setCellValue("");
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts a new workbook and timestamp for every export. Settings and cloud workbooks are saved
     * at once; a log workbook is only set up here, resetting the copy counter, the save schedule
     * and the start time before addLog is called.
     */
    private static void excelComposer(ExcelType type, Activity activity) {
        data_string = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        wb = new XSSFWorkbook();
        
        switch (type) {

            case SETTINGS:
                sheet1 = wb.createSheet("SETTINGS");
                expExcel.createSettingSheet(sheet1, activity);
                expExcel.saveFile(type, activity,"Download/Lightest/Settings");
                break;

            case LOGS:
                security_copy_count = 0;
                next_save = 60;
                sheet1 = wb.createSheet("LOG");
                rec_initial_millis = SystemClock.uptimeMillis();
                expExcel.createLogSheet(sheet1);
                sheet2 = wb.createSheet("SETTINGS");
                expExcel.createSettingSheet(sheet2, activity);
                break;

            case CLOUD:
                sheet1 = wb.createSheet("CLOUD");
                expExcel.createCloudSheet(sheet1);
                expExcel.saveFile(type, activity,"Download/Lightest/Cloud");
            
        }
    }

    /**
     * Runs 100 ms later on a Handler bound to the calling thread's Looper. If permission is
     * missing it is requested once and the check repeats 500 ms later; if it is still missing
     * then, the flag is already cleared and nothing more happens, so no workbook is made.
     */
    public static void createExcel(final ExcelType type, final Activity activity) {
        // An array so the anonymous Runnable can change the flag it shares across its reposts.
        final boolean[] writeRequestRunning = {true};
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Value.showMessage("Preparing Excel...",activity);

                if( isWriteExternalStorageEnabled(activity) ) {
                    excelComposer(type, activity);
                } else if( writeRequestRunning[0]) {
                    writeRequestRunning[0] = false;
                    enableWriteStorageExternal(activity);
                    new Handler().postDelayed(this,500);
                }
            }
        },100);
    }

    /**
     * Stores the maps before scheduling, since the CLOUD sheet reads them only when the delayed
     * compose runs.
     */
    public static void createExcel(ExcelType type, Activity activity, Map<String,Object>[] input) {
        expExcel.cloudData = input;
        createExcel(type,activity);
    }
    
    /**
     * Writes wb into the given directory under the external storage root, naming the file by type,
     * device or cloud source, and data_string. Log workbooks are kept afterwards so the session
     * can go on; other types are shared and then dropped, whether or not the write worked.
     */
    private static void saveFile( ExcelType type, Activity activity,  String directory) {
        try {
            boolean isRootsPresent = true;
            File dir = new File(Environment.getExternalStorageDirectory(), directory);
            if (!dir.exists()) {
                isRootsPresent = dir.mkdirs();
            }

            // A missing directory ends the export and discards the workbook; an open log session
            // keeps it for its next save and closeLog.
            if (!isRootsPresent) {
                Log.w("FileUtils", "Failed to create directory");
                Value.showMessage("DIRECTORY NOT CREATED!",activity);
                if( type == ExcelType.LOGS )
                    return;
                wb = null;
                sheet1 = null;
                sheet2 = null;
                return;
            }

            // Any directory containing scopy, in any case, marks a security copy.
            boolean security_copy = directory.toUpperCase().contains("scopy".toUpperCase());

            String file_name = "";

            switch (type) {
                case SETTINGS:
                    file_name = "SET_"+Bluetooth.getDeviceName().replace(" ","").toUpperCase()+"_";
                    break;
                case LOGS:
                    file_name = "LOG_"+Bluetooth.getDeviceName().replace(" ","").toUpperCase()+"_";
                    break;
                case CLOUD:
                    file_name = "CLOUD_"+ ActivityGenerator.lastCloudSource+ "_";
            }

            file_name +=data_string+".xlsx";

            // Security copies get a counter prefix, as in S000_LOG_AB3_ and then S001_LOG_AB3_
            // before the timestamp, so they never overwrite each other.
            if( security_copy ) {
                file_name = String.format(Locale.getDefault(),"S%03d_",security_copy_count++)+file_name;
            }

            File file = new File(dir, file_name);

            // try-with-resources closes the stream even when write throws.
            try (FileOutputStream os = new FileOutputStream(file)) {
                wb.write(os);
                Log.w("FileUtils", "Writing file" + file);
                // Security copies save silently, so each periodic pair of saves shows only one
                // message.
                if( !security_copy )
                    Value.showMessage("LOG FILE SAVED IN "+directory+"/"+file_name,activity);
                // the log workbook stays open for further rows
                if( type == ExcelType.LOGS )
                    return;
                shareExcelFile(file,"/Lightest/Settings/"+file_name,activity);
            } catch (IOException e) {
                Log.w("FileUtils", "Error writing " + file, e);
                Value.showMessage("FAIL TO WRITE LOG FILE",activity);
            } catch (Exception e) {
                Log.w("FileUtils", "Failed to save file", e);
                Value.showMessage("FAIL TO SAVE LOG FILE",activity);
            }

        } catch (Exception e) {
            Value.showMessage("FAIL TO SAVE LOG FILE",activity);
        }
        // a failed save leaves the log workbook open too; closeLog discards it
        if( type == ExcelType.LOGS )
            return;
        wb = null;
        sheet1 = null;
        sheet2 = null;
    }

    /**
     * Shares the file through a FileProvider whose authority is the package name plus .provider,
     * which the manifest must declare with a path covering the file. The read grant lets the
     * chosen app open the content URI, and any failure is only logged.
     */
    private static void shareExcelFile(File file, String path, Activity activity){

        String TAG ="shareExcelFile";

        try {
            Log.d(TAG, "preparing... "+file + "\npath: " + path);

            Uri uri;

            if (file.exists()) {
                uri = FileProvider.getUriForFile(
                        activity.getApplicationContext(),
                        activity.getPackageName() + ".provider",
                        file);

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(emailIntent, "Condividi file XLS"));
            } else Log.e(TAG, "File don't exist!");
        } catch (Exception e) {
            Log.w(TAG, "ERROR! "+file + "\npath: " + path);
            e.printStackTrace();
        }
    }
}
