/*
 * Checks the byte-level helpers every transport uses. A grsiP2Command frame is checked against a
 * bit-by-bit CRC, and BluetoothUtils is checked to build the same frames as StringUtils. Hex
 * encoding and decoding, length prefixing, LRC and sum, XML value lookup and ASCII conversion are
 * covered too, including their null and empty cases.
 */
package com.torvizo.device_connection.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvizo.device_connection.StringUtils;

import org.junit.Test;

// The framing every transport rests on: StringUtils and BluetoothUtils
public class FramingTest {

    // CRC-16, polynomial 0x1021, start 0xFFFF, bit by bit: the table-free reference
    private static int crc(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Each byte enters the top 8 bits; eight shifts then move out the high bit, XORing the
            // polynomial whenever it was set.
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Shifts carry above bit 15, so only the low 16 bits are kept.
        return crc & 0xFFFF;
    }

    @Test
    public void grsiP2CommandBuildsHeaderLengthDataAndCrcLowByteFirst() {
        // 300 data bytes make the length field use both bytes: 300 = 0x012C, stored high byte
        // first.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        byte[] frame = StringUtils.grsiP2Command((byte) 0x2C, (byte) 0x01, data);

        // 14 header bytes, then the data, then 2 CRC bytes.
        assertEquals(14 + 300 + 2, frame.length);
        assertEquals("ViVOtech2", new String(frame, 0, 9));
        // Byte 9 is zero, byte 10 holds the command and byte 11 the sub-command.
        assertEquals(0, frame[9]);
        assertEquals(0x2C, frame[10]);
        assertEquals(0x01, frame[11]);
        assertEquals(0x01, frame[12]);
        assertEquals(0x2C, frame[13] & 0xFF);
        assertEquals(data[299], frame[14 + 299]);
        // The CRC covers everything before the last two bytes and is stored low byte first.
        int expected = crc(frame, frame.length - 2);
        assertEquals(expected & 0xFF, frame[frame.length - 2] & 0xFF);
        assertEquals(expected >> 8, frame[frame.length - 1] & 0xFF);

        assertArrayEquals(frame, BluetoothUtils.grsiP2Command((byte) 0x2C, (byte) 0x01, data));
        assertArrayEquals(StringUtils.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0]),
                BluetoothUtils.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0]));
        // With no data, the frame is only header and CRC: 16 bytes.
        assertEquals(16, BluetoothUtils.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0]).length);
    }

    @Test
    public void hexConversionsRoundTrip() {
        byte[] bytes = {0x00, 0x7F, (byte) 0x80, (byte) 0xFF, 0x0A};
        assertEquals("007F80FF0A", StringUtils.getHexStringFromBytes(bytes));
        assertEquals("007F80FF0A", StringUtils.base16Encode(bytes));
        assertEquals("", StringUtils.base16Encode(null));
        // Decoding accepts lower and mixed case.
        assertArrayEquals(bytes, StringUtils.getByteArray("007f80FF0a"));
        assertEquals("{ 0x00, 0x7f, 0x80, 0xff, 0x0a }", StringUtils.byteArrayInHexFormat(bytes));
        assertNull(StringUtils.byteArrayInHexFormat(null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void getByteArrayRefusesNull() {
        StringUtils.getByteArray(null);
    }

    @Test
    public void makeCommandPutsOneLengthByteInFront() {
        assertArrayEquals(new byte[] {3, 0x01, 0x02, (byte) 0xFF}, StringUtils.makeCommand("0102FF"));
        byte[] frame = new byte[200];
        // 200 data bytes give the length byte (byte) 200, which is -56 as a signed byte.
        byte[] command = StringUtils.makeCommand(StringUtils.base16Encode(frame));
        assertEquals(201, command.length);
        assertEquals((byte) 200, command[0]);
        assertNull(StringUtils.makeCommand(null));
    }

    @Test
    public void lrcIsXorAndSumIsByteSum() {
        // LRC is 0xFF XOR 0x01 = 0xFE. The sum 0xFF + 0x01 = 0x100 keeps only its low byte, 00.
        assertEquals("FE", StringUtils.getLRC("FF01"));
        assertEquals("00", StringUtils.getSUM("FF01"));
    }

    @Test
    public void getXmlValueTrimsAndReturnsNullWhenMissing() {
        // Spaces and the newline are trimmed; an empty element gives "", and a missing or unclosed
        // one gives null.
        String xml = "<RStream><CmdStatus>  Success \n</CmdStatus><Empty></Empty></RStream>";
        assertEquals("Success", StringUtils.getXMLValue("CmdStatus", xml));
        assertEquals("", StringUtils.getXMLValue("Empty", xml));
        assertNull(StringUtils.getXMLValue("TextResponse", xml));
        assertNull(StringUtils.getXMLValue("CmdStatus", "<CmdStatus>open"));
    }

    @Test
    public void getAsciiFromByte() {
        assertEquals("ViVO", StringUtils.getAsciiFromByte("ViVO".getBytes()));
        assertNull(StringUtils.getAsciiFromByte(null));
        // An empty array gives null, just as null does.
        assertNull(StringUtils.getAsciiFromByte(new byte[0]));
    }
}
