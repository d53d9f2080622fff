/*
 * Manages one Bluetooth LE link to a card reader and exchanges framed byte commands and responses
 * over a single GATT service. discoverDevice either connects to a bonded device with the requested
 * name or starts a name-filtered scan whose first result triggers connectDevice;
 * GattClientCallback then discovers the service, enables notifications and marks the link
 * connected. sendCommand splits a command into 20-byte characteristic writes and waits on the
 * shared lock. Incoming notifications flow through handleCharacteristicValue into addReceivedData,
 * which reassembles chunks into whole frames in completedResponses and wakes any waiter. The read
 * methods then drain completedResponses under the same lock, and setConnectionStatus records
 * status text and notifies the registered ChangeListener.
 */
package com.torvizo.device_connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.torvizo.device_connection.IDeviceConnectionManagement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

public class VP3300BluetoothManager implements IDeviceConnectionManagement {
    /**
     * Lazily filled by getInstance; the constructor is still public, so other instances can exist
     * alongside it.
     */
    private static VP3300BluetoothManager instance = null;

    private static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("00002A80-0000-1000-8000-00805F9B34FB");
    /**
     * Holds the same UUID as RX_CHARACTERISTIC_UUID, so onServicesDiscovered resolves both fields
     * to one characteristic that is both written to and notifies.
     */
    private static final UUID TX_CHARACTERISTIC_UUID =  UUID.fromString("00002A80-0000-1000-8000-00805F9B34FB");
    private static final UUID SERVICE_UUID =UUID.fromString("00001820-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private BtleScanCallback scanCallback = new BtleScanCallback();
    /**
     * Raw maps filled by discoverDevice with matching bonded devices, keyed by address and by the
     * requested name; each discovery replaces them with fresh maps.
     */
    private HashMap devicesByAddress;
    private HashMap devicesByName;
    private boolean scanning;
    /**
     * Runs on the main looper and is used only to post the 60-second scan timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Initial size of the scratch buffer in read(long); that method allocates a larger one when
     * the queued responses need more room.
     */
    public static int MAXBUFFERSIZE = 20000;
    private final Context context;
    BluetoothGatt gatt;
    private final GattClientCallback gattCallback = new GattClientCallback();
    /**
     * Guards pendingChunks, completedResponses and assembledData, and is the monitor that
     * sendCommand and the read methods wait on and addReceivedData notifies.
     */
    private final Object lock = new Object();
    private String statusText = "Disconnected";
    private ChangeListener listener;
    /**
     * Set while handleCharacteristicValue is processing a chunk; sendCommand polls it so it does
     * not clear the buffers halfway through an incoming chunk.
     */
    private boolean receiving = false;


    protected final BroadcastReceiver mBluetoothReceiver = new BluetoothStateReceiver(this);

    /**
     * When set, the next wait cycle in either read method clears it and writes an abort command to
     * the device before continuing to wait.
     */
    public boolean cancelFlag = false;
    public boolean characteristicChanged = false;
    byte[] assembledData; // assembledData = all the chunks of data appended together into 1 final array (buffer)
    /**
     * Notification payloads of the frame currently being reassembled, in arrival order.
     */
    private final ArrayList<byte[]> pendingChunks = new ArrayList<>();

    /**
     * Whole frames waiting to be handed out by a read call.
     */
    private final ArrayList<byte[]> completedResponses = new ArrayList<>();
    /**
     * Set when a whole frame has been queued, or by listenForBLEDataOnThread after a quiet second;
     * waiters break out of their loop when they see it.
     */
    private boolean responseReceived = false;

    private BluetoothGattCharacteristic rxCharacteristic; // written to
    private BluetoothGattCharacteristic txCharacteristic; // notifications

    @Override
    public void disconnect() {
        // A call with no open GATT client does nothing and leaves the status unchanged.
        if (this.gatt != null) {
            this.gatt.disconnect();
            this.gatt.close();
            this.gatt = null;
            setConnectionStatus(LinkState.DISCONNECTED);
        }
    }

    @Override
    public boolean discoverDevice(String name, String macaddress) {
        // Only one discovery may run at a time; a second call during a scan returns false without
        // touching the current state.
        if (this.scanning) {
            return false;
        }

        // Clear the state for a new discovery.
        this.devicesByAddress = new HashMap();
        this.devicesByName = new HashMap();
        //scan the list of already paired devices.
        Set<BluetoothDevice> pairedDevices = this.bluetoothAdapter.getBondedDevices();
        // Matching is on the exact device name; the first bonded device with that name is
        // connected and no scan is started.
        for (BluetoothDevice device : pairedDevices) {
            if (name.equals(device.getName())) {
                this.devicesByAddress.put(device.getAddress(), device);
                this.devicesByName.put(name, device);
                connectDevice(device);
                try {
                    // isConnected is read by reflection right after the GATT connection is
                    // requested; if the lookup or call throws, the result is false.
                    Method method = device.getClass().getMethod("isConnected");
                    return (boolean) method.invoke(device);
                } catch (Exception e) {}
                return false;
            }
        }

        List filters = new ArrayList();
        // The builder keeps the last setScanMode value, so the scan runs in low-latency mode.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        // The scanner is null when the adapter cannot scan, in which case discovery fails before
        // anything is started.
        if (this.leScanner == null) {
            return false;
        }
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(name).build();
        filters.add(scanFilter);

        if (this.scanCallback == null) {
            this.scanCallback = new BtleScanCallback();
        }
        // A true return from here means only that the scan was started; the connection follows
        // later through BtleScanCallback.
        this.leScanner.startScan(filters, settings, this.scanCallback);
        this.scanning = true;
        // Removing all pending callbacks first means a stop timer left from an earlier scan cannot
        // end this one early.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopScan, 60000);
        return true;
    }
    @Override
    public boolean discoverUSBDevice(int vendorId, int productId) {
        // - not implemented.
        return false;
    }

    protected void stopScan() {
        // The scanner is stopped only when a scan is running and the adapter is still enabled.
        if (this.scanning && this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled() && this.leScanner != null) {
            this.leScanner.stopScan(this.scanCallback);
            this.scanComplete();
        }

        // Runs unconditionally, so the next discoverDevice builds a new callback object and sees
        // scanning as false.
        this.scanCallback = null;
        this.scanning = false;
    }

    protected void scanComplete() {
        if (this.devicesByAddress.isEmpty()) {
            return;
        }

        // The found devices are not used any further.
        for (Iterator it = this.devicesByAddress.keySet().iterator(); it.hasNext(); ) {
            String address = (String) it.next();
        }

    }

    protected void connectDevice(BluetoothDevice device) {
        // Any existing client is closed first so at most one GATT connection is held.
        if (this.gatt != null) {
            this.gatt.disconnect();
            this.gatt.close();
            this.gatt = null;
        }
        // autoConnect is true, so the platform may complete the connection later;
        // onConnectionStateChange starts service discovery again once the link is up.
        this.gatt = device.connectGatt(context, true, gattCallback);
        this.gatt.discoverServices();
    }

    @Override
    public boolean sendCommand(byte[] command, int timeOutMs) {
        // Depends on the status text, so commands are refused until onServicesDiscovered has
        // marked the link connected.
        if (!isConnected()) return false;
        // wait until incoming data has been processed
       while (receiving) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Responses left over from an earlier exchange are dropped so that the read after this
        // command sees only its own reply.
        synchronized (lock) {
            pendingChunks.clear();
            completedResponses.clear();
            assembledData = null;
        }
        cancelFlag = false;
        responseReceived = false;
        // Fails without waiting if any 20-byte block cannot be written.
        if (!writeRXCharacteristic_try3times(command)) return false;
        if (lock != null) {
            synchronized (lock) {
                long cycleTime = 20;
                // Rounds the timeout up to whole 20 ms cycles: 1000 ms gives 50 cycles, 1010 ms
                // gives 51, and 0 ms gives 0, raised to 1 below.
                long timeOut = timeOutMs / cycleTime + (timeOutMs % cycleTime == 0 ? 0 : 1);
                if (timeOut < 1L) {
                    timeOut = 1L;
                }
                for (int i = 0; i < timeOut; i++) {
                    try {
                        // wait releases the lock, letting addReceivedData queue a frame and notify
                        // from the callback thread.
                        lock.wait(cycleTime); // Wait for the end of completedResponses signal or timeout
                        if (responseReceived) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }

        // True is returned whether or not a reply arrived in time; the reply, if any, stays in
        // completedResponses for a read call, and responseReceived stays set for it.
        return true;
    }

    // writes the data to the write characteristic in blocks of 20 bytes
    protected boolean writeRXCharacteristic_try3times(byte[] value) {
        // Check to see if there is anything to send
        if (value == null) {
            return false;
        }
        // Get the send characteristic from the service.  get the characteristic and verify that it is valid
        if (gatt == null) {
            return false;
        }

        try {
            if (rxCharacteristic == null) {
                return false;
            }
            int blocksize = 20;
            int valueLength = value.length;

            // Ceiling division by the block size: a 45-byte command gives 2 + 1 = 3 blocks of 20,
            // 20 and 5 bytes; an empty array gives 0 blocks, so nothing is written and the method
            // returns true.
            int numberOfBlocksToSend = (valueLength / blocksize) + ((valueLength % blocksize) > 0 ? 1 : 0);
            if (numberOfBlocksToSend == 0 && valueLength == blocksize) {
                numberOfBlocksToSend = 1;
            }
            for(int blockCount = 0; blockCount < numberOfBlocksToSend; blockCount++) {
                byte[] thisPart;

                // Full blocks are copied while another byte remains beyond this block; the last
                // block takes whatever is left, so a 40-byte value ends with a full 20-byte block
                // from the else branch.
                if ((blockCount * blocksize + blocksize) < valueLength) {
                    thisPart = new byte[blocksize];
                    System.arraycopy(value, blockCount * blocksize, thisPart, 0, blocksize);
                } else {
                    thisPart = new byte[valueLength - (blockCount * blocksize)];
                    System.arraycopy(value, blockCount * blocksize, thisPart, 0, valueLength - (blockCount * blocksize));
                }

                rxCharacteristic.setValue(thisPart);
                while (true) {// try sending it up to 3 times
                    boolean wc_return = false;
                    int num_rcmds = 3;
                    // Each block gets up to three writeCharacteristic attempts, 150 ms apart; if
                    // all three fail the whole send fails and any remaining blocks are not sent.
                    for (int i = 0; i < num_rcmds; i++) {
                        wc_return = gatt.writeCharacteristic(rxCharacteristic);
                        if (wc_return) {
                            break;
                        } else {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (wc_return)
                    { // if it was successfully written, then break out of the while loop
                        try {
                            // Pauses 50 ms after each accepted block before the next setValue and
                            // write.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger("Bluetooth Manager").warning("Write failed " + e);
            return false;
        }
        return true;
    }

    @Override
    public byte[] read(long timeOutMs) {
        if (lock != null) {
            // Starts with a MAXBUFFERSIZE scratch buffer, grown below when the queued frames
            // together are larger.
            byte[] bytes = new byte[MAXBUFFERSIZE];
            synchronized (lock) {
                try {
                    long cycleTime = 20L;

                    // Same rounding as in sendCommand: the wait is split into whole 20 ms cycles,
                    // with a minimum of one.
                    long timeOut = timeOutMs / cycleTime + (timeOutMs % cycleTime == 0L ? 0L : 1L);
                    if (timeOut < 1L) {
                        timeOut = 1L;
                    }
                    for (int i = 0; i < timeOut; i++) {
                        if (cancelFlag) {
                            cancelFlag = false;
                            // The abort command is built from fixed arguments and written between
                            // wait cycles while the lock is held.
                            byte[] abortCommand = BluetoothUtils.grsiP2Command((byte)5, (byte)1, new byte[0]);
                            writeRXCharacteristic_try3times(abortCommand);
                        }
                        lock.wait(cycleTime); // Wait for the end of read signal or timeout

                        if (responseReceived) {
                            // The flag is consumed here so the next read waits for a new frame or
                            // signal.
                            responseReceived = false;
                            break;
                        }
                    }

                    int totalSize = 0;
                    // All queued frames are joined in arrival order; with frames of 21 and 30
                    // bytes the result is one 51-byte array.
                    if (completedResponses.size() > 0) {
                        long requiredSize = 0L;
                        for (int i = 0; i < completedResponses.size(); i++) {
                            requiredSize += completedResponses.get(i).length;
                        }
                        if (requiredSize > bytes.length) {
                            bytes = new byte[(int) requiredSize];
                        }
                        for (int i = 0; i < completedResponses.size(); i++) {
                            System.arraycopy(completedResponses.get(i), 0, bytes, totalSize, completedResponses.get(i).length);
                            totalSize += completedResponses.get(i).length;
                        }
                        completedResponses.clear();
                        // Also drops any partially assembled frame, so chunks of a frame still
                        // arriving are discarded.
                        pendingChunks.clear();

                        byte[] btArry = new byte[totalSize];
                        System.arraycopy(bytes, 0, btArry, 0, totalSize);
                        return btArry;
                    } else {
                        // An empty array means no whole frame arrived in time, the read was
                        // interrupted, or nothing was queued.
                        return "".getBytes();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return "".getBytes();
                }
            }
        }
        return "".getBytes();
    }
    /**
     * Waits like read(long) but copies into the caller's buffer and returns the byte count,
     * leaving pendingChunks untouched.
     */
    public int read(byte[] readBuffer, long timeOutMs) {
        if (lock != null) {
            synchronized (lock) {
                try {
                    long cycleTime = 20;
                    long timeOut = timeOutMs / cycleTime + (timeOutMs % cycleTime == 0L ? 0L : 1L);
                    if (timeOut < 1L) {
                        timeOut = 1L;
                    }
                    for (int i = 0; i < timeOut; i++) {
                        if (cancelFlag) {
                            cancelFlag = false;
                            byte[] abortCommand = BluetoothUtils.grsiP2Command((byte)5, (byte)1, new byte[0]);
                            writeRXCharacteristic_try3times(abortCommand);
                        }
                        lock.wait(cycleTime); // Wait for the end of read signal or timeout

                        if (responseReceived) {
                            responseReceived = false;
                            break;
                        }
                    }

                    int totalSize = 0;
                    if (completedResponses.size() > 0) {
                        for (int i = 0; i < completedResponses.size(); i++) {
                            // Copies only what still fits: with a 25-byte buffer and frames of 21
                            // and 30 bytes, 21 bytes then 4 bytes are copied and 25 is returned.
                            int length = Math.min(completedResponses.get(i).length, readBuffer.length - totalSize);
                            if (length <= 0) {
                                break;
                            }
                            System.arraycopy(completedResponses.get(i), 0, readBuffer, totalSize, length);
                            totalSize += length;
                        }
                        // All queued frames are cleared even when only part of them fit in the
                        // buffer.
                        completedResponses.clear();
                        return totalSize;
                    } else {
                        return 0;
                    }
                } catch (InterruptedException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
    //Add Data Chunk to re-assemble a Response
    protected boolean addReceivedData(byte[] data) {
        // Always returns true; callers learn of a finished frame only through responseReceived and
        // notifyAll.
        if (lock != null) {
            if (data == null || pendingChunks == null) {
                return true;
            }
            synchronized (lock) {
                pendingChunks.add(data);

                int dataSize = pendingChunks.size();
                int chunksSize = 0;

                for (int i = 0; i < dataSize; i++) {
                    chunksSize += pendingChunks.get(i).length;
                }
                // The frame is rebuilt from every pending chunk on each call, so assembledData
                // always holds all bytes received so far for the current frame.
                assembledData = new byte[chunksSize];
                int totalAddSize = 0;
                for (int i = 0; i < dataSize; i++) {
                    System.arraycopy(pendingChunks.get(i), 0, assembledData, totalAddSize, pendingChunks.get(i).length);
                    totalAddSize += pendingChunks.get(i).length;
                }
                // At least 14 bytes are needed before the length field can be read, and a frame
                // must begin with the byte 86; if the first byte differs, the pending chunks are
                // discarded.
                if (totalAddSize < 14 || assembledData[0] != 86){
                    characteristicChanged = false;
                    if (assembledData[0] != 86) pendingChunks.clear(); // not the start of a frame
                    return true;
                }
                // big-endian payload length at bytes 12-13
                int responseDataLength = ((assembledData[12] & 0xff) << 8) | (assembledData[13] & 0xff);
                // Total frame size is the payload length plus 16 bytes of surrounding fields:
                // bytes 12-13 of 0x00 0x05 give 5 + 16 = 21 bytes.
                int responseRefLength = responseDataLength + 16;
                if (totalAddSize >= responseRefLength) {
                    if (totalAddSize == responseRefLength) {
                        // The assembled array itself is queued, and pendingChunks is cleared so
                        // the next chunk starts a new frame.
                        completedResponses.add(assembledData);
                        pendingChunks.clear();
                        responseReceived = true;
                        lock.notifyAll();
                    } else {
                        // When more bytes arrived than the frame needs, the first frame is split
                        // off and the rest is kept as a single pending chunk; only one frame is
                        // taken per call, even if the remainder already holds another whole frame.
                        byte[] temp = new byte[responseRefLength];
                        int i = 0;
                        System.arraycopy(assembledData, i, temp, 0, responseRefLength);
                        completedResponses.add(temp);
                        i += responseRefLength;
                        int bytesNotProcessed = totalAddSize - responseRefLength;
                        byte[] remainder = new byte[bytesNotProcessed];
                        System.arraycopy(assembledData, i, remainder, 0, bytesNotProcessed);
                        pendingChunks.clear();
                        pendingChunks.add(remainder);
                        responseReceived = true;
                        lock.notifyAll();
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        // Compares against a literal, so the result follows whatever display name
        // setConnectionStatus last stored.
        return statusText.equals("Connected");
    }

    @Override
    public String connectionStatus() {
        return this.statusText;
    }

    public ChangeListener getListener() {
        return listener;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public boolean isCancelFlag() {
        return cancelFlag;
    }
    @Override
    public void setCancelFlag(boolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }
    @Override
    public boolean getCancelFlag() {
        return cancelFlag;
    }

    @Override
    public String getConnectionRequest(String deviceName) {
        // Builds a fixed XML keepalive request with constant admin fields, inserting the device
        // name as given.
        String result = "";

        //Bluetooth Connection
        result = result.concat("<?xml version=\"1.0\"?>\n<TStream>\n\t<Admin>\n");
        result = result.concat("<HostOrIP>Validation</HostOrIP><IpPort>9000</IpPort><MerchantID>Validation</MerchantID><UserTrace>Validation</UserTrace><POSPackageID>Validation</POSPackageID><ComPort>1</ComPort><SequenceNo>0010010010</SequenceNo><DisplayTextHandle>00190510</DisplayTextHandle>");
        result = result.concat("\t\t<TranCode>BluetoothDeviceKeepalive</TranCode>\n\t\t<SecureDevice>EMV_VP3300_TORVIZO</SecureDevice>\n\t\t<BluetoothDeviceName>" + deviceName + "</BluetoothDeviceName>\n");
        result = result.concat("\t</Admin>\n</TStream>");
        return result;
    }
    @Override
    public String getConnectionResponse(String dsiEMVResponse, String deviceName) {
        return getConnectionResponses(dsiEMVResponse, deviceName);
    }

    @Override
    public boolean isInterfaceEnabled() {
        if (this.bluetoothAdapter != null){
            return this.bluetoothAdapter.isEnabled();
        }
        return false;
    }

    public static VP3300BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new VP3300BluetoothManager(context);
        }
        return instance;
    }

    public VP3300BluetoothManager(Context context) {
        this.context = context;
        // The adapter is taken from the system Bluetooth service and can be null;
        // isInterfaceEnabled and the constructor both check for that.
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btManager.getAdapter();

        PackageManager pkgMgr = context.getPackageManager();
        boolean hasBLE = pkgMgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Register for system Bluetooth events
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The check runs once here, so adapter state changes are listened for only if Bluetooth LE
        // was unavailable or off when this object was built.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !hasBLE) {
            // Bluetooth LE is not ready: also listen for adapter state changes
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        // The receiver is registered on the given context for the lifetime of this object; nothing
        // shown here unregisters it.
        context.registerReceiver(mBluetoothReceiver, filter);
    }

    public void setConnectionStatus(LinkState newState) {
        // A DISCONNECTED state is always recorded and reported, even with no GATT client.
        if (newState == LinkState.DISCONNECTED) {
            statusText = newState.displayName;
            if (listener != null) {
                listener.onChange();
            }
            return;
        }

        // Any other state is ignored while no GATT client exists, so a late callback after
        // teardown cannot mark the link connected.
        if (gatt == null) {
            return;
        }

        statusText = newState.displayName;
        if (listener != null) {
            listener.onChange();
        }
    }

    public class BtleScanCallback extends ScanCallback {
        protected BtleScanCallback() {
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The first matching result ends the scan and connects; because the scan filters on
            // the requested name, the first device heard with that name wins.
            VP3300BluetoothManager.this.stopScan();
            VP3300BluetoothManager.this.connectDevice(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Logger.getLogger("Bluetooth Manager").warning(results.toString());
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.getLogger("Bluetooth Manager").warning("Scan Failed " + errorCode );
        }

    }

    public class GattClientCallback extends BluetoothGattCallback {
        protected GattClientCallback() {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // GATT_FAILURE tears the client down, while other non-success codes only mark the link
            // disconnected and keep the client object.
            if (status == BluetoothGatt.GATT_FAILURE) {
                this.disconnectGattServer();
                return;
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                VP3300BluetoothManager.this.setConnectionStatus(LinkState.DISCONNECTED);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Stores the client the callback reports before starting service discovery on it.
                VP3300BluetoothManager.this.gatt = gatt;
                VP3300BluetoothManager.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                this.disconnectGattServer();
                // disconnectGattServer has already reported DISCONNECTED, so the listener is
                // notified twice on this path.
                VP3300BluetoothManager.this.setConnectionStatus(LinkState.DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Discovery failures, a missing service or a missing descriptor all return without
            // changing status, so the link is not reported connected.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            BluetoothGattService RxService = gatt.getService(SERVICE_UUID);
            if (RxService == null) {
                return;
            }
            rxCharacteristic = RxService.getCharacteristic(RX_CHARACTERISTIC_UUID);
            txCharacteristic = RxService.getCharacteristic(TX_CHARACTERISTIC_UUID);
            // Notifications on the characteristic must be enabled locally here and on the device
            // through the descriptor write below.
            gatt.setCharacteristicNotification(txCharacteristic, true);

            // Finalize the turning on the notifications for the txCharacteristic via the Client Characteristic Configuration descriptor
            BluetoothGattDescriptor config = txCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (config == null) {
                return;
            }

            config.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
            boolean result = gatt.writeDescriptor( config );
            // CONNECTED is set as soon as the descriptor write is accepted for sending, not when
            // onDescriptorWrite confirms it.
            if (result) {   //result was true from notifications enabled setting above BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                setConnectionStatus(LinkState.CONNECTED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this.handleCharacteristicValue(characteristic);
            } else {
                // A failed characteristic read is treated as a lost link.
                VP3300BluetoothManager.this.setConnectionStatus(LinkState.DISCONNECTED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            this.handleCharacteristicValue(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        private void handleCharacteristicValue(BluetoothGattCharacteristic characteristic) {
            // Synchronizes on this callback object, not on lock, so chunks are handled one at a
            // time while sendCommand and reads can still take lock.
            synchronized (this) {
                byte[] rawValue = characteristic.getValue();
                if(rawValue == null) {
                    return;
                }
                else if(rawValue.length == 0) {
                    return;
                }
                receiving = true;
                // Tells listenForBLEDataOnThread that data is still arriving, so it stops its
                // quiet-period wait.
                characteristicChanged = true;
                try {
                        Thread.sleep(50);
                    // brief pause before assembling the data
                } catch (InterruptedException e) {
                    // continue
                }
                // addReceivedData takes lock itself, so the frame is queued and waiters are
                // notified inside that monitor.
                addReceivedData(rawValue);

                receiving = false;
            }
        }

        public void disconnectGattServer() {
            // The status is reported before the client is closed, so listeners see DISCONNECTED
            // even if closing fails.
            VP3300BluetoothManager.this.setConnectionStatus(LinkState.DISCONNECTED);
            if (VP3300BluetoothManager.this.gatt != null) {
                VP3300BluetoothManager.this.gatt.disconnect();
                VP3300BluetoothManager.this.gatt.close();
                VP3300BluetoothManager.this.gatt = null;
            }
        }

    }
    public class listenForBLEDataOnThread extends Thread {
        protected listenForBLEDataOnThread() {
        }

        @Override
        public void run() {
            // Polls every 30 ms for about one second; if any chunk arrives in that time it clears
            // the flag and exits without signalling.
            long startTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - startTime) < 1000) {// about one second timeout
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    // continue
                }
                if(characteristicChanged) {//lets get out of here!
                    characteristicChanged = false;
                    return;
                }
            }

            // After a quiet second it sets responseReceived and notifies, so a waiting read stops
            // early and returns whatever frames are queued, possibly none.
            if (lock != null) {
                synchronized (lock) {
                    //Data receipt set with addReceivedData
                    responseReceived = true; // handled in read() and read(byte[] inByte, long timeoutInMs)
                    lock.notifyAll();
                }
            }
        }
    }
    public static String getConnectionResponses(String dsiEMVResponse, String deviceName) {
        String result = "";

        // Handle error response
        if(dsiEMVResponse.contains("Error")) {
            result = result.concat("<RStream>\n");
            result = result.concat("<CmdResponse>\n");
            result = result.concat("<ResponseOrigin>Client</ResponseOrigin>\n");
            result = result.concat("<DSIXReturnCode>003406 </DSIXReturnCode>\n");
            result = result.concat("<CmdStatus>Error</CmdStatus>\n");
            // String.valueOf turns a null device name into the text null instead of throwing.
            result = result.concat("<TextResponse>COULD NOT CONNECT TO DEVICE - ").concat(String.valueOf(deviceName));
        } else { // ==============> SUCCESS <===========================

            result = result.concat("<RStream>\n");
            result = result.concat("<CmdResponse>\n");
            result = result.concat("<ResponseOrigin>Client</ResponseOrigin>\n");
            result = result.concat("<DSIXReturnCode>000000</DSIXReturnCode>\n");
            result = result.concat("<CmdStatus>Success</CmdStatus>\n");
            result = result.concat("<TextResponse>CONNECTED TO DEVICE - ").concat(String.valueOf(deviceName));
        }
        //finish XML
        result = result.concat("</TextResponse>\n");
        result = result.concat("</CmdResponse>\n");
        result = result.concat("</RStream>");
        return result;
    }

    /**
     * Called by setConnectionStatus after each status change it records, with no arguments; the
     * listener reads the new state through connectionStatus or isConnected.
     */
    public interface ChangeListener {
        void onChange();
    }

}
