/*
 * Device stand-in, test side: a Bluetooth LE peripheral in range, played through Robolectric's
 * Bluetooth shadows. It advertises its scan record to every LE scan running, and when the app
 * connects it offers its services and reports the link up, on the main looper as Android would.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public abstract class Peripheral {
    static final UUID CCCD = uuid16(0x2902);

    public final BluetoothDevice device;
    public final String name;
    protected final Handler main = new Handler(Looper.getMainLooper());
    protected BluetoothGatt gatt;
    /** The app's callback for the open link. */
    protected BluetoothGattCallback app;

    protected Peripheral(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
    }

    static UUID uuid16(int uuid) {
        return new UUID(((long) uuid << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    /** Flags, the given advertising data, then the complete local name. */
    protected byte[] scanRecord(byte[] data) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06});
        record.writeBytes(data);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        record.write(n.length + 1);
        record.write(0x09);
        record.writeBytes(n);
        return record.toByteArray();
    }

    public abstract byte[] scanRecord();

    /** Shows this device to every LE scan running now. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            scan.onLeScan(device, -50, scanRecord());
    }

    /** The services this device offers on a new link. */
    protected abstract BluetoothGattService[] services();

    /** Lets a subclass stand between the link and the app's callback. */
    protected BluetoothGattCallback callback(BluetoothGattCallback app) {
        return app;
    }

    private void connecting(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt link = shadowOf(newGatt);
        for (BluetoothGattService service : services()) {
            link.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    link.allowCharacteristicNotification(characteristic);
        }
        app = link.getGattCallback();
        link.setGattCallback(callback(app));
        main.post(() -> link.notifyConnection(device.getAddress()));
    }

    /** Drops the link as a device going out of range does. */
    public void drop() {
        main.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    /** Sends a notification on the characteristic to the app. */
    protected void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null)
            return;
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
            service.addCharacteristic(characteristic);
        return service;
    }
}
