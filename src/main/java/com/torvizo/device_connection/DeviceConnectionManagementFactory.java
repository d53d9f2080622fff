package com.torvizo.device_connection;

import android.content.Context;

import com.torvizo.device_connection.bluetooth.VP3300BluetoothManager;
import com.torvizo.device_connection.bluetooth.VP3350BluetoothManager;
import com.torvizo.device_connection.usb.VP3300RS232Manager;
import com.torvizo.device_connection.usb.VP3300UsbManager;

/**
 * Picks a connection manager from a device name or USB IDs and returns null for anything it does
 * not recognise, so callers must check the result.
 */
public class DeviceConnectionManagementFactory {

    /**
     * Get an instance of a Bluetooth device connection manager
     * @param address The Bluetooth device name associated with the device
     * @param context The context for the Bluetooth manager
     * @return An instance of a class that implements IDeviceConnectionManagement
     *         or null if the address does not correspond to a known device.
     */
    public IDeviceConnectionManagement getBluetoothManagement(String address, Context context) {
        // The match is by substring, so any Bluetooth name containing the model string is
        // accepted. A null address throws NullPointerException.
        if( address.contains("IDTECH-VP3300") ) {
            return VP3300BluetoothManager.getInstance(context);
        } else if( address.contains("IDTECH-VP3350") ) {
            return VP3350BluetoothManager.getInstance(context);
        } else {
            return null;
        }
    }

    /**
     * Both the vendor ID and one of the listed product IDs must match. Any other pair returns
     * null. Each call builds a new VP3300UsbManager.
     */
    public IDeviceConnectionManagement getUsbManagement(int productId, int vendorId, Context context) {
        if( vendorId == 2765 && (productId == 13616 ||
                                 productId == 18000 ||
                                 productId == 13632 ||
                                 productId == 18001)) {
            return new VP3300UsbManager( context );
        } else {
            return null;
        }
    }

    /**
     * Select and get an instance of an object that implements the IDeviceConnectionManagement
     * interface for the type of device associated with the provided ID.
     * @param id The ID of the device
     * @param context The currently running application context.
     * @return An instance of a class that implements the IDeviceConnectionManagement
     *         interface, or null if the id does not correspond to a known device.
     */
    public IDeviceConnectionManagement getManager(String id, Context context) {
        // Bluetooth IDs match by substring, while the RS232 ID below must match exactly. The two
        // model strings do not overlap, so the order of the checks does not change the result.
        if( id.contains("IDTECH-VP3300") ) {
            return VP3300BluetoothManager.getInstance(context);
        } else if( id.contains("IDTECH-VP3350") ) {
            return VP3350BluetoothManager.getInstance(context);
        } else if( id.equals("EMV_VP3300_TORVIZO_RS232") ) {
            return new VP3300RS232Manager(context);
        } else {
            return null;
        }
    }
}
