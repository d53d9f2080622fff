/*
 * Turns Android GATT callbacks into updates on a shared VP3350BluetoothManager. A successful
 * connection stores the BluetoothGatt on the manager and starts service discovery, and a
 * successful discovery hands off to the manager's enableNotifications. Each non-empty value from a
 * notification or a successful read is appended to the manager's buffer. Failed or dropped
 * connections mark the manager DISCONNECTED, and some of them also close and clear its gatt.
 */
package com.torvizo.device_connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.torvizo.device_connection.StringUtils;

public final class BleGattCallback extends BluetoothGattCallback {
    /**
     * Shared state: this callback writes the manager's gatt, busy and characteristicChanged fields
     * and reports connection status through it.
     */
    public final VP3350BluetoothManager manager;
    public BleGattCallback(VP3350BluetoothManager bluetoothManager){
        manager = bluetoothManager;
    }
    @SuppressLint("MissingPermission")
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
        super.onConnectionStateChange(gatt, state, newState);

        // GATT_FAILURE also releases the manager's gatt, but any other non-success status only
        // reports DISCONNECTED and leaves manager.gatt as it is.
        if (state == BluetoothGatt.GATT_FAILURE) {
            manager.setConnectionStatus(ConnectionState.DISCONNECTED);
            if (manager.gatt != null) {
                manager.gatt.disconnect();
                manager.gatt.close();
                manager.gatt = null;
            }
            return;
        } else if (state != BluetoothGatt.GATT_SUCCESS) {
            manager.setConnectionStatus(ConnectionState.DISCONNECTED);
            return;
        }

        // Service discovery has to start here, because onServicesDiscovered, which enables
        // notifications, only runs after discoverServices completes.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            manager.gatt = gatt;
            manager.gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            manager.setConnectionStatus(ConnectionState.DISCONNECTED);
            // disconnect() then close() releases the client, and clearing manager.gatt means the
            // manager no longer holds the closed object.
            if (manager.gatt != null) {
                manager.gatt.disconnect();
                manager.gatt.close();
                manager.gatt = null;
            }
            manager.setConnectionStatus(ConnectionState.DISCONNECTED);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // A failed discovery returns without enabling notifications and without changing the
        // connection status.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        VP3350BluetoothManager.enableNotifications(manager, gatt);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("Bluetooth Manager", "Characteristic written successfully " + characteristic.getUuid().toString());
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("Bluetooth Manager", "Characteristic read successfully " + characteristic.getUuid().toString());
            handleCharacteristicData(characteristic);
        } else {
            // A failed read is treated as a lost connection.
            Log.d("Bluetooth Manager", "Characteristic read unsuccessful, status: " + status);
            manager.setConnectionStatus(ConnectionState.DISCONNECTED);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only notifications from notifyCharacteristicUuid are logged as text, but every changed
        // characteristic, whatever its UUID, is passed on to the buffer.
        if (VP3350BluetoothManager.notifyCharacteristicUuid.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            String strFromBytes = new String(data);
            Log.i("Bluetooth Manager", "Data received (notification): " + strFromBytes);
        }
        handleCharacteristicData(characteristic);
    }

    /**
     * Synchronized on this callback, so values from reads and notifications are appended to the
     * manager's buffer one at a time.
     */
    public final void handleCharacteristicData(BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            String data = "##Data Received from BLE = ";
            byte[] charData = characteristic.getValue();
            data += StringUtils.getHexStringFromBytes(charData);
            Log.i("Bluetooth Manager", data);

            // The hex dump is logged before this check. Null and zero-length values stop here and
            // never touch the busy flag or the buffer.
            if (charData == null) {
                return;
            }

            if (charData.length == 0)
                return;

            // busy and characteristicChanged are both set before the 50 ms pause. busy returns to
            // false only after the bytes are appended, while characteristicChanged stays set.
            manager.busy = true;
            manager.characteristicChanged = true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
            }

            data = "## Adding data to buffer = ";
            data += StringUtils.getHexStringFromBytes(charData);
            Log.i("Bluetooth Manager", data);

            VP3350BluetoothManager.addDataToBuffer(manager, charData);
            manager.busy = false;
        }
    }
}
