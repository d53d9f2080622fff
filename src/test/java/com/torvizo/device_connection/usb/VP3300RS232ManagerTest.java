/*
 * Drives the RS232 VP3300 manager end to end against a scripted reader. setUp starts socat, runs a
 * daemon thread that plays the reader on one end, and points the SerialPort class at the other end
 * through the serialport.device property before building the manager. tearDown disconnects, clears
 * the property and kills socat, which ends the reader thread. The reader records each incoming
 * frame's raw bytes in received and, while answering, replies with response(frame), so each test
 * can check both what crossed the wire and what read returns.
 */
package com.torvizo.device_connection.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvizo.device_connection.DeviceConnectionManagementFactory;
import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The serial transport over a pair of socat pseudo-terminals: the manager on one end, the reader played on the other
@RunWith(RobolectricTestRunner.class)
public class VP3300RS232ManagerTest {
    private Process socat;
    private File line;
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private volatile boolean answering = true;
    private IDeviceConnectionManagement manager;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("rs232").toFile();
        line = new File(dir, "A");
        File readerEnd = new File(dir, "B");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + line, "pty,raw,echo=0,link=" + readerEnd).start();
        // socat creates the links asynchronously, so this waits up to 2 s (100 × 20 ms) for both
        // to appear before opening them.
        for (int i = 0; i < 100 && !(line.exists() && readerEnd.exists()); i++) {
            Thread.sleep(20);
        }
        // Both streams open the same node, so the thread reads what the manager writes at the
        // other end and answers through it.
        DataInputStream in = new DataInputStream(new FileInputStream(readerEnd));
        FileOutputStream out = new FileOutputStream(readerEnd);
        Thread reader = new Thread(() -> playReader(in, out));
        // Daemon, so a thread still blocked in a read cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        System.setProperty("serialport.device", line.getPath());
        manager = new DeviceConnectionManagementFactory().getManager("EMV_VP3300_TORVIZO_RS232", RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        manager.disconnect();
        System.clearProperty("serialport.device");
        socat.destroy();
    }

    static byte[] response(byte[] command) {
        return StringUtils.grsiP2Command(command[10], (byte) 0x00, command);
    }

    // The reader: takes [n][frame] or [0x02][63 bytes], [0x03][63 bytes]..., [0x04][rest]; answers the same way
    private void playReader(DataInputStream in, FileOutputStream out) {
        try {
            while (true) {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                int first = in.readUnsignedByte();
                raw.write(first);
                byte[] frame = new byte[first == 0x02 ? 63 : first];
                in.readFully(frame);
                raw.writeBytes(frame);
                if (first == 0x02) {
                    // A long frame's total length is bytes 12 and 13 (big-endian) plus 16; for
                    // command(134) that is 150, read as 63 + 63 + 24 bytes behind three markers.
                    int length = ((frame[12] & 0xFF) << 8 | frame[13] & 0xFF) + 16;
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    whole.writeBytes(frame);
                    while (whole.size() < length) {
                        raw.write(in.readUnsignedByte());
                        byte[] part = new byte[Math.min(63, length - whole.size())];
                        in.readFully(part);
                        raw.writeBytes(part);
                        whole.writeBytes(part);
                    }
                    frame = whole.toByteArray();
                }
                received.add(raw.toByteArray());
                if (!answering) {
                    continue;
                }
                byte[] answer = response(frame);
                for (int offset = 0; offset < answer.length; offset += 63) {
                    int count = Math.min(63, answer.length - offset);
                    // Answers up to 63 bytes carry their count; longer ones take 0x02 first, 0x04
                    // on the packet that reaches the end and 0x03 in between, so 166 bytes go as
                    // 0x02, 0x03, 0x04 and 122 bytes as 0x02, 0x04.
                    byte marker = (byte) (answer.length <= 63 ? count : offset == 0 ? 0x02 : offset + 63 >= answer.length ? 0x04 : 0x03);
                    byte[] packet = new byte[count + 1];
                    packet[0] = marker;
                    System.arraycopy(answer, offset, packet, 1, count);
                    out.write(packet);
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the line was closed
        }
    }

    /**
     * Fills the data with 0x5A; the frame comes out 16 bytes longer than the data, so 134 gives
     * 150.
     */
    private static byte[] command(int dataLength) {
        byte[] data = new byte[dataLength];
        Arrays.fill(data, (byte) 0x5A);
        return StringUtils.grsiP2Command((byte) 0x02, (byte) 0x40, data);
    }

    @Test
    public void opensThePortAndExchangesAShortFrame() {
        // Before discovery no port is open, so sending fails and the status stays Disconnected.
        assertFalse(manager.sendCommand(command(4), 1000));
        assertEquals("Disconnected", manager.connectionStatus());
        assertTrue(manager.discoverDevice("", ""));
        assertEquals("Connected", manager.connectionStatus());
        assertTrue(manager.isInterfaceEnabled());

        byte[] command = command(4);
        assertTrue(manager.sendCommand(command, 1000));
        assertArrayEquals(response(command), manager.read(3000));
        // The wire bytes of a short frame must equal makeCommand applied to its hex encoding.
        assertArrayEquals(StringUtils.makeCommand(StringUtils.base16Encode(command)), received.get(0));
    }

    @Test
    public void longFrameGoesAndComesInPackets() {
        assertTrue(manager.discoverUSBDevice(0, 0));
        byte[] command = command(134);

        assertTrue(manager.sendCommand(command, 1000));
        byte[] raw = received.get(0);
        // 150 frame bytes plus three markers: 0x02 at 0, 0x03 at 64 and 0x04 at 128, so the second
        // packet's payload sits in raw bytes 65 to 127 and holds command bytes 63 to 125.
        assertEquals(150 + 3, raw.length);
        assertEquals(0x02, raw[0]);
        assertEquals(0x03, raw[64]);
        assertEquals(0x04, raw[128]);
        assertArrayEquals(Arrays.copyOfRange(command, 63, 126), Arrays.copyOfRange(raw, 65, 128));
        byte[] response = manager.read(5000);
        // 150 + 16 bytes, reassembled from three answer packets.
        assertEquals(166, response.length);
        assertArrayEquals(response(command), response);
    }

    @Test
    public void missingNodeIsNotOpened() {
        // The SerialPort class cannot open a node that does not exist, so discovery fails.
        System.setProperty("serialport.device", line.getPath() + "-missing");
        assertFalse(manager.discoverDevice("", ""));
        assertEquals("Disconnected", manager.connectionStatus());
    }

    @Test
    public void silentReaderOrCancelGivesASingleZero() {
        manager.discoverDevice("", "");
        answering = false;
        manager.sendCommand(command(4), 1000);
        // The reader stays silent, so read gives up after 600 ms and returns a single zero byte.
        assertArrayEquals(new byte[] {0}, manager.read(600));

        answering = true;
        manager.setCancelFlag(true);
        // No new command is sent; with the cancel flag set, read still returns the single zero.
        assertArrayEquals(new byte[] {0}, manager.read(3000));
    }

    @Test
    public void disconnectClosesAndTheSameManagerReopens() {
        manager.discoverDevice("", "");
        manager.disconnect();
        assertEquals("Disconnected", manager.connectionStatus());
        assertFalse(manager.sendCommand(command(4), 1000));

        assertTrue(manager.discoverDevice("", ""));
        // 90 data bytes make a 106-byte frame, sent as 0x02 + 63 and 0x04 + 43, so the reopened
        // port is exercised on the multi-packet path.
        byte[] command = command(90);
        assertTrue(manager.sendCommand(command, 1000));
        assertArrayEquals(response(command), manager.read(3000));
    }
}
