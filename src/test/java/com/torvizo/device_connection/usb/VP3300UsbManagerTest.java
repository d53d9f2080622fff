/*
 * Tests the USB VP3300 manager on Robolectric, with ReaderUsbDeviceConnection standing in for the
 * connection so every transfer reaches a scripted reader. setUp clears the fake's static state and
 * the manager's static HAS_PERMISSION, which would otherwise carry over between tests, then builds
 * a reader device and the manager. Tests register the device with ShadowUsbManager, with or
 * without permission, before discovery. Permission prompts are answered by broadcasting the
 * permission intent and idling the main looper, and tests that wait for that answer run discovery
 * on a worker thread while the test thread replies.
 */
package com.torvizo.device_connection.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.torvizo.device_connection.DeviceConnectionManagementFactory;
import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import usbpermission.PermissionState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderUsbDeviceConnection.class)
public class VP3300UsbManagerTest {
    private static final int VENDOR = 2765;
    private static final int PRODUCT = 13616;

    private Application app;
    private ShadowUsbManager usb;
    private UsbDevice reader;
    private IDeviceConnectionManagement manager;

    @Before
    public void setUp() {
        ReaderUsbDeviceConnection.reset();
        VP3300UsbManager.HAS_PERMISSION = PermissionState.NOT_SET;
        app = RuntimeEnvironment.getApplication();
        usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        // Interface 0 is a decoy with one bulk IN endpoint; interface 1 is class 3 (HID) with
        // interrupt IN 0x81 and OUT 0x01, the pair the manager must pick, as the claimed id check
        // confirms.
        UsbInterface control = new UsbInterface(0, 0, "control", 0, 0, 0);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbInterface hid = new UsbInterface(1, 0, "hid", 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, hid});
        reader = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR, PRODUCT, 0, 0, 0, "ID TECH", "VP3300", "1.00",
                new UsbConfiguration[] {configuration}, "VP1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "VP1";
                    }
                });
        manager = new DeviceConnectionManagementFactory().getUsbManagement(PRODUCT, VENDOR, app);
    }

    /**
     * Polls for up to 5 s until the manager reports WAITING_FOR_USER, so the caller answers only
     * once discovery is blocked on the prompt; the returned task yields discovery's result.
     */
    private FutureTask<Boolean> discoverOffTheMainThread() throws InterruptedException {
        FutureTask<Boolean> discovery = new FutureTask<>(() -> manager.discoverUSBDevice(PRODUCT, VENDOR));
        new Thread(discovery).start();
        long deadline = System.currentTimeMillis() + 5000;
        while (VP3300UsbManager.HAS_PERMISSION != PermissionState.WAITING_FOR_USER && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(PermissionState.WAITING_FOR_USER, VP3300UsbManager.HAS_PERMISSION);
        return discovery;
    }

    private void attachPermittedReader() {
        usb.addOrUpdateUsbDevice(reader, true);
        manager.discoverUSBDevice(PRODUCT, VENDOR);
    }

    private void answerPermission(boolean granted) {
        // setPackage limits delivery to this app; the broadcast is delivered on the main looper,
        // so it reaches the manager only once the looper is idled.
        app.sendBroadcast(new Intent("com.torvizo.device_connection.usb.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Data bytes follow i*7, so reports stitched in the wrong order or at the wrong offset produce
     * a different command; the frame is 16 bytes longer than the data.
     */
    private static byte[] command(int dataLength) {
        byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) (i * 7);
        }
        return StringUtils.grsiP2Command((byte) 0x60, (byte) 0x01, data);
    }

    @Test
    public void permittedReaderIsClaimedAndConnected() {
        assertEquals("Disconnected", manager.connectionStatus());
        assertFalse(manager.sendCommand(command(4), 1000));
        usb.addOrUpdateUsbDevice(reader, true);

        assertTrue(manager.discoverDevice(String.valueOf(PRODUCT), String.valueOf(VENDOR)));
        // The manager claims the HID interface (id 1), not the first one listed.
        assertEquals(1, ReaderUsbDeviceConnection.claimed.getId());
        assertEquals("Connected", manager.connectionStatus());
        assertTrue(manager.isConnected());

        // Removing the device is enough to drop the status to Disconnected, without calling
        // disconnect.
        usb.removeUsbDevice(reader);
        assertEquals("Disconnected", manager.connectionStatus());
    }

    @Test
    public void userGrantingPermissionCompletesDiscovery() throws Exception {
        usb.addOrUpdateUsbDevice(reader, false);
        FutureTask<Boolean> discovery = discoverOffTheMainThread();
        // Discovery is still waiting on the prompt, so nothing is connected yet.
        assertEquals("Disconnected", manager.connectionStatus());

        // Permission is granted in the shadow as well as announced by the broadcast.
        usb.addOrUpdateUsbDevice(reader, true);
        answerPermission(true);
        assertTrue(discovery.get(5, TimeUnit.SECONDS));
        assertEquals(PermissionState.ALLOWED, VP3300UsbManager.HAS_PERMISSION);
        assertEquals("Connected", manager.connectionStatus());
    }

    @Test
    public void userRefusingPermissionFailsDiscovery() throws Exception {
        usb.addOrUpdateUsbDevice(reader, false);
        FutureTask<Boolean> discovery = discoverOffTheMainThread();
        answerPermission(false);
        assertFalse(discovery.get(5, TimeUnit.SECONDS));
        assertEquals(PermissionState.DENIED, VP3300UsbManager.HAS_PERMISSION);
        // A refused prompt leaves no interface claimed.
        assertNull(ReaderUsbDeviceConnection.claimed);
    }

    @Test
    public void discoveryOnTheMainThreadDoesNotWaitForAnAnswerItCannotReceive() {
        usb.addOrUpdateUsbDevice(reader, false);
        // On the main thread the manager returns false at once; waiting there would block the
        // looper that must deliver the answer.
        assertFalse(manager.discoverUSBDevice(PRODUCT, VENDOR));
        usb.addOrUpdateUsbDevice(reader, true);
        answerPermission(true);
        // Once permission is granted, a second call connects.
        assertTrue(manager.discoverUSBDevice(PRODUCT, VENDOR));
    }

    @Test
    public void noReaderAttached() {
        // With no device attached, neither the expected nor another product id is found.
        assertFalse(manager.discoverUSBDevice(PRODUCT, VENDOR));
        assertFalse(manager.discoverUSBDevice(18000, VENDOR));
    }

    @Test
    public void shortCommandGoesAsOneZeroPaddedReport() {
        attachPermittedReader();
        byte[] command = command(10);

        assertTrue(manager.sendCommand(command, 1000));
        assertEquals(1, ReaderUsbDeviceConnection.outReports.size());
        byte[] report = ReaderUsbDeviceConnection.outReports.get(0);
        assertEquals(64, report.length);
        // command(10) is a 26-byte frame: header 26, the frame in bytes 1 to 26, and 37 zero bytes
        // filling out the 64-byte report.
        assertEquals(command.length, report[0]);
        assertArrayEquals(command, Arrays.copyOfRange(report, 1, command.length + 1));
        assertArrayEquals(new byte[64 - 1 - command.length], Arrays.copyOfRange(report, command.length + 1, 64));
        assertArrayEquals(ReaderUsbDeviceConnection.response(command), manager.read(3000));
    }

    @Test
    public void longCommandAndResponseSpanSeveralReports() {
        attachPermittedReader();

        byte[] command = command(150);
        assertTrue(manager.sendCommand(command, 1000));
        // 166 bytes travel as 63 + 63 + 40: two 0xBF reports, then one headed 40.
        assertEquals(3, ReaderUsbDeviceConnection.outReports.size());
        assertEquals((byte) 0xBF, ReaderUsbDeviceConnection.outReports.get(0)[0]);
        assertEquals((byte) 0xBF, ReaderUsbDeviceConnection.outReports.get(1)[0]);
        assertEquals(166 - 126, ReaderUsbDeviceConnection.outReports.get(2)[0]);
        assertArrayEquals(command, ReaderUsbDeviceConnection.commands.get(0));
        byte[] response = manager.read(3000);
        // The 182-byte response arrives in three IN reports (0xBF, 0xBF, 56) and must be
        // reassembled whole.
        assertEquals(182, response.length);
        assertArrayEquals(ReaderUsbDeviceConnection.response(command), response);

        byte[] full = command(110);
        manager.sendCommand(full, 1000);
        // command(110) is 126 bytes, exactly two full reports; index 4 is its second report,
        // headed 0x3F rather than 0xBF because nothing follows.
        assertEquals(0x3F, ReaderUsbDeviceConnection.outReports.get(4)[0]);
        assertArrayEquals(full, ReaderUsbDeviceConnection.commands.get(1));
        assertArrayEquals(ReaderUsbDeviceConnection.response(full), manager.read(3000));
    }

    @Test
    public void failedTransfersAreReported() {
        attachPermittedReader();
        ReaderUsbDeviceConnection.refusing = true;
        // With every OUT transfer refused, both the one-report and the three-report send must
        // report failure.
        assertFalse(manager.sendCommand(command(10), 1000));
        assertFalse(manager.sendCommand(command(150), 1000));
    }

    @Test
    public void silentReaderOrCancelGivesASingleZero() {
        attachPermittedReader();
        ReaderUsbDeviceConnection.answering = false;
        manager.sendCommand(command(4), 1000);
        // No response is queued, so read waits out 500 ms and returns a single zero byte.
        assertArrayEquals(new byte[] {0}, manager.read(500));

        ReaderUsbDeviceConnection.answering = true;
        manager.sendCommand(command(4), 1000);
        // This time a response is queued, yet with the cancel flag set read still returns the
        // single zero.
        manager.setCancelFlag(true);
        assertArrayEquals(new byte[] {0}, manager.read(3000));
    }

    @Test
    public void disconnectReleasesAndCloses() {
        attachPermittedReader();
        assertTrue(manager.isInterfaceEnabled());
        manager.disconnect();
        // disconnect must release the claimed interface and close the connection, after which
        // sends fail.
        assertNull(ReaderUsbDeviceConnection.claimed);
        assertTrue(ReaderUsbDeviceConnection.closed);
        assertFalse(manager.sendCommand(command(4), 1000));
    }
}
