import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.torvizo.device_connection.DeviceConnectionManagementFactory;
import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.StringUtils;
import com.torvizo.device_connection.bluetooth.BleReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Set;
import java.util.UUID;

/**
 * What a point-of-sale app does with the library: get the manager for a paired VP3350, connect,
 * send a ViVOtech2 command, print the response and disconnect. Robolectric is the Android host;
 * its Bluetooth shadows are the radio, and BleReader (src/test) answers as the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String READER = "IDTECH-VP3350-00001";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The reader's part: a paired VP3350 in range, answering each command
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1C:97:19:33:50");
        shadowOf(device).setName(READER);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setBondedDevices(Set.of(device));
        new BleReader(device, UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"),
                UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"), UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8"));

        // The app's part
        IDeviceConnectionManagement manager = new DeviceConnectionManagementFactory().getManager(READER, context);
        manager.discoverDevice(READER, device.getAddress());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED); // the link comes up
        for (int i = 0; i < 50 && !"Connected".equals(manager.connectionStatus()); i++) {
            Thread.sleep(100);
        }
        System.out.println("Status: " + manager.connectionStatus());

        byte[] command = StringUtils.grsiP2Command((byte) 0x29, (byte) 0x00, "FIRMWARE VERSION".getBytes());
        manager.sendCommand(command, 5000);
        byte[] response = manager.read(5000);
        System.out.println("Response (hex):  " + StringUtils.getHexStringFromBytes(response));
        System.out.println("Response (text): " + StringUtils.getAsciiFromByte(response));
        manager.disconnect();
    }
}
