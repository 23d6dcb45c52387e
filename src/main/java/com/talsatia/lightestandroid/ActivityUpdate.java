/*
 * Runs a maintenance page for a Bluetooth-connected motor controller: it scans QR codes whose
 * 40-character hex blocks are checked and turned into device writes, streams a firmware asset to
 * the motor in addressed 16-byte packets, drives a timed autolearning sequence, opens a hidden
 * debug command panel and exports settings. onCreate loads settings, builds the page through
 * initPage and starts a 500 ms polling runnable that re-posts itself while the device stays
 * connected; that loop shows update progress, resends stalled packets and runs the export
 * countdown. initPage inflates the layout and rebinds every view field, so it must run again
 * whenever the scanner view has replaced the content. Update state is shared through the static
 * motorBinary, currentAddress and motor_errors fields and the Value.motor_update flag.
 */
package com.talsatia.lightestandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.apache.poi.util.IOUtils;

/**
 * Implements ZXingScannerView.ResultHandler so that handleResult receives each code decoded by the
 * camera view that qrButtonOnClick opens.
 */
public class ActivityUpdate extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private final String TAG = ActivityUpdate.class.getSimpleName();
    public static AppSettings settings = null;       // application settings
    private boolean disconnect_when_closing = true;
    /**
     * The polling runnable checks this before each tick, so clearing it stops the loop at its next
     * run.
     */
    private boolean page_running = true;             // set false to close this page
    private boolean update_running = false;
    private boolean valid_file_selected = false;
    private int advance_count = 0;                   // title clicks: 3 in a short time toggle the debug command panel
    private boolean debug_enabled = false;
    private Button qrButton;
    private TextView file_title;
    private Button exportButton;
    private Button updateDisplayButton;
    private Button updateMotorButton;
    private Button autolearning_btn;
    private Button autolearning_reverse;
    private TextView autolearning_info;
    private ImageButton autolearning_img;
    private EditText pinEditText;
    private TextView option_title;
    private ListView log_list;

    /**
     * Passed to requestPermissions as the request code when camera access is missing.
     */
    int MY_CAMERA_REQUEST_CODE = 100;
    private static final int MY_REQUEST_CODE_PERMISSION = 1000;
    private static final int MY_RESULT_CODE_FILECHOOSER = 2000;
    /**
     * Counts polling ticks, not seconds: at 500 ms per tick the default 20 gives a 10 s countdown,
     * and the export label shows remainingSecond / 2.
     */
    int remainingSecond = 20;
    /**
     * Replaced in initPage by the name of the connected GATT device; its digits give the fallback
     * id used when a QR block fails the checksum with the motor id.
     */
    String bt_name = "00";
    /**
     * Static so that the static getBIN can read it; check_motor_update fills it with an asset's
     * bytes, already shifted down by BIN_OFFSET.
     */
    static byte[] motorBinary = null;
    /**
     * Address of the first packet; getBIN subtracts it from each requested address to find the
     * byte offset into motorBinary.
     */
    static final int StartAddress = 0x8002000;
    /**
     * Number of leading asset bytes dropped before streaming, which also shortens the usable end
     * of motorBinary by the same amount.
     */
    static final byte BIN_OFFSET = 0x0A;
    /**
     * Holds the address decoded by the latest getBIN call; the polling loop takes currentAddress -
     * StartAddress as the progress count and resends from it after a stall.
     */
    static int currentAddress = StartAddress;
    private List<String> logList = new ArrayList<>();
    /**
     * Colour resource for normal log lines and labels; initPage switches it between light and dark
     * text to match the theme.
     */
    int colorLog = R.color.colorText;
    /**
     * The autolearning timer runs tot_ms and ticks every tot_ms / tot_steps ms: 40000 / 30 gives
     * ticks about 1333 ms apart; current_step counts the ticks that have fired.
     */
    int tot_ms = 40000;
    int current_step = 0;
    final int tot_steps = 30;

    /**
     * Back handling works one level at a time: close the scanner, refuse while a motor update
     * runs, leave the autolearning panel, leave the display-update panel, and only then switch to
     * ActivityPortrait.
     */
    public void exitButtonOnClick(View v) {
        if (mScannerView != null) {
            // leaving the scanner releases the camera and shows the page again
            mScannerView.stopCamera();
            mScannerView = null;
            // The scanner had replaced the whole content view, so the layout and every bound view
            // are rebuilt here.
            initPage();
            return;
        }
        if (Value.motor_update) {
            showMessage(getString(R.string.dont_off));
            return;
        }
        // Clears any WAIT or ERROR suffix that the update code appended to the button text.
        updateMotorButton.setText(getString(R.string.start_motor_update));

        if (findViewById(R.id.AutolearningContainer).getVisibility() != View.GONE) {
            // a running countdown is aborted first, as its abort button does
            if (getString(R.string.abort).contentEquals(autolearning_btn.getText()))
                autolearning_btn.performClick();
            autolearningRunning = false;
            // hide autolearning page first
            findViewById(R.id.sendCommand).setVisibility(View.GONE);
            findViewById(R.id.selectUpdate).setVisibility(View.VISIBLE);
            findViewById(R.id.UpdateContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.UpdateDisplayContainer).setVisibility(View.GONE);
            findViewById(R.id.AutolearningContainer).setVisibility(View.GONE);
            return;
        }
        if (findViewById(R.id.UpdateContainer).getVisibility() == View.GONE) {
            // hide display update page first
            findViewById(R.id.UpdateContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.UpdateDisplayContainer).setVisibility(View.GONE);
            return;
        }

        addLog("i: exit", R.color.colorGreyBackground);
        // change activity
        Intent newIntent = new Intent(ActivityUpdate.this, ActivityPortrait.class);
        // Clearing page_running stops the polling runnable so that it cannot start another
        // activity after this one has finished.
        page_running = false;
        disconnect_when_closing = false;
        Log.d(TAG, "startActivity: " + newIntent);
        startActivity(newIntent);
        Log.d(TAG, "Finish " + TAG);
        finish();
    }

    /**
     * Unlocks the debug command panel on a third click. Each click posts a reset to zero 2 s
     * later, so the three clicks must fall within 2 s of the first. The toggle needs the stored
     * pin to equal Value.bypass_key or the write_advance bit to be set. Because the test is == 3,
     * a fourth click in the same window does not toggle again.
     */
    public void titleButtonOnClick(View v) {
        advance_count++;
        if (advance_count == 3 && (settings.bluetooth.getPin().equals(Value.bypass_key) || Value.getBit(Value.write_advance))) {
            if (!debug_enabled) {
                debug_enabled = true;
                findViewById(R.id.sendCommand).setVisibility(View.VISIBLE);
                findViewById(R.id.selectUpdate).setVisibility(View.GONE);
            } else {
                debug_enabled = false;
                findViewById(R.id.sendCommand).setVisibility(View.GONE);
                findViewById(R.id.selectUpdate).setVisibility(View.VISIBLE);
            }
        }
        new Handler().postDelayed(() -> advance_count = 0, 2000);
    }

    /**
     * Swaps the motor-update panel for the display-update panel; exitButtonOnClick reverses this
     * on the next back press.
     */
    public void updateDisplayButtonOnClick(View v) {
        findViewById(R.id.UpdateContainer).setVisibility(View.GONE);
        findViewById(R.id.UpdateDisplayContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Fills a packet in place. Bytes 0..3 carry a little-endian address, which is also stored in
     * currentAddress, and bytes 4..19 get the 16 firmware bytes at that address. For example,
     * address StartAddress + 32 gives offset 32 and copies motorBinary[32..47]. Positions past
     * motorBinary.length - BIN_OFFSET are padded with 0xFF and byte 2 is overwritten with 0xFF,
     * and an address below StartAddress gives zeros. The caller's array must hold at least 20
     * bytes.
     */
    static byte[] getBIN(byte[] b) {
        currentAddress = U(b[0]);
        currentAddress = currentAddress | (U(b[1]) << 8);
        currentAddress = currentAddress | (U(b[2]) << 16);
        currentAddress = currentAddress | (U(b[3]) << 24);
        int offset = currentAddress - StartAddress;

        byte len = 16;
        for (int i = 0; i < len; i++) {
            // The bound leaves out the last BIN_OFFSET bytes, which the shift in
            // check_motor_update left as copies rather than firmware data.
            if (i + offset >= (motorBinary.length - BIN_OFFSET)) {
                b[i + 4] = B(255);
                b[2] = B(255);
            } else if (offset < 0) {
                b[i + 4] = B(0);
            } else {
                b[i + 4] = motorBinary[i + offset];
            }
        }
        return b;
    }

    /**
     * Starts at 0, which equals View.VISIBLE, so the first update_focus(View.VISIBLE) call returns
     * without touching any view.
     */
    int last_visibility = 0;
    /**
     * Progress count seen on the previous polling tick; a change resets error_tries and pushes the
     * stall deadline forward.
     */
    int byte_exchanged_old = 0;

    /**
     * Hides the navigation and action controls and disables the motor button while a transfer
     * runs; calls with an unchanged visibility return at once.
     */
    void update_focus(int visibility) {
        if (visibility == last_visibility)
            return;
        findViewById(R.id.update_exit).setVisibility(visibility);
        exportButton.setVisibility(visibility);
        qrButton.setVisibility(visibility);
        option_title.setVisibility(visibility);
        file_title.setVisibility(visibility);
        findViewById(R.id.updateDisplayButton).setVisibility(visibility);
        findViewById(R.id.updateMotorButton).setEnabled((visibility == View.VISIBLE));
        findViewById(R.id.autolearningButton).setVisibility(visibility);
        findViewById(R.id.autolearning_reverse).setVisibility(visibility);
        findViewById(R.id.sendTitle).setVisibility(visibility);
        last_visibility = visibility;
    }

    /**
     * Builds the 20-byte request for one address, with bytes 0..3 taken from the address shifted
     * by 0, 8, 16 and 24, and lets getBIN add the payload. Setting Value.motor_update switches the
     * polling loop into its update branch and makes back presses refuse to leave.
     */
    void send_packet(int address) {
        byte[] tx = new byte[20];
        tx[0] = (byte) Value.getU(address);
        tx[1] = (byte) Value.getU(address >> 8);
        tx[2] = (byte) Value.getU(address >> 16);
        tx[3] = (byte) Value.getU(address >> 24);
        byte[] pck = getBIN(tx);
        if (pck != null) {
            update_focus(View.GONE);
            Value.motor_update = true;
            BluetoothDeviceService.writeRXCharacteristic(pck);
            motor_errors = false;
        } else {
            motor_errors = true;
            updateMotorButton.setText(getString(R.string.start_motor_update) + "\nERROR!");
        }
    }

    long start_millis = 0;
    long update_millis = 0;

    /**
     * Starts a transfer from the first address and sets a 15 s deadline; the polling loop resends
     * if no progress is seen by then.
     */
    void launch_update() {
        findViewById(R.id.updateMotorButton).setEnabled(false);
        updateMotorButton.setText(getString(R.string.start_motor_update) + "\nWAIT...");
        Log.d(TAG, "updateMotorButtonOnClick");
        send_packet(StartAddress);
        start_millis = new Date().getTime();
        update_millis = start_millis + 15000;
    }

    /**
     * Needs two confirmations in a row, a risk warning and then a yes/no question, before
     * launch_update runs; no on either dialog does nothing.
     */
    public void updateMotorButtonOnClick(View v) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.start_motor_update)
                .setMessage(R.string.start_motor_update_info)
                .setPositiveButton(R.string.risk, (dialog, which) -> new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.sure)
                        .setMessage(R.string.start_motor_update_info)
                        .setPositiveButton(android.R.string.yes, (dialog1, which1) -> launch_update())
                        .setNegativeButton(android.R.string.no, null).show())
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Opens the QR scanner only when camera permission is granted and the motor id read from the
     * device is above zero. When permission is missing it is requested and this click ends, so the
     * user must press again once it is granted. Opening the scanner replaces the content view,
     * which detaches every view bound in initPage until initPage runs again.
     */
    public void qrButtonOnClick(View v) {
        addLog("check permission", R.color.colorGreyBackground);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // request permission
                addLog("permission missing", R.color.colorGreyBackground);
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                        MY_CAMERA_REQUEST_CODE);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // request permission
                addLog("permission missing", R.color.colorGreyBackground);
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                return;
            }
        }
        addLog("check data exchanged", R.color.colorGreyBackground);
        if (Value.getInt(Value.motor_id) > 0) {
            // open qr-code camera
            addLog("i: open camera", R.color.colorGreyBackground);
            mScannerView = new ZXingScannerView(this);
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
            // From here until handleResult or exitButtonOnClick, the only view on screen is the
            // camera preview.
            setContentView(mScannerView);
        } else {
            addLog("wait few seconds...", R.color.colorGreyBackground);
        }
    }

    public void exportButtonOnClick(View v) {
        int export_click_count = 0;
        Log.d(TAG, "exportButtonOnClick " + export_click_count);
        // Writes the settings workbook through expExcel; the polling loop keeps this button
        // disabled until its countdown ends.
        expExcel.createExcel(expExcel.ExcelType.SETTINGS, this);
    }

    /**
     * Keeps only the low 8 bits: B(255) gives (byte) -1.
     */
    public static byte B(int a) {
        return (byte) a;
    }

    /**
     * Reads a byte as unsigned: U((byte) -1) gives 255, so shifts and sums work on 0..255.
     */
    public static int U(byte a) {
        return ((a) & 0x00FF);
    }

    /**
     * Turns one hex digit into its value: '0'..'9' (48..57) lose 48 and anything above 57 loses
     * 55, so 'A' gives 10 and 'F' gives 15; only uppercase letters land in 10..15.
     */
    static byte get4bit(char data) {
        return (byte) ((data > 57) ? ((data) - 55) : ((data) - 48));
    }

    int fail_try_count = 0;

    /**
     * Decodes one 40-character block into text. Each char pair forms a byte with the first char as
     * the low nibble, so "1A" gives 0xA1. Bytes 1..18 then lose key[i], the id and a position
     * term, and their sum is checked against byte 19. On a mismatch the id is replaced by the
     * digits of bt_name and the decode recurses; fail_try_count, shared with text2byte, caps this
     * at nine retries. The result is "\r\n" when no id passes.
     */
    String clear(char[] coded, int id) {
        int sum = 0;
        byte[] tmp = new byte[20];
        byte[] orig = new byte[20];

        // 40 hexadecimal characters, 2 characters in one byte
        for (int i = 0; i < 40; i += 2) {
            tmp[i >> 1] = (byte) (U(get4bit(coded[i])) | (U(get4bit(coded[i + 1])) << 4));
        }
        // remove key, id and position offset from bytes 1~18
        for (int i = 0; i < 18; i++) {
            // The position term falls by 3 per byte: 255 for byte 1, 252 for byte 2, down to 204
            // for byte 18.
            sum += (U(tmp[i + 1]) - key[i] - id - (255 - (i * 3)));
            orig[i] = (byte) (tmp[i + 1] - B(key[i]) - id - B(255 - (i * 3)));
        }
        // Keeps the low byte of the running total, so a sum of -3 becomes 253 before it is XORed
        // with 0xAA and compared with byte 19.
        sum = U(B(sum)); // remove Integer sign
        boolean code_ok = (sum ^ 0xAA) == U(tmp[19]);
        if (code_ok) {
            fail_try_count = 0;
            // orig has 20 bytes but only 0..17 are filled, so the string ends with two zero chars.
            return new String(orig);
        } else {
            // try to find bt name code
            fail_try_count++;
            if(fail_try_count < 10) {
                try {
                    Log.w(TAG, "INVALID ID - try whit bt name " + fail_try_count);
                    // Keeps digits and dots of the device name, so "BT-12" gives id 12; a name
                    // with no digits makes parseInt throw and ends the retries.
                    id = Integer.parseInt(bt_name.replaceAll("[^\\d.]", ""));
                    Log.w(TAG, "NAME ID - " + id);
                    return clear(coded, id);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            fail_try_count = 0;
            addLog("! INVALID CODE ! -> \n\t" + id + "\n\t" + bt_name, R.color.colorTextAlert);
            return "\r\n";
        }
    }

    // QR code key
    int[] key = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Passed to text2byte as force_string for every block; handleResult resets it to false before
     * decoding.
     */
    boolean force = false;

    // first byte selects the command: '<' writes a bit, '>' a float, '=' bytes; then a 3-digit address and the value
    void SendByte2beb(byte[] cmd) {
        if(cmd.length > 3) {
            // The three ASCII digits after the command char form a decimal address: "<0121" gives
            // adr 12, and its fifth char '1' (above '0') writes true.
            int adr = (cmd[1] - 48) * 100 + (cmd[2] - 48) * 10 + (cmd[3] - 48);
            if (cmd[0] == 60) {
                if (debugHEX)
                    Log.d(TAG, "qr code " + ((char) cmd[0]) + " SendByte2beb " + adr + "=" + (cmd[4] > 48));
                Value.writeSetBit(adr | Value.bit_start, cmd[4] > 48);
                return;
            }
            if (cmd[0] == 62) {
                float new_value = Float.parseFloat(new String(cmd).substring(4));
                if (debugHEX)
                    Log.d(TAG, "qr code " + ((char) cmd[0]) + " SendByte2beb " + adr + "=" + new_value);
                // Float values are written at four times the decoded address, so adr 5 goes to 20.
                Value.writeSetFloat(adr*4, new_value);
                return;
            }
            if (cmd[0] == 61) {
                if (debugHEX)
                    Log.d(TAG, "qr code " + ((char) cmd[0]) + " SendByte2beb " + adr + "=" + ((char) cmd[4]));
                Value.writeBytes(adr, new byte[]{cmd[4]});
                return;
            }
        }
        // Any other first byte, or a command of three bytes or fewer, goes to the device
        // characteristic unchanged.
        BluetoothDeviceService.writeRXCharacteristic(cmd);
    }

    /**
     * Counts resends after stalls in a transfer; it is reset whenever progress moves and kills the
     * connection once it passes 3.
     */
    int error_tries = 0;
    /**
     * Static so that send_packet and the polling loop share the same flag; it is set when a built
     * packet comes back null.
     */
    static boolean motor_errors = false;
    boolean debugHEX = false;

    String Byte2String(byte[] hex) { // each byte becomes one char
        String out = "";
        for (byte c : hex) out += ((char) U(c));
        return out;
    }

    void LogHEX(String where, byte[] hex) {
        Log.d(TAG, where + " LogHEX: " + getHEX(hex));
    }

    /**
     * Formats every byte as two uppercase hex digits and a space; Formatter prints a negative byte
     * as its unsigned value, so (byte) -1 gives "FF ".
     */
    String getHEX(byte[] hex) {
        String aux = "";
        for (byte b : hex) aux += String.format(Locale.getDefault(), "%02X ", B(b));
        return aux;
    }

    public byte[][] bx = new byte[34][2000];

    /**
     * Checks a block exactly as clear does but returns bytes to send. For firmware below 72, or
     * with force_string, it returns the decoded text up to its first comma, or else up to its
     * first double space. For example, "<0121,..." gives the five bytes "<0121". Otherwise it
     * returns the 20 bytes read from hex with the key still applied. Both failure paths return the
     * two bytes "\r\n".
     */
    byte[] text2byte(char[] coded, int id, boolean force_string) {
        if (force_string)
            Log.d(TAG, "force_string enabled!");
        int sum = 0;
        byte[] tmp = new byte[20];
        byte[] orig = new byte[20];

        // 40 hexadecimal characters, 2 characters in one byte
        for (int i = 0; i < 40; i += 2) {
            tmp[i >> 1] = (byte) (U(get4bit(coded[i])) | (U(get4bit(coded[i + 1])) << 4));
        }
        // remove key, id and position offset from bytes 1~18
        for (int i = 0; i < 18; i++) {
            sum += (U(tmp[i + 1]) - key[i] - id - (255 - (i * 3)));
            orig[i] = (byte) (tmp[i + 1] - B(key[i]) - id - B(255 - (i * 3)));
        }
        sum = U(B(sum)); // remove Integer sign
        boolean code_ok = (sum ^ 0xAA) == U(tmp[19]);
        if (code_ok) {
            if (Value.getInt(Value.current_firmware) < 72 || force_string) {
                // direct qr code
                Log.d(TAG, "sending direct qr code...");
                // get first substring
                int len = new String(orig).indexOf(44);
                // A separator at index 0 also counts as missing, since a zero-length command would
                // be useless.
                if(len<1) {
                    len = new String(orig).indexOf("  ");
                    if(len<1) {
                        addLog("! CODE ERROR ! -> \n\t" + id + "\n\t" + bt_name, R.color.colorTextAlert);
                        return "\r\n".getBytes();
                    }
                }
                tmp = new byte[len];
                System.arraycopy(orig, 0, tmp, 0, len);
            }
            addLog(new String(coded), colorLog);
            addLog(getString(R.string.code_applied), R.color.colorTextSuccess);
            if (debugHEX)
                Log.d(TAG, "qr code decrypted: " + new String(orig));
            if (debugHEX)
                Log.d(TAG, "qr code encrypted: " + getHEX(tmp));
            fail_try_count = 0;
            return tmp;
        } else {
            // try to find bt name code
            fail_try_count++;
            // Shares fail_try_count with clear; each retry uses the same bt_name id, so a wrong
            // name makes the remaining retries fail the same way.
            if(fail_try_count < 10) {
                try {
                    Log.w(TAG, "INVALID ID - try whit bt name");
                    id = Integer.parseInt(bt_name.replaceAll("[^\\d.]", ""));
                    Log.w(TAG, "NAME ID - " + id);
                    return text2byte(coded, id, force);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            fail_try_count = 0;
            addLog("! INVALID CODE !", R.color.colorTextAlert);
            return "\r\n".getBytes();
        }
    }

    /**
     * Closes the scanner, rebuilds the page and splits the code into 40-char blocks; leftover
     * chars are ignored, so 85 chars give 2 blocks. Several blocks are each sent on their own, 500
     * ms apart from 300 ms. A single block is first read as text: "AUTOLEARNING" opens that panel
     * and stops, while "MOTOR" with "UPDATE" loads the firmware. Its command is then sent once,
     * and three times for '<', '>' or '?', before EEPROM saving is requested.
     */
    @Override
    public void handleResult(Result result) {
        mScannerView.stopCamera();
        mScannerView = null;
        qr_text = result.getText();
        Log.d(TAG, "get qr code: " + qr_text);
        // The scanner had replaced the content, so views must be rebound before addLog or any
        // panel change below.
        initPage();

        // a qr code holds one or more blocks of 40 characters
        char[] c = qr_text.toCharArray();
        int len = c.length / 40;
        if (len < 1) {
            addLog("! CODE INCOMPATIBLE !", R.color.colorTextAlert);
        } else {
            int timeout = 300;
            force = false;
            if (len > 1) {
                Log.d(TAG, "QR len > 1");
                for (int i = 0; i < len; i++) {
                    final char[] qr_text_slice = new char[40];
                    System.arraycopy(c, i * 40, qr_text_slice, 0, 40);
                    new Handler().postDelayed(() -> {
                        // The block is decoded twice, once to log and once to send, so the log
                        // line and the sent bytes come from separate decodes.
                        LogHEX("QR send cycle", text2byte(qr_text_slice, Value.getInt(Value.motor_id), force));
                        SendByte2beb(text2byte(qr_text_slice, Value.getInt(Value.motor_id), force));
                    }, timeout);
                    timeout += 500;
                }
            } else {
                byte[] cmd = text2byte(c, Value.getInt(Value.motor_id), force);

                Log.d(TAG, "QR: " + clear(qr_text.toCharArray(), Value.getInt(Value.motor_id)));

                if(clear(qr_text.toCharArray(), Value.getInt(Value.motor_id)).toUpperCase().contains("AUTOLEARNING")) {
                    Log.d(TAG, "AUTOLEARNING QR");

                    autolearningRunning = true;
                    autolearning_reverse.setVisibility(View.GONE);
                    findViewById(R.id.AutolearningContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.sendCommand).setVisibility(View.GONE);
                    findViewById(R.id.selectUpdate).setVisibility(View.GONE);
                    findViewById(R.id.UpdateContainer).setVisibility(View.GONE);
                    findViewById(R.id.UpdateDisplayContainer).setVisibility(View.GONE);
                    autolearning_info.setText(R.string.autolearning_step1);
                    autolearning_btn.setText(R.string.start);
                    autolearning_img.setVisibility(View.VISIBLE);

                    return;
                }
                else if(clear(qr_text.toCharArray(), Value.getInt(Value.motor_id)).toUpperCase().contains("MOTOR") &&
                        clear(qr_text.toCharArray(), Value.getInt(Value.motor_id)).toUpperCase().contains("UPDATE")) {
                    // Kept so that the polling loop can store this code as done once the transfer
                    // has passed 1000 bytes.
                    last_qr = qr_text;
                    // A code equal to the stored update string has already been used, so the same
                    // update QR cannot start a second transfer.
                    if(!Objects.equals(settings.bluetooth.getUpdateString(), qr_text)) {
                        Log.d(TAG, "MOTOR_UPDATE QR");
                        check_motor_update();
                    } else {
                        addLog(getString(R.string.mot_up_already_done), R.color.colorRed);
                    }
                }

                // The failure marker "\r\n" is only two bytes long, so a rejected code sends
                // nothing and triggers no EEPROM write.
                if (cmd.length > 2) {
                    Log.d(TAG, "QR cmd.length > 2");
                    new Handler().postDelayed(() -> {
                        LogHEX("send1", cmd);
                        SendByte2beb(cmd);
                    }, timeout);
                    timeout += 500;
                    if (cmd[0] == 60 || cmd[0] == 62 || cmd[0] == 63) {
                        Log.d(TAG, "cmd[0] <>?");
                        new Handler().postDelayed(() -> {
                            LogHEX("send2", cmd);
                            SendByte2beb(cmd);
                        }, timeout);
                        timeout += 500;
                        new Handler().postDelayed(() -> {
                            LogHEX("send3", cmd);
                            SendByte2beb(cmd);
                        }, timeout);
                        timeout += 500;
                    }
                    // Runs 500 ms after the last send, at 800 ms for one send or 1800 ms for
                    // three.
                    new Handler().postDelayed(() -> Value.writeSetBit(Value.write_to_eeprom, true), timeout);
                }
            }
        }
    }

    String qr_text = "";
    /**
     * While true, the polling loop skips its debug log, export countdown and full-mode writes.
     */
    boolean autolearningRunning = false;
    private ZXingScannerView mScannerView;           // the open camera, until a code or exit closes it

    /**
     * Reads the whole stream into memory and closes it through try-with-resources; an IOException
     * is printed and null is returned.
     */
    private byte[] createBinaryFromInputStream(InputStream inputStream) {
        try (inputStream) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set to null once it has been stored, so the settings are written only once per transfer.
     */
    String last_qr = "";

    /**
     * Searches the asset root for names containing "ENG" whose digits after the first three chars
     * exceed 100. Each match shows the motor button and loads that asset, so the last match wins.
     * The bytes are shifted down by BIN_OFFSET in place. A dot kept by the digit filter, or no
     * digits at all, makes parseInt throw, and the catch outside the loop then ends the search.
     */
    void check_motor_update() {
        try {
            String[] l = getBaseContext().getAssets().list("");
            if (l != null) {
                for (String s : l) {
                    // look for a motor firmware asset numbered above 100
                    if (s.contains("ENG")) {
                        if (Integer.parseInt(s.substring(3).replaceAll("[^\\d.]", "")) > 100) {
                            findViewById(R.id.updateMotorButton).setVisibility(View.VISIBLE);
                            motorBinary = createBinaryFromInputStream(getBaseContext().getAssets().open(s));
                            // Copies forward from index 0, so each source byte is read before it
                            // is overwritten.
                            for (int i = 0; i < motorBinary.length - BIN_OFFSET; i++) {
                                motorBinary[i] = motorBinary[i + BIN_OFFSET];
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Rebuilds the whole page from the layout. It rebinds every field, applies the font, scales
     * text sizes, sets theme colours and listeners, clears the log and resets the panels to the
     * motor-update view. onCreate, handleResult and exitButtonOnClick after the scanner all call
     * it; each view it binds is freshly inflated, so repeated calls do not compound the scaling.
     */
    void initPage() {
        setContentView(R.layout.activity_update);
        TextView display_version_update_info = findViewById(R.id.display_version_update_info);
        TextView display_update_info = findViewById(R.id.display_update_info);
        option_title = findViewById(R.id.option_title);
        file_title = findViewById(R.id.file_title);
        autolearning_info = findViewById(R.id.autolearning_info);
        autolearning_img = findViewById(R.id.autolearning_img);
        autolearning_btn = findViewById(R.id.autolearning_btn);
        autolearning_reverse = findViewById(R.id.autolearning_reverse);

        pinEditText = findViewById(R.id.pinEditText);

        updateDisplayButton = findViewById(R.id.updateDisplayButton);
        updateMotorButton = findViewById(R.id.updateMotorButton);
        Button updateMotorOffButton = findViewById(R.id.updateMotorOffButton);
        Button autolearningButton = findViewById(R.id.autolearningButton);
        exportButton = findViewById(R.id.exportButton);
        qrButton = findViewById(R.id.qrButton);
        log_list = findViewById(R.id.log_list);

        Typeface type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
        option_title.setTypeface(type);
        updateDisplayButton.setTypeface(type);
        updateMotorButton.setTypeface(type);
        updateMotorOffButton.setTypeface(type);
        autolearningButton.setTypeface(type);
        exportButton.setTypeface(type);
        qrButton.setTypeface(type);
        file_title.setTypeface(type);
        pinEditText.setTypeface(type);
        autolearning_reverse.setTypeface(type);
        display_version_update_info.setTypeface(type);
        display_update_info.setTypeface(type);
        autolearning_info.setTypeface(type);
        autolearning_btn.setTypeface(type);

        // resize font
        float zoom = (float) settings.style.getSize() / 200;
        exportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, exportButton.getTextSize() * zoom);
        option_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, option_title.getTextSize() * zoom);
        updateDisplayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, updateDisplayButton.getTextSize() * zoom);
        updateMotorButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, updateMotorButton.getTextSize() * zoom);
        updateMotorOffButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, updateMotorOffButton.getTextSize() * zoom);
        autolearningButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, autolearningButton.getTextSize() * zoom);
        file_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, file_title.getTextSize() * zoom);
        pinEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pinEditText.getTextSize() * zoom);
        qrButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, qrButton.getTextSize() * zoom);
        display_version_update_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, display_version_update_info.getTextSize() * zoom);
        display_update_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, display_update_info.getTextSize() * zoom);
        autolearning_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, autolearning_info.getTextSize() * zoom);
        autolearning_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, autolearning_btn.getTextSize() * zoom);
        autolearning_reverse.setTextSize(TypedValue.COMPLEX_UNIT_PX, autolearning_reverse.getTextSize() * zoom);

        findViewById(R.id.update_layout).setBackgroundColor(getResources().getColor(settings.style.isStyleDark() ? R.color.colorDarkBackground : R.color.colorLightBackground));
        colorLog = settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark;
        option_title.setTextColor(ContextCompat.getColor(this, colorLog));
        file_title.setTextColor(ContextCompat.getColor(this, colorLog));
        display_version_update_info.setTextColor(ContextCompat.getColor(this, colorLog));
        display_update_info.setTextColor(ContextCompat.getColor(this, colorLog));
        autolearning_info.setTextColor(ContextCompat.getColor(this, colorLog));
        autolearning_btn.setTextColor(ContextCompat.getColor(this, colorLog));
        autolearning_reverse.setTextColor(ContextCompat.getColor(this, colorLog));
        autolearningButton.setTextColor(ContextCompat.getColor(this, colorLog));

        updateMotorOffButton.setVisibility(View.GONE);

        // set onClick Listener
        findViewById(R.id.option_title).setOnClickListener(this::titleButtonOnClick);
        findViewById(R.id.update_exit).setOnClickListener(this::exitButtonOnClick);
        exportButton.setOnClickListener(this::exportButtonOnClick);
        qrButton.setOnClickListener(this::qrButtonOnClick);
        findViewById(R.id.updateDisplayButton).setOnClickListener(this::updateDisplayButtonOnClick);
        findViewById(R.id.updateMotorButton).setOnClickListener(this::updateMotorButtonOnClick);

        autolearningButton.setOnClickListener(view -> {
            Log.d(TAG, "AUTOLEARNING button");
            autolearningRunning = true;
            autolearning_reverse.setVisibility(View.GONE);
            findViewById(R.id.AutolearningContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.sendCommand).setVisibility(View.GONE);
            findViewById(R.id.selectUpdate).setVisibility(View.GONE);
            findViewById(R.id.UpdateContainer).setVisibility(View.GONE);
            findViewById(R.id.UpdateDisplayContainer).setVisibility(View.GONE);
            autolearning_info.setText(R.string.autolearning_step1);
            autolearning_btn.setText(R.string.start);
            autolearning_img.setVisibility(View.VISIBLE);

        });

        // Flips the phase_swap bit and returns the panel to its start step, so autolearning can be
        // run again with the opposite phase order.
        findViewById(R.id.autolearning_reverse).setOnClickListener(view -> {
            autolearning_img.setVisibility(View.VISIBLE);
            autolearning_btn.setVisibility(View.VISIBLE);
            autolearning_reverse.setVisibility(View.GONE);
            autolearning_btn.setText(R.string.start);
            Value.writeSetBit(Value.phase_swap, !Value.getBit(Value.phase_swap), 100, 3);
            autolearning_info.setText(getString(R.string.autolearning_step1));
        });

        // Sends the edit-box text followed by a newline as a raw command.
        findViewById(R.id.sendTitle).setOnClickListener(view -> Value.writeCommand(pinEditText.getText().toString() + "\n"));

        // Acts on its current label. Abort cancels the timer, switches the autolearning writes
        // off, restores the timeout bit and saves. Start runs the timed sequence. Any other label,
        // in practice end, closes the panel and returns to the motor-update view.
        autolearning_btn.setOnClickListener(view -> {
            if(getString(R.string.abort).contentEquals(autolearning_btn.getText())){
                Log.d(TAG, "autolearning stopped");
                auto_tim.cancel();
                autolearning_btn.setTextColor(ContextCompat.getColor(this, colorLog));
                autolearning_btn.setText(R.string.end);
                autolearning_info.setText(getString(R.string.autolearning_step2, 100));
                autolearning_btn.setVisibility(View.VISIBLE);
                autolearning_reverse.setVisibility(View.VISIBLE);
                Value.writeSetBit(Value.move_autolearning, false, 100, 3);
                Value.writeSetBit(Value.autolearning, false, 100, 3, 500);
                if(Value.getInt(Value.current_firmware) < 100)
                    Value.writeSetFloat(Value.timer_bitsTime, 300f, 100, 3, 1500);
                Value.writeSetBit(Value.wheel_legal_timeout, true, 100, 3, 2000);
                Value.writeSetBit(Value.write_to_eeprom, true, 100, 3, 2500);
            } else if(getString(R.string.start).contentEquals(autolearning_btn.getText())){
                autolearning_img.setVisibility(View.GONE);
                autolearning_btn.setVisibility(View.GONE);
                autolearning_btn.setText(R.string.abort);
                autolearning_btn.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
                current_step = 0;
                // Each onTick handles one current_step, so the steps follow tick count rather than
                // elapsed time. Steps 0..3 prepare the device and start the learning move, step 27
                // stops it, step 28 applies firmware-dependent settings and step 29 restores the
                // timeout bit and saves.
                auto_tim = new CountDownTimer(tot_ms, tot_ms/tot_steps) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Progress from elapsed time: with 20000 ms left of 40000 the label shows
                        // 50%.
                        int perc = (int)(100 * (tot_ms - millisUntilFinished) / tot_ms);
                        autolearning_info.setText(getString(R.string.autolearning_step2, perc));
                        if(current_step == 0 && Value.getInt(Value.current_firmware) < 104) {
                            Log.d(TAG, "autolearning PWM lower");
                            Value.writeSetFloat(Value.timer_bitsTime, 400f, 100, 3);
                        } else if(current_step == 1) {
                            Value.writeSetBit(Value.wheel_legal_timeout, false, 100, 3);
                        } else if(current_step == 2) {
                            Value.writeSetBit(Value.autolearning, true, 100, 3, 500);
                            // The abort button reappears only once autolearning has been switched
                            // on, and it is hidden again at step 27.
                            autolearning_btn.setVisibility(View.VISIBLE);
                        }else if(current_step == 3) {
                            Value.writeSetBit(Value.move_autolearning, true, 100, 3);
                        }else if (current_step == 27) {
                            autolearning_btn.setVisibility(View.GONE);
                            Value.writeSetBit(Value.move_autolearning, false, 100, 3);
                            Value.writeSetBit(Value.autolearning, false, 100, 3, 500);
                        } else if(current_step == 28 && Value.getInt(Value.current_firmware) < 104) {
                            if(Value.getInt(Value.current_firmware) < 100) {
                                Log.d(TAG, "autolearning PWM higher");
                                Value.writeSetFloat(Value.timer_bitsTime, 300f, 100, 3, 500);
                            }
                            else if(Value.getInt(Value.current_firmware) > 110)
                                Value.writeSetFloat(Value.angle_adjust_digit, 0f, 100, 3, 500);
                        }else if (current_step == 29) {
                            Value.writeSetBit(Value.wheel_legal_timeout, true, 100, 3, 500);
                            Value.writeSetBit(Value.write_to_eeprom, true, 100, 3, 1500);
                        }
                        Log.d(TAG, "autolearning step " + (current_step) + " " + perc + "%");
                        current_step++;
                    }

                    @Override
                    public void onFinish() {
                        // The button becomes end, and clicking it then takes the else branch that
                        // closes the panel.
                        autolearning_btn.setTextColor(ContextCompat.getColor(ActivityUpdate.this, colorLog));
                        autolearning_btn.setText(R.string.end);
                        Log.d(TAG, "autolearning end");
                        autolearning_info.setText(getString(R.string.autolearning_step2, 100));
                        autolearning_btn.setVisibility(View.VISIBLE);
                        autolearning_reverse.setVisibility(View.VISIBLE);
                    }
                };
                auto_tim.start();
            } else {
                autolearningRunning = false;
                current_step = 0;
                findViewById(R.id.sendCommand).setVisibility(View.GONE);
                findViewById(R.id.selectUpdate).setVisibility(View.VISIBLE);
                findViewById(R.id.UpdateContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.UpdateDisplayContainer).setVisibility(View.GONE);
                findViewById(R.id.AutolearningContainer).setVisibility(View.GONE);
            }
        });

        // reset log list
        logList = new ArrayList<>();

        // Every call returns to the default view: motor-update panel shown, command, display and
        // autolearning panels hidden.
        autolearning_reverse.setVisibility(View.GONE);
        findViewById(R.id.sendCommand).setVisibility(View.GONE);
        findViewById(R.id.selectUpdate).setVisibility(View.VISIBLE);
        findViewById(R.id.UpdateContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.UpdateDisplayContainer).setVisibility(View.GONE);
        findViewById(R.id.AutolearningContainer).setVisibility(View.GONE);
        autolearningButton.setVisibility(Value.getBit(Value.write_advance) ? View.VISIBLE : View.GONE);
        findViewById(R.id.updateDisplayButtonContainer).setVisibility(View.GONE);
        int app_fw = ActivityDFU.getFirmwareIncluded(getBaseContext());
        // && binds before ||, so the display-update entry shows either when the bundled firmware
        // is newer than the display's, or whenever the write_advance bit is set.
        if(app_fw > 0 && Value.DisplayFirmwareRevision < app_fw || Value.getBit(Value.write_advance)) {
            findViewById(R.id.updateDisplayButtonContainer).setVisibility(View.VISIBLE);
            display_version_update_info.setText(getString(R.string.update_display_version, app_fw));
        }
        // Stays hidden until check_motor_update finds a firmware asset.
        findViewById(R.id.updateMotorButton).setVisibility(View.GONE);
        findViewById(R.id.updateMotorOffButton).setVisibility(View.GONE);
        updateMotorButton.setText(getString(R.string.start_motor_update));

        // force portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Value.KeepScreenOn(this);

        // Reads the connected device's name, which clear and text2byte parse for their fallback
        // id.
        bt_name = BluetoothDeviceService.devGatt.getDevice().getName();
    }

    /**
     * Created only when the start label is clicked; the abort branch cancels it, and that branch
     * can run only after a start has created it.
     */
    CountDownTimer auto_tim;

    /**
     * Loads settings and labels, builds the page and starts a poll that runs every 500 ms. If the
     * connection is lost it opens ActivityConnection and either finishes or, during a motor
     * update, kills the connection. Otherwise it tracks update progress or runs the idle
     * countdown, then re-posts itself. Exceptions inside a tick are printed and the poll
     * continues.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        page_running = true;

        // Load app settings
        settings = new AppSettings(this);

        // load labels
        Value.getLabel(settings.data.getData(0), getBaseContext());

        initPage();

        error_tries = 0;
        settings.data.setAskUpdateCount(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (page_running && !isDestroyed()) {
                    // check connection status
                    if (BluetoothDeviceService.deviceState != BluetoothDeviceService.enum_connection.STATE_CONNECTED) {

                        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_CONNECTION_LOST;
                        disconnect_when_closing = page_running = false;
                        Value.vibrate(ActivityUpdate.this);
                        // show ActivityConnection
                        Intent newIntent = new Intent(ActivityUpdate.this, ActivityConnection.class);
                        Log.d(TAG, "startActivity: " + newIntent);
                        startActivity(newIntent);
                        if (Value.motor_update) {
                            Log.e(TAG, "motor_update end unexpectedly! Disconnecting and kill...");
                            // A transfer cut off mid-way ends by killing the connection after 500
                            // ms instead of just finishing this activity.
                            BluetoothDeviceService.kill(500);
                        } else {
                            Log.d(TAG, "Finish " + TAG);
                            finish();
                        }
                    } else {
                        try {
                            if (Value.motor_update) {
                                long current = new Date().getTime();
                                // The export button is still visible only if update_focus has not
                                // hidden the controls, which happens when motor_update is already
                                // set at this point; the firmware is then reloaded and the
                                // transfer restarted from the first address.
                                if (exportButton.getVisibility() == View.VISIBLE) {
                                    check_motor_update();
                                    launch_update();
                                }
                                // A difference in byte addresses; each packet moves it on by 16,
                                // although the label calls it packets.
                                int byte_exchanged = currentAddress - StartAddress;
                                // A stall resends the last address and allows only 3 s before the
                                // next retry. The post-increment test kills the connection on the
                                // fifth stall in a row, since tries 0 to 3 pass.
                                if (motor_errors || current > update_millis) {
                                    update_millis = current + 3000;
                                    updateMotorButton.setText(getString(R.string.start_motor_update) + "\nERROR!\nAfter " + byte_exchanged + "packets");
                                    send_packet(currentAddress);
                                    if (error_tries++ > 3) {
                                        Log.e(TAG, "too many errors...");
                                        BluetoothDeviceService.kill(2000);
                                    }
                                } else if (error_tries < 3) {
                                    // For example, 50000 of 200000 bytes gives 25%.
                                    float perc = byte_exchanged * 100f / motorBinary.length;

                                    if (byte_exchanged > 1000) {
                                        if(last_qr != null) {
                                            settings.bluetooth.setUpdateString(last_qr);
                                            last_qr = null;
                                        }
                                        float s = (new Date().getTime() - start_millis) / 1000f;
                                        // Remaining time assumes a steady rate: 25% after 60 s
                                        // gives (75 * 60) / 25 = 180 s, shown as 3 min 0 s.
                                        float e = ((100 - perc) * s) / perc;
                                        if (perc >= 99.8)
                                            updateMotorButton.setText(getString(R.string.update_end));
                                        else {
                                            updateMotorButton.setText(getString(R.string.wait_please) + "\n" + getString(R.string.blank_f_percentage, perc) + getString(R.string.elapsed, (int) (s / 60), (int) s % 60) + getString(R.string.remaining, (int) (e / 60), (int) e % 60) + getString(R.string.dont_off));
                                        }
                                    } else {
                                        updateMotorButton.setText(getString(R.string.wait_please) + "\n" + String.format(Locale.getDefault(), "\n%.1f%%\n", perc) + getString(R.string.dont_off));
                                        // The timer restarts until 100 bytes have gone, so elapsed
                                        // and remaining times leave out the start of the transfer.
                                        if (byte_exchanged < 100) {
                                            start_millis = current;
                                        }
                                    }
                                }
                                // Any movement clears the stall count and grants a fresh 15 s
                                // deadline.
                                if (byte_exchanged_old != byte_exchanged) {
                                    error_tries = 0;
                                    update_millis = current + 15000;
                                }
                                byte_exchanged_old = byte_exchanged;
                            } else {
                                if(!autolearningRunning) {
                                    if (debug_enabled && Value.Stext != null) {
                                        addLog(Value.Stext, R.color.colorTextWarning);
                                        Value.Stext = null;
                                    }
                                    // With write_advance set the countdown is skipped and export
                                    // is enabled on the first tick.
                                    if (Value.getBit(Value.write_advance)) {
                                        remainingSecond = 0;
                                    }
                                    if (remainingSecond > 0) {
                                        exportButton.setText(getString(R.string.export_wait, remainingSecond / 2));
                                        exportButton.setTextColor(ContextCompat.getColor(ActivityUpdate.this, R.color.colorTextAlert));
                                        exportButton.setEnabled(false);
                                        remainingSecond--;
                                    } else {
                                        exportButton.setText(getString(R.string._export));
                                        exportButton.setTextColor(ContextCompat.getColor(ActivityUpdate.this, R.color.colorTextSuccess));
                                        exportButton.setEnabled(true);
                                        if (Value.getInt(Value.current_firmware) == 114 && findViewById(R.id.updateMotorButton).getVisibility() != View.VISIBLE)
                                            check_motor_update();
                                    }
                                    if (Value.getBit(Value.write_advance) && findViewById(R.id.updateMotorButton).getVisibility() != View.VISIBLE) {
                                        check_motor_update();
                                    }

                                    // Written on every idle tick; onPause clears it, along with
                                    // the fast-mode bit.
                                    Value.writeSetBit(Value.send_full_mode, true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Re-posted only on the connected path, so the poll ends after a
                        // connection loss or once page_running is false.
                        new Handler().postDelayed(this, 500);
                    }
                }
            }
        }, 500);
    }

    private void showMessage(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends the line and rebuilds the adapter. Every row uses the colour of this latest call, so
     * earlier lines are redrawn in it too. The list then scrolls to the last line.
     */
    private void addLog(String s, int color_id) {
        Log.d(TAG, "Console Message: " + s);
        logList.add(s);
        log_list.setAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, logList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setPadding(0, 0, 0, 0);
                Typeface type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
                tv.setTypeface(type);
                tv.setTextColor(getResources().getColor(color_id));
                return view;
            }
        });
        if (log_list.getCount() > 1)
            log_list.setSelection(log_list.getCount() - 1);
    }

    /**
     * Turns off fast and full send modes when the page leaves the screen; the poll sets full mode
     * again on its next idle tick.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        Value.writeSetBit(Value.send_fast_mode, false, 50, 2);
        Value.writeSetBit(Value.send_full_mode, false, 50, 2, 100);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the page marks it to disconnect again when closing; exitButtonOnClick and
        // a connection loss clear the flag.
        disconnect_when_closing = true;
    }

    /**
     * The system back key follows the same step-by-step back handling as the on-screen exit
     * button.
     */
    @Override
    public void onBackPressed() {    // overrides system back button
        exitButtonOnClick(null);
    }
}
