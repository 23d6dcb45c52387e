package com.talsatia.lightestandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Live values, and the packet rules they rest on. */
public class ValueTest extends AppTest {

    /** A 0xA9 packet with its checksum: a byte address (or a bit number), then data. */
    static byte[] packet(int address, boolean bit, byte... data) {
        // Three header bytes plus the trailing checksum; a read packet with no data is four bytes.
        byte[] b = new byte[data.length + 4];
        // A bit number becomes its container byte, e.g. bit 19 goes in byte 2 with 3 left in the
        // low bits.
        int container = bit ? address / 8 : address;
        b[0] = Value.BEB_WRITING_BYTE;
        b[1] = (byte) (container >> 3);
        // Byte 2 holds the container's low three bits on top, 0x10 as the bit flag, and in the low
        // bits either the bit index or the data length less one; e.g. address 1168 with four bytes
        // gives b[1] 146 and b[2] 3.
        b[2] = (byte) (((container & 7) << 5) | (bit ? 0x10 | (address & 7) : data.length - 1));
        System.arraycopy(data, 0, b, 3, data.length);
        b[b.length - 1] = Value.bufsum(b, b.length - 1);
        return b;
    }

    @Test
    public void notificationsDecodeAndWritesGoBackInTheDevicesFormat() {
        motor.text(Value.name_20, "RIDER 7");
        motor.bit(4200, true);
        motor.value(1168, 100f);
        connect();
        host.idle(500);
        assertTrue(Value.getText(Value.name_20).startsWith("RIDER 7"));
        assertTrue(Value.getBit(4200));
        assertEquals(Value.last_context.getString(R.string.UNIT_KM), Value.getUnit(1168));

        motor.bit(Value.unit_of_measure, true);
        host.idle(500);
        // After the unit bit arrives, the stored 100 is read back in miles.
        assertEquals(62.1371f, Value.getFloat(1168), 0.001f);
        assertEquals(Value.last_context.getString(R.string.UNIT_MI), Value.getUnit(1168));

        Value.writeSetFloat(Value.nominal_power, 250f);
        host.idle(10);
        byte[] sent = motor.received.get(motor.received.size() - 1);
        byte[] expected = packet(Value.nominal_power, false, Value.f2b(250f));
        // The app's float write carries 4 in the low bits of byte 2, not the length less one, so
        // the header is rebuilt and the checksum at index 7 summed again.
        expected[2] = (byte) (((Value.nominal_power & 7) << 5) | 4);
        expected[7] = Value.bufsum(expected, 7);
        assertArrayEquals(expected, sent);
        assertEquals(250f, motor.value(Value.nominal_power), 0f);

        // A run of text bytes goes out from memory, and a bit is read where it is written.
        System.arraycopy("TOUR".getBytes(), 0, Value.Schar, Value.name_20 - Value.string_start, 4);
        Value.writeBytes(Value.name_20, 4);
        Value.readBytes(4200);
        host.idle(10);
        assertEquals("TOUR", motor.text(Value.name_20, 4));
        // 4200 & 0xFFF is 104, container byte 13, so the expected read header is b[1] 1 and b[2]
        // 0xB0, with the checksum in place of data.
        byte[] read = packet(4200 & 0xFFF, true);
        read[0] = Value.BEB_READING_BYTE;
        read[3] = Value.bufsum(read, 3);
        assertArrayEquals(read, motor.received.stream().filter(b -> b[0] == Value.BEB_READING_BYTE).reduce((a, b) -> b).get());
    }

    @Test
    public void packetsWithABadChecksumOrTooLongForABitAreIgnored() {
        byte[] bad = packet(1168, false, Value.f2b(5f));
        // With the checksum off by one the packet is dropped and the float stays 0.
        bad[bad.length - 1]++;
        Value.readBluetoothGattCharacteristic(bad);
        assertEquals(0f, Value.Sfloat[(1168 - Value.float_start) / 4], 0f);

        Value.readBluetoothGattCharacteristic(packet(8 * 2 + 3, true, (byte) 1));
        assertTrue(Value.Sbit[8 * 2 + 3]);
        // A bit packet with three data bytes is ignored, so bit 20 stays false.
        Value.readBluetoothGattCharacteristic(packet(8 * 2 + 4, true, (byte) 1, (byte) 0, (byte) 0));
        assertFalse(Value.Sbit[8 * 2 + 4]);
    }

    @Test
    public void runsFillBitsTextsAndFloatsAndStopAtTheirEnds() {
        Value.readBluetoothGattCharacteristic(packet(1, false, (byte) 0x81, (byte) 0x02));
        // Bits fill from the lowest bit of each byte: 0x81 sets bits 8 and 15, 0x02 sets bit 17.
        assertTrue(Value.Sbit[8] && Value.Sbit[15] && Value.Sbit[17] && !Value.Sbit[16]);

        Value.readBluetoothGattCharacteristic(packet(186, false, "ABCDEFGH".getBytes()));
        // Only the six bytes A to F are checked in text memory.
        assertEquals("ABCDEF", new String(Value.Schar, 134, 6));

        byte[] floats = new byte[8];
        System.arraycopy(Value.f2b(1.5f), 0, floats, 0, 4);
        System.arraycopy(Value.f2b(-2f), 0, floats, 4, 4);
        Value.readBluetoothGattCharacteristic(packet(2040, false, floats));
        assertEquals(1.5f, Value.Sfloat[462], 0f);
        assertEquals(-2f, Value.Sfloat[463], 0f);
    }

    @Test
    public void otherDataIsTextAndFourFFsStartTheMotorUpdate() {
        Value.readBluetoothGattCharacteristic("OK 12\n".getBytes());
        assertEquals("OK 12\n", Value.Stext);
        assertFalse(Value.motor_update);
        Value.readBluetoothGattCharacteristic(new byte[]{-1, -1, -1, -1, 0});
        assertTrue(Value.motor_update);
    }

    @Test
    public void getTextFormsFollowTheAddress() {
        Value.last_context = host.app;
        Value.setBit(4200, true);
        assertEquals("true", Value.getText(4200));
        System.arraycopy("0123456789ABCDEFGHIJKLMN".getBytes(), 0, Value.Schar, Value.dynamic_pin_10 - 20 - Value.string_start, 24);
        assertEquals("0123456789ABCDEFGHIJ", Value.getText(Value.dynamic_pin_10 - 20));
        assertEquals("KLMN", Value.getText(Value.dynamic_pin_10).substring(0, 4));
        assertEquals(10, Value.getText(Value.dynamic_pin_10).length());
        Value.setFloat(Value.rec_max_motor_temp, 25090f);
        // 25090 renders as a minimum of 25 and a maximum of 90.
        assertEquals("MIN:25°C MAX:90°C", Value.getText(Value.rec_max_motor_temp));
        Value.setFloat(1168, Float.NaN);
        assertEquals(host.app.getString(R.string.empty), Value.getText(1168));
        assertNull(Value.Stext);
    }
}
