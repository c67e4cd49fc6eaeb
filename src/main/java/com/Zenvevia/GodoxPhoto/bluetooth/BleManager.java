/*
 * Acts as the process-wide BLE hub: it scans for devices, opens GATT connections into a shared
 * copy-on-write list, and receives every GATT and LE scan callback for those connections. A
 * successful connection leads to service discovery, then to a background thread that enables
 * notifications on FFF4 and FEC8 (and on FFC1/FFC2 for some model prefixes) and reports state 3 to
 * the connection listener. The send methods build one DeviceConnection per connected gatt and pass
 * the list to the CommandSender made in the constructor. That sender registers itself as the
 * notify, read and write listener. The disconnect paths close gatt objects, drop them from the
 * list and may edit the saved-device store.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleManager extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * Created in the constructor, and it registers itself as notify, read and write listener, so
     * calling those setters later with another listener cuts the queue off from GATT callbacks.
     */
    private CommandSender commandSender;

    /**
     * Static and filled once by initAdapter; when getSystemService returns null both stay null and
     * most public methods return false early.
     */
    private static  BluetoothManager bluetoothManager;
    private static  BluetoothAdapter bluetoothAdapter;
    private CharacteristicChangeListener notifyListener;
    private CharacteristicReadListener readListener;
    private CharacteristicWriteListener writeListener;
    private ConnectionListener connectionListener;
    private LeScanListener scanListener;
    private Context context;
    /**
     * Every gatt opened by connect. It is copy-on-write, so binder callbacks, the send methods and
     * the delayed removal thread in closeGatt can iterate and modify it at the same time without
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<BluetoothGatt> gattList = null;

    /**
     * connect keeps the first retainCount gatts and disconnects the rest before opening a new
     * link. Example: with [A, B] in the list, B is disconnected, A is kept and the new C is added,
     * giving [A, C] once B's removal finishes.
     */
    private int retainCount = 1;
    private static BleManager instance;

    /**
     * Volatile because startScan's delay thread reads it while stopScan may clear it from another
     * thread.
     */
    private volatile boolean scanning = false;


    /**
     * With a gatt, every equal entry is closed at once but removed from the list only 250 ms later
     * on its own thread, so for that window it still counts in notInList and the send loops. With
     * null, every gatt is closed and the list is cleared immediately. An empty list does nothing.
     */
    private synchronized void closeGatt( BluetoothGatt gatt){
        if(!gattList.isEmpty()){
            if(gatt != null){
                for(BluetoothGatt bluetoothGatt : gattList){
                    if(bluetoothGatt.equals(gatt)){
                        final  BluetoothGatt connectedGatt=bluetoothGatt;
                        bluetoothGatt.close();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sleepMs(250);
                                gattList.remove(connectedGatt);
                            }
                        }).start();
                    }
                }
            }else {
                for(BluetoothGatt bluetoothGatt : gattList){
                    bluetoothGatt.close();
                }
                gattList.clear();
            }

        }
    }


    /**
     * Runs on its own thread so the 500 ms pauses do not block the GATT callback thread; the
     * pauses give each descriptor write time to finish before the next one is issued.
     */
    private void configureGatt(final BluetoothGatt gatt){
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleepMs(500);
                boolean success = setNotification(gatt,GattUuids.SERVICE_UUID_FFF0, GattUuids.CHAR_UUID_FFF4,1);
                Log.d("BlutoothLE", "FFF4 设置通知：" + success);
                sleepMs(500);
                // If the device reports no name, the name stored for this address in
                // DeviceRecordStore is used for the model-prefix checks.
                String deviceName = gatt.getDevice().getName();
                if (deviceName == null || deviceName.equals("")){
                    deviceName = DeviceRecordStore.getDeviceName(gatt.getDevice().getAddress(),context);
                }
                boolean isGdbh = DeviceModels.extractModelPrefix(deviceName).equals("GDBH");
                // FEC8 uses notification (mode 1) for the GDBH prefix and indication (mode 0) for
                // every other prefix.
                success = setNotification(gatt,GattUuids.SERVICE_UUID_FEC0, GattUuids.CHAR_UUID_FEC8,isGdbh ?1:0);
                Log.d("BlutoothLE", "FEC8 设置通知：" + success);
                // Only the GDBA and GDB6 prefixes get the FFC1 and FFC2 subscriptions that
                // FirmwareUpgrader listens on.
                if (DeviceModels.extractModelPrefix(deviceName).equals("GDBA") || DeviceModels.extractModelPrefix(deviceName).equals("GDB6")) {
                    sleepMs(500);
                    success = setNotification(gatt,GattUuids.SERVICE_UUID_FFC0, GattUuids.CHAR_UUID_FFC1,1);
                    Log.d("BlutoothLE", "FFC1 设置通知：" + success);
                    sleepMs(500);
                    success = setNotification(gatt,GattUuids.SERVICE_UUID_FFC0, GattUuids.CHAR_UUID_FFC2,1);
                    Log.d("BlutoothLE", "FFC2 设置通知：" + success);
                }
                // The device is saved and state 3 is reported only when a listener is set. State 3
                // comes after state 1 from onConnectionStateChange and marks the end of
                // notification setup.
                if (connectionListener != null) {
                    DeviceRecordStore.saveDevice(context,gatt.getDevice().getName(),gatt.getDevice().getAddress());
                    connectionListener.onConnectionStateChanged(3, gatt.getDevice());
                }
            }
        }).start();
    }

    /**
     * An interruption is printed and swallowed, so the caller goes on after a possibly shorter
     * wait.
     */
    private void sleepMs(long timeoutMs) {
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Uses BluetoothGatt.equals, so it returns true for an empty list or when no entry equals
     * gatt; connect uses it to avoid adding the same gatt twice.
     */
    private boolean notInList( BluetoothGatt gatt){
        if (!gattList.isEmpty()){
            for (BluetoothGatt arrayGatt :gattList){
                if (arrayGatt.equals(gatt)){
                    return  false;
                }
            }
        }
        return  true;
    }

    /**
     * Creates the single instance lazily; only the context from the first call is kept, and later
     * contexts are ignored.
     */
    public synchronized static BleManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleManager(context);

        }
        return instance;

    }


    /**
     * Returns false when Bluetooth is unavailable or the address is null or empty. Otherwise it
     * asks the system for the GATT state of that address through isDeviceConnected, where
     * connecting also counts as connected.
     */
    public boolean isAddressConnected(String address){
        if (bluetoothManager!=null)
        {
            if (bluetoothAdapter!=null){
                if(address !=null && !address.equals("")){
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    return isDeviceConnected(device);
                }
            }
        }
        return false;

    }
    /**
     * Reflects the flag CommandSender sets from the last six-byte F0 E0 frame on FEC8, or false
     * before the sender exists.
     */
    public boolean isHuidianOn() {
        if(commandSender == null) {
            return false;
        } else {
            return commandSender.isHuidianOn();
        }
    }

    public boolean isDiscovering() {
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isDiscovering();
    }



    public void setNotifyListener(CharacteristicChangeListener listener) {
        notifyListener = listener;
    }


    public void setReadListener(CharacteristicReadListener listener) {
        readListener = listener;
    }


    public void setWriteListener(CharacteristicWriteListener listener) {
        writeListener = listener;
    }

    /**
     * 订阅特征值
     * @param mode 0：indication，1：notification，2：关闭
     */
    public boolean setNotification(BluetoothGatt gatt, String serviceUuid, String characterUuid, int mode) {
        // Turns on local delivery with setCharacteristicNotification first, then writes the client
        // configuration descriptor. The result only says whether the descriptor write was queued,
        // not whether the remote side accepted it. A mode other than 0, 1 or 2 writes the
        // descriptor with whatever value it already holds.
        if (bluetoothAdapter == null || gatt == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUuid, characterUuid);
        if (characteristic == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.d("BlutoothLE", "setCharacteristicNotification  return false.");
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            Log.d("BlutoothLE", "setCharacteristicNotification clientConfig == null.");
            return false;
        }
        if (mode == 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else if (mode == 1) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else if (mode == 2) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(descriptor);
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }


    public void setScanListener(LeScanListener listener){
        scanListener = listener;
    }

    /**
     * Synchronized so only one delayed start thread exists at a time. It returns true at once
     * while a start is pending, before the scan has begun.
     */
    public synchronized boolean startScan() {
        if (bluetoothAdapter == null) {
            return false;
        }
        if (scanning) {
            return true;
        }
        scanning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag covers only the 2 s delay. It is reset as soon as startLeScan returns,
                // while the scan itself runs until stopScan; a stopScan in the delay clears it,
                // and then no scan starts.
                sleepMs(2000);
                if (scanning) {
                    bluetoothAdapter.startLeScan(BleManager.this);
                }
                scanning = false;
            }
        }).start();
        return true;
    }

    /**
     * Also cancels a start still waiting in startScan's delay, because clearing the flag makes
     * that thread skip startLeScan.
     */
    public boolean stopScan() {
        if (bluetoothAdapter == null) {
            return false;
        }
        bluetoothAdapter.stopLeScan(this);
        scanning = false;
        return true;
    }


    /**
     * 通过FFF1发送数据
     * @param data
     * @param cb
     * @return
     */
    public boolean sendWithCallback(byte[] data, BleCallback cb){
        // Writes the same bytes to FFF1 of every connected gatt without response, one queue entry
        // per gatt, and sends each once. It returns false when no gatt is connected, because
        // submit rejects an empty list.
        if (bluetoothAdapter == null || gattList.isEmpty() || data == null){
            return false;
        }
        int length = data.length;
        if (length <= 0){
            return false;
        }
        List<DeviceConnection> devices = new ArrayList<>();
        for (BluetoothGatt gatt : gattList) {
            if (isGattConnected(gatt)) {
                BleCommand cmd = new BleCommand();
                cmd.setServiceUuid(GattUuids.SERVICE_UUID_FFF0);
                cmd.setCharacteristicUuid(GattUuids.CHAR_UUID_FFF1);
                cmd.setData(data);
                cmd.setCommandType(commandSender.typeWrite);
                cmd.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                DeviceConnection device = new DeviceConnection();
                device.setGatt(gatt);
                device.setCommand(cmd);
                device.setRetry(false);
                devices.add(device);
            }
        }
        return commandSender.submit(devices, gattList, cb);
    }

    /**
     * Passes the first gatt whose address matches exactly to CommandSender.initDevice and returns
     * false when none matches.
     */
    public boolean initUpgrader(String address) {
        if (gattList.isEmpty()) {
            return false;
        }
        for (BluetoothGatt gatt : gattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                commandSender.initDevice(gatt);
                return true;
            }
        }
        return false;
    }

    /**
     * Same FEC7 write as sendCommand with retry off and no callback. CommandSender uses it to echo
     * the header of an F0 E0 frame. Like every send here, submitting replaces any queue that is in
     * progress.
     */
    public boolean sendNoCallback(byte[] data) {
        if (bluetoothAdapter == null || gattList.isEmpty() || data == null) {
            return false;
        }
        int length = data.length;
        if (length <= 0) {
            return false;
        }
        List<DeviceConnection> devices = new ArrayList<>();
        for (BluetoothGatt gatt : gattList) {
            if (isGattConnected(gatt)) {
                BleCommand cmd = new BleCommand();
                cmd.setServiceUuid(GattUuids.SERVICE_UUID_FEC0);
                cmd.setCharacteristicUuid(GattUuids.CHAR_UUID_FEC7);
                cmd.setData(data);
                cmd.setCommandType(CommandSender.typeWrite);
                cmd.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                DeviceConnection device = new DeviceConnection();
                device.setGatt(gatt);
                device.setCommand(cmd);
                device.setRetry(false);
                devices.add(device);
            }
        }
        return commandSender.submit(devices, gattList, null);
    }

    /**
     * retry true selects the retry path, which waits for a FEC8 notification that starts with
     * the same two bytes. False sends once.
     */
    public boolean sendCommand(byte[] data, boolean retry, BleCallback cb){

        // Builds one FEC7 write per connected gatt with the default write type. With two connected
        // links the queue holds two entries for the same bytes, and they are sent one after the
        // other.
        if (bluetoothAdapter == null || gattList.isEmpty() || data == null){
            return false;
        }
        int length = data.length;
        if (length <= 0){
            return false;
        }
        List<DeviceConnection> devices = new ArrayList<>();
        for (BluetoothGatt gatt : gattList){
            if (isGattConnected(gatt)) {
                BleCommand cmd = new BleCommand();
                cmd.setServiceUuid(GattUuids.SERVICE_UUID_FEC0);
                cmd.setCharacteristicUuid(GattUuids.CHAR_UUID_FEC7);
                cmd.setData(data);
                cmd.setCommandType(commandSender.typeWrite);
                cmd.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                DeviceConnection device = new DeviceConnection();
                device.setGatt(gatt);
                device.setCommand(cmd);
                device.setRetry(retry);
                devices.add(device);
            }
        }
        return commandSender.submit(devices, gattList, cb);
    }


    public boolean sendBatch(byte[][] todos, BleCallback cb) {
        if (bluetoothAdapter == null || gattList.isEmpty() || todos == null) {
            return false;
        }
        int length = todos.length;
        if (length <= 0) {
            return false;
        }
        List<DeviceConnection> devices = new ArrayList<DeviceConnection>();
        for (int i=0; i<todos.length; i++) {
            for (BluetoothGatt gatt : gattList){
                if (isGattConnected(gatt)) {
                    BleCommand cmd = new BleCommand();
                    cmd.setServiceUuid(GattUuids.SERVICE_UUID_FEC0);
                    cmd.setCharacteristicUuid(GattUuids.CHAR_UUID_FEC7);
                    cmd.setData(todos[i]);
                    cmd.setCommandType(commandSender.typeWrite);
                    cmd.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    DeviceConnection device = new DeviceConnection();
                    device.setGatt(gatt);
                    device.setCommand(cmd);
                    device.setRetry(true);
                    devices.add(device);
                }
            }
        }
        return commandSender.submit(devices, gattList, cb);
    }


    public int getConnectionState() {
        if (bluetoothAdapter == null) {
            return BluetoothAdapter.STATE_DISCONNECTED;
        }
        if (bluetoothAdapter.isEnabled()) {
            return BluetoothAdapter.STATE_CONNECTED;
        }else {
            return BluetoothAdapter.STATE_CONNECTING;
        }

    }

    /**
     * Clears only the flag; the queue and the links are left as they are.
     */
    public void resetState() {
        if(commandSender != null) {
            commandSender.clearHuidian();
        }
    }

    /**
     * Closes and clears every gatt without calling disconnect; disconnectAll and
     * disconnectAllNoClear call gatt.disconnect on each link before this.
     */
    public void closeAll() {
        if (gattList.isEmpty()) {
            return;
        }
        closeGatt(null);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (notifyListener != null) {
            notifyListener.onCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read is dropped without telling the listener.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (readListener != null) {
                readListener.onCharacteristicRead(gatt, characteristic);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // A failed write is dropped without telling the listener, so a queue entry that waits for
        // this callback does not advance.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (writeListener != null) {
                writeListener.onCharacteristicWrite(gatt, characteristic);
            }
        }
    }

    /**
     * 连接状态回调
     *
     * @param gatt
     * @param status
     * @param newState
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // State 1 is reported before discovery starts, and configureGatt reports 3 later. A
        // disconnect closes the gatt, which leaves the list 250 ms later, and reports 2. Any other
        // combination, such as a failing status with a connected state, is only logged.
        Log.d("BlutoothLE", "oldStatus=" + status + " NewStates=" + newState);
        //连接成功
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (connectionListener != null) {
                connectionListener.onConnectionStateChanged(1, gatt.getDevice());
            }
            // The result arrives in onServicesDiscovered, which starts configureGatt on success.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            closeGatt(gatt);
            if (connectionListener != null) {
                connectionListener.onConnectionStateChanged(2, gatt.getDevice());
            }
            Log.d("BlutoothLE", "===================== 连接断开 ====================");
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanListener != null){
            scanListener.onLeScan(device,rssi, scanRecord);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On failure the link is dropped only when the device has no cached UUIDs, and its address
        // is removed from the saved devices.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            configureGatt(gatt);
        } else {
            if (gatt.getDevice().getUuids() == null) {
                disconnect(gatt,false);
                Log.d("BlutoothLE", "onServicesDiscovered received: " + status);
            }
        }
    }


    /**
     * Returns true when the address is already connected or connecting, and also after connectGatt
     * has been started. So true means a link was requested, not that one is established; the
     * outcome comes through onConnectionStateChange.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null || address.equals("")) {
            Log.w("BlutoothLE", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Log.w("BlutoothLE", "蓝牙未开启！");
            return false;
        }
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if (isAddressConnected(address)) {
            return true;
        }
        BluetoothDevice device = null;
        // Disconnects, and removes from the saved devices, every entry from index retainCount
        // onward, so older extra links are dropped before the new one is added.
        if (gattList.size() >= retainCount) {
            for (int i = retainCount; i < gattList.size(); i++) {
                disconnect(gattList.get(i), false);
            }
        }
        device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("BlutoothLE", "Device not found.  Unable to connect.");
            return false;
        }
        // With autoConnect false, a direct connection attempt is made, and every callback for this
        // gatt comes back to this object.
        BluetoothGatt bluetoothGatt = device.connectGatt(context, false, this);
        Log.d("BlutoothLE", "connect device.");
        if (bluetoothGatt != null) {
            if (notInList(bluetoothGatt)){
                gattList.add(bluetoothGatt);
            }
        }else {
            Log.w("BlutoothLE", "bluetoothGatt == null");
            // With the full address as the suffix, disconnectByEnd acts only on an earlier list
            // entry for the same device, if there is one.
            disconnectByEnd(address,false);
        }
        return  true;
    }


    /**
     * 断开连接，非主动断开时记录设备
     * @param gatt
     * @param isInitiative
     * @return
     */
    public boolean disconnect(BluetoothGatt gatt, boolean isInitiative) {
        // Calls close right after disconnect; the list entry goes away 250 ms later through
        // closeGatt.
        if (gatt == null) {
            Log.w("BlutoothLE", "disconnect gatt == null");
            return false;
        }
        // Disconnects the user did not start remove the address through removeDevice. User-started
        // ones do not.
        if (!isInitiative) {
            DeviceRecordStore.removeDevice(context, gatt.getDevice().getAddress());
        }
        gatt.disconnect();
        closeGatt(gatt);
        return true;
    }


    public boolean disconnectByEnd(String deviceEnd,boolean isInitiative) {
        // Matches by suffix, so an end such as "12:34" disconnects the first gatt whose address
        // ends that way; only that first match is handled.
        if (bluetoothAdapter == null || gattList.isEmpty() || deviceEnd.equals("")) {
            Log.w("BlutoothLE", "disconnect! BluetoothAdapter not initialized.");
            return false;
        }
        for (BluetoothGatt gatt : gattList) {
            if (gatt.getDevice().getAddress().endsWith(deviceEnd)) {
                disconnect(gatt,isInitiative);
                return true;
            }
        }
        return false;
    }

    public boolean disconnectAll() {
        // The saved-device store is cleared before the checks, so it is emptied even when nothing
        // is connected and false is returned.
        DeviceRecordStore.clearSavedDevices(context);
        if (bluetoothAdapter == null || gattList.isEmpty()) {
            Log.w("BlutoothLE", "disconnectAll! BluetoothAdapter not initialized.");
            return false;
        }
        for (BluetoothGatt gatt : gattList) {
            if (gatt != null) {
                gatt.disconnect();
            }
        }
        closeAll();
        return true;
    }


    /**
     * Same as disconnectAll except that the saved-device store is left unchanged.
     */
    public boolean disconnectAllNoClear() {
        if (bluetoothAdapter == null || gattList.isEmpty()) {
            Log.w("BlutoothLE", "disconnectAllNoclear! BluetoothAdapter not initialized.");
            return false;
        }
        for (BluetoothGatt gatt : gattList) {
            if (gatt != null) {
                gatt.disconnect();
            }
        }
        closeAll();
        return true;
    }


    public BluetoothAdapter getAdapter(){
        return bluetoothAdapter;
    }

    /**
     * Compares the lower-case strings from UUID.toString with the given strings exactly, so the
     * GattUuids constants must have that form. If a matching service has several matching
     * characteristics, the last one wins. A matching service with no characteristics, or a gatt
     * with no services, returns null at once, and a null gatt returns null.
     */
    public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String serviceUuid, String characterUuid) {
        BluetoothGattCharacteristic characteristic = null;
        if (gatt != null) {
            List<BluetoothGattService> list = gatt.getServices();
            if (list.size() > 0) {
                List<BluetoothGattCharacteristic> charList = null;
                for (BluetoothGattService service : list) {

                    String suuid = service.getUuid().toString().trim();

                    if (suuid.equals(serviceUuid)) {
                        charList = service.getCharacteristics();
                        if (charList.size() > 0) {
                            for (BluetoothGattCharacteristic c : charList) {
                                String cuu = c.getUuid().toString().trim();
                                if (cuu.equals(characterUuid)) {
                                    characteristic = c;
                                }
                            }
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                return null;
            }
        }
        return characteristic;
    }


    /**
     * gattList is still null at this point, so each instance builds its own list. initAdapter has
     * to run before CommandSender is built, and the sender then takes over the notify, read and
     * write listeners.
     */
    public BleManager(Context context) {
        this.context = context;
        if (gattList == null) {
            gattList = new CopyOnWriteArrayList<>();
        }
        initAdapter();
        commandSender = new CommandSender(this, context);
    }


    /**
     * Fills the static manager and adapter at most once per process; if the system service is
     * missing, both stay null.
     */
    public void initAdapter() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return;
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }


    public  boolean isDeviceConnected(BluetoothDevice device) {
        if (!(bluetoothManager == null && bluetoothAdapter == null) && device != null) {

            // Asks the system for the GATT profile state, so a device that is still connecting
            // also counts as connected.
            int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            if (state == BluetoothProfile.STATE_CONNECTED ||  state == BluetoothProfile.STATE_CONNECTING) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断连接状态
     * @param gatt
     * @return
     */
    public   boolean isGattConnected(BluetoothGatt gatt) {
        // The answer depends only on the gatt's device, so it reflects any GATT link the system
        // knows for that address.
        if (!(bluetoothManager == null && bluetoothAdapter == null) && gatt != null) {
            return isDeviceConnected(gatt.getDevice());
        }
        return false;
    }

}
