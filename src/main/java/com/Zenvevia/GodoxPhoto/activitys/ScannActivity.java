/*
 * Runs a timed Bluetooth LE scan, lists devices whose names carry a supported prefix, and lets the
 * user connect to one. onCreate registers the activity as the service's scan listener and as a
 * receiver for two GATT broadcasts, then starts a 10-second scan. onLeScan filters results and
 * posts what=0 messages to the handler, which adds unseen addresses to deviceList and refreshes
 * the adapter; what=1 clears the list. Tapping a row stops scanning and asks the service to
 * connect behind a timed dialog. The services-discovered broadcast removes that row and, while
 * needPassword is true, opens PasswordActivity and closes this screen.
 */
package com.Zenvevia.GodoxPhoto.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.ShootParams;
import app.ui.DeviceListAdapter;
import app.util.AppUtils;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.setting.PasswordActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.bluetooth.DeviceRecordStore;
import com.Zenvevia.GodoxPhoto.bluetooth.LeScanListener;
import com.Zenvevia.GodoxPhoto.views.RoundProcessDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own row-tap, click and scan-result listener; bindListeners and onCreate hand
 * this to each source.
 */
public class ScannActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, LeScanListener {
    private Context context;
    private RelativeLayout backLayout;
    private ListView listView;
    /**
     * Backing list shared with the adapter; each entry's Value holds the device address, which is
     * the key for de-duplication and removal.
     */
    private List<ShootParams> deviceList = new ArrayList<>();
    private DeviceListAdapter adapter = null;
    private TextView deviceNameText;
    private TextView clearText;
    private TextView scanText;
    private ImageView scanImage;

    /**
     * connect process dialog
     */
    private RoundProcessDialog progressDialog;
    //扫描
    private AnimationDrawable loadingAnimation;
    /**
     * Holds the latest delayed scan-stop task so startScan can cancel it before arming a new one;
     * otherwise an older timer could end a fresh scan early.
     */
    private Runnable stopScanTask;

    /**
     * When true, a successful connection leads to PasswordActivity. onResume clears it if a saved
     * device address exists; connecting to another address, connecting with no saved entry, or the
     * clear button set it back to true.
     */
    private boolean needPassword = true;


    /**
     * Returns false when the service, the saved list or the first saved address is missing,
     * otherwise true; the header shows the saved name only if that address is currently connected.
     */
    private boolean refreshConnectedDevice() {
        if (BluetoothLeService.getInstance() == null) {
            return false;
        }
        List<DeviceRecordStore.DeviceEntry> deviceEntries = BluetoothLeService.getInstance().getSavedDevices(context);
        if (deviceEntries == null) {
            return false;
        }
        // Only the first saved entry is read; the rest of this screen also treats it as the
        // current device.
        String address = deviceEntries.get(0).getAddress();
        if (address.equals("")) {
            return false;
        } else if (BluetoothLeService.getInstance().isDeviceConnected(address)) {
            deviceNameText.setText(deviceEntries.get(0).getName());
        }
        return true;
    }

    /**
     * Only STATE_DISCONNECTED (no adapter) and STATE_CONNECTING (adapter off) are acted on. The
     * first shows a toast and closes the screen. The second asks the system to enable Bluetooth
     * with request code 1, which onActivityResult checks.
     */
    private void checkBluetoothState() {
        if (BluetoothLeService.getInstance() == null) {
            return;
        }
        switch (BluetoothLeService.getInstance().getState()) {
            case BluetoothAdapter.STATE_DISCONNECTED:
                AppUtils.showToast(context, context.getResources().getString(R.string.msg_check_bluetooth));
                this.finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
                break;
            case BluetoothAdapter.STATE_CONNECTING:
                // The literal is the value of BluetoothAdapter.ACTION_REQUEST_ENABLE, so the
                // system shows its enable-Bluetooth prompt.
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
                break;
            default:
                break;
        }
    }

    /**
     * Scanning stops first so the radio is not scanning during the connect. With no saved address
     * it connects only if the tapped address is not already connected; with one, it reconnects
     * only if the saved device is not connected. Both paths cancel any pending connection before
     * connect, and a failed connect shows the same toast as the already-connected case.
     */
    private void connectDevice(int position, View view) {
        startScan(false);
        //连接设备前，显示进度条
        RoundProcessDialog.TimeOutcallback timeOutcallback = new RoundProcessDialog.TimeOutcallback() {
            @Override
            public void timeOut() {
                // Runs only if the dialog times out before a GATT broadcast dismisses it: the
                // attempt is dropped and a fresh scan repopulates the list.
                BluetoothLeService.getInstance().cancelConnection();
                startScan(true);
            }
        };
        if (BluetoothLeService.getInstance() != null && position >= 0) {
            String addres = deviceList.get(position).getValue();
            // The empty default sends a null saved list down the no-saved-device branch.
            String connectDeviceAdress = "";
            List<DeviceRecordStore.DeviceEntry> deviceEntries = BluetoothLeService.getInstance().getSavedDevices(context);
            if (deviceEntries != null) {
                connectDeviceAdress = deviceEntries.get(0).getAddress();
            }
            if (connectDeviceAdress.equals("")) {
                if (!BluetoothLeService.getInstance().isDeviceConnected(addres)) {
                    needPassword = true;
                    BluetoothLeService.getInstance().cancelConnection();
                    boolean connect = BluetoothLeService.getInstance().connect(addres);
                    if (connect) {
                        progressDialog.showDialog(10000, R.string.connecting, R.string.connecting_chao, timeOutcallback);
                    } else {
                        AppUtils.showToast(context, context.getResources().getString(R.string.str_connected_show));
                    }
                } else {
                    AppUtils.showToast(context, context.getResources().getString(R.string.str_connected_show));
                }
            } else {
                // Example: saved A, tapped B makes needPassword true; tapping A leaves the value
                // onResume set, false, so reconnecting to the saved device skips the password
                // screen.
                if (!connectDeviceAdress.equals(addres)) {
                    needPassword = true;
                }
                //假设第一个为已连接设备,加入判断，如果是已连接的就不去重新连接,不是已连接的就切换连接的设备
                if (!BluetoothLeService.getInstance().isDeviceConnected(connectDeviceAdress)) {
                    BluetoothLeService.getInstance().cancelConnection();
                    boolean connect = BluetoothLeService.getInstance().connect(addres);
                    if (connect) {
                        progressDialog.showDialog(10000, R.string.connecting, R.string.connecting_chao, timeOutcallback);
                    } else {
                        AppUtils.showToast(context, context.getResources().getString(R.string.str_connected_show));
                    }
                } else {
                    AppUtils.showToast(context, context.getResources().getString(R.string.str_connected_show));
                }
            }
        }
    }

    /**
     * Needs a hyphen and compares the text before the first hyphen exactly, case included.
     * "GDB6-1234" gives "GDB6" and passes; "GDB6X-1" gives "GDB6X" and fails; "GDB6" with no
     * hyphen fails.
     */
    private boolean isSupportedDevice(String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) {
            return false;
        }
        if (deviceName.contains("-")) {
            String subName = deviceName.substring(0, deviceName.indexOf("-"));
            return subName.equals("GDB6") || subName.equals("GDBA") || subName.equals("Ami") || subName.equals("GDBH") || subName.equals("GDB5");
        }
        return false;
    }


    /**
     * Must run after findViews, since every line dereferences a view field it fills.
     */
    private void bindListeners() {
        listView.setOnItemClickListener(this);
        backLayout.setOnClickListener(this);
        scanText.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    private void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        listView = (ListView) findViewById(R.id.list_view);
        deviceNameText = (TextView) findViewById(R.id.tv_device1);
        clearText = (TextView) findViewById(R.id.tv_clear1);
        scanText = (TextView) findViewById(R.id.tv_scan);
        scanImage = (ImageView) findViewById(R.id.iv_scan);
    }

    private void initAdapter() {
        // The adapter wraps this same list instance, so handler changes show after
        // notifyDataSetChanged; reassigning deviceList would detach it.
        adapter = new DeviceListAdapter(context, deviceList);
        listView.setAdapter(adapter);
    }

    /**
     * Every call first cancels any pending stop task. With enable true, a running scan is stopped,
     * old results are cleared, and a new scan runs until the timer ends it; with false, scanning
     * stops at once and the scan text replaces the spinner.
     */
    private void startScan(boolean enable) {
        if (BluetoothLeService.getInstance() == null) {
            return;
        }
        if (stopScanTask != null) {
            handler.removeCallbacks(stopScanTask);
        }
        if (enable) {
            if (BluetoothLeService.getInstance().isScanning()) {
                BluetoothLeService.getInstance().stopLeScan();
                scanText.setVisibility(View.VISIBLE);
                scanImage.setVisibility(View.GONE);
                updateLoadingAnimation(null);
            }
            //清空旧的扫描结果
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
            BluetoothLeService.getInstance().startLeScan();
            scanText.setVisibility(View.GONE);
            scanImage.setVisibility(View.VISIBLE);
            updateLoadingAnimation(scanImage);
            stopScanTask = new Runnable() {
                @Override
                public void run() {
                    BluetoothLeService.getInstance().stopLeScan();
                    scanText.setVisibility(View.VISIBLE);
                    scanImage.setVisibility(View.GONE);
                    updateLoadingAnimation(null);
                }
            };
            // postDelayed takes milliseconds, so each scan lasts at most 10 seconds unless
            // restarted or stopped sooner.
            handler.postDelayed(stopScanTask, 10000L);
        } else {
            BluetoothLeService.getInstance().stopLeScan();
            scanText.setVisibility(View.VISIBLE);
            scanImage.setVisibility(View.GONE);
            updateLoadingAnimation(null);
        }
    }

    /**
     * 更新扫描时Loading的动画效果，传入null时停止动画
     *
     * @param imageView
     */
    private void updateLoadingAnimation(ImageView imageView) {
        // Only the drawable held in the field can be stopped; each start replaces it.
        if (imageView == null) {
            if (loadingAnimation != null) {
                if (loadingAnimation.isRunning()) {
                    loadingAnimation.stop();
                }
            }
            return;
        }
        // A new drawable is built on every start: 12 frames of 60 ms make one 720 ms loop,
        // repeated because one-shot is off.
        loadingAnimation = new AnimationDrawable();
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_01), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_02), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_03), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_04), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_05), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_06), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_07), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_08), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_09), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_10), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_11), 60);
        loadingAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_12), 60);

        loadingAnimation.setOneShot(false);
        // The drawable is attached as the background before start so the animation plays on a
        // visible view.
        imageView.setBackground(loadingAnimation);

        if (!loadingAnimation.isRunning()) {
            loadingAnimation.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED means the user refused to enable Bluetooth, so the screen closes.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            this.finish();
            overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: context is set before initAdapter uses it, and findViews runs before
        // initAdapter and bindListeners touch the views.
        setContentView(R.layout.activity_devscan);
        context = this;
        progressDialog = new RoundProcessDialog(this);
        findViews();
        initAdapter();
        bindListeners();
        if (BluetoothLeService.getInstance() != null) {
            // The listener is set before startScan so results from the first scan reach onLeScan.
            BluetoothLeService.getInstance().setLeScanListener(this);
        }
        //BLE服务发现与断开广播
        IntentFilter gattFilter = new IntentFilter();
        gattFilter.addAction("com.zenvevia.shoes.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        gattFilter.addAction("com.zenvevia.shoes.bluetooth.ACTION_GATT_DISCONNECTED");
        // Registered before any connection can start; onDestroy unregisters it to balance this
        // call.
        registerReceiver(gattReceiver, gattFilter);
        startScan(true);
    }

    @Override
    protected void onDestroy() {
        // Stopping the scan also removes the pending stop task, so it cannot touch views after the
        // activity is gone.
        startScan(false);
        if (gattReceiver != null) {
            unregisterReceiver(gattReceiver);
        }
        if (deviceList != null) {
            deviceList.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_scan: {
                startScan(true);
            }
            break;
            case R.id.tv_clear1: {
                //断开当前设备并重新扫描
                needPassword = true;
                if (BluetoothLeService.getInstance() == null) {
                    return;
                }
                startScan(false);
                // Drops the current connection, resets the header to its placeholder and rescans
                // so that device can show up in the list again.
                BluetoothLeService.getInstance().cancelConnection();
                deviceNameText.setText(context.getResources().getString(R.string.connect_device1));
                startScan(true);
            }
            break;
            case R.id.rl_back: {
                finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps when the list is empty or the position is invalid, before connectDevice
        // indexes deviceList.
        if (deviceList.size() <= 0 || position < 0) {
            return;
        }
        connectDevice(position, view);
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // Scan callbacks can arrive off the main thread; the body runs on the UI thread because it
        // reads deviceList, which the handler changes there.
        runOnUiThread(new Runnable() {
            public void run() {
                if (device != null && device.getName() != null) {
                    String shortName = device.getName();
                    boolean vaildDevice = isSupportedDevice(shortName);
                    if (vaildDevice) {
                        if (deviceList.size() > 0) {
                            // A message is posted only when the last index is reached with no
                            // address match; a match breaks out. With [A,B] and device C, i=0
                            // misses and i=1 is last, so C is posted; device A matches at i=0 and
                            // nothing is sent.
                            for (int i = 0; i < deviceList.size(); i++) {
                                if (!device.getAddress().equals(deviceList.get(i).getValue())) {
                                    if (i == deviceList.size() - 1) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("DecState",
                                                getString(R.string.str_disconnect_show));
                                        bundle.putString("DeviceAddres", device.getAddress());
                                        bundle.putString("DeviceName", device.getName());
                                        bundle.putInt("rssi", rssi);
                                        Message msg = new Message();
                                        msg.what = 0;
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    }
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // With an empty list, every supported device is posted; the handler
                            // still checks for duplicates before adding.
                            if (!device.getName().isEmpty() && !device.getName().equals("")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("DecState",
                                        getString(R.string.str_disconnect_show));
                                bundle.putString("DeviceAddres", device.getAddress());
                                bundle.putString("DeviceName", device.getName());
                                bundle.putInt("rssi", rssi);
                                Message msg = new Message();
                                msg.what = 0;
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                        }
                    }
                }
            }
        });
    }

    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either broadcast dismisses the dialog, so its timeout callback no longer fires for
            // this attempt.
            progressDialog.dismissDialog();
            final String action = intent.getAction();
            if (action.equals("com.zenvevia.shoes.bluetooth.ACTION_GATT_SERVICES_DISCOVERED")) {
                String addr = intent.getStringExtra("deviceAddres");
                //更新已连接的设备的列表，如果已连接
                ScannActivity.this.refreshConnectedDevice();
                if (!deviceList.isEmpty()) {
                    for (ShootParams deviceEntity : deviceList) {
                        if (deviceEntity.getValue().equals(addr)) {
                            //需要去掉已连接的设备
                            synchronized (deviceList) {
                                // The break after removal matters: continuing a for-each over an
                                // ArrayList after remove would throw
                                // ConcurrentModificationException.
                                deviceList.remove(deviceEntity);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }
                // PasswordActivity receives "activity_name" set to "scan_activity", and this
                // screen closes so back does not return to the scan list.
                if (needPassword) {
                    Intent intentSetting = new Intent(ScannActivity.this.context, PasswordActivity.class);
                    intentSetting.putExtra("activity_name", "scan_activity");
                    startActivity(intentSetting);
                    finish();
                    overridePendingTransition(R.anim.activity_left_open, R.anim.activity_disappear_open);
                }
            } else if (action.equals("com.zenvevia.shoes.bluetooth.ACTION_GATT_DISCONNECTED")) {
                //重置已连接设备名显示
                deviceNameText.setText(ScannActivity.this.context.getResources().getString(R.string.connect_device1));
            }
        }
    };
    /**
     * Built during field initialisation on the main thread, so messages are handled on the main
     * looper alongside the views and adapter.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String deviceName = msg.getData().getString("DeviceName");
                    String deviceAddres = msg.getData().getString("DeviceAddres");
                    String decState = msg.getData().getString("DecState");
                    int rssi = msg.getData().getInt("rssi");
                    // Key holds the name (the row shows it), Label the state text, Value the
                    // address and Count the RSSI.
                    ShootParams deviceEntity = new ShootParams();
                    deviceEntity.setKey(deviceName);
                    deviceEntity.setLabel(decState);
                    deviceEntity.setValue(deviceAddres);
                    deviceEntity.setCount(rssi);
                    //过滤处理
                    if (deviceNameText != null && deviceNameText.getText().toString().trim().equals(deviceName)) {
                        return false;
                    }
                    boolean isExit = false;
                    if (deviceList.size() > 0) {
                        // The loop sets isExit only on an address match; reaching the last index
                        // without one leaves it false. Example: list [A,B], address B sets true at
                        // i=1; address C stays false and C is added.
                        for (int i = 0; i < deviceList.size(); i++) {
                            if (deviceList.get(i).getValue().equals(deviceAddres)) {
                                isExit = true;
                                break;
                            } else if (i == deviceList.size() - 1) {
                                isExit = false;
                                break;
                            }
                        }
                    }
                    if (!isExit) {
                        deviceList.add(deviceEntity);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    // Clears old results at the start of each scan so devices no longer
                    // advertising disappear.
                    if (deviceList != null) {
                        deviceList.clear();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onResume() {
        // State is checked on every resume, so turning Bluetooth off while away prompts again or
        // closes the screen on return.
        checkBluetoothState();
        // Reset first, then cleared only if a non-empty saved address exists, so the default is to
        // ask for the password.
        needPassword = true;
        if (BluetoothLeService.getInstance() != null) {
            List<DeviceRecordStore.DeviceEntry> deviceEntries = BluetoothLeService.getInstance().getSavedDevices(context);
            if (deviceEntries != null) {
                String addres = deviceEntries.get(0).getAddress();
                if (!addres.equals("")) {
                    needPassword = false;
                    // The header shows the saved device's name only while it is connected;
                    // otherwise it keeps its layout or reset text.
                    if (BluetoothLeService.getInstance().isDeviceConnected(addres)) {
                        deviceNameText.setText(deviceEntries.get(0).getName());
                    }
                }
            }
        }
        super.onResume();
    }
}
