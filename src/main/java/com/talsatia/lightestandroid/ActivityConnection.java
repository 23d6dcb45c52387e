/*
 * Lets the user pick a Bluetooth LE device from a scan, connects to it over GATT, then opens the
 * main portrait screen, the DFU screen or, during a heart-rate scan, simply returns. onCreate
 * binds BluetoothDeviceService and starts the scan, the scan callback fills deviceList and
 * PopulateList, and a tap or a remembered address calls connectDeviceInList, which posts the GATT
 * connect and starts ConnectionWatcher. The watcher polls the static
 * BluetoothDeviceService.deviceState every 3 s until it sees success, a timeout or failure. The
 * waitFor latches and the connecting flag keep the scan and the connect to one run per page. A
 * hidden WebView also reads app and manual revision numbers out of a downloads page into Value.
 */
package com.talsatia.lightestandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Shares its adapter, service, settings and intent through public static fields, which are
 * reassigned each time the page is created or bound.
 */
public class ActivityConnection extends AppCompatActivity {

    public static final boolean connection_by_service = false;

    public static String TAG = ActivityConnection.class.getSimpleName();

    private TextView connection_status;
    private TextView connection_info;
    private TextView connection_search;

    /**
     * Set in onCreate when the last session ended in STATE_CONNECTION_LOST. The watcher's fallback
     * branch reads it to make one more GATT attempt to the stored address, then clears it. Being
     * static, it outlives the page instance that set it.
     */
    public static boolean restoring_connection=false;

    /**
     * Guards the connected branch of ConnectionWatcher, so the success screen and the launch of
     * the main activity happen once.
     */
    private boolean connected = false;
    /**
     * Set by the first connectDeviceInList call, so later calls (for example from repeated getView
     * passes) do not post another connect.
     */
    private boolean connecting = false;
    /**
     * True once the tapped device is the DFU one; it sends the watcher down the ActivityDFU
     * branch.
     */
    private boolean connection_dfu_mode = false;
    /**
     * Records that another activity was launched, so the delayed screen release and a second
     * main-activity launch are skipped.
     */
    private boolean activity_started = false;

    private boolean mScanning = false;
    private boolean page_running = false;

    /**
     * Both latches start true and the first user flips them to false; nothing here sets them back,
     * so each page instance makes at most one scan start and one connectGatt.
     */
    private boolean waitForConnection=true;
    private boolean waitForScanning=true; //the waitFor have been introduced to avoid multiple scan or connection events
    /**
     * Milliseconds of the page start; the watcher measures the 30 s alarm from this value and
     * resets it when the alarm fires.
     */
    private long dataTime_Connection=0;//connection timeout alarm
    /**
     * Used as the watcher's poll period, as its first delay after a normal tap and as the wait
     * before finish() after a failure.
     */
    private final int standard_timeout = 3000;

    private ListView devices_list;
    /**
     * Kept in discovery order and unique by address (see addDevice), so its indices match the
     * adapter rows and click positions.
     */
    private final List<BluetoothDevice> deviceList = new ArrayList<>();
    private final int delayBeforeConnection = 300;  // delay between Scan end and Connect attempt
    /**
     * Both the progress bar's run time and the delay between "connected" and the launch of the
     * main activity.
     */
    private final int delayBeforeStart = 4000;  // splash screen duration before starting the main activity

    public static Intent gattServiceIntent = null;
    public static BluetoothDeviceService bluetoothDeviceService=null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    public static AppSettings settings = null;

    /**
     * onPause kills the Bluetooth service while this is true. Every handover to another activity
     * sets it to false first, and onResume sets it back to true.
     */
    private boolean disconnect_when_closing=true;
    /**
     * Overwritten by the scan callback with the address of any device whose advertisement carries
     * the DFU fingerprint. Rows and taps whose address equals it are treated as DFU devices.
     */
    static public String DFU_MAC = "00:00:00:00:00:00";

    /**
     * Tap counters for the hidden generator page. Only a search tap checks the total, so with the
     * advanced option on, two info taps and then one search tap (total 3) open ActivityGenerator.
     */
    int generator_search_taps=0;
    int generator_info_taps=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page_running=true;
        Log.d(TAG, "onCreate");
        // Created before anything else because the layout colours, the texts and every branch
        // below read it.
        settings = new AppSettings(this);
        setContentView(R.layout.activity_connection);
        devices_list=findViewById(R.id.devices_list);
        connection_status=findViewById(R.id.connection_status);
        connection_info=findViewById(R.id.connection_info);
        connection_search=findViewById(R.id.connection_search);
        devices_list.setVisibility(View.VISIBLE);
        connection_status.setVisibility(View.GONE);
        connection_info.setVisibility(View.VISIBLE);
        connection_search.setVisibility(View.VISIBLE);
        Typeface type = Typeface.createFromAsset(getAssets(),"pirulen_rg.ttf");
        connection_status.setTypeface(type);
        connection_info.setTypeface(type);
        connection_search.setTypeface(type);


        // PREPARATION SECTION
        connection_status.setText(getString(R.string.disconnected));
        // A heart-rate scan is running, so the heart-rate GATT is dropped before this page scans
        // for devices.
        if (settings.bluetooth.isInHrsScan()) {
            Log.d(TAG, "1° Hrs is Scanning... disconnect");
            BluetoothDeviceService.disconnect(BluetoothDeviceService.hrsGatt);
        }

        // The "last device" wording appears only when a device is stored, auto-connect is on and
        // this is not a heart-rate scan; the same test picks the search text below.
        if (settings.bluetooth.getDeviceName() != null && settings.bluetooth.isAutoConnectionEnabled() && !settings.bluetooth.isInHrsScan()){
            connection_info.setText(getString(R.string.info_last_device));
        } else {
            connection_info.setText(getString(R.string.info_new_device));
        }

        if (settings.bluetooth.getDeviceName() != null && settings.bluetooth.isAutoConnectionEnabled() && !settings.bluetooth.isInHrsScan()){
            connection_search.setText(getString(R.string.search_last_device));
        } else {
            connection_search.setText(getString(R.string.search_new_device));
        }

        // Background and text colours follow the dark or light style setting.
        findViewById(R.id.connection_container).setBackgroundColor(getResources().getColor(settings.style.isStyleDark() ? R.color.colorDarkBackground : R.color.colorLightBackground));
        connection_status.setTextColor(ContextCompat.getColor(this, settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark));
        connection_info.setTextColor(ContextCompat.getColor(this, settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark));
        connection_search.setTextColor(ContextCompat.getColor(this, settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark));

        // The previous link was lost. The state is reset to DISCONNECTED, only the red status is
        // shown, and after 3 s Bluetooth is switched on if needed and the page closes. The return
        // skips scanning, binding and all listeners, so restoring_connection stays set for a later
        // watcher run.
        if (BluetoothDeviceService.deviceState == BluetoothDeviceService.enum_connection.STATE_CONNECTION_LOST){
            restoring_connection = true;
            BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_DISCONNECTED;
            Log.e(TAG, "deviceState: "+BluetoothDeviceService.deviceState);
            connection_status.setTextColor(getResources().getColor(R.color.colorTextAlert));
            connection_status.setVisibility(View.VISIBLE);
            connection_info.setVisibility(View.GONE);
            connection_search.setVisibility(View.GONE);
            devices_list.setVisibility(View.GONE);
            connection_status.setText(getString(R.string.disconnected));
            new Handler().postDelayed(() -> {
                Log.e(TAG, "Connection fail!");
                disconnect_when_closing = true;
                enableBluetooth();
                finish();
            }, standard_timeout);
            return;
        }

        // The scan starts 200 ms after creation. mScanning is set even when the latch blocks a
        // second start, because the callback refreshes the list only while it is true.
        new Handler().postDelayed(() -> {
            connection_status.setVisibility(View.GONE);
            connection_info.setVisibility(View.VISIBLE);
            connection_search.setVisibility(View.VISIBLE);
            devices_list.setVisibility(View.VISIBLE);

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if ( waitForScanning){ //the waitFor have been introduced to avoid multiple scan or connection events
                waitForScanning=false;
                Log.d(TAG, "start Le scan");
                mBluetoothAdapter.startLeScan(leScanCallback);
            } else {
                Log.e(TAG, "start Le scan -> already done!");
            }
            mScanning = true;
        }, 200);

        // BIND_AUTO_CREATE creates the service if needed; mConnection fills
        // bluetoothDeviceService, whose gattCallback connectDeviceInList passes to connectGatt.
        gattServiceIntent = new Intent(this, BluetoothDeviceService.class);

        bindService(gattServiceIntent, mConnection, BIND_AUTO_CREATE);

        // The 30 s alarm counts from page creation, not from the tap: with a tap at 25 s, the
        // watcher checks at 28 s and alarms at its 31 s check.
        dataTime_Connection=new Date().getTime();
        // Restyles the tapped row like a matched row in getView (name at 45 px, address at 35 px
        // on a second line), then connects. A tap is a DFU connect when its address equals
        // DFU_MAC.
        devices_list.setOnItemClickListener((parent, view, position, id) -> {

            TextView text = view.findViewById(android.R.id.text1);
            text.setTypeface(Typeface.createFromAsset(getAssets(),"pirulen_rg.ttf"));
            text.setTextColor(getResources().getColor(R.color.colorTextSuccess));
            text.setBackgroundColor(getResources().getColor(R.color.colorTextDark));
            String t1 =  deviceList.get(position).getName();
            if (t1 == null) {
                t1 = getString(R.string.nameless);
            }
            String t2 = "\n"+deviceList.get(position).getAddress();
            SpannableString s1 = new SpannableString(t1);
            s1.setSpan(new AbsoluteSizeSpan(45), 0, t1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            SpannableString s2 = new SpannableString(t2);
            s2.setSpan(new AbsoluteSizeSpan(35), 0, t2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            CharSequence finalText = TextUtils.concat(s1, " ", s2);
            text.setText(finalText);
            if (!deviceList.isEmpty()) {
                connectDeviceInList(position, Objects.equals(DFU_MAC, deviceList.get(position).getAddress()));
            }
        });

        // The generator page opens only with the advanced option on. The scan is stopped, and the
        // disconnect flag is cleared before finishing so onPause keeps the service.
        connection_search.setOnClickListener(v -> {
            if(settings.bluetooth.getAdvance()){
                generator_search_taps++;
                if(generator_search_taps+generator_info_taps>2){
                    mBluetoothAdapter.stopLeScan(leScanCallback);
                    Intent it = new Intent(this, ActivityGenerator.class);
                    Log.d(TAG,"startActivity: "+it);
                    startActivity(it);
                    disconnect_when_closing = false;
                    activity_started = true;
                    Log.d(TAG, "Finish " + TAG);
                    finish();
                }
            }
        });

        // Info taps only add to the count; the search tap handler above makes the decision.
        connection_info.setOnClickListener(v -> {
           if(settings.bluetooth.getAdvance()){
               generator_info_taps++;
           }
        });


        // The screen stays on for 10 s, then is released unless another activity has started or
        // the page has been paused.
        Value.KeepScreenOn(this);
        new Handler().postDelayed(() -> {
            if (!activity_started && page_running){
                Value.ReleaseScreen(this);
            }
        }, 10000);
        // Hidden until the watcher reports a connection, when it becomes the 4 s splash progress.
        findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);

        // The page is loaded invisibly with JavaScript enabled so its HTML can be read back once
        // loading ends.
        WebView mWebView = findViewById(R.id.webview);
        mWebView.setVisibility(View.GONE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("https://www.vendor.example/downloads");
        Log.d(TAG, "html...");
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // evaluateJavascript hands back the whole document HTML as a JSON-encoded string,
                // and both revision parsers below search that text.
                mWebView.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();",value -> {
                    String app_in = value;
                    String man_in = value;
                    try{
                        // The text is lowercased with spaces turned into underscores, then the
                        // number is taken between the 12-character marker "lightest_rev" and the
                        // next ".apk": "LighTest_rev15.apk" gives 15. With no ".apk" after the
                        // marker, substring gets -1 and throws, and the catch leaves
                        // AppFirmwareRevision unchanged.
                        app_in=app_in.toLowerCase().replace(" ","_");
                        if (app_in.toLowerCase().contains("lightest_rev".toLowerCase())){
                            app_in= app_in.substring(app_in.toLowerCase().indexOf("lightest_rev".toLowerCase())+ 12);
                            app_in = app_in.substring(0,app_in.toLowerCase().indexOf(".apk"));
                            Log.d(TAG, "html new app "+ app_in);
                            Value.AppFirmwareRevision = Integer.parseInt(app_in);

                        } else {
                            Log.w(TAG, "html app not found");
                        }
                    }catch (Exception ex){
                        Log.e(TAG,"app error "+ ex.toString());
                    }

                    try{
                        // Underscores become spaces. The number follows the first "rev" after
                        // "manuale lightest" and ends at the next space, with every non-digit
                        // removed: "manuale_lightest_it_rev12_x" and "..._rev12.pdf" give 12. No
                        // digit at all makes parseInt throw, and the catch leaves ManualRevision
                        // unchanged.
                        man_in=man_in.toLowerCase().replace("_", " ");
                        if ( man_in.contains("manuale lightest it".toLowerCase())){
                            man_in =  man_in.substring(man_in.toLowerCase().indexOf("manuale lightest".toLowerCase()));
                            man_in = man_in.substring( man_in.toLowerCase().indexOf("rev".toLowerCase())+3);
                            man_in = man_in.substring( 0 , man_in.toLowerCase().indexOf(" "));
                            man_in = man_in.replaceAll("\\D","");
                            Log.d(TAG, "html manual "+ man_in);
                            Value.ManualRevision = Integer.parseInt(man_in);
                            Log.d(TAG, "html manual rev"+ Value.ManualRevision);
                        } else {
                            Log.w(TAG, "html manual not found");
                        }
                    }catch (Exception ex){
                        Log.e(TAG,"manual error "+ ex.toString());
                    }
                });

            }
        });

    }

    /**
     * super runs first. During a heart-rate scan, back also clears the scan flag and returns to
     * ActivityTuning without disconnecting.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (settings.bluetooth.isInHrsScan()){
            settings.bluetooth.setHrsScan(false);
            Intent it = new Intent(this, ActivityTuning.class);
            disconnect_when_closing = false;
            Log.d(TAG,"startActivity: "+it);
            startActivity(it);
            activity_started = true;
            page_running = false;
            Log.d(TAG, "Finish " + TAG +" by back button");
            finish();
        }
    }


    /**
     * Stops the delayed screen release. If the service is bound, no handover cleared the flag and
     * no heart-rate scan is on, leaving the page tears down the Bluetooth service through
     * kill(500).
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        page_running = false;
        if (bluetoothDeviceService != null && disconnect_when_closing && !settings.bluetooth.isInHrsScan()) {
            Log.e(TAG, "App closed unexpectedly! Disconnecting...");
            Log.e(TAG, "value: "+bluetoothDeviceService+disconnect_when_closing+settings.bluetooth.isInHrsScan());
            BluetoothDeviceService.kill(500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A page closed before a device was tapped still has its LE scan running.
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
    }

    /**
     * Restores the disconnect-on-leave rule each time the page comes to the front again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        disconnect_when_closing = true;
    }

    /**
     * Reapplies immersive full-screen flags every time the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Each byte becomes two upper-case hex digits and a space, read as unsigned: {0x0A, (byte)
     * 0xFF} gives "0A FF ", and an empty array gives "". The scan callback searches this text for
     * the DFU fingerprint.
     */
    public static String bytesToHex(byte[] bytes) {
        String hex_string="";
        for (byte b : bytes) {
            hex_string = hex_string + String.format("%02X ", b);
        }
        return hex_string;
    }



    /**
     * Scan results arrive off the UI thread and are moved onto it because they change deviceList
     * and the list view. During a heart-rate scan every new device is listed. Otherwise a device
     * is listed when any adjacent byte pair of its scan record equals one of the filter UUIDs, or
     * when its record contains the DFU fingerprint.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            (device, rssi, scanRecord) -> runOnUiThread(() -> {

                String scan_hex = bytesToHex(scanRecord);

                if (settings.bluetooth.isInHrsScan()) {
                    if (addDevice(device)) {
                        if (mScanning) {
                            PopulateList();
                        }
                    }

                } else {

                    for(int uu=0;uu< BluetoothDeviceService.UUIDs_filter.length;uu++) {

                        for (int i = 1; i < scanRecord.length; i++) {
                            int n1 = scanRecord[i - 1];
                            int n2 = scanRecord[i];
                            // Each adjacent byte pair is read as a little-endian 16-bit value:
                            // bytes 0x0D, 0x18 give 13 + (24 << 8) = 0x180D.
                            int UUID16 = n1 + (n2 << 8);

                            // devices in DFU mode advertise this fingerprint
                            boolean isDFU = false;
                            // The fingerprint test does not depend on the position, so a DFU
                            // device matches on the first pair and its address replaces DFU_MAC.
                            if (scan_hex.contains(BluetoothDeviceService.UUIDs_DFU)){
                                isDFU = true;
                                DFU_MAC = device.getAddress();
                            }



                            if ((UUID16 == BluetoothDeviceService.UUIDs_filter[uu]) || isDFU)
                            {

                                if (addDevice(device)) {
                                    if (mScanning) {
                                        PopulateList();
                                    }
                                }

                                // Leaves the whole callback after the first match, so one
                                // advertisement adds a device at most once.
                                return;
                            }


                        }
                    }
                }

            });

    /**
     * Linear search by address. It returns true only when the device was new and appended, and
     * only then do the callers rebuild the list.
     */
    private boolean addDevice(BluetoothDevice device){
        boolean deviceFound = false;

        if(!deviceList.isEmpty()){
            for (BluetoothDevice listDev : deviceList) {
                if (listDev.getAddress().equals(device.getAddress())) {
                    deviceFound = true;
                    break;
                }
            }
        }

        if (!deviceFound){
            Log.d(TAG, "Device add!");
            deviceList.add(device);
        }
        return !deviceFound;
    }

    /**
     * Stops the scan, then takes the device name, where null, empty, "null", "NULL" or a single
     * character becomes the nameless string. In a heart-rate scan the device is stored as the
     * heart-rate sensor and the page closes without connecting. Otherwise it is stored as the main
     * device, or handed to ActivityDFU when it is the DFU device, before the GATT connect and the
     * watcher start.
     */
    public void connectDeviceInList(int position, boolean isDFU){
        Log.d(TAG, "Item selected: " + position);

        mScanning = false;
        mBluetoothAdapter.stopLeScan(leScanCallback); // ferma lo scan bluetooth
        String device_name=deviceList.get(position).getName();
        if(device_name==null){
            device_name = getString(R.string.nameless);
        } else {
            if ( device_name.isEmpty() || device_name.equals("null") || device_name.equals("NULL") || device_name.length() < 2){
                device_name = getString(R.string.nameless);
            }
        }


        if (settings.bluetooth.isInHrsScan()) {
            settings.bluetooth.setHeartRateName(device_name);
            settings.bluetooth.setHeartRateAddress(deviceList.get(position).getAddress());

            Log.d(TAG, "ready to start the main activity");
            Log.d(TAG, "Finish " + TAG);
            finish();
            return;
        } else {
            if (!isDFU) {
                settings.bluetooth.setDeviceName(device_name);
                settings.bluetooth.setDeviceAddress(deviceList.get(position).getAddress());
            } else {
                ActivityDFU.dfu_dv = deviceList.get(position); //get device from list
                connection_dfu_mode = true;
            }
        }

        // Passes the stored main and heart-rate addresses, as Bluetooth's getters return them, to
        // the service before connecting.
        BluetoothDeviceService.setAddress(Bluetooth.getDeviceAddress(), Bluetooth.getHeartRateAddress());
        if (!connecting) {
            connecting = true;
            Log.d(TAG, "Address available, Start connection");
            // Waits 300 ms after the scan stops, then makes a direct GATT connect (autoConnect
            // false) whose callbacks go to the bound service's gattCallback.
            new Handler().postDelayed(() -> {
                if ( waitForConnection){
                    waitForConnection=false;
                    Log.d(TAG, "Start connection gatt from click");
                    final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceList.get(position).getAddress());
                    BluetoothDeviceService.devGatt = device.connectGatt(this, false, bluetoothDeviceService.gattCallback);
                }else {
                    Log.e(TAG, "Start connection gatt from click -> already done!");
                }
            }, delayBeforeConnection); // delay between Scan end and Connect attempt
        }
        // Set at once so the watcher's first pass finds CONNECTING even though the delayed connect
        // has not yet run.
        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_CONNECTING;
        // A DFU device gets a zero delay, so the watcher runs at once and opens ActivityDFU
        // without waiting for any GATT state.
        ConnectionWatcher(connection_dfu_mode ? 0 : standard_timeout);
    }

    /**
     * Connects through the service's own connect method instead of connectGatt, sharing the
     * waitForConnection latch with the GATT path, so only one of the two can run.
     */
    private void connectServiceFromList(int position){
        if ( waitForConnection) {
            waitForConnection=false;
            Log.d(TAG, "Start connection service from click");
            bluetoothDeviceService.connect(deviceList.get(position).getAddress());
        }else {
            Log.e(TAG, "Start connection service from click -> already done!");
        }
    }

    /**
     * onServiceConnected takes the service from its LocalBinder and initialises it, showing a
     * toast when initialisation fails. onServiceDisconnected closes the device GATT and nulls the
     * field that onPause checks.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.d(TAG, "onServiceConnected...");

            // get the bluetooth service class instance
            bluetoothDeviceService = ((BluetoothDeviceService.LocalBinder) rawBinder).getService();


            if (!bluetoothDeviceService.initialize()) {
                Log.e(TAG, getString(R.string.bluetooth_initialization_problem));
                showMessage(getString(R.string.bluetooth_initialization_problem));
            } else {
                bluetoothDeviceService.initialize();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.d(TAG, "onServiceDisconnected...");
            BluetoothDeviceService.disconnect(BluetoothDeviceService.devGatt);
            BluetoothDeviceService.close(BluetoothDeviceService.devGatt);
            bluetoothDeviceService = null;
        }
    };

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Refreshes the shared adapter as a side effect; a device with no Bluetooth adapter counts as
     * disabled.
     */
    boolean isBluetoothDisabled(){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled();
    }

    /**
     * Requests that the adapter be switched on when it is off; each failure path calls this just
     * before finishing.
     */
    void enableBluetooth(){
        if(ActivityConnection.this.isBluetoothDisabled()){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter != null) {
                mBluetoothAdapter.enable();
            }
        }
    }

    /**
     * Rebuilds the whole adapter from deviceList on each new device, with a name array parallel to
     * deviceList so row pos maps to deviceList.get(pos).
     */
    public void PopulateList(){
        Log.d(TAG, "PopulateList" );

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            String[] StringDeviceList = new String[deviceList.size()];
            for (int i = 0; i < deviceList.size(); i++) {
                String device_name=deviceList.get(i).getName();
                if (device_name == null){
                    device_name = getString(R.string.nameless);
                } else {
                    if ( device_name.isEmpty() || device_name.equals("null") || device_name.equals("NULL") || device_name.length() < 2){
                        device_name = getString(R.string.nameless);
                    }
                }
                StringDeviceList[i] = device_name;
            }

            // Styles each row as it is drawn. A drawn row can itself start a connection when its
            // address matches the stored device.
            devices_list.setAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, StringDeviceList) {
                /** Overrides the getView() method of the ArrayAdapter superclass */
                @Override
                public View getView(int pos, View cnvtView, ViewGroup prnt) {
                    View view = super.getView(pos, cnvtView, prnt);
                    TextView listItem = view.findViewById(android.R.id.text1);
                    Typeface type = Typeface.createFromAsset(getAssets(),"pirulen_rg.ttf");
                    int color1 = settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark;
                    int color2 = R.color.colorTransparent;
                    // The DFU device is shown with warning text on the chart colour and is never
                    // auto-connected.
                    boolean isDFU_mode = Objects.equals(deviceList.get(pos).getAddress(), DFU_MAC);
                    if (isDFU_mode){
                        color1=R.color.colorTextDarkWarning;
                        color2=R.color.colorChart;
                    }


                    Log.d(TAG, "Search match with old kit... attempt: "+pos);

                    // With auto-connect on, the first drawn row whose address equals the stored
                    // device address connects without a tap and is coloured as selected; the
                    // connecting flag keeps later draws from posting another connect.
                    if (settings.bluetooth.isAutoConnectionEnabled() && !settings.bluetooth.isInHrsScan() && !isDFU_mode){
                        if (Bluetooth.getDeviceName() != null && Bluetooth.getDeviceAddress().equals(deviceList.get(pos).getAddress())){
                            connectDeviceInList(pos, isDFU_mode);
                            color1=R.color.colorTextSuccess;
                            color2=R.color.colorTextDark;
                        }
                    }


                    listItem.setTypeface(type);

                    listItem.setTextColor(getResources().getColor(color1));
                    listItem.setBackgroundColor(getResources().getColor(color2));

                    // device name on the first line, address on the second
                    String t1 =  StringDeviceList[pos];
                    String t2 = "\n"+deviceList.get(pos).getAddress();

                    // AbsoluteSizeSpan with an int takes pixels, so the name is drawn at 45 px and
                    // the address at 35 px.
                    int text_size_name = 45;
                    SpannableString s1 = new SpannableString(t1);
                    s1.setSpan(new AbsoluteSizeSpan(text_size_name), 0, t1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    int text_size_mac = 35;
                    SpannableString s2 = new SpannableString(t2);
                    s2.setSpan(new AbsoluteSizeSpan(text_size_mac), 0, t2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    CharSequence finalText = TextUtils.concat(s1, " ", s2);

                    listItem.setText(finalText);
                    return view;
                }
            });
        }
        });
            Log.d(TAG, "PopulateList end..." );
        }

        //manage if a connection fail or overtime
    private void ConnectionWatcher (int timeout){

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connection_status.setVisibility(View.VISIBLE);
                connection_info.setVisibility(View.GONE);
                connection_search.setVisibility(View.GONE);
                devices_list.setVisibility(View.GONE);

                // DFU mode does not look at deviceState at all; it reports "connected" and hands
                // over to ActivityDFU with the disconnect flag cleared.
                if (connection_dfu_mode){

                    connection_status.setTextColor(getResources().getColor(R.color.colorTextSuccess));
                    connection_status.setText(getString(R.string.connected));

                    Intent it = new Intent(ActivityConnection.this, ActivityDFU.class);
                    disconnect_when_closing = false;
                    Log.d(TAG,"startActivity: "+it);
                    ActivityConnection.this.startActivity(it);
                    activity_started = true;
                    Log.d(TAG, "Finish " + TAG);
                    finish();
                } else {

                    if (BluetoothDeviceService.deviceState == BluetoothDeviceService.enum_connection.STATE_CONNECTED) {
                        if (!connected) {
                            connected=true;
                            Log.d(TAG, "Connection success!");

                            connection_status.setTextColor(getResources().getColor(R.color.colorTextSuccess));
                            connection_status.setText(getString(R.string.connected));
                            // Once connected, the device is asked to enter full mode and its
                            // display version is requested before the splash runs.
                            Value.writeSetBit(Value.send_full_mode, true, 500, 5);


                            findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
                            BluetoothDeviceService.getDisplayVersion();
                            // The tick interval is 4000 / 97 = 41 ms. Progress is the elapsed
                            // share of 4000 ms: with 2000 ms left, (4000 - 2000) * 100 / 4000 =
                            // 50, and onFinish fills the bar to its maximum.
                            CountDownTimer mCountDownTimer = new CountDownTimer(delayBeforeStart, delayBeforeStart / 97) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    int progress = (int)  ((delayBeforeStart - millisUntilFinished) * 100 / delayBeforeStart);
                                    ((ProgressBar)findViewById(R.id.loadingProgressBar)).setProgress(progress);
                                }

                                @Override
                                public void onFinish() {
                                    ((ProgressBar)findViewById(R.id.loadingProgressBar)).setProgress(((ProgressBar)findViewById(R.id.loadingProgressBar)).getMax());
                                }
                            };
                            mCountDownTimer.start();

                            // Launches the main activity after the 4 s splash, and only if nothing
                            // else has been started; every case of the switch opens
                            // ActivityPortrait. The disclaimer is marked accepted and the
                            // disconnect flag cleared before the launch.
                            new Handler().postDelayed(() -> {
                                Log.d(TAG, "ready to start the main activity");
                                BluetoothDeviceService.getDisplayVersion();

                                Intent it;
                                if(!activity_started){
                                    switch (settings.style.getStyleTheme()) {
                                        case 1:
                                            it = new Intent(ActivityConnection.this, ActivityPortrait.class);
                                            break;
                                        case 2:
                                            it = new Intent(ActivityConnection.this, ActivityPortrait.class);
                                            break;
                                        default:
                                            it = new Intent(ActivityConnection.this, ActivityPortrait.class);
                                            break;
                                    }
                                    // Written through a fresh AppSettings instance, not the shared
                                    // settings field.
                                    AppSettings at = new AppSettings(ActivityConnection.this);
                                    at.data.setDisclaimerAccepted(true);
                                    disconnect_when_closing = false;
                                    Log.d(TAG,"startActivity: "+it);
                                    ActivityConnection.this.startActivity(it);
                                }
                                activity_started = true;
                                Log.d(TAG, "Finish " + TAG);
                                finish();
                            }, delayBeforeStart);
                        }

                    } else if(BluetoothDeviceService.deviceState == BluetoothDeviceService.enum_connection.STATE_DISCOVERING){
                        Log.d(TAG, "Connecting...");
                        // With 3 s polls and a page opened 10 s before the tap, the alarm fires at
                        // the seventh poll (34 s after creation), turns the status red and closes
                        // the page 3 s later.
                        if (Math.abs(dataTime_Connection-new Date().getTime()) > 30000){ //connection time out alarm 30 seconds
                            // The timestamp is reset, and the watcher stops here: the page
                            // closes after standard_timeout.
                            dataTime_Connection=new Date().getTime();
                            Log.d(TAG, "30sec passed!!!");

                            connection_status.setTextColor(getResources().getColor(R.color.colorTextAlert));
                            connection_status.setText(getString(R.string.disconnected));
                            new Handler().postDelayed(() -> {
                                Log.e(TAG, "Connection fail!");
                                disconnect_when_closing = true;
                                enableBluetooth();
                                finish();
                            }, standard_timeout);
                            return;

                        } else {
                            connection_status.setTextColor(getResources().getColor(settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark));
                            connection_status.setText(getString(R.string.connection_to_device, Bluetooth.getDeviceName()));
                        }

                        // The watcher reposts itself every 3 s only while the state is DISCOVERING
                        // or CONNECTING, until the 30 s alarm. The connected and failure branches
                        // stop the polling.
                        new Handler().postDelayed(this, standard_timeout);
                    } else if (BluetoothDeviceService.deviceState == BluetoothDeviceService.enum_connection.STATE_CONNECTING){
                        Log.d(TAG, "Connecting...");
                        // Same 30 s alarm as in the DISCOVERING branch, counted from the same
                        // page-start timestamp.
                        if (Math.abs(dataTime_Connection-new Date().getTime()) > 30000){ //connection time out alarm 30 seconds
                            dataTime_Connection=new Date().getTime();
                            Log.d(TAG, "30sec passed!!!");

                            connection_status.setTextColor(getResources().getColor(R.color.colorTextAlert));
                            connection_status.setText(getString(R.string.disconnected));
                            new Handler().postDelayed(() -> {
                                Log.e(TAG, "Connection fail!");
                                disconnect_when_closing = true;
                                enableBluetooth();
                                finish();
                            }, standard_timeout);
                            return;

                        } else {
                            connection_status.setTextColor(getResources().getColor(settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark));
                            connection_status.setText(getString(R.string.connection_to_device, Bluetooth.getDeviceName()));
                        }

                        // Checks again in 3 s; only the connected, DFU and failure paths end the
                        // polling.
                        new Handler().postDelayed(this, standard_timeout);
                    } else {
                        // Covers every other state, such as DISCONNECTED. A pending restore makes
                        // one delayed connectGatt to the stored address and sets CONNECTING; this
                        // branch does not repost the watcher.
                        Log.e(TAG, "connectionWatcherState: "+BluetoothDeviceService.deviceState);
                        if (restoring_connection){
                            if (!connecting) {
                                connecting = true;

                                Log.e(TAG, "Make a new attempt");
                                restoring_connection=false;

                                BluetoothDeviceService.setAddress(Bluetooth.getDeviceAddress(), Bluetooth.getHeartRateAddress());
                                Log.d(TAG, "Address available, Start connection");
                                new Handler().postDelayed(() -> {
                                    if (waitForConnection){
                                        waitForConnection=false;
                                        Log.d(TAG, "Start connection gatt");
                                        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(Bluetooth.getDeviceAddress());
                                        BluetoothDeviceService.devGatt = device.connectGatt(ActivityConnection.this, false, bluetoothDeviceService.gattCallback);
                                        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_CONNECTING;
                                    } else {
                                        Log.e(TAG, "Start connection gatt -> request already done!");
                                    }

                                }, delayBeforeConnection); // delay between Scan end and Connect attempt
                            }
                        }else {


                        // Plain failure: the status turns red, and after 3 s Bluetooth is
                        // requested on and the page finishes with the disconnect flag set, so
                        // onPause tears down the service.
                        connection_status.setTextColor(getResources().getColor(R.color.colorTextAlert));
                        connection_status.setText(getString(R.string.disconnected));
                        new Handler().postDelayed(() -> {
                                            Log.e(TAG, "Connection fail!");
                                            disconnect_when_closing = true;
                            enableBluetooth();
                            finish();
                        }, standard_timeout);
                        }
                    }
                }
            }

            // Connects through the service to the stored device address, guarded by the same
            // single-use latch as the GATT connects.
            private void connectService(){
                if ( waitForConnection){
                    Log.d(TAG, "Start connection service");
                    waitForConnection=false;
                    bluetoothDeviceService.connect(Bluetooth.getDeviceAddress());
                }else {
                    Log.e(TAG, "Start connection service -> request already done!");
                }
            }
        }, timeout);
    }


}
