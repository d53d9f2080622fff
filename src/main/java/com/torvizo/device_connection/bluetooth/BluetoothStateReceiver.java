/*
 * Reacts to system Bluetooth broadcasts for one VP3300BluetoothManager. A pairing request from its
 * reader gets a fixed PIN and a bond. A bond change of its reader either reconnects it (bonded) or
 * marks the link disconnected and tears it down (no bond, or no state in the intent). The adapter
 * turning off disconnects the link whatever the device. The reader is recognised through the
 * manager's current gatt, so pairing and bond events are ignored until the manager has opened one.
 */
package com.torvizo.device_connection.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final VP3300BluetoothManager manager;

    // Only the reader that the manager connects to is paired, connected or disconnected here
    private boolean isReader(BluetoothDevice device) {
        // The gatt is read once so the null check and getDevice() use the same object.
        BluetoothGatt gatt = manager.gatt;
        return device != null && gatt != null && device.equals(gatt.getDevice());
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            // Without BLUETOOTH_CONNECT the request is left to the system, and no PIN is set even
            // for the reader.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            BluetoothDevice pairingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (isReader(pairingDevice)) {
                String pin = "123456"; //the pin in case you need to accept for an specific pin
                pairingDevice.setPin(pin.getBytes());
                pairingDevice.createBond();
            }
        }

        BluetoothDevice device;
        if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (isReader(device)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                // Integer.MIN_VALUE marks a missing extra and is handled like losing the bond:
                // status first, then teardown.
                if (state == Integer.MIN_VALUE || state == BluetoothDevice.BOND_NONE) {
                    this.manager.setConnectionStatus(LinkState.DISCONNECTED);
                    this.manager.disconnect();
                }

                // Only BOND_BONDED reconnects; intermediate states such as bonding change nothing.
                if (state == BluetoothDevice.BOND_BONDED) {
                    this.manager.connectDevice(device);
                }
            }
        }

        // Not filtered by device: STATE_OFF drops the current link, and every other adapter state
        // is ignored.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            if (state == BluetoothAdapter.STATE_OFF) {
                manager.setConnectionStatus(LinkState.DISCONNECTED);
                manager.disconnect();
            }

        }
    }


    public BluetoothStateReceiver(VP3300BluetoothManager manager) {
        this.manager = manager;
    }
}
