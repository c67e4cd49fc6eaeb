/*
 * Runs one command queue over BleManager's GATT links. submit stores the list and callback, and
 * sendAt sends the entry at currentIndex. A retry entry is written up to three times on a Handler
 * timer until a FEC8 notification with the same first two bytes arrives; any other entry advances
 * when onCharacteristicWrite reports a value equal to the sent bytes. Going past the end of the
 * queue reports succeed, a refused write or used-up retries report defeated, and both clear the
 * queue. FFC1/FFC2 traffic goes to FirmwareUpgrader, and a six-byte F0 E0 frame updates the
 * huidian flag and is echoed back.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.Zenvevia.GodoxPhoto.bluetooth.upgrade.FirmwareUpgrader;

import java.util.Arrays;
import java.util.List;

/**
 * 命令发送
 */

public class CommandSender implements CharacteristicReadListener,CharacteristicChangeListener,CharacteristicWriteListener {

    private static String tag = "CommandPolicy";
    private BleManager bleManager;
    private BleCallback callback;
    private FirmwareUpgrader firmwareUpgrader;

    /**
     * Holds the caller's list itself, and clearQueue empties that list in place.
     */
    private List<DeviceConnection> commandQueue;
    /**
     * Delay before the first retry-path write, and the base gap between retries.
     */
    private long timeoutMs = 100;
    /**
     * Never changed in this class, so it stays 0; sendCharacteristic sleeps this long before each
     * write.
     */
    private long extraDelayMs = 0;
    /**
     * True while a retry entry waits for its FEC8 reply; the scheduled runnable exits as soon as
     * it is false.
     */
    private boolean waiting = false;

    private int retryCount = 0;
    private Handler handler;
    private Runnable retryRunnable;
    /**
     * Index of the entry in flight; submit sets it to 0 and clearQueue to -1.
     */
    private int currentIndex = 0;

    /**
     * First two bytes of the current entry, compared with incoming FEC8 notifications on the retry
     * path.
     */
    private byte[] expectedHeader = new byte[2];
    private Context context;

    private boolean huidianOn = false;

    public static String typeWrite = "Command_Type_write";
    public static String typeRead = "Command_Type_read";

    public CommandSender(BleManager manager,Context context){
        bleManager = manager;
        this.context=context;
        // Bound to the looper of the constructing thread, so retry runnables run on that thread.
        handler = new Handler();
        if (bleManager != null){
            bleManager.setNotifyListener(this);
            bleManager.setWriteListener(this);
            bleManager.setReadListener(this);
        }
        firmwareUpgrader = FirmwareUpgrader.getInstance();
    }

    /**
     * Returns false when either UUID is empty, the characteristic is not found, or the platform
     * refuses the operation. True only means the write or read was queued, not acknowledged. A
     * command type other than write or read returns true and does nothing.
     */
    private boolean sendCharacteristic(BleCommand cmd, BluetoothGatt gatt) {
        if (cmd == null) {
            return false;
        }
        String serviceUuid = cmd.getServiceUuid();
        String characUuid = cmd.getCharacteristicUuid();
        if (bleManager != null && gatt!=null) {
            if (serviceUuid.equals("") || characUuid.equals("")) {
                return false;
            }
            BluetoothGattCharacteristic c;
            c = bleManager.findCharacteristic(gatt, serviceUuid, characUuid);
            if (c == null) {
                Log.d(tag, "characteristic == null");
                return false;
            }
            if (cmd.getCommandType().equals(typeWrite)) {
                // Blocks the calling thread for extraDelayMs before each write.
                sleepMs(extraDelayMs);
                byte[] data=cmd.getData();
                if(data==null){
                    return false;
                }
                boolean success;
                success = c.setValue(data);
                if (!success) {
                    return false;
                }
                c.setWriteType(cmd.getWriteType());
                success = gatt.writeCharacteristic(c);
                if (!success) {
                    return false;
                }
            } else if (cmd.getCommandType().equals(typeRead)) {
                boolean success = gatt.readCharacteristic(c);
                if (!success) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * An index equal to the size means the last entry finished: index >= size - 1 reports succeed,
     * so sendAt(3) on a 3-entry queue succeeds. A negative index reports defeated. Both clear the
     * queue first.
     */
    private void sendAt(int index) {
        if (commandQueue.isEmpty()) {
            return;
        }
        if (index < 0 || index >= commandQueue.size()) {
            int max = commandQueue.size() - 1;
            clearQueue();
            if (index >= max) {
                if (callback != null) {
                    callback.succeed();
                }
            } else {
                if (callback != null) {
                    callback.defeated();
                }
            }
            return;
        }
        DeviceConnection device = commandQueue.get(index);
        BleCommand ble = device.getCommand();
        byte[] data = ble.getData();
        // Data shorter than two bytes returns with the queue left in place and no callback.
        if (data.length < 2) {
            return;
        }
        expectedHeader[0] = data[0];
        expectedHeader[1] = data[1];
        // The flag picks the path: true retries until FEC8 matches, false sends once and advances
        // only when onCharacteristicWrite returns the same bytes.
        if (device.isRetry()) {
            boolean success = sendWithRetry(device);
            if (success) {
                return;
            }
            clearQueue();
            if (callback != null) {
                callback.defeated();
            }
        } else {
            boolean success = sendOnce(device);
            if (success){
                return;
            }
            clearQueue();
            if (callback != null){
                callback.defeated();
            }
        }
    }

    /**
     * Each run writes once and reschedules itself after timeoutMs + extraDelayMs. With the
     * defaults, writes go out at about 100, 200 and 300 ms, and the run at about 400 ms reports
     * defeated unless a matching FEC8 reply cleared waiting first. It returns true once it is
     * scheduled, so sendAt's failure branch for retries runs only for a null connection.
     */
    private boolean sendWithRetry(final DeviceConnection connection){
        if (connection == null){
            return false;
        }
        waiting = true;
        retryCount = 0;
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                if (!waiting){
                    return;
                }
                if (retryCount < 3){
                    boolean success = sendCharacteristic(connection.getCommand(),connection.getGatt());
                    if (success){
                        retryCount++;
                        handler.postDelayed(retryRunnable,timeoutMs+extraDelayMs);
                    }else {
                        clearQueue();
                        if (callback != null){
                            callback.defeated();
                        }
                    }
                }else {
                    clearQueue();
                    if (callback != null){
                        callback.defeated();
                    }
                }
            }
        };
        handler.postDelayed(retryRunnable,timeoutMs);
        return true;
    }

    /**
     * Reports only whether the write was queued; moving on to the next entry happens in
     * onCharacteristicWrite.
     */
    private boolean sendOnce(DeviceConnection connection){
        if (connection == null){
            return false;
        }
        boolean success = sendCharacteristic(connection.getCommand(),connection.getGatt());
        if (success){
            return true;
        }
        return false;
    }

    private void sleepMs(long timeoutMs) {
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e1) {    e1.printStackTrace();   }
    }

    /**
     * Stops the retry timer before emptying the list, so a pending run cannot write after the
     * queue is gone.
     */
    private void clearQueue() {
        waiting = false;
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
        }
        currentIndex = -1;
        synchronized (commandQueue) {
            if (!commandQueue.isEmpty()) {
                commandQueue.clear();
            }
        }
    }

    /**
     * Looks up FFC1 and FFC2 under FFC0 on this gatt and passes them to FirmwareUpgrader; either
     * one is null if discovery did not find it.
     */
    public void initDevice(BluetoothGatt gatt){
        BluetoothGattCharacteristic controlCharacteristic = bleManager.findCharacteristic(gatt, GattUuids.SERVICE_UUID_FFC0, GattUuids.CHAR_UUID_FFC1);
        BluetoothGattCharacteristic blockCharacteristic = bleManager.findCharacteristic(gatt, GattUuids.SERVICE_UUID_FFC0, GattUuids.CHAR_UUID_FFC2);
        firmwareUpgrader.init(context, gatt, null, controlCharacteristic, blockCharacteristic, GattUuids.CHAR_UUID_FFC1, GattUuids.CHAR_UUID_FFC2);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final byte[] receivedData = characteristic.getValue();
        // Upgrade characteristics skip the queue entirely.
        if(characteristic.getUuid().toString().equals(GattUuids.CHAR_UUID_FFC1) || characteristic.getUuid().toString().equals(GattUuids.CHAR_UUID_FFC2)){
            firmwareUpgrader.onCharacteristicChanged(characteristic);
            return;
        }

        // FFF4 data goes to sendSucceed only when a callback is set; without one it falls through
        // and is dropped by the FEC8 check.
        if (characteristic.getUuid().toString().equals(GattUuids.CHAR_UUID_FFF4)) {
            if (callback != null) {
                callback.sendSucceed(receivedData);
                return;
            }
        }

        if (!characteristic.getUuid().toString().equals(GattUuids.CHAR_UUID_FEC8)) {
            return;
        }

        if (receivedData == null || receivedData.length < 2) {
            return;
        }
        // Six-byte F0 E0 status frame: byte 3 equal to 1 turns the flag on, and any other value
        // turns it off. The first two bytes are written back on FEC7 through sendNoCallback, which
        // replaces any queue in progress, and the state is broadcast.
        if ((receivedData[0] & 0xff) == 0xf0 && (receivedData[1] & 0xff) == 0xe0 && receivedData.length == 6) {
            byte[] data = new byte[] {receivedData[0], receivedData[1]};
            huidianOn = (receivedData[3] & 0xff) == 1;
            bleManager.sendNoCallback(data);

            Intent intent = new Intent("ccom.zenvevia.shoes.bluetooth.STATE_IS_HUIDIAN");
            intent.putExtra("isHuiDian", huidianOn);
            context.sendBroadcast(intent);

            return;
        }
        if (commandQueue == null) {
            return;
        }
        if (commandQueue.isEmpty()) {
            return;
        }

        // An index outside the queue passes the data to sendSucceed instead of matching it against
        // an entry.
        if (currentIndex < 0 || currentIndex >= commandQueue.size()){
            if (callback != null){
                callback.sendSucceed(receivedData);
            }
            return;
        }
        // Only retry entries advance here, and only the first two bytes are compared, so any reply
        // that repeats the command header counts as its acknowledgement.
        if (commandQueue.get(currentIndex).isRetry()) {
            if (receivedData[0] == expectedHeader[0] && receivedData[1] == expectedHeader[1]) {
                waiting = false;
                if (retryRunnable != null) {
                    handler.removeCallbacks(retryRunnable);
                }
                sendAt(++currentIndex);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        //固件升级的数据
        if(characteristic.getUuid().toString().equals(GattUuids.CHAR_UUID_FFC1) || characteristic.getUuid().toString().equals(GattUuids.CHAR_UUID_FFC2)){
            firmwareUpgrader.onGattEvent(gatt, BluetoothGatt.GATT_SUCCESS);
            return;
        }
        // The UUID check uses the first queue entry, which works because every BleManager send
        // puts one characteristic in all of its entries.
        if (commandQueue.isEmpty()){
            return;
        }
        if (!characteristic.getUuid().toString().equals(commandQueue.get(0).getCommand().getCharacteristicUuid())) {
            return;
        }
        if (currentIndex < 0 || currentIndex >= commandQueue.size()){
            return;
        }
        DeviceConnection device = commandQueue.get(currentIndex);
        if (device.isRetry()) {
            return;
        }
        byte[] receivedData = characteristic.getValue();
        byte[] sent = device.getCommand().getData();
        // Advances only when the written value reported back equals the sent bytes exactly.
        boolean same = Arrays.equals(receivedData, sent);
        if (same) {
            waiting = false;
            if (retryRunnable != null) {
                handler.removeCallbacks(retryRunnable);
            }
            sendAt(++currentIndex);
        }
    }

    /**
     * Reads play no part in the queue, so this callback does nothing.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    /**
     * 提交命令并开始发送
     * @param devices  设备 gatt
     * @param gattList 连接设备列表
     * @param callback
     * @return
     */
    public boolean submit(List<DeviceConnection> devices, List<BluetoothGatt> gattList, BleCallback callback) {
        // Rejects empty input, then replaces any queue and callback and starts at index 0; the
        // gattList argument is used only for the emptiness check.
        if (gattList == null || devices == null || devices.isEmpty() || gattList.isEmpty()) {
            return false;
        }
        commandQueue = devices;
        this.callback = callback;
        currentIndex = 0;
        sendAt(0);
        return true;
    }

    /**
     * Resets only the local flag; no broadcast is sent.
     */
    public void clearHuidian() {
        huidianOn = false;
    }

    public boolean isHuidianOn() {
        return huidianOn;
    }

}
