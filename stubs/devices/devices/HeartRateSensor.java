/*
 * Device stand-in, test side: a heart-rate sensor (Heart Rate service 0x180D, measurement 0x2A37
 * with read and notify) whose notifications carry a beat rate. See Peripheral.
 */
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class HeartRateSensor extends Peripheral {
    /** No measurement is taken before the first beat, so a read finds no value. */
    private final BluetoothGattCharacteristic measurement = characteristic(uuid16(0x2A37),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    public HeartRateSensor(String address, String name) {
        super(address, name);
    }

    @Override
    public byte[] scanRecord() {
        return scanRecord(new byte[]{3, 0x03, 0x0D, 0x18});
    }

    @Override
    protected BluetoothGattService[] services() {
        return new BluetoothGattService[]{service(uuid16(0x180D), measurement)};
    }

    /** A measurement: flags 0 (8-bit rate), then the rate. */
    public void beat(int beatsPerMinute) {
        notify(measurement, new byte[]{0, (byte) beatsPerMinute});
    }
}
