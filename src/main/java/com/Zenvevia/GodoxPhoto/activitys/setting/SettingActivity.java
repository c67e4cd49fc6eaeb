/*
 * Settings menu that opens sub-screens and resets stored flight data. The password and
 * firmware-upgrade entries open only when checkConnected passes, and the firmware upgrade also
 * needs a device name accepted by isGdbaOrGdb6Model. Reset clears FlyDataPrefs and recomputes the
 * BleServiceConnector test and sync flags from the connected device's model. onResume hides the
 * password entry while a device whose model prefix is "Ami" is connected.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import app.util.AppUtils;
import app.prefs.FlyDataPrefs;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.bluetooth.DeviceModels;
import com.Zenvevia.GodoxPhoto.views.PromptDialog;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 更多界面
 */
@ContentView(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {
    /**
     * Its visibility is decided again on every onResume, not once at creation.
     */
    @ViewInject(R.id.modify_password)
    private LinearLayout modify_password;



    @Event(value = R.id.goToAbout)
    private void goToAbout(View view){
        Intent intent=new Intent(context,AboutActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转到帮助界面
     */
    @Event(value = R.id.getoHelp)
    private void getoHelp(View view){
        Intent intent=new Intent(context,HelpActivity.class);
        startActivity(intent);
    }


    /**
     * 跳转到隐私政策界面
     */
    @Event(value = R.id.goPrivacyPolicy)
    private void goPrivacyPolicy(View view){
        Intent intent=new Intent(context,PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    /***
     * 闪光灯设置
     */
    @Event(value = R.id.goToFlashSetting)
    private void goToFlashSetting(View view){
        Intent intent=new Intent(context,FlashSettingActivity.class);
        startActivity(intent);
    }

    /**
     * 修改密码
     */
    @Event(value = R.id.goToPassword)
    private void goToPassword(View view){
        // Nothing opens when checkConnected returns false.
        if(BleServiceConnector.getInstance().checkConnected(context)){
            Intent intent = new Intent(context, PasswordActivity.class);
            // Puts PasswordActivity in setting mode, where it confirms with a dialog and changes
            // the password with sendPset.
            intent.putExtra("activity_name","setting_activity");
            startActivity(intent);
        }
    }

    @Event(value = R.id.go_rest_data)
    private void gotoRestData(View view){
        showDialog();
    }

    /***
     * 提示框
     */
    private void showDialog() {
        //重置数据弹框
        final PromptDialog dialog = new PromptDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.threeSectionWord38));
        dialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
            @Override
            public void onConfirm() {
                // Runs only after the user confirms the dialog; cancelling leaves all stored data
                // in place.
                FlyDataPrefs.clearAll();
                // After clearing, both flags are set from the currently connected device name:
                // true for a supported model, false otherwise.
                boolean apkSupported = DeviceModels.isSupportedModel(BluetoothLeService.connectedDeviceName);
                BleServiceConnector.testEnabled = apkSupported;
                BleServiceConnector.syncEnabled = apkSupported;
                AppUtils.showToast(context,context.getResources().getString(R.string.threeSectionWord39));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Event(value = R.id.rl_bps_firmware_upgrade)
    private void goToFirmwareUpgrade(View view){
        if(BleServiceConnector.getInstance().checkConnected(context)){
            // A connected device that is not a GDBA/GDB6 model gets a toast instead of the upgrade
            // screen.
            if(DeviceModels.isGdbaOrGdb6Model(BluetoothLeService.connectedDeviceName)){
                startActivity(new Intent(context, FirmwareOadActivity.class));
            }else{
                AppUtils.showToast(context,context.getResources().getString(R.string.threeSectionWord43));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume so that a connection change made on another screen is reflected
        // here.
        String modelPrefix  = DeviceModels.extractModelPrefix(BluetoothLeService.connectedDeviceName);
        // Both conditions must hold to hide the entry; a disconnected device or any other prefix
        // shows it.
        if (BleServiceConnector.getService().isDeviceConnected(BluetoothLeService.connectedDeviceAddress) && modelPrefix.equals("Ami")) {
            modify_password.setVisibility(View.GONE);
        }else{
            modify_password.setVisibility(View.VISIBLE);
        }
    }
}
