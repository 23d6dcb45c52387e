/*
 * Device stand-in, test side: the e-bike motor controller, written from what the app sends and
 * expects. It advertises the Cycling Speed and Cadence UUID 0x1816, offers the NEW protocol
 * service (RX written by the app, TX notifying it) and the Device Information service (its
 * manufacturer name, then its firmware revision), keeps its own memory (416 bits, 140 text bytes,
 * 464 floats at the app's addresses), applies the app's 0xA9 write packets to it, and streams it
 * in 0xA9 packets while bit 4285 is on. During a motor
 * firmware update it asks for each next 16-byte piece and keeps what it gets. See Peripheral.
 */
package devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.talsatia.lightestandroid.BluetoothDeviceService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MotorController extends Peripheral {
    static final int STRING_START = 52, FLOAT_START = 192, MEMORY_END = 2048, STREAM_BIT = 4285;
    static final int FIRMWARE_START = 0x8002000;
    static final long STREAM_PERIOD_MS = 100;

    public final boolean[] bits = new boolean[416];
    public final byte[] texts = new byte[140];
    public final float[] floats = new float[464];
    public String firmwareRevision = "12";

    /** Every packet the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();
    /** The motor firmware as it arrived, from its start address. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public boolean firmwareComplete = false;

    private final BluetoothGattCharacteristic rx = characteristic(BluetoothDeviceService.NEW_RX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    private final BluetoothGattCharacteristic tx = characteristic(BluetoothDeviceService.NEW_TX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic manufacturer = characteristic(uuid16(0x2A29),
            BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic revision = characteristic(uuid16(0x2A26),
            BluetoothGattCharacteristic.PROPERTY_READ);
    private boolean connected = false;

    public MotorController(String address, String name) {
        super(address, name);
    }

    @Override
    public byte[] scanRecord() {
        return scanRecord(new byte[]{3, 0x03, 0x16, 0x18});
    }

    @Override
    protected BluetoothGattService[] services() {
        manufacturer.setValue("E-BIKE DRIVES".getBytes(StandardCharsets.US_ASCII));
        revision.setValue(firmwareRevision.getBytes(StandardCharsets.US_ASCII));
        return new BluetoothGattService[]{
                service(BluetoothDeviceService.NEW_RX_SERVICE_UUID, rx, tx),
                service(uuid16(0x180A), manufacturer, revision)};
    }

    public boolean bit(int address) {
        return bits[address & 0xFFF];
    }

    public void bit(int address, boolean value) {
        bits[address & 0xFFF] = value;
    }

    public float value(int address) {
        return floats[(address - FLOAT_START) / 4];
    }

    public void value(int address, float value) {
        floats[(address - FLOAT_START) / 4] = value;
    }

    public String text(int address, int length) {
        return new String(texts, address - STRING_START, length, StandardCharsets.UTF_8);
    }

    public void text(int address, String value) {
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, texts, address - STRING_START, b.length);
    }

    @Override
    protected BluetoothGattCallback callback(BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                boolean was = connected;
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                app.onConnectionStateChange(gatt, status, newState);
                if (connected && !was)
                    main.postDelayed(stream, STREAM_PERIOD_MS);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                app.onCharacteristicRead(gatt, characteristic, value, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (characteristic.getUuid().equals(rx.getUuid()))
                    receive(characteristic.getValue().clone());
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        };
    }

    private void receive(byte[] b) {
        received.add(b);
        if (b.length >= 4 && b[0] == (byte) 0xA9 && sum(b, b.length - 1) == b[b.length - 1])
            write(b);
        else if (b.length == 20 && b[3] == 8)
            firmwarePiece(b);
    }

    /** Applies a write packet: one bit, or a run of bytes over bits, texts or floats. */
    private void write(byte[] b) {
        int address = ((b[1] & 0xFF) << 3) | ((b[2] & 0xFF) >> 5);
        if ((b[2] & 0x10) != 0) {
            int bit = (address << 3) | (b[2] & 7);
            if (bit < bits.length)
                bits[bit] = b[3] != 0;
            return;
        }
        int length = Math.min((b[2] & 0xF) + 1, b.length - 4);
        for (int i = 0; i < length; i++)
            poke(address + i, b[3 + i]);
    }

    private void poke(int address, byte value) {
        if (address < STRING_START) {
            for (int bit = 0; bit < 8; bit++)
                bits[address * 8 + bit] = (value & (1 << bit)) != 0;
        } else if (address < FLOAT_START) {
            texts[address - STRING_START] = value;
        } else if (address < MEMORY_END) {
            ByteBuffer f = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floats[(address - FLOAT_START) / 4]);
            f.put((address - FLOAT_START) % 4, value);
            floats[(address - FLOAT_START) / 4] = f.getFloat(0);
        }
    }

    private byte peek(int address) {
        if (address < STRING_START) {
            int value = 0;
            for (int bit = 0; bit < 8; bit++)
                if (bits[address * 8 + bit])
                    value |= 1 << bit;
            return (byte) value;
        }
        if (address < FLOAT_START)
            return texts[address - STRING_START];
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floats[(address - FLOAT_START) / 4]).get((address - FLOAT_START) % 4);
    }

    static byte sum(byte[] b, int count) {
        byte sum = 0;
        for (int i = 0; i < count; i++)
            sum += b[i];
        return sum;
    }

    /** A 0xA9 packet with length (1 to 16) bytes of memory from address, length less one in its header. */
    byte[] packet(int address, int length) {
        byte[] b = new byte[length + 4];
        b[0] = (byte) 0xA9;
        b[1] = (byte) (address >> 3);
        b[2] = (byte) (((address & 7) << 5) | (length - 1));
        for (int i = 0; i < length; i++)
            b[3 + i] = peek(address + i);
        b[length + 3] = sum(b, length + 3);
        return b;
    }

    /**
     * Each period, while bit 4285 is on and no firmware update runs, the whole memory goes out:
     * bits, texts and floats each in packets of their own, as the app reads a packet as one region.
     */
    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (!connected)
                return;
            if (bit(STREAM_BIT) && (firmware.size() == 0 || firmwareComplete)) {
                int start = 0;
                for (int end : new int[]{STRING_START, FLOAT_START, MEMORY_END}) {
                    for (int address = start; address < end; address += 16)
                        MotorController.this.notify(tx, packet(address, Math.min(16, end - address)));
                    start = end;
                }
            }
            main.postDelayed(this, STREAM_PERIOD_MS);
        }
    };

    /**
     * Keeps a firmware piece and asks for the next one. The last piece comes with byte 2 of its
     * address at 0xFF, padded with 0xFF.
     */
    private void firmwarePiece(byte[] b) {
        int address = (b[2] & 0xFF) == 0xFF ? FIRMWARE_START + firmware.size()
                : ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        if (address - FIRMWARE_START == firmware.size())
            firmware.write(b, 4, 16);
        if ((b[2] & 0xFF) == 0xFF) {
            firmwareComplete = true;
            return;
        }
        byte[] request = new byte[20];
        ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).putInt(0, address + 16);
        main.post(() -> notify(tx, request));
    }
}
