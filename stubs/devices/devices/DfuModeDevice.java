/*
 * Device stand-in, test side: a display in DFU mode, known by the DFU fingerprint in its scan
 * record (BluetoothDeviceService.UUIDs_DFU). See Peripheral.
 */
package devices;

import android.bluetooth.BluetoothGattService;

import com.talsatia.lightestandroid.BluetoothDeviceService;

public class DfuModeDevice extends Peripheral {

    public DfuModeDevice(String address, String name) {
        super(address, name);
    }

    @Override
    public byte[] scanRecord() {
        String[] hex = BluetoothDeviceService.UUIDs_DFU.split(" ");
        byte[] fingerprint = new byte[hex.length];
        for (int i = 0; i < hex.length; i++)
            fingerprint[i] = (byte) Integer.parseInt(hex[i], 16);
        return scanRecord(fingerprint);
    }

    @Override
    protected BluetoothGattService[] services() {
        return new BluetoothGattService[0];
    }
}
