/*
 * Receives BLE scan results for the manager. The first matching result stops the scan and starts a
 * GATT connection to that device, while batch results and scan failures are only logged.
 */
package com.torvizo.device_connection.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;
import java.util.logging.Logger;

public final class ScanResultCallback extends ScanCallback {
    public final VP3350BluetoothManager manager;

    public final void onScanResult(int callbackType, ScanResult result) {
        // The scan is stopped before connecting so that one result leads to one connection
        // attempt; connectDevice also closes any earlier GATT first.
        this.manager.stopScan();
        VP3350BluetoothManager.connectDevice(this.manager, result.getDevice());

    }

    public final void onBatchScanResults(List results) {
        Logger.getLogger("Bluetooth Manager").warning(results.toString());
    }

    public final void onScanFailed(int errorCode) {
        Logger.getLogger("Bluetooth Manager").warning("Scan Failed " + errorCode);
    }

    public ScanResultCallback(VP3350BluetoothManager manager) {
        this.manager = manager;
    }
}
