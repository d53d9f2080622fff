/*
 * Runs the same scenarios against VP3300BluetoothManager and VP3350BluetoothManager, each
 * parameter row giving the device name, the expected class and the service, write and notify
 * UUIDs. setUp resets the manager singleton, grants the Bluetooth permissions, enables the shadow
 * adapter and attaches a BleReader to a bonded device. Each test then gets its manager from the
 * factory by name and usually connects it through discoverDevice and a simulated GATT connection.
 * It then drives commands, broadcasts or the main looper. Frames come from
 * StringUtils.grsiP2Command and expected answers from BleReader.response.
 */
package com.torvizo.device_connection.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torvizo.device_connection.DeviceConnectionManagementFactory;
import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// The two Bluetooth LE managers as an app uses them, with Robolectric's shadows as the radio
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BluetoothManagersTest {

    /**
     * The first value of each row, the device name, labels the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> readers() {
        // The VP3300 row uses one UUID for both write and notify.
        return Arrays.asList(
                new Object[] {"IDTECH-VP3300-00001", VP3300BluetoothManager.class, "00001820-0000-1000-8000-00805F9B34FB",
                        "00002A80-0000-1000-8000-00805F9B34FB", "00002A80-0000-1000-8000-00805F9B34FB"},
                new Object[] {"IDTECH-VP3350-00001", VP3350BluetoothManager.class, "0783b03e-8535-b5a0-7140-a304d2495cb7",
                        "0783b03e-8535-b5a0-7140-a304d2495cba", "0783b03e-8535-b5a0-7140-a304d2495cb8"});
    }

    private final String name;
    private final Class<?> managerClass;
    private final UUID service;
    private final UUID write;
    private final UUID notify;
    private Application app;
    private ShadowBluetoothAdapter adapter;
    private BluetoothDevice device;
    private BleReader reader;

    public BluetoothManagersTest(String name, Class<?> managerClass, String service, String write, String notify) {
        this.name = name;
        this.managerClass = managerClass;
        this.service = UUID.fromString(service);
        this.write = UUID.fromString(write);
        this.notify = UUID.fromString(notify);
    }

    @Before
    public void setUp() {
        // the managers are singletons: each test starts with a new one on this test's application
        ReflectionHelpers.setStaticField(managerClass, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Both permissions start granted; the pairing test takes BLUETOOTH_CONNECT away itself.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        adapter.setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:1C:97:19:33:50");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Made before any manager, so its interceptor is in place when the manager opens a GATT.
        reader = new BleReader(device, service, write, notify);
    }

    private IDeviceConnectionManagement manager() {
        // Fails the test if the factory picks another class for this name.
        IDeviceConnectionManagement manager = new DeviceConnectionManagementFactory().getBluetoothManagement(name, app);
        assertEquals(managerClass, manager.getClass());
        return manager;
    }

    private IDeviceConnectionManagement connectedManager() {
        // A bonded device makes discoverDevice open a GATT to it directly instead of scanning, as
        // the listener test checks.
        adapter.setBondedDevices(Set.of(device));
        IDeviceConnectionManagement manager = manager();
        manager.discoverDevice(name, device.getAddress());
        // isConnected is asserted right after, so the shadow's callbacks complete the setup on
        // this thread.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(manager.isConnected());
        return manager;
    }

    private BluetoothGatt latestGatt() {
        // Each connect adds a GATT, so the last one is the manager's current one.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] command(int dataLength) {
        // Data is letters cycling A to Z, and the frame is dataLength + 16 bytes, so 45 gives 61.
        byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) ('A' + i % 26);
        }
        return StringUtils.grsiP2Command((byte) 0x2C, (byte) 0x01, data);
    }

    @Test
    public void pairedReaderConnectsAndNotifiesTheListener() {
        adapter.setBondedDevices(Set.of(device));
        IDeviceConnectionManagement manager = manager();
        AtomicInteger changes = new AtomicInteger();
        if (manager instanceof VP3300BluetoothManager) {
            ((VP3300BluetoothManager) manager).setListener(changes::incrementAndGet);
        } else {
            ((VP3350BluetoothManager) manager).setListener(changes::incrementAndGet);
        }
        // Sending fails before any connection.
        assertFalse(manager.sendCommand(command(10), 100));

        manager.discoverDevice(name, device.getAddress());
        // The bonded reader gets a GATT at once but stays disconnected until the link comes up.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertEquals("Disconnected", manager.connectionStatus());

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("Connected", manager.connectionStatus());
        assertTrue(manager.isConnected());
        // The listener fires once for the connection.
        assertEquals(1, changes.get());
        // The last write is {1, 0}, the descriptor value that switches notifications on.
        assertArrayEquals(new byte[] {1, 0}, shadowOf(latestGatt()).getLatestWrittenBytes());
    }

    @Test
    public void unbondedVp3350StaysDisconnected() {
        // Bond state is NONE although the device is listed as bonded. The VP3350 manager then
        // stays disconnected, while the VP3300 manager connects anyway.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        adapter.setBondedDevices(Set.of(device));
        IDeviceConnectionManagement manager = manager();
        manager.discoverDevice(name, device.getAddress());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(managerClass == VP3300BluetoothManager.class, manager.isConnected());
    }

    @Test
    public void scanFindsTheReaderByNameAndStopsAfterSixtySeconds() {
        IDeviceConnectionManagement manager = manager();
        assertTrue(manager.discoverDevice(name, device.getAddress()));
        // A second call while the first scan still runs returns false.
        assertFalse(manager.discoverDevice(name, device.getAddress()));
        ShadowBluetoothLeScanner scanner = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        assertEquals(name, scan.scanFilters().get(0).getDeviceName());

        // A result stops the scan, and the connection change that follows shows the found device
        // was connected to.
        scan.scanCallback().onScanResult(1, new ScanResult(device, null, -40, 0L));
        assertTrue(scanner.getActiveScans().isEmpty());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("Connected", manager.connectionStatus());

        // A name never seen scans until the 60-second limit on the main looper stops it, after
        // which a new scan can start.
        assertTrue(manager.discoverDevice("IDTECH-ELSEWHERE", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(scanner.getActiveScans().isEmpty());
        assertTrue(manager.discoverDevice("IDTECH-ELSEWHERE", null));
    }

    @Test
    public void commandGoesOutInPiecesAndTheResponseComesBackWhole() throws Exception {
        IDeviceConnectionManagement manager = connectedManager();
        byte[] command = command(45);

        // The 61-byte command crosses several writes. BleReader records it only once it is whole,
        // so a single matching entry means no piece was lost or repeated.
        assertTrue(manager.sendCommand(command, 3000));
        assertEquals(1, reader.commands.size());
        assertArrayEquals(command, reader.commands.get(0));
        // The 77-byte answer arrives as 20-byte notifications and read returns it joined.
        assertArrayEquals(BleReader.response(command), manager.read(3000));

        byte[] buffer = new byte[200];
        manager.sendCommand(command, 3000);
        // The buffer overload returns a count, and 200 bytes hold the 77-byte answer.
        int count = manager instanceof VP3300BluetoothManager
                ? ((VP3300BluetoothManager) manager).read(buffer, 3000)
                : ((VP3350BluetoothManager) manager).read(buffer, 3000);
        assertEquals(BleReader.response(command).length, count);
        assertArrayEquals(BleReader.response(command), Arrays.copyOf(buffer, count));
        // With nothing pending, the buffer read times out and returns 0.
        assertEquals(0, manager instanceof VP3300BluetoothManager
                ? ((VP3300BluetoothManager) manager).read(buffer, 100)
                : ((VP3350BluetoothManager) manager).read(buffer, 100));
    }

    @Test
    public void anEmptyNotificationOrAnAnswerDuringTheWriteDoesNotHoldUpSendCommand() throws Exception {
        IDeviceConnectionManagement manager = connectedManager();
        // A zero-length notification before any command must neither block the next send nor stand
        // in for its answer.
        reader.notifyEmpty();
        byte[] command = command(10);
        // Sent from a daemon thread with a 5-second limit, so a hang fails the test instead of
        // stalling it.
        FutureTask<Boolean> send = new FutureTask<>(() -> manager.sendCommand(command, 3000));
        Thread sender = new Thread(send);
        sender.setDaemon(true);
        sender.start();
        assertTrue(send.get(5, TimeUnit.SECONDS));
        assertArrayEquals(BleReader.response(command), manager.read(3000));

        // The answer now arrives before the write callback, and sendCommand must still return well
        // inside its 3000 ms timeout.
        reader.answerAtOnce = true;
        long start = System.currentTimeMillis();
        assertTrue(manager.sendCommand(command(45), 3000));
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void bytesBeyondAWholeFrameStartTheNextFrame() throws Exception {
        IDeviceConnectionManagement manager = connectedManager();
        byte[] command = command(10);
        byte[] next = StringUtils.grsiP2Command((byte) 0x02, (byte) 0x00, "ANOTHER FRAME".getBytes());
        // The reader appends a second frame after the response in the same notification stream.
        reader.extraFrame = next;

        manager.sendCommand(command, 3000);
        // Waits for the answer thread so all bytes are in before read.
        reader.awaitSent();
        byte[] response = BleReader.response(command);
        byte[] expected = Arrays.copyOf(response, response.length + next.length);
        System.arraycopy(next, 0, expected, response.length, next.length);
        // read returns the response and the following frame together.
        assertArrayEquals(expected, manager.read(1000));
    }

    @Test
    public void silentReaderGivesAnEmptyReadAndCancelSendsTheAbortFrame() {
        IDeviceConnectionManagement manager = connectedManager();
        // Unanswered, sendCommand still succeeds and read gives an empty array after its 200 ms.
        reader.answering = false;
        assertTrue(manager.sendCommand(command(30), 200));
        assertEquals(0, manager.read(200).length);

        reader.answering = true;
        // After setCancelFlag(true), the reader's second command is the abort frame, read returns
        // its answer and the flag is false again.
        manager.setCancelFlag(true);
        byte[] abort = StringUtils.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0]);
        assertArrayEquals(BleReader.response(abort), manager.read(3000));
        assertArrayEquals(abort, reader.commands.get(1));
        assertFalse(manager.getCancelFlag());
    }

    @Test
    public void pairingRequestSetsThePinOnlyForTheReaderAndWithConnectPermission() {
        adapter.setBondedDevices(Set.of(device));
        manager().discoverDevice(name, device.getAddress());
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertNull(shadowOf(device).getPin());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:1C:97:19:33:51");
        // A device other than the manager's GATT device is ignored.
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        assertNull(shadowOf(other).getPin());
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertArrayEquals("123456".getBytes(), shadowOf(device).getPin());
    }

    private void bondState(BluetoothDevice bonded, int state) {
        // Builds the bond-state broadcast that BluetoothStateReceiver handles.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    @Test
    public void bondStateChangesOfTheReaderConnectAndDisconnect() {
        IDeviceConnectionManagement manager = connectedManager();
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:1C:97:19:33:51");
        // Bond events for another device neither open a GATT nor drop the link.
        bondState(other, BluetoothDevice.BOND_BONDED);
        bondState(other, BluetoothDevice.BOND_NONE);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertTrue(manager.isConnected());

        // The reader becoming bonded reconnects it, which adds a second GATT.
        bondState(device, BluetoothDevice.BOND_BONDED);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(manager.isConnected());

        // Losing the bond marks the manager disconnected and closes the current GATT.
        bondState(device, BluetoothDevice.BOND_NONE);
        assertEquals("Disconnected", manager.connectionStatus());
        assertTrue(shadowOf(latestGatt()).isClosed());
    }

    @Test
    public void adapterTurningOffDisconnects() {
        // The shadow still connects with the adapter off, and isInterfaceEnabled reports the
        // adapter state.
        adapter.setEnabled(false);
        IDeviceConnectionManagement manager = connectedManager();
        assertFalse(manager.isInterfaceEnabled());

        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("Disconnected", manager.connectionStatus());
        assertTrue(shadowOf(latestGatt()).isClosed());
        // With the adapter off and BLE scanning not always available, no scan can start.
        adapter.setBleScanAlwaysAvailable(false);
        assertFalse(manager.discoverDevice("IDTECH-ELSEWHERE", null));
    }

    @Test
    public void disconnectClosesTheGatt() {
        IDeviceConnectionManagement manager = connectedManager();
        assertTrue(manager.isInterfaceEnabled());
        manager.disconnect();
        assertTrue(shadowOf(latestGatt()).isClosed());
        assertFalse(manager.isConnected());
        // Sending fails after disconnect.
        assertFalse(manager.sendCommand(command(10), 100));
    }

    @Test
    public void keepAliveXml() {
        IDeviceConnectionManagement manager = manager();
        String request = manager.getConnectionRequest(name);
        assertEquals("BluetoothDeviceKeepalive", StringUtils.getXMLValue("TranCode", request));
        assertEquals(name, StringUtils.getXMLValue("BluetoothDeviceName", request));

        // An error reply such as "Error: timeout" gives CmdStatus Error and a failure text naming
        // the device; "OK" gives Success.
        String failed = manager.getConnectionResponse("Error: timeout", name);
        assertEquals("Error", StringUtils.getXMLValue("CmdStatus", failed));
        assertEquals("COULD NOT CONNECT TO DEVICE - " + name, StringUtils.getXMLValue("TextResponse", failed));
        String connected = manager.getConnectionResponse("OK", name);
        assertEquals("Success", StringUtils.getXMLValue("CmdStatus", connected));
        assertEquals("CONNECTED TO DEVICE - " + name, StringUtils.getXMLValue("TextResponse", connected));
    }
}
