/*
 * Keeps two GATT links open at once: one to the device whose address is in DevAddress and one to
 * the sensor whose address is in HrsAddress. All of its state sits in static fields shared with
 * the rest of the app. Callers set both addresses with setAddress, then call connect for each
 * address. gattCallback then stores the link and starts discovery. For the device it enables
 * notifications on the NEW or OLD TX characteristic and records the protocol in Value, so that
 * incoming notifications reach Value.readBluetoothGattCharacteristic and writeRXCharacteristic can
 * send to the matching RX characteristic. Sensor notifications are parsed into Value.heartRate.
 */
package com.talsatia.lightestandroid;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

// BLE - Main Service
// It holds Gatt Connection link for Light control and Hr measurement (Device Related).
public class BluetoothDeviceService extends Service {
    // DFU
    public static final String UUIDs_DFU               = "06 23 D1 BC EA 5F 78 23 15 DE EF 12 12 30 15 00 00";
    private final static String TAG = BluetoothDeviceService.class.getSimpleName();
    /**
     * Shared by every instance. initialize fills both, and connect calls initialize first when the
     * adapter is still null.
     */
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;

    /**
     * Assigned only in onConnectionStateChange when a link reports connected. disconnect and close
     * act on whatever handle these fields hold at the time.
     */
    public static BluetoothGatt devGatt;
    public static BluetoothGatt hrsGatt;

    /**
     * Written by connect, by the callbacks and by writeRXCharacteristic. The order is CONNECTING
     * in connect, DISCOVERING once the link is up, CONNECTED once notifications are enabled, and
     * DISCONNECTED when the link goes down.
     */
    public static  enum_connection connectionHrs     = enum_connection.STATE_DISCONNECTED;
    public static  enum_connection deviceState = enum_connection.STATE_DISCONNECTED;
    /**
     * Reset to 0 each time the device link comes up.
     */
    public static  int number_of_accumulated_message = 0;

    // error handling
    public static int error_count = 0;
    /**
     * error_count counts write failures in a row. A successful write resets it, and so does any
     * notification from either link. A write failure when the count is already above max_error
     * drops the links.
     */
    public static int max_error = 10;
    /**
     * Wall-clock deadline in milliseconds; writeRXCharacteristic refuses to write until the
     * current time passes it. It is set to the current time when the device connects, so writes
     * pass from the next millisecond. A failed write sets it one second ahead.
     */
    public static long error_timeout = 0;

    /**
     * PAUSE_TX blocks writeRXCharacteristic. PAUSE_RX makes onCharacteristicChanged drop device
     * data without logging it. writeRXCharacteristic holds PAUSE_RX true during a write and clears
     * it on every return path.
     */
    public static boolean PAUSE_TX = false;
    public static boolean PAUSE_RX = false;

    //Assignments
    public static String HrsAddress = "00:00:00:00:00:00";
    /**
     * Callbacks route each link by an exact string match of this value against
     * BluetoothDevice.getAddress(), so the case and format must match that.
     */
    public static String DevAddress = "00:00:00:00:00:00";

    /**
     * The NEW and OLD families differ only in their service and characteristic values. Both CCCD
     * constants and CLIENT_CHARACTERISTIC_CONFIG_UUID hold the same value.
     */
    public final static UUID NEW_CCCD_SERVICE_UUID  =   new UUID(0x0000290200001000L, 0x800000805F9B34FBL);
    public final static UUID NEW_RX_SERVICE_UUID    =   new UUID(0x6E500001B5A3F393L, 0xE0A9E50E24DCCB9EL);
    public final static UUID NEW_RX_CHAR_UUID       =   new UUID(0x6E500002B5A3F393L, 0xE0A9E50E24DCCB9EL);
    public final static UUID NEW_TX_CHAR_UUID       =   new UUID(0x6E500003B5A3F393L, 0xE0A9E50E24DCCB9EL);
    public final static UUID OLD_CCCD_SERVICE_UUID  =   new UUID(0x0000290200001000L, 0x800000805F9B34FBL);
    public final static UUID OLD_RX_SERVICE_UUID    =   new UUID(0x6E400001B5A3F393L, 0xE0A9E50E24DCCA9EL);
    public final static UUID OLD_RX_CHAR_UUID       =   new UUID(0x6E400002B5A3F393L, 0xE0A9E50E24DCCA9EL);
    public final static UUID OLD_TX_CHAR_UUID       =   new UUID(0x6E400003B5A3F393L, 0xE0A9E50E24DCCA9EL);
    /**
     * In the sensor scan, a characteristic that matches either of these two UUIDs counts as a
     * heart-rate source.
     */
    public static final UUID HEART_RATE_MEASUREMENT1_UUID = new UUID(0x00002A3700001000L, 0x800000805F9B34FBL);
    public static final UUID HEART_RATE_MEASUREMENT2_UUID = new UUID(0x0000180F00001000L, 0x800000805F9B34FBL);
    static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = new UUID(0x0000290200001000L, 0x800000805F9B34FBL);
    /**
     * Firmware Revision String of the Device Information service 0x180A.
     */
    static final UUID FIRMWARE_REVISION_UUID = new UUID(0x00002A2600001000L, 0x800000805F9B34FBL);


    //List of allowed service uuids (put a 0x before the standard uuid code)
    public static final int[] UUIDs_filter          = {0x1818, 0x1816, 0x180D,  0xFE59}; // =  { Cycling Power, Cycling Speed and Cadence, Heart Rate, NRF: GATT DFU}

    /**
     * Empty callback; kill passes it to stopLeScan.
     */
    public static final BluetoothAdapter.LeScanCallback leScanCallback = (bluetoothDevice, rssi, scanRecord) -> {};

    /**
     * connect sets STATE_CONNECTING and the callbacks set STATE_DISCOVERING, STATE_CONNECTED and
     * STATE_DISCONNECTED. writeRXCharacteristic sets STATE_CONNECTION_LOST after too many failed
     * writes.
     */
    public enum enum_connection {
        STATE_DISCONNECTED,
        STATE_CONNECTING,
        STATE_DISCOVERING,
        STATE_CONNECTED,
        STATE_SCANNING,
        STATE_CONNECTION_LOST
    }

    private BluetoothGattCharacteristic  mPacketCharacteristic;

    /**
     * Only starts the firmware revision read and always returns 0. The value is stored later by
     * onCharacteristicRead. A null devGatt, a missing service or no revision characteristic are
     * caught and logged.
     */
    public static int getDisplayVersion()
    {
        Log.i(TAG,"getDisplayVersion");
        try {

            BluetoothGattService service = devGatt.getService(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"));
            devGatt.readCharacteristic(service.getCharacteristic(FIRMWARE_REVISION_UUID));

        }
        catch (Exception e3) {

            Log.e(TAG,e3.toString());
        }
        return 0;
    }

    /**
     * Per instance, and true until the first device notification arrives. That notification starts
     * a single firmware revision read, and nothing shown here sets the flag back, so later
     * reconnects within the same instance do not read the revision again.
     */
    private boolean getFirmwareVersion = true;

    /**
     * One callback object serves both links. Each method tells them apart by device address, and a
     * link from any other address is disconnected.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                if (gatt.getDevice().getAddress().equals(DevAddress)) {
                    // Sets the write window to now, so writeRXCharacteristic works as soon as
                    // protocolType is known.
                    error_timeout = System.currentTimeMillis();

                    devGatt = gatt;
                    // Stays DISCOVERING until onServicesDiscovered finds a TX characteristic that
                    // has a CCCD descriptor.
                    deviceState = enum_connection.STATE_DISCOVERING;
                    number_of_accumulated_message = 0;
                    Log.d(TAG, "Connected to GATT Dev server.");

                    // Attempts to discover services after successful connection.
                    Log.d(TAG, "Attempting to start Dev service discovery: " + gatt.discoverServices());
                }

                else if (gatt.getDevice().getAddress().equals(HrsAddress))
                {
                    hrsGatt = gatt;
                    connectionHrs = enum_connection.STATE_DISCOVERING;
                    Log.d(TAG, "Connected to GATT Hrs server.");
                    // Attempts to discover services after successful connection.
                    Log.d(TAG, "Attempting to start Hrs service discovery: " + gatt.discoverServices());
                }
                else
                {
                    Log.e(TAG,"ondeviceStateChange, Unknown device: " + gatt.getDevice().getAddress() + " vs dev: " + DevAddress + " hrs: " + HrsAddress);
                    // Only a disconnect is requested here; the handle is closed by the
                    // STATE_DISCONNECTED branch when that callback arrives.
                    gatt.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // These two checks are separate ifs, not else-if, so if both addresses are equal
                // both states are reset.
                if (gatt.getDevice().getAddress().equals(DevAddress)) {
                    deviceState = enum_connection.STATE_DISCONNECTED;
                    Log.d(TAG,"DevAddress");
                    // Resetting the protocol makes writeRXCharacteristic return false until
                    // discovery sets it again.
                    Value.protocolType = Value.protocol.UNKNOWN;
                }

                if (gatt.getDevice().getAddress().equals(HrsAddress)) {
                    connectionHrs = enum_connection.STATE_DISCONNECTED;
                    Log.d(TAG,"HrsAddress");
                }
                // A link that went down, or never came up, is closed; a new connection makes a new
                // client.
                gatt.close();

                // Both states are logged, so one line shows the state of both links after any
                // disconnect.
                Log.d(TAG, "Disconnected from GATT server. Dev: " + deviceState + " Hrs: " + connectionHrs);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure only a log is written, and the state stays STATE_DISCOVERING.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt.getDevice().getAddress().equals(DevAddress)) {
                    // A fresh link starts with both pause flags clear. Timers from earlier pauseTx
                    // or pauseRx calls will still clear them again later.
                    PAUSE_TX = false;
                    PAUSE_RX = false;

                    BluetoothGattService RxService;

                    // Both blocks always run, NEW first and then OLD. On a device that exposes
                    // both services the OLD block writes last. protocolType then ends as OLD, and
                    // the OLD RX characteristic is used for writes.
                    try {
                        RxService = gatt.getService(NEW_RX_SERVICE_UUID);
                        if (RxService == null) {
                            gatt.getServices();
                        }
                        else {
                            BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(NEW_TX_CHAR_UUID);
                            if (TxChar != null) {

                                // Enables delivery on the client side; writing the CCCD descriptor
                                // below asks the peer to start sending.
                                gatt.setCharacteristicNotification(TxChar, true);
                                BluetoothGattDescriptor descriptor = TxChar.getDescriptor(NEW_CCCD_SERVICE_UUID);
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);
                                    // CONNECTED is set as soon as the descriptor write is queued,
                                    // not when it completes.
                                    deviceState = enum_connection.STATE_CONNECTED;
                                    Value.protocolType = Value.protocol.NEW;
                                    Log.d(TAG,"NEW Protocol");
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        Log.e(TAG,e.toString());
                    }

                    try {
                        Log.d(TAG, "enableTXNotification on gatt: " + gatt);
                        // If a NEW service was found, a missing OLD service only logs here and
                        // leaves the NEW protocol in place.
                        RxService = gatt.getService(OLD_RX_SERVICE_UUID);
                        if (RxService == null) {
                            Log.e(TAG, "onDiscovered -> Rx characteristic not found! 2");
                            List<BluetoothGattService> services = gatt.getServices();
                            Log.d(TAG, "services:\n" + services.toString());
                        } else {
                            BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(OLD_TX_CHAR_UUID);
                            if (TxChar == null) {
                                Log.e(TAG, "Tx characteristic not found!");
                            } else {
                                gatt.setCharacteristicNotification(TxChar, true);
                                BluetoothGattDescriptor descriptor = TxChar.getDescriptor(OLD_CCCD_SERVICE_UUID);
                                if (descriptor == null) {
                                    Log.e(TAG, "BluetoothGattDescriptor not found! " + TxChar.getDescriptors().toString());
                                } else {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);
                                    Log.d(TAG, "end of enableTXNotification on dev gatt: " + gatt);
                                    deviceState = enum_connection.STATE_CONNECTED;
                                    Value.protocolType = Value.protocol.OLD;
                                    Log.d(TAG,"OLD Protocol");
                                }
                            }
                        }
                    } catch (Exception e3) {
                        Log.e(TAG,e3.toString());
                    }

                    Log.d(TAG, "enableDFUControl on gatt: " + gatt);
                    Log.e(TAG, "onDiscovered -> Dfu characteristic not found!");
                    List<BluetoothGattService> services = gatt.getServices();
                    Log.d(TAG, "services:\n" + services.toString());
                }
                else if (gatt.getDevice().getAddress().equals(HrsAddress))
                {
                    // Walks every characteristic of every service. A match that is readable gets a
                    // read, and a match that can notify gets notifications and its CCCD written.
                    Log.d(TAG, "Hrs search " + HEART_RATE_MEASUREMENT1_UUID + " + " + HEART_RATE_MEASUREMENT2_UUID);
                    List <BluetoothGattService> list = gatt.getServices();
                    //get list of services from Hrs gatt
                    Log.d(TAG, "Hrs gattService " + list.size());
                    // Counts each read started and each notification enabled. Any count above zero
                    // marks the sensor CONNECTED.
                    int hrs_service_found = 0;
                    int log_count = 0;
                    // Holds the last matched characteristic that can notify, so a later readable
                    // match can act on it first.
                    BluetoothGattCharacteristic mHrsNotifyCharacteristic = null;

                    try{
                        for (BluetoothGattService gattService : list) {
                            Log.d(TAG,"Hrs gatt" + log_count + " : " + gattService.getUuid().toString());

                            //get list of characteristics for each service
                            List<BluetoothGattCharacteristic> gattCharacteristics =
                                    gattService.getCharacteristics();

                            // Loops through available Characteristics.
                            int i = 0;
                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics){
                                Log.d(TAG, "\tHrs gattChar" + i + " : " + gattCharacteristic. getUuid().toString());
                                i++;
                                //check for Hrs

                                if (HEART_RATE_MEASUREMENT1_UUID.equals(gattCharacteristic.getUuid()) || HEART_RATE_MEASUREMENT2_UUID.equals(gattCharacteristic.getUuid()))
                                {
                                    Log.d(TAG, "Hrs match a! " + log_count);
                                    int charaProp = gattCharacteristic.getProperties();
                                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                        // If there is an active notification on a characteristic,
                                        // clear it first.

                                        if (mHrsNotifyCharacteristic != null) {
                                            gatt.setCharacteristicNotification(mHrsNotifyCharacteristic, false);

                                            if (HEART_RATE_MEASUREMENT1_UUID.equals(mHrsNotifyCharacteristic.getUuid()) || HEART_RATE_MEASUREMENT2_UUID.equals(mHrsNotifyCharacteristic.getUuid()))
                                            {
                                                Log.d(TAG, "Hrs match b! " + log_count);
                                                BluetoothGattDescriptor descriptor = mHrsNotifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                                                // getDescriptor returns null when the characteristic
                                                // has no such descriptor. The NullPointerException
                                                // is then caught below, which ends the whole scan
                                                // and leaves connectionHrs at STATE_DISCOVERING.
                                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                gatt.writeDescriptor(descriptor);
                                            }

                                            mHrsNotifyCharacteristic = null;
                                        }
                                        gatt.readCharacteristic(gattCharacteristic);
                                        hrs_service_found++;
                                    }
                                    // A characteristic can pass both property checks. A match that
                                    // is both readable and notifying adds 2 to the count.
                                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                        mHrsNotifyCharacteristic = gattCharacteristic;
                                        gatt.setCharacteristicNotification( gattCharacteristic, true);
                                        if (HEART_RATE_MEASUREMENT1_UUID.equals(gattCharacteristic.getUuid()) || HEART_RATE_MEASUREMENT2_UUID.equals(gattCharacteristic.getUuid()))
                                        {
                                            Log.d(TAG, "Hrs match c! " + log_count);
                                            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            gatt.writeDescriptor(descriptor);
                                        }
                                        hrs_service_found++;
                                    }
                                }
                            }

                            log_count++;
                        }


                        // For example, a single matched characteristic with READ and NOTIFY gives
                        // a count of 2, which sets STATE_CONNECTED.
                        if (hrs_service_found > 0){
                            Log.d(TAG, "end of enableTXNotification on hrs gatt: " + gatt);
                            connectionHrs = enum_connection.STATE_CONNECTED;
                        }
                        else Log.e(TAG,"hrs Gatt Service Not found - total step " + hrs_service_found );

                    }
                    catch (Exception e3) {
                        // Any exception in the scan lands here, after some reads and descriptor
                        // writes may already have been issued.
                        Log.e(TAG,e3.getMessage(),e3);
                    }
                }
                else
                {
                    // Changing the addresses while a link is open makes that link's later
                    // callbacks count as unknown, and they disconnect it.
                    Log.e(TAG,"onServicesDiscovered, Unknown device: " + gatt.getDevice().getAddress() + " vs dev: " + DevAddress + " hrs: " + HrsAddress);
                    gatt.disconnect();
                }
            } else {
                // Only the status is logged; this link gets no retry or disconnect here.
                Log.e(TAG, "onServicesDiscovered received: " + status + " in GATT server:" + gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Handles reads from either link, but only the firmware revision characteristic; any
            // other read result is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && FIRMWARE_REVISION_UUID.equals(characteristic.getUuid())) {

                    // info read

                    final byte[] data = characteristic.getValue();
                    String s = new String(data);

                    Log.d(TAG, "info read -> Firmware Revision " + s );

                    // Only a plain decimal revision is kept; any other text, such as a dotted
                    // version, leaves it at 0. The bytes are decoded with the platform default
                    // charset.
                    try {
                        Value.DisplayFirmwareRevision =  Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "info read -> " + e);
                    }
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){

            if (gatt.getDevice().getAddress().equals(DevAddress))
            {
                // The first device notification is used as the sign that the link works, and it
                // triggers a single revision read.
                if ( getFirmwareVersion)
                {
                    Log.d(TAG,"info -> getFirmwareVersion...");
                    try {
                        // Cleared before the read, so a read that fails or never returns leaves
                        // the revision at 0.
                        Value.DisplayFirmwareRevision = 0;

                        // 0x180A is the standard Device Information service, and 0x2A26 its
                        // firmware revision. A missing service or characteristic ends up in the
                        // catch below.
                        BluetoothGattService service = gatt.getService(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"));
                        gatt.readCharacteristic(service.getCharacteristic(FIRMWARE_REVISION_UUID));
                    }
                    catch (Exception e3) {

                        Log.e(TAG,"info -> " + e3.toString());
                    }
                    // Cleared even when the read could not be started, so this instance does not
                    // try again.
                    getFirmwareVersion = false;
                }

                // While paused, device data is dropped without a log.
                if (!PAUSE_RX) {
                    UUID ch = NEW_TX_CHAR_UUID;
                    // Any protocol other than NEW, including UNKNOWN, expects data on the OLD TX
                    // characteristic.
                    if (Value.protocolType != Value.protocol.NEW) ch = OLD_TX_CHAR_UUID;
                    if (ch.equals(characteristic.getUuid()) && characteristic.getValue() != null) {
                        // Incoming data also resets the write failure count, because both paths
                        // share error_count.
                        error_count = 0;
                        Value.readBluetoothGattCharacteristic(characteristic.getValue());
                    } else {
                        Log.w(TAG, "onCharacteristicRead in GATT server:" + gatt);
                    }
                }
            }
            else if (gatt.getDevice().getAddress().equals(HrsAddress))
            {
                // Sensor notifications reset the shared failure count too.
                error_count = 0;
                int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int format;
                // Worked example: bytes 00 48 give flag 0, so the UINT8 at offset 1 is 0x48, which
                // is 72. Bytes 01 48 00 give flag 1, so the little-endian UINT16 at offset 1 is
                // also 72.
                if ((flag & 0x01) != 0) {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                } else {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                }
                // Byte 0 of the value holds the flags. The reading starts at offset 1, read as
                // UINT16 when flag bit 0x01 is set and as UINT8 otherwise.
                Value.heartRate = characteristic.getIntValue(format, 1);
            }
            else
            {
                // A notification from any other address disconnects that link.
                Log.e(TAG,"onCharacteristicRead, Unknown device: " + gatt.getDevice().getAddress() + " vs dev: " + DevAddress + " hrs: " + HrsAddress);
                gatt.disconnect();
            }
        }

    };

    /**
     * Lets a client in the same process get this instance directly. getService is package-private,
     * so only classes in this package can call it.
     */
    public class LocalBinder extends Binder {
        BluetoothDeviceService getService() {
            return BluetoothDeviceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, which is created once per instance.
        return mBinder;
    }


    /**
     * The manager is fetched once and kept in the static field, but the adapter is fetched again
     * on each call. Returns false when either one is missing, and true otherwise.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // The result of starting discovery is ignored, so true is returned even if discovery does
        // not start.
        bluetoothAdapter.startDiscovery();

        return true;
    }


    /**
     * Must be called before connect. Both connect and every callback compare addresses with these
     * values.
     */
    public static void setAddress(String _devAddress, String _hrsAddress){
        DevAddress = _devAddress;
        HrsAddress = _hrsAddress;

    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Starts a direct connection (autoConnect false). The gatt handle is stored only in
     * onConnectionStateChange. The Hrs address sets connectionHrs to STATE_CONNECTING, any other
     * deviceState.
     */
    public void connect (String address){

        Log.d(TAG, "Request connection to: " + address);
        // Returns before anything is changed, so neither state field moves for a null address.
        if (address == null) {
            Log.e(TAG, "Unspecified address!");
            return;
        }
        if (bluetoothAdapter == null) {
            Log.e(TAG, "bluetoothAdapter not initialized!");
            // Initializes lazily here and gives up quietly if initialization fails.
            if (! initialize()) return;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        device.connectGatt(this, false, gattCallback);

        if (address.equals(HrsAddress))
            connectionHrs = enum_connection.STATE_CONNECTING;
        else
            deviceState = enum_connection.STATE_CONNECTING;

        Log.d(TAG, "Trying to create a new connection.");
    }

    /**
     * Only requests disconnects. The close and the state reset to DISCONNECTED happen in
     * onConnectionStateChange when each link reports down.
     */
    public static void disconnect() {

        Log.d(TAG,"disconnecting mBluetoothGatt");

        if (devGatt != null) {
            Log.d(TAG,"start -> disconnected devGatt");
            devGatt.disconnect();
            Log.d(TAG,"end -> disconnected devGatt");
        }
        if (hrsGatt != null) {
            Log.d(TAG,"start -> disconnected hrsGatt");
            hrsGatt.disconnect();
            Log.d(TAG,"end -> disconnected hrsGatt");
        }
    }

    /**
     * Closes both handles at once. After a close, no further callbacks arrive for that handle, so
     * the state fields are not updated by onConnectionStateChange.
     */
    public static void close() {

        Log.d(TAG,"closing mBluetoothGatt");
        if (devGatt != null) {
            Log.d(TAG,"start -> closing devGatt");
            devGatt.close();
            Log.d(TAG,"end -> closed devGatt");
        }
        if (hrsGatt != null) {
            Log.d(TAG,"start -> closing hrsGatt");
            hrsGatt.close();
            Log.d(TAG,"end -> closed hrsGatt");
        }
    }

    /**
     * A null handle is only logged.
     */
    public static void disconnect(BluetoothGatt bluetoothGatt){
        Log.d(TAG,"disconnecting mBluetoothGatt");
        if (bluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt don't find!");
        }
        else{
            bluetoothGatt.disconnect();
        }
    }

    /**
     * The order is: stop the LE scan, close, disconnect, then wait timeout ms before enabling the
     * adapter and ending the process. The Handler binds to the calling thread's Looper, so this
     * must be called from a thread that has one.
     */
    public static void kill(int timeout) {
        Log.d(TAG,"kill mBluetoothGatt");
        // Uses the default adapter rather than the stored field, so it works even if initialize
        // never ran.
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
        close();
        disconnect();
        new android.os.Handler().postDelayed(
                () -> {
                    BluetoothAdapter.getDefaultAdapter().enable();

                    android.os.Process.killProcess(android.os.Process.myPid());
                }, timeout);
    }


    public static void close(BluetoothGatt bluetoothGatt){
        Log.d(TAG,"closing mBluetoothGatt");
        if (bluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt don't find!");
        }
        else{
            bluetoothGatt.close();
        }
    }


    /**
     * There are three gates, in this order: the error window must have passed, TX must not be
     * paused, and a protocol must be known. Returns true only when writeCharacteristic accepts the
     * write; every other path returns false.
     */
    public static boolean writeRXCharacteristic(byte[] value) {


        if (System.currentTimeMillis() > error_timeout) {
            if (!PAUSE_TX) {
                if (Value.protocolType != Value.protocol.UNKNOWN) {
                    PAUSE_RX = true;
                    if (devGatt == null) {
                        Log.e(TAG, "mUartGatt null!");

                        // devGatt is null here, so close only logs. disconnect() then also drops
                        // the sensor link.
                        close(devGatt);
                        disconnect();
                        PAUSE_RX = false;
                        return false;
                    }

                    // UNKNOWN was filtered out above, so any value other than OLD here means the
                    // NEW service.
                    BluetoothGattService RxService = devGatt.getService(Value.protocolType != Value.protocol.OLD ? NEW_RX_SERVICE_UUID : OLD_RX_SERVICE_UUID);
                    if (RxService == null) {
                        Log.e(TAG, "Rx service not found! p:" + Value.protocolType);
                        disconnect(devGatt);
                        PAUSE_RX = false;
                        return false;
                    }
                    BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(Value.protocolType != Value.protocol.OLD ? NEW_RX_CHAR_UUID : OLD_RX_CHAR_UUID);
                    if (RxChar == null) {
                        Log.e(TAG, "Rx characteristic not found! 3 p:" + Value.protocolType);
                        disconnect(devGatt);
                        PAUSE_RX = false;
                        return false;
                    }

                    RxChar.setValue(value);
                    // true means the write was accepted for sending, not that the peer received
                    // it.
                    boolean status = devGatt.writeCharacteristic(RxChar);
                    if (status) {
                        error_count = 0;
                    } else {
                        Log.e(TAG, "write RXchar - status = false count = " + error_count);
                        error_count++;
                        // Moves the window one second ahead, so calls within that second fall
                        // through to return false.
                        error_timeout = System.currentTimeMillis() + 1000;
                        // With max_error at 10, the links drop on the 11th failure in a row. Each
                        // failure must come from a call made after the previous one-second window.
                        if (error_count > max_error) {
                            close(devGatt);
                            disconnect();
                            deviceState = enum_connection.STATE_CONNECTION_LOST;
                        } else {
                            Log.e(TAG, "retry");
                            // The retry runs inside the one-second window just set, so it returns
                            // false without writing and without changing error_count.
                            writeRXCharacteristic(value);
                        }
                    }
                    PAUSE_RX = false;
                    return status;
                }
            }
        }
        PAUSE_RX = false;
        return false;
    }

    /**
     * Each call posts its own timer on the caller's Looper. With overlapping calls the earliest
     * timer clears the flag. For example, pauseTx(5000) followed by pauseTx(1000) resumes after
     * one second.
     */
    public static void pauseTx( int timeout) {
        PAUSE_TX = true;
        new android.os.Handler().postDelayed(() -> PAUSE_TX = false, timeout);
    }

    /**
     * Same timer rule as pauseTx. writeRXCharacteristic also clears PAUSE_RX on return, which can
     * end a pause early.
     */
    public static void pauseRx( int timeout) {
        PAUSE_RX = true;
        new android.os.Handler().postDelayed(() -> PAUSE_RX = false, timeout);
    }
}
