/*
 * Drives a reader over USB through the Android host API, using interrupt endpoints and 64-byte
 * packets. discoverUSBDevice finds the device by vendor and product ID and asks the user for
 * permission if needed, then waits off the main thread for the static HAS_PERMISSION state to
 * change. It then picks an IN and an OUT endpoint, opens the device and claims the interface.
 * sendCommand frames a request into packets, each starting with a header byte, and read collects
 * packets until the length in the response header is covered, then strips each packet's header
 * byte. A synchronized cancel flag, cleared by sendCommand, lets another thread end a read.
 */
package com.torvizo.device_connection.usb;

import usbpermission.PermissionListener;
import usbpermission.PermissionState;
import usbpermission.UsbPermissionReceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import com.torvizo.device_connection.IDeviceConnectionManagement;

import java.util.Arrays;

public class VP3300UsbManager implements IDeviceConnectionManagement {
    /**
     * Static and volatile, so a change made on another thread is seen by the polling loop in
     * discoverUSBDevice, which resets it to NOT_SET on each call.
     */
    public static volatile PermissionState HAS_PERMISSION = PermissionState.NOT_SET;

    /**
     * Set by discoverUSBDevice. connectionStatus reports Disconnected while either ID is still 0.
     */
    private int vendorId = 0;
    private int productId = 0;

    // Data

    private final Context context;
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbInterface usbInterface = null;
    private UsbDeviceConnection connection = null;
    private UsbEndpoint inEndpoint = null, outEndpoint = null;
    private final PendingIntent permissionIntent;
    /**
     * Assembly area for incoming packets, zeroed at the start of each read pass before the
     * response is copied out of it.
     */
    private final byte[] buffer = new byte[4096];

    private boolean cancelFlag = false;

    public VP3300UsbManager(Context appContext) {
        // Registers a receiver for the app's own permission action and builds the PendingIntent
        // that requestPermission broadcasts with the user's answer.
        BroadcastReceiver broadcastReceiver = new UsbPermissionReceiver(new PermissionListener());
        context = appContext;
        String INTENT_ACTION_GRANT_USB = "com.torvizo.device_connection.usb.USB_PERMISSION";
        Intent permissionIntentBase = new Intent(INTENT_ACTION_GRANT_USB);
        // setPackage limits the broadcast to this app, and FLAG_MUTABLE lets the system add the
        // device and the grant result to the intent.
        permissionIntentBase.setPackage(context.getPackageName());
        permissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntentBase, PendingIntent.FLAG_MUTABLE);

        // The registerReceiver overload that takes an export flag exists only from API 33; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB));
        }
    }

    @Override
    public void disconnect() {
        // Does nothing when no connection is open. The endpoints and usbInterface are kept for the
        // next discovery.
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    @Override
    public boolean discoverDevice(String productID, String vendorID) {
        // IDs are parsed as decimal strings, and a non-numeric value throws NumberFormatException.
        // The product ID comes first in both signatures.
        int intVendorID = Integer.parseInt(vendorID);
        int intProductID = Integer.parseInt(productID);

        return discoverUSBDevice(intProductID, intVendorID);
    }

    @Override
    public boolean discoverUSBDevice(int productCode, int vendorCode) {
        boolean discovered = false;
        UsbDevice device;

        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        // Each call forgets the previous device and permission state before scanning.
        vendorId = vendorCode;
        productId = productCode;
        usbDevice = null;
        HAS_PERMISSION = PermissionState.NOT_SET;

        device = null;
        // A matching device that already has permission is taken at once. One without permission
        // gets a request and the scan goes on, so with several unpermitted matches, device ends up
        // as the last one requested.
        for (UsbDevice deviceIterator : usbManager.getDeviceList().values()) {
            if (deviceIterator.getVendorId() == vendorId && deviceIterator.getProductId() == productId) {	//get the device of the specified vendor id (VP3300) and product id.
                if (usbManager.hasPermission(deviceIterator)) {    //get the device if its permission is granted
                    usbDevice = deviceIterator;
                    HAS_PERMISSION = PermissionState.ALLOWED;
                    device = deviceIterator;
                    break;
                } else {	//Ask permission to user if permission isnt granted.
                    usbManager.requestPermission(deviceIterator, permissionIntent);
                    HAS_PERMISSION = PermissionState.WAITING_FOR_USER;
                    device = deviceIterator;
                }
            }
        }

        // On the main thread this loop is skipped, so a fresh request returns false at once
        // because usbDevice is still null.
        while (HAS_PERMISSION == PermissionState.WAITING_FOR_USER && Looper.myLooper() != Looper.getMainLooper()) { // This will wait until the OS replied with User's permission, off the main thread that receives it
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt status that the catch cleared, so callers can still see
                // it.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // When permission is ALLOWED, whether found during the scan or granted while waiting,
        // device becomes usbDevice.
        if (HAS_PERMISSION == PermissionState.ALLOWED) {	//if user gave permission, continue with device discovery
            usbDevice = device;
        }

        if (usbDevice != null){
            disconnect();   // release the interface the previous connection claimed before it is looked up again
            boolean terminalFound = false;

            // Walks the interfaces until one yields both an IN and an OUT endpoint, taking only
            // interrupt-type endpoints. usbInterface is left at the last interface examined, which
            // is the one claimed below.
            for (int increment = 0; increment < usbDevice.getInterfaceCount() && !terminalFound; increment++)	//get the correct interface where the in endpoint and out endpoint is located
            {
                usbInterface = usbDevice.getInterface(increment);
                if (usbInterface.getEndpointCount() > 0) {
                    for (int ii = 0; ii < usbInterface.getEndpointCount(); ii++) {

                        if (usbInterface.getEndpoint(ii).getType() == UsbConstants.USB_ENDPOINT_XFER_INT)	    //get the correct in endpoint and out endpoint
                        {
                            if (usbInterface.getEndpoint(ii).getDirection() == UsbConstants.USB_DIR_IN) {
                                inEndpoint = usbInterface.getEndpoint(ii);
                            } else if (usbInterface.getEndpoint(ii).getDirection() == UsbConstants.USB_DIR_OUT) {
                                outEndpoint = usbInterface.getEndpoint(ii);
                            }
                        }
                        // This check sits inside the endpoint loop, so the search stops as soon as
                        // the second endpoint is found.
                        if (inEndpoint != null && outEndpoint != null) {
                            terminalFound = true;
                            break;
                        }
                    }
                }
            }

            // Discovery succeeds only if the device opens and an IN endpoint is known.
            // claimInterface with force true detaches any kernel driver bound to the interface.
            connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                discovered = false;
            } else {
                connection.claimInterface(usbInterface, true);
                if (inEndpoint != null) {
                    discovered = true;
                }
            }
        }

        return discovered;
    }

    @Override
    public boolean sendCommand(byte[] reqBytes, int timeout) {
        // Returns false only when there is no connection or a transfer fails. An empty request
        // returns true without sending anything.
        if (connection != null) {
            setCancelFlag(false);
            int count = reqBytes.length;
            if (count > 0)
            {
                if (connection != null) {

                    // A short request uses one packet: byte 0 holds the length and the rest is
                    // zero padding. For example, a 5-byte request becomes 0x05, the 5 bytes, then
                    // 58 zeros.
                    if (count < 64) {
                        byte[] command = new byte[64];
                        command[0] = (byte) count;
                        System.arraycopy(reqBytes, 0, command, 1, count);

                        for (int increment = count + 1; increment < 64; increment++) {
                            command[increment] = 0x00;
                        }

                        int bytes = 0;

                        // Up to 10 attempts until the transfer succeeds
                        int tries = 0;
                        while (true) {
                            // Each attempt may block for up to 2300 ms, so ten failed attempts can
                            // hold the caller for about 23 seconds.
                            bytes = connection.bulkTransfer(outEndpoint, command, 64, 2300);
                            tries++;
                            if (bytes > 0 || tries >= 10) {
                                break;
                            }
                        }
                        if (bytes <= 0) {
                            return false;
                        }
                    } else {
                        int dataLength = count - 1;
                        int odd = dataLength / 63;
                        // Worked example: 100 bytes give odd 1 and resultLen 102, which is two
                        // packets carrying 63 and 37 data bytes, with one header byte added per
                        // packet.
                        int resultLen = odd + 1 + count;
                        byte[] resultCommand = new byte[resultLen];
                        int overflowCount = 0;

                        // Each 64-byte packet starts with a header byte followed by 63 data bytes
                        for (int increment = 0; increment < resultLen; increment++) {
                            // Header rule: more than 64 bytes left from here gives 0xBF, exactly
                            // 64 gives 0x3F, and fewer gives count % 63. For 100 bytes the headers
                            // are 0xBF at index 0 and 37 at index 64, matching the 37 bytes after
                            // it.
                            if (increment % 64 == 0) {
                                overflowCount++;
                                if (resultLen - increment > 64) {
                                    resultCommand[increment] = (byte) 0xBF;
                                } else if (resultLen - increment < 64) {
                                    resultCommand[increment] = (byte) (count % 63);
                                } else {
                                    resultCommand[increment] = 0x3F;
                                }
                            } else {
                                // overflowCount counts the header bytes passed so far, so
                                // subtracting it maps the packet index back to the request index.
                                // For example, index 65, with two headers passed, reads
                                // reqBytes[63].
                                resultCommand[increment] = reqBytes[increment - overflowCount];
                            }
                        }

                        // Every packet is sent as a full 64 bytes, and the last one is padded with
                        // zeros from the fresh array. There is no retry here: one failed transfer
                        // returns false after earlier packets have already been sent.
                        for (int ii = 0; ii * 64 < resultLen; ii++) {
                            int startix = ii * 64;
                            byte[] packet = new byte[64];

                            if ((startix + 64) > resultLen) {
                                System.arraycopy(resultCommand, startix, packet, 0, resultLen - startix);
                            } else {
                                System.arraycopy(resultCommand, startix, packet, 0, 64);
                            }

                            if (connection.bulkTransfer(outEndpoint, packet, 64, 2300) <= 0) {
                                return false;
                            }
                        }
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String connectionStatus() {
        // Checks permission on the first attached device with the discovered IDs, not on the open
        // connection. Before discovery both IDs are 0, so usbManager is never used while still
        // null.
        String status = "Disconnected";

        if (vendorId > 0 && productId > 0) {
            for (UsbDevice deviceIterator : usbManager.getDeviceList().values()) {
                if (deviceIterator.getVendorId() == vendorId && deviceIterator.getProductId() == productId) {
                    if (!usbManager.hasPermission(deviceIterator)) {
                        status = "Disconnected";
                    } else {
                        status = "Connected";
                    }
                    break;
                }
            }
        }

        return status;
    }

    @Override
    public boolean isConnected()
    {
        return connectionStatus().equals("Connected");
    }

    /**
     * Loops until timeout or cancel, and each pass tries to gather one response. Once a response
     * is found, the method sleeps 125 ms in total and returns it. Otherwise processing stays true,
     * which becomes the one-element {0} result.
     */
    @Override
    public byte[] read(long timeout) {
        boolean processing = true;
        byte[] data = new byte[4096];
        byte[] result = null;
        int responseCount = 0;

        long start = System.currentTimeMillis();

        while ((System.currentTimeMillis() - start <= timeout) && !(getCancelFlag())) {
            responseCount = 0;
            readResponse:
            if (connection != null) {
                int dataCount = 0;
                int bytes = 0;
                // Zeroing keeps bytes from an earlier pass out of the header fields and out of the
                // all-zero check below.
                Arrays.fill(buffer, (byte) 0);
                byte[] temp = new byte[64];
                int rCounter = 0;       // bytes collected in buffer
                int packetCount = 0;

                // Collect 64-byte packets until the whole response has arrived
                while (bytes != -1 && !getCancelFlag()) {
                    // Each transfer waits up to 300 ms. A packet of any other size is ignored and
                    // polling continues, while -1 ends collection.
                    bytes = connection.bulkTransfer(inEndpoint, temp, 64, 300);
                    if (bytes != 64) {
                        continue;
                    }
                    // An rCounter of exactly 4096 passes this check, so the copy then throws and
                    // the whole pass is dropped through the catch.
                    if (rCounter > 4096) {
                        break;
                    }
                    try {
                        System.arraycopy(temp, 0, buffer, rCounter, 64);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        break readResponse;
                    }
                    if (rCounter == 0) {
                        dataCount = (buffer[13] & 0xFF) << 8;
                        dataCount |= (buffer[14] & 0xFF);
                    }
                    rCounter += 64;
                    packetCount++;

                    // Stops once the packets hold the response length plus one header byte each.
                    // For example, a header length of 100 needs 116 + 2 = 118 bytes, which the
                    // second packet reaches at 128.
                    if ((dataCount + 16 + packetCount) <= rCounter) {
                        break;
                    }
                }

                // Reading the length from the zeroed buffer gives dataCount 0 when no packet
                // arrived, and responseCount is set only if one did.
                dataCount = (buffer[13] & 0xFF) << 8;
                dataCount |= (buffer[14] & 0xFF);
                if (packetCount > 0) {
                    responseCount = dataCount + 16;
                }
                int leftOver = 0;

                if (packetCount >= 1) {
                    int sum = 0;
                    for (int increment = 0; increment < packetCount; increment++) {
                        if (packetCount == 1) {
                            sum = 0;
                            // A single packet of 64 zero bytes is taken as no response and
                            // discarded.
                            for (int i = 0; i < 64; i++) {
                                if (buffer[i] == 0)
                                    sum++;
                            }
                            if (sum == 64) {
                                responseCount = 0;
                                break readResponse;
                            }
                        }

                        if (increment == (packetCount - 1))   //last packet
                        {
                            // A responseCount above 4096 would overflow data, so the response is
                            // dropped.
                            if (responseCount > 4096) {
                                responseCount = 0;
                                break readResponse;
                            } else {
                                try {
                                    // Each packet's header byte is skipped. For 116 bytes, packet
                                    // 0 supplies 63 and the last packet supplies the remaining 53
                                    // from buffer offset 65.
                                    System.arraycopy(buffer, (increment * 64) + 1, data, leftOver, responseCount - leftOver);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    responseCount = 0;
                                    break readResponse;
                                }
                            }
                        } else {
                            try {
                                System.arraycopy(buffer, (increment * 64) + 1, data, leftOver, 63);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                responseCount = 0;
                                break readResponse;
                            }
                            leftOver += 63;
                        }
                    }
                }
            }

            try {
                Thread.sleep(50);
                // The extra 75 ms pause runs only when a response was assembled, just before the
                // loop exits with processing false.
                if (responseCount > 0) {
                    Thread.sleep(75);
                    processing = false;
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The cancel check comes first, so a cancel raised after a response arrived still returns
        // {0} instead of the bytes.
        if (getCancelFlag() || processing) {
            byte[] cancel = new byte[1];
            cancel[0] = 0;
            return cancel;
        }

        if (responseCount > 0) {
            result = new byte[responseCount];
            System.arraycopy(data, 0, result, 0, responseCount);

            return result;
        } else {
            return null;
        }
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
        // Reports USB as available without checking anything.
        return true;
    }

    @Override
    public String getConnectionResponse(String resp, String deviceName) {
        return null;
    }
}
