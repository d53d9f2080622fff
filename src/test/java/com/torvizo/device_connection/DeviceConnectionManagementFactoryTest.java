/*
 * Checks how DeviceConnectionManagementFactory picks a manager. getManager chooses by device name,
 * getBluetoothManagement accepts only the two Bluetooth names, and getUsbManagement chooses by
 * product and vendor id. Each returns null for anything it does not know, and Robolectric supplies
 * the application context they take.
 */
package com.torvizo.device_connection;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvizo.device_connection.bluetooth.VP3300BluetoothManager;
import com.torvizo.device_connection.bluetooth.VP3350BluetoothManager;
import com.torvizo.device_connection.usb.VP3300RS232Manager;
import com.torvizo.device_connection.usb.VP3300UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionManagementFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceConnectionManagementFactory factory = new DeviceConnectionManagementFactory();

    @Test
    public void getManagerChoosesByName() {
        assertTrue(factory.getManager("IDTECH-VP3300-12345", context) instanceof VP3300BluetoothManager);
        assertTrue(factory.getManager("IDTECH-VP3350-12345", context) instanceof VP3350BluetoothManager);
        assertTrue(factory.getManager("EMV_VP3300_TORVIZO_RS232", context) instanceof VP3300RS232Manager);
        // The RS232 name has to match as a whole; a longer name with the same start gives null.
        assertNull(factory.getManager("EMV_VP3300_TORVIZO_RS232_2", context));
        assertNull(factory.getManager("IDTECH-VP8800-12345", context));
    }

    @Test
    public void getBluetoothManagementChoosesByName() {
        assertTrue(factory.getBluetoothManagement("IDTECH-VP3300-12345", context) instanceof VP3300BluetoothManager);
        assertTrue(factory.getBluetoothManagement("IDTECH-VP3350-12345", context) instanceof VP3350BluetoothManager);
        // getBluetoothManagement refuses the RS232 name, although getManager accepts it.
        assertNull(factory.getBluetoothManagement("EMV_VP3300_TORVIZO_RS232", context));
    }

    @Test
    public void getUsbManagementTakesTheVp3300ProductIds() {
        // These four product ids give a USB manager with vendor 2765; a neighbouring product id,
        // or the same product with another vendor, gives null.
        for (int productId : new int[] {13616, 18000, 13632, 18001}) {
            assertTrue(factory.getUsbManagement(productId, 2765, context) instanceof VP3300UsbManager);
        }
        assertNull(factory.getUsbManagement(13617, 2765, context));
        assertNull(factory.getUsbManagement(13616, 2766, context));
    }
}
