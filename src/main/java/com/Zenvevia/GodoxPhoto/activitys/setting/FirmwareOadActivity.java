/*
 * Runs the over-the-air firmware upgrade screen for the connected Bluetooth LE device. On creation
 * it fetches the server's firmware version, and a 6-second timer thread posts a timeout if that
 * fetch has not answered. Tapping start asks the shared upgrader for the device's module info; its
 * OtaCallback methods post numbered messages (0–5) to one Handler, which updates the views on the
 * thread that created the activity. Device info (moduleType, AorB, firmwareVersion) passes from
 * the callback to the handler through SetDataPrefs and is cleared on success or error. Upgrade
 * progress arrives as broadcasts and is shown in thousandths.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AppUtils;
import app.prefs.SetDataPrefs;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.bluetooth.firmware.FirmwareUpdater;
import com.Zenvevia.GodoxPhoto.bluetooth.upgrade.FirmwareUpgrader;
import com.Zenvevia.GodoxPhoto.bluetooth.upgrade.OtaCallback;
import com.Zenvevia.GodoxPhoto.views.PromptDialog;
import com.Zenvevia.GodoxPhoto.views.RoundProgressBar;

import java.io.File;

public class FirmwareOadActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, OtaCallback {
    private static final String TAG = "ATGFirmwareOadActivity";
    private RoundProgressBar roundProgressBar;
    private RadioGroup radioGroup;
    private RadioButton radioButton0;
    private RadioButton radioButton1;
    private Button btt_start_update;
    private ImageView iv_log;
    private ProgressBar progressBar1;
    private TextView tv_fuqi_version;
    private TextView tv_firmware_ic;
    private TextView tv_firmware_version;
    private TextView tv_fuqi_shuaxin;
    private RelativeLayout rl_back;
    private Context context;
    /**
     * True while a server info fetch is pending. The 6-second timer thread posts a timeout only if
     * this is still true and no later fetch has started, and both server callbacks clear it.
     */
    private volatile boolean isovertime = false;
    /**
     * Incremented by each getUpdateInformation call; each timer thread keeps its own number, so a
     * timer left over from an earlier fetch (for example, before a refresh tap) cannot post a
     * timeout for the newer one.
     */
    private volatile int fetchCount = 0;
    /**
     * Device firmware version parsed from prefs; reset to 0 on each upgrade request and only
     * printed in startUpgrade.
     */
    private float ver = 0;

    private FirmwareUpgrader mFirmwareUpdate;
    /**
     * Set to 0 or 1 by the radio group and passed unchanged to upgradeFirmware.
     */
    private int mold = 0;
    /**
     * Number of 16-byte blocks in the firmware file, e.g. 4000 bytes gives 250 and 4001 bytes
     * gives ceil(250.06) = 251; stays 0 until the first progress broadcast computes it.
     */
    private int fileLenth = 0;

    private BroadcastReceiver Recevice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.speed.of.progress.oad")) {
                // The first progress broadcast only computes the block count and its "qnuber"
                // value is ignored; if the file is missing, length() is 0, so the count stays 0
                // and the next broadcast tries again.
                if (fileLenth == 0) {
                    String baseFolder = context.getFilesDir() + "/" + FirmwareUpdater.firmwareFolder;
                    File file = new File(baseFolder);
                    fileLenth = (int) Math.ceil(file.length() / 16.0f);
                } else {
                    int number = intent.getIntExtra("qnuber", 0);

                    //进度按千分比计算
                    int currentPercentage = (int) (((number / (fileLenth * 1.0f)) * 1000));

                    //接近完成时直接显示满进度
                    if (currentPercentage >= 996) {
                        roundProgressBar.setProgress(1000);
                    } else {
                        roundProgressBar.setProgress(currentPercentage);
                    }

                    // While blocks are still arriving, the start button is disabled and greyed so
                    // a second upgrade cannot be requested.
                    if (number <= fileLenth) {
                        if (btt_start_update.isClickable()) {
                            btt_start_update.setClickable(false);
                            btt_start_update.setBackgroundResource(R.color.top_bg);
                        }
                    }
                }

            } else if (action.equals("com.zenvevia.shoes.bluetooth.ACTION_GATT_DISCONNECTED")) {
                // A dropped connection re-enables the start button, blanks the device IC and
                // version and resets the progress bar.
                if (!btt_start_update.isClickable()) {
                    btt_start_update.setClickable(true);
                    btt_start_update.setBackgroundResource(R.drawable.save_selector);
                }
                tv_firmware_ic.setText("");
                tv_firmware_version.setText("");
                roundProgressBar.setProgress(0);
            }
        }
    };

    private Handler Handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Upgrader error: re-enable start, clear the stored device info and show the
                    // message; only "OAD Fail!" also releases the upgrader and drops the
                    // connection.
                    if (!btt_start_update.isClickable()) {
                        btt_start_update.setClickable(true);
                        btt_start_update.setBackgroundResource(R.drawable.save_selector);
                    }

                    SetDataPrefs.writeString(context, "moduleType", "");
                    SetDataPrefs.writeString(context, "AorB", "");
                    SetDataPrefs.writeString(context, "firmwareVersion", "");
                    tv_firmware_ic.setText("");
                    tv_firmware_version.setText("");
                    Bundle bundle = msg.getData();
                    String errorStr = bundle.getString("error");
                    if (errorStr.equals("OAD Fail!")) {
                        DisconnectConnection();
                    }
                    AppUtils.showToast(context, errorStr);
                    break;
                case 1:
                    //升级成功
                    if (!btt_start_update.isClickable()) {
                        // Success also clears the stored device info, so onResume will not show
                        // the old version.
                        btt_start_update.setClickable(true);
                        btt_start_update.setBackgroundResource(R.drawable.save_selector);
                    }

                    SetDataPrefs.writeString(context, "moduleType", "");
                    SetDataPrefs.writeString(context, "AorB", "");
                    SetDataPrefs.writeString(context, "firmwareVersion", "");
                    AppUtils.showToast(context, context.getResources().getString(R.string.upgrade_success));
                    break;
                case 2:
                    // Posted by DestructionOADSuccess; releases the upgrader and drops the
                    // connection.
                    DisconnectConnection();
                    break;
                case 3:
                    // Device info stored by OutFirmwareInformations; the version is shown only for
                    // cc2540 image B or cc2640, and the upgrade starts only after this info has
                    // arrived.
                    String moduleType = SetDataPrefs.readString(context, "moduleType");
                    String AorB = SetDataPrefs.readString(context, "AorB");
                    String firmwareVersion = SetDataPrefs.readString(context, "firmwareVersion");
                    ver = Float.valueOf(firmwareVersion);
                    tv_firmware_ic.setText(moduleType);
                    if (moduleType.equals("cc2540") && AorB.equals("B")) {
                        tv_firmware_version.setText("v" + ver);
                    } else if (moduleType.equals("cc2640")) {
                        tv_firmware_version.setText("v" + ver);
                    }

                    //OAD升级
                    startUpgrade();

                    break;
                case 4://获取更新信息成功
                    // Server info fetched; the start button, disabled in init, can first become
                    // clickable here.
                    progressBar1.setVisibility(View.GONE);
                    tv_fuqi_shuaxin.setVisibility(View.GONE);
                    btt_start_update.setClickable(true);
                    btt_start_update.setBackgroundResource(R.drawable.save_selector);
                    tv_fuqi_version.setText("v" + SetDataPrefs.readString(context, "version"));
                    break;
                case 5:
                    // Fetch failed or timed out: hide the spinner and show the refresh text for a
                    // retry. Code 4 is the timeout posted by the timer thread; values outside 0–4
                    // show no toast.
                    progressBar1.setVisibility(View.GONE);
                    tv_fuqi_shuaxin.setVisibility(View.VISIBLE);
                    Bundle databundle = msg.getData();
                    int errorbin = databundle.getInt("errorbin");
                    switch (errorbin) {
                        case 0:
                            AppUtils.showToast(context, context.getResources().getString(R.string.no_network));
                            break;
                        case 1:
                            AppUtils.showToast(context, context.getResources().getString(R.string.connection_server_error));
                            break;
                        case 2:
                            AppUtils.showToast(context, context.getResources().getString(R.string.network_request_error));
                            break;
                        case 3:
                            AppUtils.showToast(context, context.getResources().getString(R.string.josn_file_error));
                            break;
                        case 4:
                            AppUtils.showToast(context, context.getResources().getString(R.string.request_chao));
                            break;
                    }
                    break;
            }
            // Returning false lets Handler also call its own handleMessage, which does nothing in
            // the base class.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_oad);
        context = FirmwareOadActivity.this;
        init();
        // The upgrader is a shared singleton, so its upgrading state outlives this screen.
        mFirmwareUpdate = FirmwareUpgrader.getInstance();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.speed.of.progress.oad");//升级进度
        filter.addAction("com.zenvevia.shoes.bluetooth.ACTION_GATT_CONNECTED");//蓝牙连接
        filter.addAction("com.zenvevia.shoes.bluetooth.ACTION_GATT_DISCONNECTED");//蓝牙断开连接
        // Unregistered in onDestroy.
        registerReceiver(Recevice, filter);

        getUpdateInformation();
    }

    private void init() {
        roundProgressBar = (RoundProgressBar) this.findViewById(R.id.roundProgressBar);
        // Max 1000 matches the per-mille progress computed in the receiver.
        roundProgressBar.setMax(1000);
        roundProgressBar.setProgress(0);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        radioButton0 = (RadioButton) findViewById(R.id.radioButton0);
        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_back.setOnClickListener(this);
        iv_log = (ImageView) findViewById(R.id.iv_log);
        iv_log.setOnClickListener(this);
        btt_start_update = (Button) findViewById(R.id.btt_start_update);
        btt_start_update.setOnClickListener(this);
        // Stays disabled until the server info fetch succeeds (handler case 4).
        btt_start_update.setClickable(false);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        tv_fuqi_version = (TextView) findViewById(R.id.tv_fuqi_version);
        tv_firmware_ic = (TextView) findViewById(R.id.tv_firmware_ic);
        tv_firmware_version = (TextView) findViewById(R.id.tv_firmware_version);
        tv_fuqi_shuaxin = (TextView) findViewById(R.id.tv_fuqi_shuaxin);
        tv_fuqi_shuaxin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.rl_back) {
            // While upgrading, leaving needs confirmation, because confirming releases the
            // upgrader and drops the connection.
            if (mFirmwareUpdate.isUpgrading()) {
                ShowDialogBack();
            } else {
                finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
            }

        } else if (i == R.id.iv_log) {
            Intent TheUpdateLog = new Intent(context, UpdateLogActivity.class);
            startActivity(TheUpdateLog);
            overridePendingTransition(R.anim.activity_left_open, R.anim.activity_disappear_open);

        } else if (i == R.id.btt_start_update) {
            RequestUpgrade();

        } else if (i == R.id.tv_fuqi_shuaxin) {
            progressBar1.setVisibility(View.VISIBLE);
            tv_fuqi_shuaxin.setVisibility(View.GONE);
            getUpdateInformation();

        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radioButton0:
                // mold follows the checked button, and the checked one is drawn black.
                mold = 0;

                radioButton0.setTextColor(context.getResources().getColor(R.color.black));
                radioButton1.setTextColor(context.getResources().getColor(R.color.white));
                break;
            case R.id.radioButton1:
                mold = 1;

                radioButton1.setTextColor(context.getResources().getColor(R.color.black));
                radioButton0.setTextColor(context.getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * 获取服务器版本更新信息
     */
    private void getUpdateInformation() {
        // Mark a fetch as pending and record its number before the timer thread starts, so the
        // thread's check sees this fetch.
        isovertime = true;
        final int fetch = ++fetchCount;
        new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupt only ends the wait early; the timeout check still runs.
                    Thread.sleep(6 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Post a timeout only if neither callback has answered and no newer fetch has
                // started.
                if (isovertime && fetch == fetchCount) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("errorbin", 4);
                    Message msgsg = new Message();
                    msgsg.setData(bundle);
                    msgsg.what = 5;
                    Handler.sendMessage(msgsg);
                }
            }
        }.start();
        FirmwareUpdater.FirmwareCallback FirmwareCallback = new FirmwareUpdater.FirmwareCallback() {

            @Override
            public void URLConnectionSuccess() {
                // Clearing the pending flag before posting stops the timer from also reporting a
                // timeout.
                isovertime = false;
                Message msgsg = new Message();
                msgsg.what = 4;
                Handler.sendMessage(msgsg);
            }

            @Override
            public void URLConnectionFail(int errorbit) {
                isovertime = false;
                Bundle bundle = new Bundle();
                bundle.putInt("errorbin", errorbit);
                Message msgsg = new Message();
                msgsg.setData(bundle);
                msgsg.what = 5;
                Handler.sendMessage(msgsg);
            }

        };
        // A new updater is built for each fetch; the result comes back only through the two
        // callbacks above.
        FirmwareUpdater mFirmwareUpdater = new FirmwareUpdater(context);
        mFirmwareUpdater.fetchVersionInfo("", FirmwareCallback);
    }

    /**
     * 请求开始升级
     */
    private void RequestUpgrade() {
        // Returns without further action here if the device check fails.
        if (!BleServiceConnector.getInstance().checkDeviceConnected(context, BluetoothLeService.connectedDeviceAddress))
            return;

        ver = 0;
        // On success the upgrader reports device info through OutFirmwareInformations, which leads
        // to handler case 3 and then startUpgrade.
        if (BluetoothLeService.getInstance().initUpgrader(BluetoothLeService.connectedDeviceAddress)) {
            mFirmwareUpdate.requestFirmwareInfo(this);
        } else {
            AppUtils.showToast(context, context.getResources().getString(R.string.failed_to_start_upgrade));
        }
    }

    /**
     * 开始升级
     */
    private void startUpgrade() {
        // Image A is chosen unless the "mode" pref is exactly "oad".
        boolean isImageA = !SetDataPrefs.readString(context, "mode").equals("oad");

        String baseFolder = context.getFilesDir() + "/" + FirmwareUpdater.firmwareFolder;
        String ic = SetDataPrefs.readString(context, "IC");
        String version = SetDataPrefs.readString(context, "version");
        // An empty stored version becomes 0.0; serverVersion is only printed, not compared.
        float serverVersion = !version.equals("") ? Float.parseFloat(version) : 0.0f;
        System.out.println("ver:" + ver + " version:" + serverVersion);

        mFirmwareUpdate.upgradeFirmware(isImageA, baseFolder, mold, ic);
    }

    /**
     * 显示退出对话框
     */
    private void ShowDialogBack() {
        //设置对话框
        final PromptDialog dialog = new PromptDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.is_oading));
        dialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {

            @Override
            public void onConfirm() {
                DisconnectConnection();
                dialog.dismiss();
                finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //释放资源断开连接
    private void DisconnectConnection() {

        // Releases the upgrader first, then cancels the connection only if the service instance
        // exists.
        mFirmwareUpdate.release();
        //取消蓝牙连接

        if (BluetoothLeService.getInstance() == null) {
            return;
        }

        BluetoothLeService.getInstance().cancelConnection();

    }

    @Override
    protected void onResume() {
        String moduleType = SetDataPrefs.readString(context, "moduleType");
        String AorB = SetDataPrefs.readString(context, "AorB");
        String firmwareVersion = SetDataPrefs.readString(context, "firmwareVersion");
        // Skips parsing when empty, because Float.valueOf("") throws NumberFormatException.
        if (!firmwareVersion.equals("")) {
            firmwareVersion = SetDataPrefs.readString(context, "firmwareVersion");
            ver = Float.valueOf(firmwareVersion);
        }

        tv_firmware_ic.setText(moduleType);
        if (moduleType.equals("cc2540") && AorB.equals("B")) {
            tv_firmware_version.setText("v" + firmwareVersion);
        } else if (moduleType.equals("cc2640")) {
            tv_firmware_version.setText("v" + firmwareVersion);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (mFirmwareUpdate.isUpgrading()) {
            ShowDialogBack();
        } else {
            finish();
            overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the pending flag stops a running timer thread from posting a timeout after
        // destroy.
        isovertime = false;
        if (Recevice != null)
            unregisterReceiver(Recevice);
        super.onDestroy();
    }

    @Override
    public void UpgradeSuccess() {
        Log.d(TAG, "------------------------>UpgradeSuccess()");
        Message message = new Message();
        message.what = 1;
        // Each callback only posts a message, so all view changes happen in the Handler.
        Handler.sendMessage(message);
    }

    @Override
    public void OutFirmwareInformations(String moduleType, String AorB, float version) {
        SetDataPrefs.writeString(context, "moduleType", moduleType);
        SetDataPrefs.writeString(context, "AorB", AorB);
        // Stored as the float's text, e.g. 1.5f becomes "1.5", which case 3 parses back.
        SetDataPrefs.writeString(context, "firmwareVersion", String.valueOf(version));
        Message msg = new Message();
        msg.what = 3;
        Handler.sendMessage(msg);
    }

    @Override
    public void DestructionOADSuccess() {
        Log.d(TAG, "------------------------>DestructionOADSuccess()");
        Message msgsg = new Message();
        msgsg.what = 2;
        Handler.sendMessage(msgsg);
    }

    @Override
    public void error(String error) {
        Log.d(TAG, "error------------------------>" + error);
        Message msgsg = new Message();
        Bundle bundle = new Bundle();
        // The text is passed in the bundle so case 0 can show it and check for "OAD Fail!".
        bundle.putString("error", error);
        msgsg.setData(bundle);
        msgsg.what = 0;
        Handler.sendMessage(msgsg);
    }
}
