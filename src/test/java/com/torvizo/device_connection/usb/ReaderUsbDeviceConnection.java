/*
 * Plays a USB card reader for Robolectric by shadowing UsbDeviceConnection. OUT bulk transfers are
 * recorded and their 64-byte reports stitched back into a command. Each finished command is
 * answered by queueing response reports, which later IN transfers hand out. The fields are static
 * so a test can set answering or refusing and inspect outReports, commands, claimed and closed
 * without reaching the shadow instance, and reset must run before each test to clear them. Only
 * the partially assembled command lives per instance.
 */
package com.torvizo.device_connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.torvizo.device_connection.StringUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the VP3300 at the far end of a UsbDeviceConnection: it takes the 64-byte OUT
 * reports, puts the command back together and answers with a response frame computed from it
 * (same command byte) in 64-byte IN reports; an IN transfer with nothing to give waits out its
 * timeout and returns -1, as does every OUT transfer while it is refusing.
 */
@Implements(UsbDeviceConnection.class)
public class ReaderUsbDeviceConnection {
    static final List<byte[]> outReports = new CopyOnWriteArrayList<>();
    static final List<byte[]> commands = new CopyOnWriteArrayList<>();
    static final BlockingQueue<byte[]> inReports = new LinkedBlockingQueue<>();
    static volatile boolean answering;
    static volatile boolean refusing;
    static volatile UsbInterface claimed;
    static volatile boolean closed;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();

    static void reset() {
        outReports.clear();
        commands.clear();
        inReports.clear();
        answering = true;
        refusing = false;
        claimed = null;
        closed = false;
    }

    /**
     * The answer is built from the command's byte at index 10 with the whole command as data, so
     * it is the command's length plus the same framing; a 166-byte command gets a 182-byte
     * response.
     */
    static byte[] response(byte[] command) {
        return StringUtils.grsiP2Command(command[10], (byte) 0x00, command);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        claimed = usbInterface;
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        claimed = null;
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] report = null;
            try {
                report = inReports.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            if (report == null) {
                return -1;
            }
            // Always copies 64 bytes, so the caller's buffer must hold a whole report whatever
            // length it asks for.
            System.arraycopy(report, 0, buffer, 0, 64);
            return 64;
        }
        if (refusing) {
            return -1;
        }
        outReports.add(Arrays.copyOf(buffer, length));
        // Header 0xBF marks a full 63-byte report with more to follow; any other value is the
        // payload count of the last report, capped at 63 so the copy stays within bytes 1 to 63.
        int header = buffer[0] & 0xFF;
        command.write(buffer, 1, header == 0xBF ? 63 : Math.min(header, 63));
        if (header != 0xBF) {
            byte[] whole = command.toByteArray();
            command.reset();
            commands.add(whole);
            if (answering) {
                byte[] frame = response(whole);
                // A 182-byte frame gets headers 0xBF, 0xBF and 56; a frame of exactly 126 bytes
                // gets 0xBF then 63, because only a remainder above 63 is marked as continued.
                for (int offset = 0; offset < frame.length; offset += 63) {
                    int count = Math.min(63, frame.length - offset);
                    byte[] report = new byte[64];
                    report[0] = (byte) (frame.length - offset > 63 ? 0xBF : count);
                    System.arraycopy(frame, offset, report, 1, count);
                    inReports.add(report);
                }
            }
        }
        return length;
    }
}
