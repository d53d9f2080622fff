/*
 * Manages one BLE link to a device found by name, sends commands to it in 20-byte writes and
 * reassembles its notification fragments into frames for callers that block waiting.
 * discoverDevice either connects straight to a bonded device with that name or starts a filtered
 * scan whose callback connects. enableNotifications then picks up the service's write and notify
 * characteristics and marks the link connected. sendCommand clears the receive buffers, writes
 * through sendFrames and waits on lock. addDataToBuffer, fed each incoming fragment, completes
 * frames and wakes the waiters, and read collects the completed frames. The lock object guards the
 * fragment lists, the assembled buffer and the response flag shared between these threads.
 */
package com.torvizo.device_connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.torvizo.device_connection.IDeviceConnectionManagement;
import com.torvizo.device_connection.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Used as a single shared instance obtained through getInstance; the constructor is private.
 */
public class VP3350BluetoothManager implements IDeviceConnectionManagement {

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static VP3350BluetoothManager instance = null;

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Monitor for pendingFragments, completedFrames, assembledBuffer and responseReceived.
     * sendCommand and both read methods wait on it in 20 ms steps, and addDataToBuffer calls
     * notifyAll on it when a frame completes.
     */
    private final Object lock = new Object();
    /**
     * Runs on the main looper and carries the 60-second scan timeout; discoverDevice clears its
     * queue before posting.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BleGattCallback gattCallback = new BleGattCallback(this);
    /**
     * Characteristic and service UUIDs looked up by enableNotifications on the connected GATT.
     */
    private static final UUID writeCharacteristicUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    static final UUID notifyCharacteristicUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    private static final UUID serviceUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    /**
     * Polled by sendCommand, which sleeps in 100 ms steps while it is true.
     */
    boolean busy = false;
    public boolean characteristicChanged = false;
    /**
     * Set through setCancelFlag; a read that sees it true clears it and sends the abort command
     * before waiting on.
     */
    public boolean cancelFlag = false;


    /**
     * Both maps are recreated by each discoverDevice call that is not refused: devicesByName is
     * keyed by the requested name, discoveredDevices by device address.
     */
    private HashMap devicesByName;

    private HashMap discoveredDevices;

    /**
     * True from startScan until stopScan; while it is true, discoverDevice returns false at once.
     */
    private boolean scanning;

    /**
     * The current GATT connection, or null. connectDevice and discoverDevice replace it, and
     * disconnect closes and nulls it. The state receiver compares broadcast devices with its
     * device.
     */
    BluetoothGatt gatt;

    private BluetoothLeScanner scanner;


    /**
     * stopScan sets this to null, and discoverDevice creates a new one before the next scan.
     */
    private ScanResultCallback scanCallback = new ScanResultCallback(this);



    public static int MAXBUFFERSIZE = 20000;
    /**
     * Called by setConnectionStatus after each accepted status change, on whichever thread made
     * the change.
     */
    public interface ChangeListener {
        void onChange();
    }
    private ChangeListener listener;
    /**
     * Holds a ConnectionState display text; isConnected compares it with the text of CONNECTED.
     */
    private String status = "Disconnected";
    /**
     * Both stay null until enableNotifications finds the service; while writeCharacteristic is
     * null, sendFrames returns false.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    // Concatenation of the pending notification fragments
    byte[] assembledBuffer;

    /**
     * Notification fragments of the frame still being received; after a split it holds only the
     * leftover bytes.
     */
    private final ArrayList<byte[]> pendingFragments = new ArrayList<>();
    /**
     * Whole frames waiting to be taken by read.
     */
    private final ArrayList<byte[]> completedFrames = new ArrayList<>();
    /**
     * Set by addDataToBuffer when a frame completes so that a waiting loop can stop early.
     * sendCommand resets it before sending, and read resets it when it sees it.
     */
    private boolean responseReceived = false;


    @Override
    public void disconnect() {
        // With no GATT, nothing happens and the status and listener are left unchanged. Otherwise
        // the connection is disconnected, closed and released, and the status becomes
        // Disconnected.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
            setConnectionStatus(ConnectionState.DISCONNECTED);
        }
    }
    @Override
    public boolean discoverDevice(String name,String mac) {
        // A second discovery is refused while a scan is running, and the maps are left untouched.
        if (scanning) {
            return false;
        }
        else {
            discoveredDevices = new HashMap();
            devicesByName = new HashMap();
        }

        // Bonded devices are checked first by exact name match, so a paired device is connected
        // without scanning; name must not be null here.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (name.equals(device.getName())) {
                Log.d("Bluetooth Manager", "Device found in paired devices");
                discoveredDevices.put(device.getAddress(), device);
                devicesByName.put(name, device);

                // Any previous GATT is closed so that only one connection is held at a time.
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }

                // autoConnect is true, and discoverServices is requested straight after
                // connectGatt.
                gatt = device.connectGatt(context, true, gattCallback);
                gatt.discoverServices();

                try {
                    // The result comes from calling the device's isConnected method by reflection.
                    // If that lookup or call throws, false is returned, though the GATT connection
                    // attempt has already been started.
                    return (Boolean)device.getClass().getMethod("isConnected").invoke(device);
                } catch (Exception e) {
                    Log.e("Bluetooth Manager", "Error: " + e.getMessage());
                    return false;
                }
            }
        }

        // With no bonded match, the code falls back to a BLE scan filtered on the same name. It
        // returns false only when the adapter has no scanner.
        var filters = new ArrayList<ScanFilter>();
        var settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        this.scanner = this.adapter.getBluetoothLeScanner();
        if (this.scanner == null) {
            return false;
        }
        filters.add(new ScanFilter.Builder().setDeviceName(name).build());
        // stopScan nulls the callback, so every scan after the first needs a fresh one.
        if (this.scanCallback == null) {
            this.scanCallback = new ScanResultCallback(this);
        }

        this.scanner.startScan(filters, settings, this.scanCallback);
        this.scanning = true;
        // Removing all pending messages before posting leaves only this scan's 60000 ms timeout
        // queued. Returning true means a scan started, not that a device was found.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(() -> {
            this.stopScan();
        }, 60000L);
        return true;
    }

    @Override
    public boolean discoverUSBDevice(int vendorId, int productId) {
        // USB discovery is not handled by this manager and always reports false.
        return false;
    }


    @Override
    public boolean sendCommand(byte[] data,  int timeout) {
        // Nothing is sent unless the status is Connected.
        if(!isConnected()) {
            return false;
        }
        while (busy){
            // if the device is busy, we wait until the device is ready to send data.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }

        Log.i("**send command**", StringUtils.base16Encode(data));

        // Fragments and frames left from an earlier exchange are dropped so that the wait below
        // reacts only to data arriving after this point.
        synchronized (lock) {
            pendingFragments.clear();
            completedFrames.clear();
            assembledBuffer = null;
        }
        // Clearing both flags before writing keeps a stale cancel or response from ending this
        // exchange.
        cancelFlag = false;
        responseReceived = false;
        // Returns false if any 20-byte chunk cannot be written, for example before
        // enableNotifications has set the write characteristic.
        if(!sendFrames(data)) {
            return false;
        }
        if (lock != null) {
            synchronized (lock) {


                final long waitInterval = 20;

                // The timeout in ms is rounded up to 20 ms steps, with at least one step. A
                // timeout of 50 gives 2 steps plus 1 for the remainder, so 3 waits; a timeout of 0
                // gives 1 wait.
                long numberOfLoops = (timeout/waitInterval);
                if(timeout % waitInterval != 0)
                {
                    numberOfLoops += 1;
                }
                if(numberOfLoops < 1){
                    numberOfLoops = 1;
                }
                for( long index = 0; index < numberOfLoops; index ++)
                {
                    try {

                        // wait releases the monitor so that addDataToBuffer can store fragments
                        // and call notifyAll, which ends this wait early.
                        lock.wait(waitInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }

                    // responseReceived is left true here, so a following read stops after its
                    // first 20 ms wait and collects the frames.
                    if(responseReceived)
                    {
                        break;
                    }
                }

            }
        }
        // True means the data was written; it does not tell whether a reply arrived within the
        // timeout.
        return true;
    }

    /**
     * Waits up to timeOutUnit ms, with the same 20 ms rounding as sendCommand, for a completed
     * frame. It then returns all completed frames joined in arrival order, or an empty array if
     * there are none or the wait is interrupted.
     */
    @Override
    public byte[] read(long timeOutUnit) {
        if(lock != null) {
            synchronized (lock) {

                try {


                    final long waitInterval = 20;

                    long numberOfLoops = (timeOutUnit/waitInterval);
                    if(timeOutUnit % waitInterval != 0)
                    {
                        numberOfLoops += 1;
                    }
                    if(numberOfLoops < 1){
                        numberOfLoops = 1;
                    }
                    for(long index = 0; index < numberOfLoops; index ++)
                    {
                        // Each time the flag is set, it is cleared and the command built by
                        // BluetoothUtils.grsiP2Command with 0x05, 0x01 and no payload is written
                        // once; waiting then goes on.
                        if(cancelFlag)
                        {
                            cancelFlag = false;
                            byte[] abortCommand = BluetoothUtils.grsiP2Command((byte)0x05,(byte)0x01, "".getBytes());
                            sendFrames(abortCommand);
                        }
                        lock.wait(waitInterval);
                        if(responseReceived)
                        {
                            // Resetting the flag makes the next read wait again instead of
                            // returning at once.
                            responseReceived = false;
                            break;
                        }
                    }
                    // The list is checked rather than the flag, so frames completed earlier, for
                    // instance during sendCommand's wait, are returned even if no notify reached
                    // this call.
                    if (completedFrames.size() > 0) {



                        int offset = 0;
                        int i;
                        int total = 0;
                        // Lengths are summed in a first pass and the bytes copied in a second;
                        // frames of 26 and 10 bytes give a 36-byte result.
                        for (i = 0; i < completedFrames.size(); i++) {
                            total = total + completedFrames.get(i).length;
                        }
                        byte[] ndata = new byte[total];
                        for (i = 0; i < completedFrames.size(); i++) {
                            System.arraycopy(completedFrames.get(i), 0, ndata, offset, completedFrames.get(i).length);
                            offset = offset + completedFrames.get(i).length;
                        }
                        // Both lists are cleared, so a partial frame still being received is
                        // dropped along with the returned data.
                        completedFrames.clear();
                        pendingFragments.clear();
                        var result = new byte[offset];
                        System.arraycopy(ndata, 0, result, 0, offset);
                        Log.i("Bluetooth Manager", "## Resp = " + StringUtils.getHexStringFromBytes(result));
                        Log.i("Bluetooth Manager", "## Resp in Ascii = " + StringUtils.getAsciiFromByte(result));


                        return result;

                    } else {
                        Log.i("Bluetooth Manager", "## No Resp ");
                        return "".getBytes();

                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return "".getBytes();
                }
            }
        }
        else
        {
            return "".getBytes();
        }

    }



    /**
     * Works like read(long) but copies into the caller's array and returns the number of bytes
     * written. A result of 0 means no frame arrived, the wait was interrupted, or the array is
     * empty.
     */
    public int read(byte[] ndata, long timeOutUnit) {
        if(lock != null) {

            synchronized (lock) {

                try {


                    final long waitInterval = 20;

                    long numberOfLoops = (timeOutUnit/waitInterval);
                    if(timeOutUnit % waitInterval != 0)
                    {
                        numberOfLoops += 1;
                    }
                    if(numberOfLoops < 1){
                        numberOfLoops = 1;
                    }
                    for(long index = 0; index < numberOfLoops; index ++)
                    {
                        if(cancelFlag)
                        {
                            cancelFlag = false;
                            sendFrames(BluetoothUtils.grsiP2Command((byte)0x05,(byte)0x01, "".getBytes()));
                        }
                        lock.wait(waitInterval);
                        if(responseReceived)
                        {
                            responseReceived = false;
                            break;
                        }
                    }
                    if (completedFrames.size() > 0) {



                        int offset = 0;
                        int i;

                        for (i = 0; i < completedFrames.size(); i++) {
                            byte[] frame = completedFrames.get(i);
                            // Copies as much as fits: with a 30-byte array and frames of 26 and 10
                            // bytes, 26 and then 4 bytes are copied and 30 is returned. The
                            // remaining bytes go when the list is cleared.
                            int length = Math.min(frame.length, ndata.length - offset);
                            if (length <= 0) {
                                break;
                            }
                            System.arraycopy(frame, 0, ndata, offset, length);
                            offset = offset + length;
                        }
                        // Unlike read(long), pendingFragments is kept here, so a partly received
                        // frame can still complete later.
                        completedFrames.clear();
                        return  offset;

                    } else {
                        Log.i("Bluetooth Manager", "## No Resp ");
                        return 0;
                    }

                } catch (InterruptedException e) {

                    return 0;
                }
            }
        }
        else
        {
            return 0;
        }

    }



    @Override
    public boolean isConnected() {
        return this.status.equals("Connected");
    }

    @Override
    public String connectionStatus() {
        return this.status;
    }

    /**
     * DISCONNECTED is always applied. CONNECTED is applied only when a GATT exists and its device
     * is bonded; otherwise the call is ignored and the listener is not told. Each accepted call
     * notifies the listener, even if the status text does not change.
     */
    public void setConnectionStatus(ConnectionState state) {
        if (state == ConnectionState.DISCONNECTED) {
            this.status = state.displayName;
            if (this.listener != null) {
                this.listener.onChange();
            }
        } else if (this.gatt != null && gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            this.status = state.displayName;
            if (this.listener != null) {
                this.listener.onChange();
            }
        }

    }

    public VP3350BluetoothManager.ChangeListener getListener() {
        return this.listener;
    }

    /**
     * Only one listener is held; setting a new one replaces the old.
     */
    public void setListener(VP3350BluetoothManager.ChangeListener listener) {
        this.listener = listener;
    }

    public boolean isCancelFlag() {
        return this.cancelFlag;
    }

    @Override
    public void setCancelFlag(boolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    @Override
    public boolean getCancelFlag() {
        return cancelFlag;
    }

    /**
     * Returns a fixed XML keepalive request with deviceName inserted as given between the
     * BluetoothDeviceName tags; nothing else depends on the argument.
     */
    @Override
    public String getConnectionRequest(String deviceName) {
        return "<?xml version=\"1.0\"?>\n" +
                "<TStream>\n" +
                "\t<Admin>\n" +
                "<HostOrIP>Validation</HostOrIP><IpPort>9000</IpPort><MerchantID>Validation</MerchantID>" +
                "<UserTrace>Validation</UserTrace><POSPackageID>Validation</POSPackageID><ComPort>1</ComPort>" +
                "<SequenceNo>0010010010</SequenceNo><DisplayTextHandle>00190510</DisplayTextHandle>" +
                "\t\t<TranCode>BluetoothDeviceKeepalive</TranCode>\n" +
                "\t\t<SecureDevice>EMV_VP3300_TORVIZO</SecureDevice>\n" +
                "\t\t<BluetoothDeviceName>" + deviceName + "</BluetoothDeviceName>\n" +
                "\t</Admin>\n" +
                "</TStream>";
    }

    @Override
    public String getConnectionResponse(String responseStatus,String deviceName) {
        return VP3350BluetoothManager.getConnectionResponses(responseStatus, deviceName);
    }

    /**
     * False both when the device has no Bluetooth adapter and when the adapter is off.
     */
    @Override
    public boolean isInterfaceEnabled() {
        if (this.adapter != null) {
            return this.adapter.isEnabled();
        }
        return false;
    }

    /**
     * The context matters only on the first call; later calls return the existing manager whatever
     * context is passed.
     */
    public static VP3350BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new VP3350BluetoothManager(context);
        }
        return instance;
    }

    /**
     * Registers a state receiver for pairing requests and bond changes. Adapter on/off broadcasts
     * are added only if the adapter is missing or off, or the system lacks BLE, so a manager built
     * with BLE already on does not receive STATE_OFF.
     */
    private VP3350BluetoothManager(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager.getAdapter();
        PackageManager packageManager = context.getPackageManager();
        boolean isBleCapable = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (this.adapter == null || !this.adapter.isEnabled() || !isBleCapable) {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        // The receiver reads gatt from this manager to decide which device broadcasts apply.
        context.registerReceiver(new VP3350BluetoothStateReceiver(this), filter);
    }

    /**
     * Chooses the error document when status contains "Error" anywhere, matched case-sensitively:
     * "Connection Error" gives CmdStatus Error, while "error" gives Success. deviceName goes into
     * TextResponse in both.
     */
    public static String getConnectionResponses(String status,String deviceName) {
        return status.contains("Error")?
                "<RStream>\n" +
                        "<CmdResponse>\n" +
                        "<ResponseOrigin>Client</ResponseOrigin>\n" +
                        "<DSIXReturnCode>003406 </DSIXReturnCode>\n" +
                        "<CmdStatus>Error</CmdStatus>\n" +
                        "<TextResponse>COULD NOT CONNECT TO DEVICE - "+deviceName+"</TextResponse>\n" +
                        "</CmdResponse>\n" +
                        "</RStream>":
                "<RStream>\n" +
                        "<CmdResponse>\n" +
                        "<ResponseOrigin>Client</ResponseOrigin>\n" +
                        "<DSIXReturnCode>000000</DSIXReturnCode>\n" +
                        "<CmdStatus>Success</CmdStatus>\n" +
                        "<TextResponse>CONNECTED TO DEVICE - "+deviceName+"</TextResponse>\n" +
                        "</CmdResponse>\n" +
                        "</RStream>";
    }

    /**
     * Used by the scan callback and the state receiver. It closes any previous GATT first, then
     * connects with autoConnect and requests service discovery at once.
     */
    static void connectDevice(VP3350BluetoothManager manager, BluetoothDevice device) {
        if (manager.gatt != null) {
            manager.gatt.disconnect();
            manager.gatt.close();
            manager.gatt = null;
        }

        manager.gatt = device.connectGatt(manager.context, true, manager.gattCallback);
        manager.gatt.discoverServices();
    }

    /**
     * Looks up the service on the given GATT, stores both characteristics, turns on local
     * notifications for the notify characteristic and writes ENABLE_NOTIFICATION_VALUE to its
     * descriptor. CONNECTED is requested only if that descriptor write is accepted. If the service
     * or descriptor is missing, nothing is marked connected.
     */
    static void enableNotifications(VP3350BluetoothManager manager, BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            manager.writeCharacteristic = service.getCharacteristic(writeCharacteristicUuid);
            manager.notifyCharacteristic = service.getCharacteristic(notifyCharacteristicUuid);
            gatt.setCharacteristicNotification(manager.notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = manager.notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    manager.setConnectionStatus(ConnectionState.CONNECTED);
                }
            }
        }

    }

    /**
     * The scanner is told to stop only when a scan is running, the adapter is on and a scanner
     * exists. The callback and scanning flag are reset in every case, so a later discoverDevice
     * can start again.
     */
    final void stopScan() {
        if (this.scanning && this.adapter != null && this.adapter.isEnabled() && this.scanner != null) {
            this.scanner.stopScan(this.scanCallback);
            if (!discoveredDevices.isEmpty()) {
                Set devices = discoveredDevices.keySet();
                Iterator i = devices.iterator();

                while(i.hasNext()) {
                    String key = (String)i.next();
                }
            }
        }

        this.scanCallback = null;
        this.scanning = false;
    }

    /**
     * Writes the data in order in chunks of at most 20 bytes, so 45 bytes go as 20, 20 and 5. Each
     * chunk is tried up to 3 times with 150 ms pauses, and 50 ms are slept after each success. If
     * a chunk fails all 3 tries, the method returns false with earlier chunks already sent. An
     * empty array writes nothing and returns true.
     */
    private boolean sendFrames(byte[] dataToSend) {
        if (dataToSend == null) {
            return false;
        }
        else {
            if (gatt == null) {
                return false;
            }
            try {
                if (writeCharacteristic == null) {
                    return false;
                }
                int frameSize = 20;
                int totalLen = dataToSend.length;
                // 40 bytes give 2 full frames and 0 extra bytes, so 2 chunks of 20.
                int numberoffullFrames = totalLen / frameSize;
                int extraBytes = totalLen % frameSize;
                int totpackets = numberoffullFrames;
                if (extraBytes > 0) {
                    totpackets += 1;
                } else if (extraBytes == 0 && totalLen == frameSize) {
                    totpackets = 1;
                }
                int requestIndex=0;
                for (requestIndex = 0; requestIndex < totpackets; ++requestIndex) {
                    // Only the last chunk may be short, and only when there are extra bytes.
                    int length = requestIndex == totpackets - 1 && extraBytes > 0 ? extraBytes : frameSize;
                    byte[] chunk = new byte[length];
                    System.arraycopy(dataToSend, requestIndex * frameSize, chunk, 0, length);
                    // The value is set once before the retry loop, so each retry resends the same
                    // chunk.
                    writeCharacteristic.setValue(chunk);
                    boolean success = false;
                    int trial = 0;
                    while (trial < 3) {
                        success = gatt.writeCharacteristic(writeCharacteristic);
                        if (success) {
                           break;
                        }
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ++trial;
                    }
                    if (!success) {
                        return false;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d("Bluetooth Manager", "write TXchar - status=" + success);
                }
                return true;
            } catch (Exception e) {
                Log.e("Bluetooth Manager", "Error: " + e.getMessage());
                return false;
            }
        }
    }
    /**
     * Takes one incoming fragment, appends it, rebuilds assembledBuffer from all pending
     * fragments, and once a frame is complete moves it to completedFrames and wakes the waiters.
     */
    static void addDataToBuffer(VP3350BluetoothManager manager, byte[] data) {
        if (manager.lock != null && manager.pendingFragments != null) {
            synchronized (manager.lock) {
                int pos;
                int pos1;
                int totalCount;
                int count;
                manager.pendingFragments.add(data);
                count = manager.pendingFragments.size();
                // The buffer is rebuilt from every pending fragment on each call, so its size is
                // the total received since the last frame.
                pos = 0;
                for( pos1=0;pos1<count;pos1++){
                    pos = pos + manager.pendingFragments.get(pos1).length;
                }
                manager.assembledBuffer = new byte[pos];
                totalCount = 0;
                for (int i=0; i < count; i++) {
                    System.arraycopy(manager.pendingFragments.get(i), 0, manager.assembledBuffer, totalCount, manager.pendingFragments.get(i).length);
                    totalCount = totalCount + manager.pendingFragments.get(i).length;
                }
                // A frame needs 14 bytes before its length can be read, and it must start with
                // 0x56. Its full length is bytes 12 and 13 read as a big-endian number plus 16, so
                // bytes 0x01 0x02 give 258 + 16 = 274.
                if (totalCount >= 14 && manager.assembledBuffer[0] == 0x56) {

                    int frameLen = ((manager.assembledBuffer[12] & 255) << 8 | manager.assembledBuffer[13] & 255) + 16;
                    Log.d("Bluetooth Manager", "thread id: " +  Process.myTid() + "## totalCount = " + totalCount + " , frameLen = " + frameLen);
                    if (totalCount >= frameLen) {
                        // On an exact fit, the whole buffer becomes one frame and nothing stays
                        // pending.
                        if (totalCount == frameLen) {
                            manager.completedFrames.add(manager.assembledBuffer);
                            manager.pendingFragments.clear();
                            Log.d("Bluetooth Manager", "## ---notifyAll-----## Totalcount: " + totalCount + " Framelen: " + frameLen);
                            manager.responseReceived = true;
                            manager.lock.notifyAll();
                        } else {
                            // On an overrun, the first frameLen bytes form the frame and the rest
                            // becomes the only pending fragment: with 300 bytes and frameLen 274,
                            // 26 bytes carry over. One frame is split off per call, and the
                            // carried bytes are parsed again with the next fragment.
                            byte[] frame = new byte[frameLen];
                            System.arraycopy(manager.assembledBuffer, 0, frame, 0, frameLen);
                            manager.completedFrames.add(frame);
                            byte[] remaining = new byte[totalCount - frameLen];
                            System.arraycopy(manager.assembledBuffer, frameLen, remaining, 0, remaining.length);
                            manager.pendingFragments.clear();
                            manager.pendingFragments.add(remaining);
                            Log.d("Bluetooth Manager", "## ---notifyAll-----## Totalcount: " + totalCount + " Framelen: " + frameLen);
                            manager.responseReceived = true;
                            manager.lock.notifyAll();
                        }
                    }
                } else {
                    // For short data or a wrong first byte, short data starting with 0x56 is kept
                    // to grow into a frame and anything else is discarded.
                    manager.characteristicChanged = false;
                    if (manager.assembledBuffer[0] != 0x56) {
                        manager.pendingFragments.clear(); // not the start of a frame
                    }
                }

            }
        }

    }
}
