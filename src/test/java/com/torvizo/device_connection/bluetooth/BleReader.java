/*
 * Attaches through the device's GATT connection interceptor. When the code under test opens a
 * GATT, the shadow's callback is kept as host and this object takes its place, so every event
 * passes through here before reaching the manager. Tests steer the reader through its package
 * fields answering, extraFrame and answerAtOnce, and afterwards inspect commands. awaitSent joins
 * the last answer thread.
 */
package com.torvizo.device_connection.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.torvizo.device_connection.StringUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the card reader on the far side of Robolectric's Bluetooth shadows: it offers the
 * reader's GATT service once the link is up, takes each command written in pieces and answers it
 * with a response frame computed from it (same command byte), sent back from another thread (or at
 * once, on the writing thread, with answerAtOnce) as notifications of at most 20 bytes, as the radio would.
 */
public class BleReader extends BluetoothGattCallback {
    /**
     * Every whole command received, in order; copy-on-write because commands can arrive on a
     * sending thread while the test thread reads the list.
     */
    final List<byte[]> commands = new CopyOnWriteArrayList<>();
    /**
     * False records commands without answering them.
     */
    volatile boolean answering = true;
    /**
     * When set, it is appended after each response in the same notification stream.
     */
    volatile byte[] extraFrame;
    /**
     * Runs the answer on the writing thread, so the manager gets the notifications before its
     * write callback.
     */
    volatile boolean answerAtOnce;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    /**
     * Collects written pieces until they make a whole frame, then is reset.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile BluetoothGattCallback host;
    private volatile BluetoothGatt gatt;
    private Thread sender;

    public BleReader(BluetoothDevice device, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        // When write and notify share a UUID, as in the VP3300 row of the tests, one
        // characteristic does both.
        if (notifyUuid.equals(writeUuid)) {
            notify = write;
        } else {
            notify = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            service.addCharacteristic(notify);
        }
        // The standard client characteristic configuration descriptor, which the manager writes to
        // switch notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        // Runs for each GATT created to this device, so a reconnect is wrapped too.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            this.gatt = gatt;
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            host = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(this);
            shadowGatt.allowCharacteristicNotification(notify);
        });
    }

    static byte[] response(byte[] command) {
        // The answer reuses the command's byte 10 as its command byte, with sub-command 0 and the
        // whole command as data. For example, a 26-byte command gives a 14 + 26 + 2 = 42-byte
        // answer.
        return StringUtils.grsiP2Command(command[10], (byte) 0x00, command);
    }

    void awaitSent() throws InterruptedException {
        if (sender != null) {
            // Waits up to ten seconds. When answerAtOnce ran the thread with run(), it was never
            // started, so join returns at once.
            sender.join(10000);
        }
    }

    void notifyEmpty() {
        notify.setValue(new byte[0]);
        // Goes straight to the manager as a zero-length notification, without touching pending or
        // commands.
        host.onCharacteristicChanged(gatt, notify, new byte[0]);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Offered only once connected, so service discovery after the link comes up finds it.
            shadowOf(gatt).addDiscoverableService(service);
        }
        host.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        host.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        host.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        pending.writeBytes(characteristic.getValue());
        byte[] command = pending.toByteArray();
        // Whole when it holds 14 header bytes, plus the big-endian length in bytes 12 and 13, plus
        // 2 CRC bytes. For example, data length 45 needs 61 bytes, and shorter prefixes wait for
        // more writes.
        if (command.length >= 14 && command.length >= ((command[12] & 0xFF) << 8 | command[13] & 0xFF) + 16) {
            pending.reset();
            commands.add(command);
            if (answering) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                answer.writeBytes(response(command));
                if (extraFrame != null) {
                    answer.writeBytes(extraFrame);
                }
                // A separate thread delivers the answer while the manager's write path runs on;
                // answerAtOnce calls run() instead, keeping it on this thread.
                sender = new Thread(() -> notifyInPieces(gatt, answer.toByteArray()));
                if (answerAtOnce) {
                    sender.run();
                } else {
                    sender.start();
                }
            }
        }
        // Passed on last, so with answerAtOnce the whole answer precedes the manager's write
        // callback.
        host.onCharacteristicWrite(gatt, characteristic, status);
    }

    private void notifyInPieces(BluetoothGatt gatt, byte[] bytes) {
        // For example, a 42-byte answer goes out as 20, 20 and 2 bytes.
        for (int offset = 0; offset < bytes.length; offset += 20) {
            byte[] piece = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 20));
            notify.setValue(piece);
            host.onCharacteristicChanged(gatt, notify, piece);
        }
    }
}
