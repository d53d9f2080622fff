/*
 * Talks to a reader over a fixed serial device through blocking calls. discoverRS232Device opens
 * the port once and keeps its streams, sendCommand frames a command and writes it, read polls the
 * input stream and reassembles a length-prefixed response, and close tears the port down. Long
 * commands and responses travel in 64-byte chunks whose first byte is a marker, so only 63 bytes
 * of each carry data. The volatile busy and closing flags let close() wait until a write or read
 * on another thread leaves the stream. A synchronized cancel flag lets another thread end a read
 * early.
 */
package com.torvizo.device_connection.usb;

import android.content.Context;

import android_serialport_api.SerialPort;

import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VP3300RS232Manager implements IDeviceConnectionManagement {
    /**
     * Milliseconds slept before each write in sendCommand. Because the field is static, one value
     * applies to every instance.
     */
    public static int preSendDelay = 0;
    /**
     * Milliseconds slept after the command is written, or when req is null, before sendCommand
     * returns true.
     */
    public static int postSendDelay = 300;
    /**
     * Number of times read polls available() for each chunk. Each poll is followed by a 50 ms
     * sleep, so the default of 6 waits about 300 ms per chunk.
     */
    public static int readTries = 6;
    /**
     * Incremented once per read call and shared by all instances.
     */
    public static int readCount;

    private SerialPort port = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private final byte[] readBuffer = new byte[4096];

    /**
     * True while a write or read is inside a stream call. close() spins on this flag before
     * closing the port.
     */
    private volatile boolean busy = false;
    /**
     * Set only during close(). A write or read that sees it skips stream access, so close can
     * proceed.
     */
    private volatile boolean closing = false;

    /**
     * Guarded by the synchronized accessors. sendCommand clears it, and read checks it between
     * polls.
     */
    private boolean cancelFlag = false;

    // Constructor

    public VP3300RS232Manager(Context appContext) {

    }

    @Override
    public void disconnect() {
        close();
    }

    @Override
    public boolean discoverDevice(String pid, String vid) {
        // The pid and vid arguments are not used. Both discovery entry points open the same fixed
        // serial port.
        return discoverRS232Device();
    }

    @Override
    public boolean discoverUSBDevice(int productCode, int vendorCode) {
        return discoverRS232Device();
    }

    public boolean discoverRS232Device() {
        // Opening is skipped when a port is already held, so repeated discovery reuses the open
        // port and returns true.
        if (port == null) {
            String device = "/dev/ttyHSL3";
            int baud = 115200;
            try {
                // If opening throws SecurityException or IOException, port stays null and
                // discovery returns false, so connectionStatus keeps reporting Disconnected.
                port = new SerialPort(new File(device), baud, 2);
            } catch (SecurityException ex) {
                port = null;
                return false;
            } catch (IOException ex) {
                port = null;
                return false;
            }

            inputStream = port.getInputStream();
            outputStream = port.getOutputStream();
        }

        return true;
    }

    @Override
    public boolean sendCommand(byte[] req, int timeout) {
        // Returns false only when no port is open or a write throws. A null request still sleeps
        // both delays and returns true.
        if (port != null) {
            try {
                Thread.sleep(preSendDelay);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            // Clears any cancellation left from an earlier read, so the next read is not cut short
            // at its first check.
            setCancelFlag(false);

            if (req != null) {
                byte[] command = StringUtils.makeCommand(StringUtils.base16Encode(req));
                int commandLength = command.length;
                if (commandLength > 0)
                {
                    if (port != null && outputStream != null) {

                        // A command of at most 64 bytes goes out in one write as it is. A longer
                        // one is rebuilt into marked 64-byte chunks, and its first byte is
                        // dropped, with that slot taken by the first marker.
                        if (commandLength > 64) {
                            int dataLength = commandLength - 1;
                            int odd = dataLength / 63;
                            // Worked example: a 100-byte command gives dataLength 99, odd 1,
                            // resultLen 101 and requestCount 1. Chunk 0 is 0x02 plus
                            // command[1..63], and chunk 1 is 0x04 plus the remaining 36 bytes.
                            int resultLen = dataLength + odd + 1;
                            byte[] resultCommand = new byte[resultLen];
                            int requestCount = resultLen / 64;

                            // Split into 64-byte packets: a marker byte followed by 63 data bytes
                            for (int increment = 0; increment < requestCount + 1; increment++) {
                                // Since commandLength exceeds 64, requestCount is at least 1, so
                                // chunk 0 is never the last chunk. Middle chunks get 0x03.
                                if (increment == requestCount) {
                                    resultCommand[increment * 64] = 0x04;
                                    // When the data ends exactly on a chunk boundary, the copy
                                    // length is 0 and the last chunk holds only its 0x04 marker.
                                    // For example, a 127-byte command gives resultLen 129, with a
                                    // lone marker at index 128.
                                    System.arraycopy(command, increment * 63 + 1, resultCommand, increment * 64 + 1, (commandLength - 1) - (increment * 63));
                                } else if (increment == 0) {
                                    resultCommand[increment * 64] = 0x02;
                                    System.arraycopy(command, 1, resultCommand, 1, 63);
                                } else {
                                    resultCommand[increment * 64] = 0x03;
                                    System.arraycopy(command, increment * 63 + 1, resultCommand, increment * 64 + 1, 63);
                                }
                            }

                            // Writes the rebuilt command 64 bytes at a time. The final write sends
                            // only the bytes left, so the last chunk may be short.
                            for (int ii = 0; ii * 64 < resultLen; ii++) {
                                int startix = ii * 64;
                                byte[] packet = new byte[64];

                                if ((startix + 64) > resultLen) {
                                    System.arraycopy(resultCommand, startix, packet, 0, resultLen - startix);
                                } else {
                                    System.arraycopy(resultCommand, startix, packet, 0, 64);
                                }

                                // While closing is set, this chunk is not written and the loop
                                // moves on. busy brackets each write, so close() waits for it to
                                // return.
                                if (!closing) {
                                    busy = true;
                                    try {
                                        if ((startix + 64) > resultLen) {
                                            outputStream.write(packet, 0, resultLen - startix);
                                        } else {
                                            outputStream.write(packet, 0, 64);
                                        }
                                    } catch (IOException ex) {
                                        // busy is cleared before returning false, so close() is
                                        // not left waiting on a failed write.
                                        ex.printStackTrace();
                                        busy = false;
                                        return false;
                                    }
                                    busy = false;
                                }
                            }
                        } else {
                            if (!closing) {
                                busy = true;
                                try {
                                    outputStream.write(command, 0, command.length);
                                } catch (IOException e) {
                                    busy = false;
                                    return false;
                                }
                                busy = false;
                            }
                        }
                    }
                }

                System.arraycopy(command, 0, readBuffer, 0, Math.min(command.length, readBuffer.length));
            }

            try {
                Thread.sleep(postSendDelay);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String connectionStatus() {
        // Reports Connected whenever a port object is held. It does not probe the device.
        String statusStr = "Disconnected";
        if (port != null) {
            statusStr = "Connected";
        }
        return statusStr;
    }

    @Override
    public boolean isConnected()
    {
        return connectionStatus().equals("Connected");
    }

    /**
     * Polls for up to timeout milliseconds. Each pass tries to read one whole response, then
     * sleeps 100 ms and, if nothing arrived, 50 ms more before checking the clock, so the real
     * wait can exceed timeout by most of a pass.
     */
    @Override
    public byte[] read(long timeout) {
        readCount++;
        int dataLength = 0;
        byte[] result = new byte[4096];

        int bytes = 0;

        long startTime = System.currentTimeMillis();
        long wait = 0;

        while (wait <= timeout && !getCancelFlag()) {
            // Every abort inside this labelled block sets dataLength to 0 before breaking out, so
            // the outer loop treats the pass as empty and tries again.
            readResponse:
            if (port != null && inputStream != null) {
                bytes = 0;
                dataLength = 0;
                byte[] temp = new byte[64];
                int av = 0;
                int innerTries = 0;

                if (!closing) {
                    busy = true;

                    // Polls available() up to readTries times, 50 ms apart, and reads one chunk of
                    // up to 64 bytes once data is reported. Cancellation or an IOException leaves
                    // bytes at 0.
                    while (true) {
                        try {
                            if (av == 0) {
                                if (innerTries >= readTries || getCancelFlag()) {
                                    break;
                                }
                                av = inputStream.available();
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ie) {
                                }
                                innerTries++;
                            } else {
                                if (innerTries >= readTries) {
                                    break;
                                }

                                if (getCancelFlag()) {
                                    break;
                                }

                                bytes = inputStream.read(temp);
                                break;
                            }
                        } catch (IOException ex) {
                            bytes = 0;
                            break;
                        }
                    }

                    busy = false;

                    if (bytes > 0) {
                        int dataCount = 0;

                        // Payload length from header bytes 13-14, plus the framing bytes
                        dataLength = (temp[13] & 0xFF) << 8;
                        dataLength |= (temp[14] & 0xFF);
                        // Worked example: bytes 13 and 14 of 0x00 and 0x64 give 100 + 16 = 116
                        // bytes, so 63 come from this chunk and the final chunk supplies the other
                        // 53. A first read shorter than 15 bytes leaves these two bytes at zero,
                        // which gives 16.
                        dataLength += 16;

                        // Every chunk's first byte is a marker, so copies start at temp[1]. A
                        // response of up to 63 bytes fits in the first chunk.
                        if (dataLength <= 63) {
                            System.arraycopy(temp, 1, result, 0, dataLength);
                        } else {
                            System.arraycopy(temp, 1, result, 0, 63);
                            dataCount = 63;
                            // Reads further full chunks while more than 63 bytes remain. For
                            // example, 216 bytes take two middle chunks (dataCount from 63 to 189)
                            // before the final chunk copies the last 27.
                            while (dataLength - dataCount > 63 && !getCancelFlag()) {
                                if (closing) {
                                    dataLength = 0;
                                    break readResponse;
                                }

                                busy = true;
                                av = 0;
                                innerTries = 0;

                                while (true) {
                                    try {
                                        if (av == 0 && innerTries < readTries && !getCancelFlag())
                                        {
                                            av = inputStream.available();
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException ie) { }
                                            innerTries++;
                                            continue;
                                        } else {
                                            if (innerTries >= readTries || getCancelFlag()) {
                                                busy = false;
                                                dataLength = 0;
                                                break readResponse;
                                            }

                                            bytes = inputStream.read(temp);
                                        }
                                    } catch (IOException ex) {
                                        busy = false;
                                        dataLength = 0;
                                        break readResponse;
                                    }

                                    break;
                                }

                                busy = false;

                                // Keeps the 63-byte copy inside the 4096-byte result array; a
                                // larger response is dropped.
                                if (dataCount + 63 > 4096) {
                                    dataLength = 0;
                                    break readResponse;
                                } else {
                                    System.arraycopy(temp, 1, result, dataCount, 63);
                                    dataCount += 63;
                                }
                            }
                            // If close() began during the middle chunks, the response is abandoned
                            // rather than touching the stream again.
                            if (closing) {
                                dataLength = 0;
                                break readResponse;
                            }

                            busy = true;
                            av = 0;
                            innerTries = 0;

                            while (true) {
                                try {
                                    if (av == 0 && innerTries < readTries && !getCancelFlag()) {
                                        av = inputStream.available();
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException ie) {
                                        }
                                        innerTries++;
                                        continue;
                                    } else {
                                        if (innerTries >= readTries || getCancelFlag()) {
                                            busy = false;
                                            dataLength = 0;
                                            break readResponse;
                                        }

                                        bytes = inputStream.read(temp);
                                    }
                                } catch (IOException ex) {
                                    busy = false;
                                    dataLength = 0;
                                    break readResponse;
                                }

                                break;
                            }

                            busy = false;

                            // A dataLength above 4096 would overflow result, so that response is
                            // dropped. Otherwise the final chunk supplies exactly dataLength -
                            // dataCount bytes.
                            if (dataLength > 4096) {
                                dataLength = 0;
                                break readResponse;
                            } else {
                                System.arraycopy(temp, 1, result, dataCount, dataLength - dataCount);
                            }
                        }
                    }
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // A complete response ends polling at once, before the clock is checked again.
            if (dataLength > 0) {
                break;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            wait = System.currentTimeMillis() - startTime;
        }

        // Cancellation and timeout are checked before the data. A cancel raised after a response
        // arrived still yields the one-element {0} array instead of the bytes.
        if (getCancelFlag() || wait > timeout) {
            byte[] cancel = new byte[1];
            cancel[0] = 0;
            return cancel;
        }

        if ((dataLength <= 0)) {
            return null;
        }

        // Trims the 4096-byte work array to the response length.
        final byte[] b = new byte[dataLength];
        System.arraycopy(result, 0, b, 0, dataLength);
        return b;
    }


    /**
     * Blocks until no write or read is inside a stream call. It raises closing, sleeps in 50 ms
     * steps (at least once) until busy is false, then closes the port and drops both streams.
     */
    public boolean close() {
        closing = true;
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        while (busy);

        if (port != null) {
            port.close();
            port = null;
            inputStream = null;
            outputStream = null;
        }
        // Lowering closing lets sendCommand and read use a port opened by a later discovery.
        closing = false;

        System.gc();
        return true;
    }

    @Override
    public synchronized void setCancelFlag(boolean flag) {
        cancelFlag = flag;
    }

    @Override
    public synchronized boolean getCancelFlag() {
        return cancelFlag;
    }

    @Override
    public String getConnectionRequest(String deviceName) {
        return null;
    }

    @Override
    public boolean isInterfaceEnabled() {
        // True unless SerialPort reports that its native library failed to load.
        return !SerialPort.FAILED_TO_LOAD_LIB;
    }

    @Override
    public String getConnectionResponse(String resp, String deviceName) {
        return null;
    }
}
