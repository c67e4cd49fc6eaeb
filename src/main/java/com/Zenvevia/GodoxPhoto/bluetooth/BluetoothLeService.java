/*
 * Android service that wraps a shared BleManager, forwarding scan, connect, disconnect and send
 * calls to it, with most calls returning false when the manager is null. On creation it registers
 * itself as the manager's connection listener and starts a timer that tries to reconnect one saved
 * device from DeviceRecordStore, after 1 s and then every 3 s, while no saved device is connected.
 * Connection events are stored in static name and address fields, set BleServiceConnector flags
 * and are re-sent as broadcasts. Once services are discovered, the service vibrates and schedules
 * a sync. Bound clients reach this instance through LocalBinder.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.Zenvevia.GodoxPhoto.bluetooth.DeviceRecordStore.DeviceEntry;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothLeService extends Service implements ConnectionListener {

    private static String TAG = "BlutoothLE";
    private BleManager gattManager;
    private IBinder binder = null;
    private Handler handler;

    // 重连机制相关变量
    private Timer reconnectTimer= null;
    private TimerTask reconnectTask = null;

    /**
     * Set only on connection state 1, and nothing in this class clears them, so they keep the last
     * connected device after a disconnect. The name drives the model checks in sendBatch,
     * sendCommand and isReady.
     */
    public static String connectedDeviceName;
    public static String connectedDeviceAddress;

    /**
     * Replaces any running reconnect schedule with a new one that runs on the Timer's background
     * thread. Each run tries at most one saved, unconnected address, and drops all links before
     * connecting.
     */
    private void startReconnectTimer(final Context context) {
        // A cancelled Timer or TimerTask cannot be scheduled again, so the old pair is cancelled
        // and nulled here and fresh objects are built below.
        if (null != reconnectTimer) {
            stopReconnectTimer();
        }
        if (null == reconnectTimer) {
            reconnectTimer = new Timer();
        }

        if (null == reconnectTask) {
            reconnectTask = new TimerTask() {

                @Override
                public void run() {

                    // The context captured at start is reused on every run, so the saved list is
                    // reread each time and picks up devices added or removed since.
                    List<DeviceEntry> list = getSavedDevices(context);
                    if (null == list) {
                        return;
                    }
                    // While a saved device is connected nothing is retried, since an attempt
                    // drops every link.
                    if (isAnySavedDeviceConnected(context)) {
                        return;
                    }

                    if (0 < list.size()) {
                        // Saved order is the priority: each run tries only the first entry whose
                        // address is not connected.
                        for (DeviceEntry device : list) {
                            if (null == device) {
                                continue;
                            }
                            String address = device.getAddress();
                            if (!address.equals("") && !isDeviceConnected(address)) {
                                if(gattManager != null){
                                    // All links are dropped before connecting, and the break makes
                                    // this the only attempt of the run even when connect returns
                                    // false.
                                    gattManager.disconnectAllNoClear();
                                    boolean result = gattManager.connect(address);
                                    Log.d(TAG,"重连  =========  " + address + "  =========  " + result );
                                    break;
                                }

                            }
                        }
                    }

                }
            };

        }
        if((null!= reconnectTimer)&&(null!= reconnectTask)){
            reconnectTimer.schedule(reconnectTask, 1000, 3000);
        }
    }

    /**
     * true restarts the schedule from scratch; false stops it, and nothing retries until connect
     * is called or onCreate runs again.
     */
    private void updateReconnectTimer(boolean reset, Context context) {
        if (reset) {
            startReconnectTimer(context);
        } else {
            stopReconnectTimer();
        }

    }

    private void stopReconnectTimer() {
        if (null != reconnectTimer) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        if (null != reconnectTask) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
    }

    public static BluetoothLeService getInstance() {
        return BleServiceConnector.getService();
    }

    public boolean stopLeScan() {
        return gattManager != null ? gattManager.stopScan() : false;
    }

    public boolean startLeScan() {
        return gattManager != null ? gattManager.startScan() : false;
    }

    /**
     * Skips the supported-model check that sendCommand applies, and passes false and no callback
     * to the manager.
     */
    public boolean sendRaw(byte[] data) {
        return (gattManager != null) ? gattManager.sendCommand(data, false, null) : false;
    }

    /**
     * If connectedDeviceName is not a supported model, the batch is skipped and true is returned,
     * so callers see success with nothing sent.
     */
    public boolean sendBatch(byte[][] data, BleCallback callback) {
        if (! DeviceModels.isSupportedModel(connectedDeviceName)) return true;
        return (gattManager != null) ? gattManager.sendBatch(data, callback) : false;
    }

    public boolean sendCommand(byte[] data, BleCallback callback) {
        if (! DeviceModels.isSupportedModel(connectedDeviceName)) return true;
        return (gattManager != null) ? gattManager.sendCommand(data, true, callback) : false;
    }
    /**
     * Unlike sendCommand, there is no model check, and the manager's sendWithCallback path is
     * used.
     */
    public boolean sendData(byte[] data, BleCallback callback) {
        return gattManager != null ? gattManager.sendWithCallback(data, callback) : false;
    }

    public int getState() {
        return gattManager.getConnectionState();
    }

    /**
     * Restarts the reconnect schedule first, so after this attempt the timer resumes retrying
     * saved devices.
     */
    public boolean connect(String address) {
        updateReconnectTimer(true, this);
        return gattManager != null ? gattManager.connect(address) : false;
    }

    public boolean initUpgrader(String address) {
        return gattManager != null ? gattManager.initUpgrader(address) : false;
    }

    /**
     * Both cancel paths stop the timer before dropping links so it cannot reconnect right away.
     * They differ only in calling disconnectAll versus disconnectAllNoClear.
     */
    public boolean cancelConnection() {
        updateReconnectTimer(false, this);
        return gattManager != null ? gattManager.disconnectAll() : false;
    }

    public boolean disconnect() {
        updateReconnectTimer(false, this);
        return gattManager != null ? gattManager.disconnectAllNoClear() : false;
    }

    private void refreshGatt() {
        if (gattManager != null) {
            gattManager.resetState();
        }
    }

    public List<DeviceEntry> getSavedDevices(Context context) {
        return DeviceRecordStore.getSavedDevices(context);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
    /**
     * Returns the LocalBinder built in onCreate, whose getService hands clients this very
     * instance.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // new Handler() binds to the looper of the thread running onCreate, which is where the
        // delayed sync later runs.
        handler = new Handler();
        binder = new LocalBinder();
        gattManager = BleManager.getInstance(this);
        // Reconnection is armed as soon as the service exists, not only after connect is called.
        updateReconnectTimer(true, this);
        gattManager.setConnectionListener(this);
    }

    @Override
    public void onDestroy() {
        // disconnect also stops the reconnect timer, whose thread would otherwise keep firing
        // after the service is gone.
        disconnect();
        super.onDestroy();
    }

    /**
     * Returns false for a null or empty saved list; otherwise returns true at the first saved
     * address the manager reports connected.
     */
    public boolean isAnySavedDeviceConnected(Context context) {
        List<DeviceEntry> list = getSavedDevices(context);
        if (null == list) {
            return false;
        }
        if (0 >= list.size()) {
            return false;
        }
        for (DeviceEntry device : list) {
            if (isDeviceConnected(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeviceConnected(final String address) {
        return gattManager != null ? gattManager.isAddressConnected(address) : false;
    }


    /**
     * Devices whose name DeviceModels treats as Gdbh count as ready at once; others depend on the
     * manager's isHuidianOn.
     */
    public boolean isReady() {
        if (DeviceModels.isGdbhModel(connectedDeviceName)) {
            return true;
        }
        return (gattManager != null) ? gattManager.isHuidianOn() : false;
    }


    public boolean isScanning() {
        return gattManager != null ? gattManager.isDiscovering() : false;
    }

    /**
     * When the manager has no adapter, the listener is dropped silently and never receives scan
     * results.
     */
    public void setLeScanListener(LeScanListener listener) {
        if( gattManager.getAdapter() != null){
            gattManager.setScanListener(listener);
        }
    }

    private void vibrateAlert() {
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // Vibrator pattern: wait 500 ms, buzz 200 ms, pause 500 ms, buzz 1 ms. Repeat index -1
        // plays it once.
        long[] pattern = { 500, 200, 500, 1 };
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Receivers must read the extras under exactly "deviceName" and "deviceAddres" as spelled
     * here.
     */
    private void broadcastDeviceEvent(String action, String name, String address) {
        Intent i = new Intent(action);
        i.putExtra("deviceName", name);
        i.putExtra("deviceAddres", address);
        sendBroadcast(i);
    }


    // state: 1 已连接, 2 已断开, 3 已发现服务
    @Override
    public void onConnectionStateChanged(int state,BluetoothDevice bluetoothDevice) {
        // States other than 1, 2 and 3 are ignored.
        switch (state) {
            case 1:
                connectedDeviceAddress = bluetoothDevice.getAddress();
                connectedDeviceName = bluetoothDevice.getName();
                // An empty or null advertised name falls back to the name saved with this address,
                // or "" if the address is not saved. The broadcast below still carries the
                // device's own getName().
                if ((connectedDeviceName == null) || connectedDeviceName.equals("")) {
                    connectedDeviceName = DeviceRecordStore.getDeviceName(connectedDeviceAddress, this);
                }
                // Both flags follow the model check, so an unsupported device turns them off until
                // the next connection.
                if (DeviceModels.isSupportedModel(connectedDeviceName)) {
                    BleServiceConnector.testEnabled = true;
                    BleServiceConnector.syncEnabled = true;
                } else {
                    BleServiceConnector.testEnabled = false;
                    BleServiceConnector.syncEnabled = false;
                }
                // Manager state is reset on each new connection before receivers are told about
                // it.
                refreshGatt();

                broadcastDeviceEvent("com.zenvevia.shoes.bluetooth.ACTION_GATT_CONNECTED", bluetoothDevice.getName(), bluetoothDevice.getAddress());
                break;
            case 2:
                broadcastDeviceEvent("com.zenvevia.shoes.bluetooth.ACTION_GATT_DISCONNECTED", bluetoothDevice.getName(), bluetoothDevice.getAddress());
                break;

            case 3:
                broadcastDeviceEvent("com.zenvevia.shoes.bluetooth.ACTION_GATT_SERVICES_DISCOVERED", bluetoothDevice.getName(), bluetoothDevice.getAddress());
                vibrateAlert();
                // The time sync goes out 2.5 s after the event, on the main thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleServiceConnector.getInstance().sendSync();
                    }
                }, 2500);
                break;
        }
    }
}
