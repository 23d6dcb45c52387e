/*
 * Flashes bundled display firmware to a Bluetooth device with the Nordic DFU library. On creation
 * it reads a firmware number from the first asset whose name contains DATA, copies that asset to a
 * temp file and keeps its URI. The start button appears only when that copy succeeds. Pressing
 * start, after an optional foreground-service permission request, calls launchDFU, which builds a
 * DfuServiceInitiator for the static dfu_dv and starts DfuService. Progress comes back through
 * dfuProgressListener, registered in onResume and removed in onPause, which rewrites the status
 * text, progress bar and start button; setup failures show codes 0x01 to 0x04.
 */
package com.talsatia.lightestandroid;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class ActivityDFU extends AppCompatActivity {
    private static final String TAG = ActivityDFU.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. onCreate replaces it and initPage reads it, so
     * initPage must not run before onCreate assigns it.
     */
    public static AppSettings settings=null;
    /**
     * Target of the update; it must be non-null by the time the delayed task in launchDFU runs, or
     * reading its name throws a NullPointerException.
     */
    public static BluetoothDevice dfu_dv=null;

    /**
     * Holds a color resource id, not a resolved color; every use passes it through
     * ContextCompat.getColor.
     */
    private int colorLog;
    private TextView dfu_version, option_title, dfu_status;
    private ProgressBar dfuProgressBar;
    private Button startButton;

    /**
     * The same value is matched in onRequestPermissionsResult to pick out this request's answer.
     */
    private int FOREGROUND_SERVICE_REQUEST_CODE =10;
    int revision = 0;

    /**
     * Stays null until onCreate copies a firmware asset; startButtonOnClick refuses with code 0x04
     * while it is null.
     */
    Uri FirmwareStreamUri=null;

    /**
     * Set by onError and cleared by onDeviceConnecting; while true, the disconnect callbacks leave
     * the error text in place.
     */
    boolean errors=false;

    public void titleButtonOnClick(View v) {
    }

    public void exitButtonOnClick(View view) {
        // Calls the superclass back handling directly, so the onBackPressed override, which routes
        // here, is not re-entered.
        super.onBackPressed();
        Log.d(TAG, "onBackPressed");
        Log.w(TAG, "kill app");
        BluetoothDeviceService.kill(0);
    }
    public void startButtonOnClick(View view) {
        // Without a firmware file, only code 0x04 is shown and nothing is started.
        if (FirmwareStreamUri==null) {
            dfu_status.setTextColor(ContextCompat.getColor(this, R.color.colorTextAlert));
            dfu_status.setText(getString(R.string.dfu_error) + " 0x04");
            return;
        }
        // FOREGROUND_SERVICE is checked only from API 28 (P) on. When it is missing, the request
        // is sent and the alert is shown, but launchDFU still runs in the same call and its first
        // step replaces that status text.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.FOREGROUND_SERVICE},
                    FOREGROUND_SERVICE_REQUEST_CODE);
            dfu_status.setTextColor(ContextCompat.getColor(this, R.color.colorTextAlert));
            dfu_status.setText(getString(R.string.dfu_error)+getString(R.string.permission));
        }
        launchDFU();
    }

    /**
     * Builds the screen from the layout and styles it from settings, so settings must already be
     * assigned.
     */
    void initPage() {
        setContentView(R.layout.activity_dfu);
        dfu_version = findViewById(R.id.dfu_version);
        option_title = findViewById(R.id.option_title);
        dfu_status = findViewById(R.id.dfu_status);
        dfuProgressBar = findViewById(R.id.dfuProgressBar);
        startButton = findViewById(R.id.startButton);
        Typeface type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
        option_title.setTypeface(type);
        dfu_status.setTypeface(type);
        startButton.setTypeface(type);
        dfu_version.setTypeface(type);
        // Scale relative to a size of 200: getSize() 300 gives 1.5, so a 20 px label becomes 30
        // px. The float cast keeps the division from truncating to an int.
        float adjust_factor = (float) settings.style.getSize() / 200;
        option_title.setTextSize(COMPLEX_UNIT_PX, option_title.getTextSize() * adjust_factor);
        dfu_status.setTextSize(COMPLEX_UNIT_PX, dfu_status.getTextSize() * adjust_factor);
        startButton.setTextSize(COMPLEX_UNIT_PX, startButton.getTextSize() * adjust_factor);
        dfu_version.setTextSize(COMPLEX_UNIT_PX, dfu_version.getTextSize() * adjust_factor);
        findViewById(R.id.dfu_layout).setBackgroundColor(this.getResources().getColor(settings.style.isStyleDark() ? R.color.colorDarkBackground : R.color.colorLightBackground));
        colorLog=settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark;

        option_title.setTextColor(ContextCompat.getColor(this, colorLog));
        dfu_status.setTextColor(ContextCompat.getColor(this, colorLog));
        dfu_version.setTextColor(ContextCompat.getColor(this, colorLog));
        // Hidden until onCreate finishes a firmware copy.
        startButton.setVisibility(View.GONE);
        findViewById(R.id.option_title).setOnClickListener(this::titleButtonOnClick);
        findViewById(R.id.dfu_exit).setOnClickListener(this::exitButtonOnClick);
        startButton.setOnClickListener(this::startButtonOnClick);
        // Placeholder that onCreate replaces straight after initPage returns.
        dfu_version.setText("Display firmware error!\nPlease EXIT");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Value.KeepScreenOn(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppSettings(this);
        Value.getLabel(settings.data.getData(0),getBaseContext());
        initPage();
        // 0 means no DATA asset was found; then nothing is copied and the start button stays
        // hidden.
        int fw = getFirmwareIncluded(getBaseContext());
        dfu_version.setText("Display firmware " + fw);
        if (fw!=0) {
            try {
                String[] assetList = getBaseContext().getAssets().list("");
                if (assetList != null) {
                    for (int i = 0; i < assetList.length; i++) {
                        Log.d(TAG, "ASSETS[" + i + "]: " + "\n" + assetList[i]);
                        // Same match as getFirmwareIncluded, so the file copied is the one whose
                        // number was shown.
                        if (assetList[i].contains("DATA")) {
                            File tempFile = createTempFileFromInputStream(getBaseContext().getAssets().open(assetList[i]));
                            // A failed copy has shown status 0x02; the start button stays hidden.
                            if (tempFile == null)
                                break;
                            Log.d(TAG, "Initializing FirmwareStreamUri");
                            FirmwareStreamUri = null;
                            try {
                                FirmwareStreamUri = Uri.fromFile(tempFile);
                            } catch (Exception e) {
                                dfu_status.setTextColor(ContextCompat.getColor(this, R.color.colorTextAlert));
                                dfu_status.setText(getString(R.string.dfu_error) + " 0x01");
                                Log.e(TAG, "Fail Initializing mFileStreamUri");
                                throw new RuntimeException(e);
                            }
                            Log.d(TAG, "FirmwareStreamUri initialized successfully");
                            // Start is offered only once the URI is set.
                            startButton.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                } else Log.e(TAG, "no file in ASSETS folder!");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * Scans the root asset folder in listing order and parses everything after the first four
     * characters of the first name containing DATA as the firmware number; returns 0 when no name
     * matches.
     */
    public static  int getFirmwareIncluded(Context c) {
        int fw=0;
        try {
            String[] assetList = c.getAssets().list("");
            if (assetList != null) {
                for (int i = 0; i < assetList.length; i++) {
                    Log.d(TAG, "ASSETS[" + i + "]: " + "\n" + assetList[i]);
                    if (assetList[i].contains("DATA")) {
                        // Example: an asset named DATA42 gives 42. A name whose fifth character
                        // onward is not an integer makes parseInt throw NumberFormatException,
                        // which is not caught here.
                        fw=Integer.parseInt(assetList[i].substring(4));
                        break;
                    }
                }
            } else Log.e(TAG, "no file in ASSETS folder!");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return(fw);
    }

    /**
     * Sets the wait text and hides start at once, then builds and starts the DFU service 500 ms
     * later on a Handler bound to the calling thread's looper.
     */
    public void launchDFU() {
        dfu_status.setTextColor(ContextCompat.getColor(this,colorLog));
        dfu_status.setText(R.string.wait_please);
        startButton.setVisibility(View.GONE);
        new Handler().postDelayed(() -> {
            Log.d(TAG, "Start the DFU service with " + dfu_dv.getName()+" MAC: "+dfu_dv.getAddress());
            // The device address identifies the target; the bond is kept across the update and the
            // device name is passed along.
            final DfuServiceInitiator starter = new DfuServiceInitiator(dfu_dv.getAddress())
                    .setDeviceName(dfu_dv.getName())
                    .setKeepBond(true);

            Log.d(TAG, "experimental buttonless DFU feature");
            // Lets the library switch a Secure DFU device into bootloader mode through its
            // buttonless service.
            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            Log.d(TAG, "add a delay before sending each data packet");
            // Waits 300 ms before each data object is prepared on the device.
            starter.setPrepareDataObjectDelay(300);

            Log.d(TAG,"Init packet");
            // Hands the copied temp file to the library as the update package.
            starter.setZip(FirmwareStreamUri, "FIRMWARE.ZIP");

            Log.d(TAG, "use the controller to pause, resume or abort the DFU process");
            starter.start(this, DfuService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "show a notification with the progress");
                // Requested after start; on API 26 and later the service's progress notification
                // needs this channel.
                DfuServiceInitiator.createDfuNotificationChannel(this);
            }
        }, 500);
    }

    /**
     * Each callback rewrites the status line; most reset the bar to 0, only onProgressChanged and
     * onDfuCompleted set other values, and onError leaves it as it is.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            // A new attempt clears the error flag so later disconnect messages are shown again.
            errors=false;
            String msg=getString(R.string.dfu_connecting);
            Log.d(TAG,msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, colorLog));
            dfu_status.setText(msg);
            dfuProgressBar.setProgress(0);
        }
        @Override
        public void onDeviceConnected(final String deviceAddress) {
            String msg=getString(R.string.connected);
            Log.d(TAG,msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, colorLog));
            dfu_status.setText(msg);
            dfuProgressBar.setProgress(0);
        }
        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            String msg=getString(R.string.dfu_starting);
            Log.d(TAG,msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, colorLog));
            dfu_status.setText(msg);
            dfuProgressBar.setProgress(0);
        }
        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            String msg=getString(R.string.dfu_starting);
            Log.d(TAG,msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, colorLog));
            dfu_status.setText(msg);
            dfuProgressBar.setProgress(0);
        }
        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            String msg=getString(R.string.enable_update);
            Log.d(TAG,msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, colorLog));
            dfu_status.setText(msg);
            dfuProgressBar.setProgress(0);
        }
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // percent fills the format argument of the status string and also drives the bar.
            String msg=getString(R.string.dfu_uploading_part,percent);
            Log.d(TAG,msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, colorLog));
            dfu_status.setText(msg);
            dfuProgressBar.setProgress(percent);
        }
        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            String msg=getString(R.string.dfu_validating);
            Log.d(TAG,msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, colorLog));
            dfu_status.setText(msg);
            dfuProgressBar.setProgress(0);
        }
        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            // Skipped after onError so the error details stay visible.
            if (errors== false) {
                String msg = getString(R.string.dfu_disconnecting);
                Log.d(TAG, msg);
                dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, colorLog));
                dfu_status.setText(msg);
                dfuProgressBar.setProgress(0);
            }
        }
        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            if (errors== false) {
                String msg = getString(R.string.dfu_disconnecting_msg);
                Log.d(TAG, msg);
                dfu_status.setText(msg);
                dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, colorLog));
                dfuProgressBar.setProgress(0);
            }
            // Shown on every disconnect, error or not, so another attempt can be started.
            startButton.setVisibility(View.VISIBLE);
        }
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            String msg=getString(R.string.dfu_completed);
            Log.d(TAG,msg);
            dfu_status.setText(msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, R.color.colorTextSuccess));
            dfuProgressBar.setProgress(100);
            startButton.setVisibility(View.VISIBLE);
        }
        @Override
        public void onDfuAborted(final String deviceAddress) {
            String msg=getString(R.string.dfu_aborted);
            Log.w(TAG,msg);
            dfu_status.setText(msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, R.color.colorTextDarkWarning));
            dfuProgressBar.setProgress(0);
            // Relabels start as a restart; the label stays for all later runs on this screen.
            startButton.setText(getString(R.string.restart_update));
            startButton.setVisibility(View.VISIBLE);
        }
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Set first so the disconnect callbacks that follow keep this message.
            errors=true;
            String msg=getString(R.string.dfu_error_msg)+"\n\n"+message+"\nerrorType:"+errorType+"\nerror:"+error;
            Log.e(TAG,msg);
            dfu_status.setTextColor(ContextCompat.getColor(ActivityDFU.this, R.color.colorTextAlert));
            dfu_status.setText(msg);
            startButton.setText(getString(R.string.restart_update));
            startButton.setVisibility(View.VISIBLE);
        }
    };

    // Copies the asset to a temp file, leaving out the byte at offset 999
    private File createTempFileFromInputStream(InputStream inputStream) {
        // Both streams are closed, also when the copy fails.
        try (inputStream) {
            // Created in the default temporary directory with a generated name between temp and
            // .tmp.
            File tempFile = File.createTempFile("temp", ".tmp");
            try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                // One-byte buffer: each read returns a single byte, so end counts bytes already
                // read and equals the offset of the current byte.
                byte[] buffer = new byte[1];
                int bytesRead;
                int end=0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Example: for a 1500-byte asset, offsets 0 to 998 and 1000 to 1499 are
                    // written, giving a 1499-byte file; an asset of 999 bytes or fewer is copied
                    // whole.
                    if (end!=999) outputStream.write(buffer, 0, bytesRead);
                    end+=buffer.length;
                }
            }
            return tempFile;
        } catch (IOException e) {
            // On any read or write failure the user sees code 0x02 and the method returns null.
            dfu_status.setTextColor(ContextCompat.getColor(this, R.color.colorTextAlert));
            dfu_status.setText(getString(R.string.dfu_error) + " 0x02");
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == FOREGROUND_SERVICE_REQUEST_CODE) {
            // Nothing is done when the permission is granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                // Denied: start is relabelled as a restart and code 0x03 is shown.
                startButton.setText(getString(R.string.restart_update));

                dfu_status.setTextColor(ContextCompat.getColor(this, R.color.colorTextAlert));
                dfu_status.setText(getString(R.string.dfu_error) + " 0x03\n" + getString(R.string.dfu_permission));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Paired with the registration in onResume, so no status updates reach this screen while
        // it is paused.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }
    @Override
    public void onResume() {
        super.onResume();
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the exit button.
        exitButtonOnClick(null);
    }

}
