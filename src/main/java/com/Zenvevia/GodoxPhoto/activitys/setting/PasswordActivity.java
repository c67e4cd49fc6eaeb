/*
 * Screen where the user types a six-character password for the connected Bluetooth device, run in
 * one of two modes chosen by the "activity_name" intent extra. In "scan_activity" mode it sends
 * the password with sendPsub and closes only when the reply has a "PWOK" head and a code that
 * CodeUtils.verifyCode accepts. In that mode the system back key is swallowed, and the back
 * controls drop the connection and return to ScannActivity. In "setting_activity" mode it asks for
 * confirmation, sends the new password with sendPset and, on a "PWSET" reply, saves it under
 * "PASSWORD" in SetDataPrefs.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.text.CharsetConstants;
import app.util.AppUtils;
import app.util.CodeUtils;
import app.prefs.SetDataPrefs;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.ScannActivity;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleCallback;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.views.PromptDialog;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 输入密码页面
 */

@ContentView(R.layout.activity_password)//绑定布局文件
public class PasswordActivity extends BaseActivity {
    @ViewInject(R.id.password_text)//绑定控件
    private EditText newPassword;
    @ViewInject(R.id.titlebar)//绑定控件
    private CommonHead commonHead;

    /**
     * Overwritten in onCreate from the intent extra. Every handler compares it with
     * "scan_activity" or "setting_activity", and any other non-null value makes those handlers do
     * nothing.
     */
    private String activity_name="";//界面名字

    /**
     *取消页面
     */
    @Event(value = R.id.goToSetting)
    private void goToSetting(View view){
        // Same branching as the title-bar back listener set in onCreate, so both cancel controls
        // behave alike.
        if(activity_name.equals("scan_activity")){//扫描连接界面
            //关闭蓝牙连接
            BleServiceConnector.getService().cancelConnection();
            // Drops the current BLE connection before the scan screen is opened again.
            startActivity(new Intent(context,ScannActivity.class));
            finish();
            // overridePendingTransition applies to the transition just started and finished, so it
            // has to come after startActivity and finish.
            overridePendingTransition(R.anim.activity_right_open,R.anim.activity_disappear_open);
        }else if(activity_name.equals("setting_activity")){//设置界面
            finish();
        }
    }

    /***
     * 提示框
     */
    private void showDialog(final String password) {
        //修改密码弹框
        final PromptDialog dialog = new PromptDialog(context);
        // Shown only in setting mode. Nothing is sent until the user confirms.
        dialog.setMessage(context.getResources().getString(R.string.sixSectionWord0));
        dialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
            @Override
            public void onConfirm() {
                // The typed password is captured by the closure, so later edits to the field do
                // not change what is sent or saved.
                BleServiceConnector.getInstance().sendPset(password, new BleCallback() {
                    @Override
                    public void defeated() {

                    }

                    @Override
                    public void sendSucceed(final byte[] buf) {
                        // The reply is handled on the UI thread because it shows toasts, writes
                        // prefs and may finish the activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Bytes are read as ASCII and trimmed, so padding or trailing
                                // whitespace around "PWSET" still matches.
                                String data=new String(buf,CharsetConstants.asciiCharset).trim();
                                if(data.equals("PWSET")){//密码修改成功
                                    AppUtils.showToast(context,context.getResources().getString(R.string.sixSectionWord3));
                                    // The new password is stored only after the device confirms
                                    // the change; any other reply leaves the saved value
                                    // untouched.
                                    SetDataPrefs.writeString(context,"PASSWORD",password);
                                    finish();
                                }else{
                                    AppUtils.showToast(context,context.getResources().getString(R.string.sixSectionWord6));
                                }
                            }
                        });
                    }

                    @Override
                    public void succeed() {

                    }
                });
                // Dismissed as soon as the send is issued; the result is reported later by toast.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 确定
     */
    @Event(value = R.id.submit_btn)
    private void submitBtn(View view){
        // Trimmed first, so " 123456 " counts as six characters.
        final String password=newPassword.getText().toString().trim();
        if(TextUtils.isEmpty(password)){//密码为空
            AppUtils.showToast(context,context.getResources().getString(R.string.sixSectionWord1));
        }else if(password.length()==6){//密码长度正确
            if(activity_name.equals("scan_activity")){//扫描连接界面
                BleServiceConnector.getInstance().sendPsub(password,new BleCallback() {
                    @Override
                    public void defeated() {

                    }

                    @Override
                    public void sendSucceed(final byte[] buf) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String data = new String(buf, CharsetConstants.asciiCharset).trim();
                                //获取命令数据
                                if(data.contains(",")){//完整的消息
                                    // Split at the first comma. For example, "PWOK,1234" gives the
                                    // head "PWOK" and the code "1234"; the code is everything
                                    // after that comma.
                                    String head = data.substring(0, data.indexOf(","));//截取头
                                    String code = data.substring(data.indexOf(",") + 1, data.length());//截取code
                                    // Both the head and the verified code must pass. A wrong head,
                                    // a rejected code or a reply with no comma all give the same
                                    // wrong-password toast.
                                    if (head.equals("PWOK") && CodeUtils.verifyCode(code)) {//密码正确
                                        AppUtils.showToast(context, context.getResources().getString(R.string.sixSectionWord4));
                                        finish();
                                    } else {//密码错误
                                        AppUtils.showToast(context, context.getResources().getString(R.string.sixSectionWord5));
                                    }
                                }else{//密码错误
                                    AppUtils.showToast(context, context.getResources().getString(R.string.sixSectionWord5));
                                }
                            }
                        });
                    }

                    @Override
                    public void succeed() {

                    }
                });
            }else if(activity_name.equals("setting_activity")){//设置界面
                showDialog(password);
            }
        }else{
            AppUtils.showToast(context,context.getResources().getString(R.string.twoSectionWord10));
        }
    }


    @Override//安卓自带的返回键监听
    public boolean onKeyDown(int keyCode, KeyEvent event) {//返回键监听
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
            if(activity_name.equals("scan_activity")){//扫描连接界面屏蔽返回键
                // In scan mode the back key is consumed, so the screen can only be left through
                // the controls that drop the connection, or by a correct password.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override//自带的方法
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the listeners and onResume read it, since they all branch on it.
        activity_name=getIntent().getStringExtra("activity_name");
        //自定义标题返回键点击监听
        commonHead.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity_name.equals("scan_activity")){//扫描连接界面
                    //关闭蓝牙连接
                    BleServiceConnector.getService().cancelConnection();
                    Intent intent=new Intent(context,ScannActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.activity_right_open,R.anim.activity_disappear_open);
                }else if(activity_name.equals("setting_activity")){//设置界面
                    finish();
                }
            }
        });
    }

    @Override//自带的方法
    protected void onResume(){
        if(activity_name.equals("scan_activity")){//扫描连接界面
            // Titles are replaced only in scan mode; setting mode keeps the titles from the
            // layout.
            commonHead.setLeftTitle(context.getResources().getString(R.string.scanning));
            commonHead.setTitle(context.getResources().getString(R.string.threeSectionWord44));
        }
        super.onResume();
    }
}
