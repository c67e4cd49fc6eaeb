/*
 * Shows and drives six LED light groups, labelled A to F, over Bluetooth. On create, state is
 * loaded from preferences into a JSON tree of groups and mirrored into per-group row views. It is
 * then summarised as the highest brightness, the lowest brightness and the manual colour
 * temperature range of the visible, active groups. Buttons and horizontal swipes step the active
 * visible groups together, record the step in a history list, and send a ten-byte frame built from
 * the channel, the standby state and the last step with its repeat count; a long press on one row
 * instead sends a nine-byte frame for that group. Child screens for channel, group list and single
 * group return through result codes 100 to 102, and the whole tree is saved back to preferences on
 * import and on destroy.
 */
package com.Zenvevia.GodoxPhoto.activitys.led;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.PermissionHelper;
import app.flash.config.FlashConfigManager;
import app.prefs.FlyDataPrefs;
import app.util.Checksum;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.CameraActivity;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.activitys.common.ChannelActivity;
import com.Zenvevia.GodoxPhoto.activitys.common.ExportActivity;
import com.Zenvevia.GodoxPhoto.activitys.common.GroupListActivity;
import com.Zenvevia.GodoxPhoto.activitys.common.ImportActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleCallback;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.views.PromptDialog;
import com.Zenvevia.GodoxPhoto.views.RoundProcessDialog;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;
import com.Zenvevia.GodoxPhoto.widgets.RecyclerScrollview;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The ContentView, ViewInject and Event annotations are xUtils view injection, so the annotated
 * fields and methods get their views and click bindings from that injection rather than from
 * findViewById calls here.
 */
@ContentView(R.layout.activity_led)
public class LEDActivity extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnLongClickListener {
    /**
     * data is the saved root object holding groups, locked, channel and standby. groups maps the
     * keys "0" to "5" to each group's JSON (cctType, cctNum, percent, standby, hidden). showGroups
     * holds the keys of groups that are not hidden, and only its key set is read here, for
     * stepping and syncing.
     */
    private JSONObject data, groups = new JSONObject(), showGroups = new JSONObject();
    /**
     * Per group key, this holds the row's views under "root", "cctType", "cctNum" and "percent",
     * so later updates can reach a row without searching the layout again.
     */
    private Map<String, Map<String, View>> groupViews = new HashMap<>();
    //模拟一个默认的数据
    private String defaultData = "{\"cctType\":3,\"cctNum\":4200,\"percent\":50,\"standby\":false,\"hidden\":false}";
    /**
     * percent is the highest brightness among the counted groups and is what the main number
     * shows. maxCCT and minCCT start crossed (3300 as max, 5600 as min), so the first
     * manual-temperature group scanned replaces both; for example, cctNum 4200 sets each of them
     * to 4200.
     */
    private int percent = 0, maxCCT = 3300, minCCT = 5600;
    /**
     * minPercent is the lowest brightness among the counted groups and gates the decrease steps.
     * channel is the one-based channel number, which is sent as channel minus one.
     */
    public int minPercent = 100, channel = 1;
    /**
     * locked and standby are the whole-panel flags that block stepping. longClick makes a held
     * press fire doLongPress only once per touch.
     */
    private boolean locked = false, standby = false, longClick = false;
    /**
     * Progress dialog shown while the full group sync runs. It is created in onCreate before
     * anything can call sendAllGroupDataToBlueToothle.
     */
    private RoundProcessDialog dialog;

    @ViewInject(R.id.titlebar)
    private CommonHead commonHead;
    @ViewInject(R.id.num)
    private TextView numTextView;
    @ViewInject(R.id.cct)
    private TextView cctTextView;
    @ViewInject(R.id.channel_text)
    private TextView channelTextView;
    @ViewInject(R.id.lock_img)
    private ImageView lockImageView;
    @ViewInject(R.id.lock_text)
    private TextView lockTextView;
    @ViewInject(R.id.groupBox)
    private LinearLayout groupBox;
    @ViewInject(R.id.config)
    private LinearLayout configBox;
    @ViewInject(R.id.content)
    private LinearLayout contentBox;
    @ViewInject(R.id.scrollView)
    private RecyclerScrollview scrollView;

    /**
     * Loads the "LED" object from preferences. When none is stored, it builds six groups from
     * defaultData under keys "0" to "5" and leaves locked, standby and channel at their field
     * defaults. A stored object must carry locked, channel and standby, as saveData writes them,
     * because the boxed values are unboxed straight into primitives.
     */
    private void initData() {
        data = FlyDataPrefs.readJson("LED");
        if (data == null) {
            // Each group gets its own parsed object, so later edits to one group do not change the
            // others.
            groups.put("0", JSON.parseObject(defaultData));
            groups.put("1", JSON.parseObject(defaultData));
            groups.put("2", JSON.parseObject(defaultData));
            groups.put("3", JSON.parseObject(defaultData));
            groups.put("4", JSON.parseObject(defaultData));
            groups.put("5", JSON.parseObject(defaultData));
            data = new JSONObject();
            data.put("groups", groups);
        } else {
            groups = data.getJSONObject("groups");
            locked = data.getBoolean("locked");
            channel = data.getInteger("channel");
            standby = data.getBoolean("standby");
        }
        showGroups = getShowGroups();
    }

    /**
     * Walks the keys "0" up to groups.size() minus one and keeps each group that is not hidden,
     * mapping it to true when it is not in standby; a group with no hidden key counts as shown,
     * with true. Example: with B hidden and C in standby, the result holds 0:true, 2:false and 3
     * to 5 as true, with no key 1.
     */
    private JSONObject getShowGroups() {
        JSONObject object = new JSONObject();
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i + "");
            if (group.containsKey("hidden")) {
                if (!group.getBoolean("hidden")) {
                    object.put(i + "", !group.getBoolean("standby"));
                }
            } else {
                object.put(i + "", true);
            }
        }
        return object;
    }

    /**
     * Binds the first six children of groupBox to groups "0" to "5", naming them from character
     * code 65 plus the index, so 0 gives A and 5 gives F. Visible groups feed the summary fields,
     * and, unlike updateData, groups in standby still count here; visible percents of 50 and 70
     * give percent 70 and minPercent 50. Hidden rows are set GONE but still get listeners and an
     * entry in groupViews, so showGroup can reveal them later.
     */
    private void initGroupView() {
        for (int i = 0; i < 6; i++) {
            RelativeLayout viewGroup = (RelativeLayout) groupBox.getChildAt(i);
            Map<String, View> m = new HashMap<>();
            TextView groupName = viewGroup.findViewById(R.id.name);
            View cctType = viewGroup.findViewById(R.id.cct_type);
            TextView cctNum = viewGroup.findViewById(R.id.cct_num);
            TextView power = viewGroup.findViewById(R.id.percent);
            String name = String.valueOf((char) (65 + i));
            JSONObject group = groups.getJSONObject(i + "");
            boolean hidden = false;
            if (group.containsKey("hidden")) {
                hidden = group.getBoolean("hidden");
            }
            if (hidden) {
                viewGroup.setVisibility(View.GONE);
            } else {
                int cctNumInt = group.getInteger("cctNum");
                int cctTypeInt = group.getInteger("cctType");
                // Only manual-temperature groups (type 3) widen the range. Types 1 and 2 get their
                // own fixed badge drawable below.
                if (cctTypeInt == 3) {
                    if (cctNumInt < minCCT) {
                        minCCT = cctNumInt;
                    }
                    if (cctNumInt > maxCCT) {
                        maxCCT = cctNumInt;
                    }
                }

                int powerInt = group.getInteger("percent");
                if (percent < powerInt) {
                    percent = powerInt;
                }

                if (minPercent > powerInt) {
                    minPercent = powerInt;
                }


                if (cctTypeInt == 1) {
                    cctType.setBackgroundResource(R.drawable.led_circle_33);
                } else if (cctTypeInt == 2) {
                    cctType.setBackgroundResource(R.drawable.led_circle_56);
                } else {
                    cctType.setBackgroundResource(R.drawable.led_circle_manual);
                }
                cctNum.setText(cctNumInt + "K");
                power.setText(powerInt + "");
                // A row is drawn in standby when either the whole panel or this group is in
                // standby.
                boolean nowStandby = standby;
                if (group.getBoolean("standby")) {
                    nowStandby = true;
                }
                setGroupStandBy(nowStandby, viewGroup);
            }
            groupName.setText(name);
            // The tag holds the letter, which onClick and onLongClick turn back into the group key
            // by subtracting 65.
            viewGroup.setTag(name);
            viewGroup.setOnClickListener(this);
            // 组长按
            viewGroup.setOnLongClickListener(this);
            m.put("root", viewGroup);
            m.put("cctType", cctType);
            m.put("cctNum", cctNum);
            m.put("percent", power);
            groupViews.put(i + "", m);
        }
    }

    /**
     * initGroupView runs first because the labels read the percent and maxCCT it computes. The
     * main number shows the highest brightness and the temperature label shows maxCCT. Locked and
     * standby both dim the content box to 0.4.
     */
    private void initView() {
        initGroupView();
        channelTextView.setText(channel + "");
        numTextView.setText(percent + "");
        cctTextView.setText(maxCCT + "");
        if (locked) {
            contentBox.setAlpha(0.4f);
            lockImageView.setImageDrawable(getDrawable(R.mipmap.lock_selected));
            lockTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
        }
        if (standby) {
            contentBox.setAlpha(0.4f);
        }
        // The header's right button starts the camera permission chain only when
        // FlashConfigManager reports a config; otherwise it only shows a notice dialog.
        commonHead.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //相机权限
                if (FlashConfigManager.getInstance().hasConfig()) {
                    cameraPermission();
                } else {
                    showDialog();
                }
            }
        });
    }

    //滑动事件处理
    private void initSlide() {
        // 对configBox触摸事件
        configBox.setOnTouchListener(new View.OnTouchListener() {

            // Returning true keeps this view receiving the gesture; returning false lets the
            // scroll view take it.
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Every gesture starts here and blocks the scroll view until the gesture ends
                    // in a way that re-enables it.
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        // A tap without a move ends where it started.
                        endX = startX;
                        endY = startY;
                        longClick = false;
                        // 不允许scrollView滚动
                        scrollView.canScroll = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        endX = event.getX();
                        endY = event.getY();
                        // A press that stays inside a 30-pixel box counts as held. Once it has
                        // lasted over 500 ms since the down event, doLongPress toggles standby,
                        // and longClick stops it from firing again while the finger stays down.
                        if (Math.abs(endY - startY) < 30 && Math.abs(endX - startX) < 30 && !longClick) {
                            if (standby ? (event.getEventTime() - event.getDownTime() > 500) : (event.getEventTime() - event.getDownTime() > 500)) {
                                doLongPress();
                                longClick = true;
                                return true;
                            }
                            return true;
                        }
                        //  竖向滑动时ui布局的相互切换
                        if (!(Math.abs(endY - startY) > 80)) {
                            // Moves under 80 pixels vertically stay with this view. Larger
                            // vertical moves fall to the break, which re-enables the scroll view
                            // and returns false so the page can scroll.
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        //竖向滑动时ui布局的相互切换
                        if (Math.abs(endY - startY) > 80) {
                            // A gesture that travelled over 80 pixels vertically is not treated as
                            // a swipe step.
                            return false;
                        }
                        // Swipes step brightness only when the panel is active. A locked or
                        // standby panel falls through to re-enable scrolling.
                        if (!standby && !locked) {
                            // 点击坐标在右端
                            if (endX - startX > 0 && Math.abs(endX - startX) > 50) {
                                // A step needs a horizontal travel of more than 50 pixels. Raising
                                // is allowed while the highest group is at most 90, so no group
                                // passes 100: percent 90 becomes 100, while 95 is left alone.
                                if (percent <= 90) {
                                    percent += 10;
                                    numTextView.setText(percent + "");
                                    updateGroupPercent(true, 10);
                                    // The step goes into the history first, because
                                    // getPowerStepCount reads the last two entries to count
                                    // repeats and sendTCCommand encodes the last entry.
                                    powerStepList.add("addTen");
                                    getPowerStepCount();
                                    //根据亮度驱动底层灯
                                    BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
                                }
                            } else if (startX - endX > 0 && Math.abs(endX - startX) > 50) {
                                // Lowering needs the lowest active group at 20 or more, so none
                                // drops below 10. For example, minPercent 20 ends at 10, and the
                                // next left swipe is ignored.
                                if (minPercent >= 20) {
                                    percent -= 10;
                                    numTextView.setText(percent + "");
                                    updateGroupPercent(false, 10);
                                    // Same order as the increase: record the step, count it, then
                                    // send.
                                    powerStepList.add("subTen");
                                    getPowerStepCount();
                                    //根据亮度驱动底层灯
                                    BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
                                }
                            }
                            scrollView.canScroll = true;
                            return true;
                        }
                        break;
                    default:
                        return true;
                }
                // 允许scrollView滚动
                scrollView.canScroll = true;
                return false;
            }
        });
    }

    /**
     * Gesture coordinates in view pixels, shared by the down, move and up events of one touch.
     */
    private float startX = 0.0f, endX = 0.0f, startY = 0.0f, endY = 0.0f;
    // 长按事件
    private void doLongPress() {
        // Toggles the whole-panel standby and sends a ten-byte frame. The frame holds three fixed
        // header bytes, the channel index (displayed channel minus one), a state byte of 01 for
        // active or 00 for standby, four zero bytes and a checksum. It dims the content box while
        // in standby and redraws every row, but it leaves each group's own standby flag in the
        // JSON unchanged.
        standby = !standby;
        contentBox.setAlpha(standby ? 0.4f : 1f);
        String standbyValue = "01";
        if (standby) {
            standbyValue = "00";
        }
        //先清除色温和功率的list集合
        powerStepCount = 0;
        powerStepList.clear();
        colorWarmStepList.clear();
        colorWarmStepCount = 0;
        List<String> list = new ArrayList<>();
        list.add(String.valueOf(Integer.parseInt("F0", 16)));
        list.add(String.valueOf(Integer.parseInt("D0", 16)));
        list.add(String.valueOf(Integer.parseInt("06", 16)));
        // The checksum list takes each byte as a decimal string. The channel comes from the label
        // text, which initView and onActivityResult keep equal to channel.
        list.add(String.valueOf(Integer.parseInt(channelTextView.getText().toString()) - 1));
        list.add(String.valueOf(Integer.parseInt(standbyValue, 16)));
        list.add(String.valueOf(Integer.parseInt("00", 16)));
        list.add(String.valueOf(Integer.parseInt("00", 16)));
        list.add("00");
        list.add("00");
        // changeToHex pads a one-digit result to two hex digits before it is parsed back into the
        // last byte.
        String checksumHex = changeToHex(Checksum.compute(list));
        String channelHex = changeToHex(Integer.parseInt(channelTextView.getText().toString()) - 1);
        byte[] data = {(byte) Integer.parseInt("F0", 16), (byte) Integer.parseInt("D0", 16)
                , (byte) Integer.parseInt("06", 16), (byte) Integer.parseInt(channelHex, 16), (byte) Integer.parseInt(standbyValue, 16), (byte) Integer.parseInt("00", 16)
                , (byte) Integer.parseInt("00", 16), (byte) Integer.parseInt("00", 16), (byte) Integer.parseInt("00", 16), (byte) Integer.parseInt(checksumHex, 16)};
        //通过长按单体事件来让集合里面所有的单体显示待机
        for (int i = 0; i < 6; i++) {
            // All six rows are redrawn, including hidden ones.
            Map m = groupViews.get(i + "");
            RelativeLayout viewGroup = (RelativeLayout) m.get("root");
            setGroupStandBy(standby, viewGroup);
        }
        Log.d("fly", "====整体长按:F0 D0 06" + channelHex + " " + standbyValue + " 00 00 00 00 " + checksumHex);
        //通过蓝牙把数据发送给硬件
        BluetoothLeService.getInstance().sendCommand(data, commandPolicyDataCallback);
    }

    /**
     * Relies on each row's layout: child 0 is a LinearLayout of the row's labels and child 1 is
     * the standby image. Standby shows the image, fades the first label to 0.3 and hides the rest;
     * leaving standby reverses each of those. It changes only views, never the group JSON.
     */
    public void setGroupStandBy(boolean newStandBy, RelativeLayout viewGroup) {
        LinearLayout ll = (LinearLayout) viewGroup.getChildAt(0);
        ImageView standbyImg = (ImageView) viewGroup.getChildAt(1);
        if (newStandBy) {
            standbyImg.setVisibility(View.VISIBLE);
            for (int j = 0; j < ll.getChildCount(); j++) {
                View childView = ll.getChildAt(j);
                if (j == 0) {
                    childView.setAlpha(0.3f);
                } else {
                    childView.setVisibility(View.GONE);
                }
            }
        } else {
            standbyImg.setVisibility(View.GONE);
            for (int j = 0; j < ll.getChildCount(); j++) {
                View childView = ll.getChildAt(j);
                if (j == 0) {
                    childView.setAlpha(1f);
                } else {
                    childView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Opens the group picker with a freshly computed visibility map and is ignored while the panel
     * is locked or in standby. onActivityResult branches on the result code, not on request code
     * 101, so the chosen set is applied only when the picker answers with result code 101.
     */
    @Event(R.id.groupBox)
    private void goToGroupList(View view) {
        if (locked||standby) {
            return;
        }
        Intent intent = new Intent(context, GroupListActivity.class);
        intent.putExtra("groups", getShowGroups().toString());
        intent.putExtra("models", "");
        intent.putExtra("type", false);
        startActivityForResult(intent, 101);
    }

    /**
     * Opens the channel picker at the label's channel. The new channel comes back with result code
     * 100.
     */
    @Event(R.id.channel)
    private void goToChannel(View view) {
        Intent intent = new Intent(context, ChannelActivity.class);
        intent.putExtra("type", false);
        intent.putExtra("channel", Integer.parseInt(channelTextView.getText().toString()));
        startActivityForResult(intent, 100);
    }

    /**
     * Raises every active visible group by 1, and the main number with it. The check is on the
     * highest group, so it stops once any group reaches 100; for example, groups at 99 and 60
     * become 100 and 61, and after that the button does nothing.
     */
    @Event(R.id.btn_add)
    private void onClickAdd(View view) {
        if (this.locked || standby) {
            return;
        }
        if (percent == 100) {
            return;
        }
        percent += 1;
        numTextView.setText(percent + "");
        updateGroupPercent(true, 1);
        powerStepList.add("addOne");
        getPowerStepCount();
        //增加控制硬件的功率
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
    }

    /**
     * Lowers every active visible group by 1 while the lowest is above 10, so none goes under 10.
     * For example, minPercent 11 allows one more press, after which updateGroupPercent sets it to
     * 10 and the button stops.
     */
    @Event(value = R.id.btn_sub)
    private void onClickSub(View v) {
        if (this.locked || standby) {
            return;
        }
        if (minPercent <= 10) {
            return;
        }
        percent -= 1;
        numTextView.setText(percent + "");
        updateGroupPercent(false, 1);
        powerStepList.add("subOne");
        getPowerStepCount();
        //降低控制硬件的功率
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
    }

    /**
     * Raises the manual-temperature groups by 100 K each, and updateGroupCCT caps each one at
     * 5600. The button stops once maxCCT is 5600. updateGroupCCT recomputes maxCCT from the
     * groups, so the label shows the highest group value after the step.
     */
    @Event(R.id.cctAdd)
    private void onClickCCTAdd(View view) {
        if (this.locked || standby) {
            return;
        }
        if (maxCCT == 5600) {
            return;
        }
        maxCCT += 100;
        updateGroupCCT(true);
        cctTextView.setText(maxCCT + "");
        colorWarmStepList.add("addHundred");
        getColorWarmStepCount();
        //增加控制硬件色温的温度
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
    }

    /**
     * Lowers the manual groups by 100 K each, each floored at 3300, and stops once minCCT reaches
     * 3300. The label still shows maxCCT, as recomputed by updateGroupCCT.
     */
    @Event(R.id.cctSub)
    private void onClickCCTSub(View view) {
        if (this.locked || standby) {
            return;
        }
        if (minCCT == 3300) {
            return;
        }
        minCCT -= 100;
        updateGroupCCT(false);
        cctTextView.setText(maxCCT + "");
        colorWarmStepList.add("subHundred");
        getColorWarmStepCount();
        //降低控制硬件色温的温度
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
    }

    /**
     * Toggles the lock and its icon, text colour and dimming. sendTCCommand builds its frame from
     * channel, standby and the step history, so the frame sent here repeats the last step fields
     * rather than carrying the lock.
     */
    @Event(value = R.id.lock)
    private void onClickLock(View view) {
        if (locked) {
            lockImageView.setImageDrawable(getDrawable(R.mipmap.lock_normal));
            lockTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
            contentBox.setAlpha(1f);
        } else {
            lockImageView.setImageDrawable(getDrawable(R.mipmap.lock_selected));
            lockTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
            contentBox.setAlpha(0.4f);
        }
        locked = !locked;
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
    }

    /**
     * Saves the current state before leaving, since finish closes this screen right after
     * ImportActivity is started.
     */
    @Event(R.id.import_config)
    private void onClickImport(View view) {
        saveData();
        Intent intent = new Intent(context, ImportActivity.class);
        intent.putExtra("pageType", false);
        startActivity(intent);
        finish();
    }

    /**
     * First link of the permission chain: request code 4, whose grant in mPermissionGrant calls
     * writeExternalStorage, which requests code 8.
     */
    public void cameraPermission() {
        int CAMERA_PERMISSSION = 4;
        PermissionHelper.requestPermission(this, CAMERA_PERMISSSION, mPermissionGrant);
    }

    /**
     * Passes the same fields saveData writes, as a JSON string, without storing them in
     * preferences.
     */
    @Event(R.id.export_config)
    private void onClickExport(View view) {
        Intent intent = new Intent(context, ExportActivity.class);
        intent.putExtra("pageType", false);
        data.put("groups", groups);
        data.put("locked", locked);
        data.put("locked", locked);
        data.put("channel", channel);
        data.put("standby", standby);
        intent.putExtra("data", data.toString());
        startActivity(intent);
    }

    /**
     * Notice shown when no flash config exists. Both buttons only dismiss it.
     */
    private void showDialog() {
        PromptDialog dialog = new PromptDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.no_zhichi));
        dialog.isVisibilityCancel(true);
        dialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 创建一个长度为6的对象存放组数据包
    public void sendAllGroupDataToBlueToothle() {
        // Builds one packet per group, A to F in order, and sends them as a batch. Groups absent
        // from showGroups still get a packet, with brightness ff in place of their value. Each row
        // of the array is replaced by the array getSingleGroupData returns.
        byte[][] data = new byte[6][11];
        int packetIndex = 0;
        for (int i = 0; i < 6; i++) {
            String groupPosition = i + "";
            JSONObject group = groups.getJSONObject(groupPosition);
            boolean shown = false;
            // Only a group in showGroups sends its real brightness; otherwise the brightness byte
            // is ff.
            if (showGroups.containsKey(groupPosition)) {
                shown = true;
            }
            data[packetIndex] = getSingleGroupData(group, "0" + (i + 1), shown);
            packetIndex++;
        }
        // The progress dialog runs 300 ms per packet plus 1000 ms, which is 2800 ms for six
        // packets and covers the 1000 ms delay before sendBatch.
        int millis = (data.length) * 300 + 1000;
        dialog.showDialog(millis, R.string.sevenSectionWord22);
        // A Handler built with no arguments binds to the calling thread's looper, so this must run
        // on a looper thread; onCreate posts the call to the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleServiceConnector.getService().sendBatch(data, null);
            }
        }, 1000);
    }

    // 单组数据包：f0 d1 05 组号 亮度 色温 频道 色温类型 校验和
    private byte[] getSingleGroupData(JSONObject group, String groupName, boolean shown) {
        // Builds a nine-byte group frame: three fixed header bytes, the group number, the
        // brightness, the temperature in hundreds, the channel index, the temperature type and a
        // checksum. Example: group 01 with percent 50, cctNum 4200 and cctType 3 on channel 1
        // gives 01, 32, 2a, 00 and 02 as bytes four to eight.
        String head = "f0";
        String command = "d1";
        // 组命名
        String groupNameHex = groupName;
        //获取组亮度
        int percent = group.getInteger("percent");
        String percentHex = "ff";
        // Brightness is written as unpadded hex, which still parses into one byte for values from
        // 0 to 255.
        if (shown) {
            percentHex = Integer.toHexString(percent);
        }
        //获取组色温
        int cctNum = group.getInteger("cctNum");
        String cctNumHex = Integer.toHexString(cctNum / 100);
        //获取组频道
        String channelStr = "";
        // The channel appears twice. channelStr is the index in decimal, zero-padded to two
        // digits, for the checksum list, while channelHex is the same index in hex for the frame;
        // channel 12 gives "11" and "0b".
        int chan = channel - 1;
        if (chan > 9) {
            channelStr = chan + "";
        } else {
            channelStr = "0" + chan;
        }
        String channelHex = changeToHex(chan);
        //获取组色温类型
        int cctType = group.getInteger("cctType");
        // Type 2 maps to 01, type 3 maps to 02, and any other type, including 1, maps to 00.
        String cctTypeHex = "00";
        if (cctType == 2) {
            cctTypeHex = "01";
        } else if (cctType == 3) {
            cctTypeHex = "02";
        }
        //控制计算checksum的数据
        List<String> list = new ArrayList<>();
        list.add(String.valueOf(Integer.parseInt("f0", 16)));
        list.add(String.valueOf(Integer.parseInt("d1", 16)));
        list.add(String.valueOf(Integer.parseInt("05", 16)));
        list.add(String.valueOf(Integer.parseInt(groupName, 16)));
        list.add(String.valueOf(Integer.parseInt(percentHex, 16)));
        list.add(String.valueOf(cctNum / 100));
        list.add(channelStr);
        list.add(cctTypeHex);
        String checksumHex = changeToHex(Checksum.compute(list));
        //发送的数据
        String testBLe = head + " " + command + " " + "05 " + groupNameHex + " " + percentHex + " " + cctNumHex +
                " " + channelHex + " " + cctTypeHex + " " + checksumHex + " ";
        byte[] bleData = new byte[]{(byte) Integer.parseInt(head, 16), (byte) Integer.parseInt(command, 16),
                (byte) Integer.parseInt("05", 16), (byte) Integer.parseInt(groupNameHex, 16), (byte)
                Integer.parseInt(percentHex, 16), (byte) Integer.parseInt(cctNumHex, 16), (byte) Integer.parseInt(channelHex, 16),
                (byte) Integer.parseInt(cctTypeHex, 16), (byte) Integer.parseInt(checksumHex, 16)};
        // testBLe is only used for this log line.
        Log.i("devlog", testBLe + "");
        return bleData;
    }


    /**
     * Recomputes the summary from the shown groups that are not in standby and refreshes both
     * labels. The seeds act as fallbacks: with no active group, percent stays at 10, and with no
     * manual group, the temperature label shows 3300. Example: active percents of 30 and 80 with
     * one manual group at 4500 give percent 80, minPercent 30 and 4500 for both temperature
     * bounds.
     */
    private void updateData() {
        Set<String> keys = showGroups.keySet();
        minCCT = 5600;
        maxCCT = 3300;
        percent = 10;
        minPercent = 100;
        for (String key : keys) {
            JSONObject group = groups.getJSONObject(key);
            if (group.getBoolean("standby")) {
                continue;
            }
            int cctNumInt = group.getInteger("cctNum");
            int powerValue = group.getInteger("percent");
            int cctTypeInt = group.getInteger("cctType");
            if (cctTypeInt == 3) {
                if (cctNumInt < minCCT) {
                    minCCT = cctNumInt;
                }
                if (cctNumInt > maxCCT) {
                    maxCCT = cctNumInt;
                }
            }
            if (percent < powerValue) {
                percent = powerValue;
            }
            if (minPercent > powerValue) {
                minPercent = powerValue;
            }
        }
        cctTextView.setText(maxCCT + "");
        numTextView.setText(percent + "");
    }

    //更新单组的信息
    private void updateGroupData(JSONObject data) {
        // Applies one group returned by LEDGroupActivity: the name letter gives the index (A is
        // 0), the row is redrawn, and the object replaces that group in groups. maxCCT and percent
        // are only ever raised here. onActivityResult calls updateData right after, which
        // recomputes them and overwrites the main number set below.
        String name = data.getString("name");
        int index = name.charAt(0) - 65;
        Map m = groupViews.get(index + "");
        View cctType = (View) m.get("cctType");
        TextView cctNum = (TextView) m.get("cctNum");
        TextView power = (TextView) m.get("percent");

        int cctTypeInt = data.getInteger("cctType");
        int cctNumInt = data.getInteger("cctNum");
        int powerInt = data.getInteger("percent");
        if (cctTypeInt == 1) {
            cctType.setBackgroundResource(R.drawable.led_circle_33);
        } else if (cctTypeInt == 2) {
            cctType.setBackgroundResource(R.drawable.led_circle_56);
        } else {
            cctType.setBackgroundResource(R.drawable.led_circle_manual);
            if (cctNumInt > maxCCT) {
                maxCCT = cctNumInt;
            }
        }
        cctNum.setText(cctNumInt + "K");
        power.setText(powerInt + "");

        if (powerInt > percent) {
            percent = powerInt;
        }

        numTextView.setText(powerInt + "");
        cctTextView.setText(maxCCT + "");
        groups.put("" + index, data);
    }

    /**
     * Applies the picker's choice: rows whose key is absent from showGroups are hidden and the
     * rest are shown. Each group's hidden flag is written back, so getShowGroups and the next
     * initGroupView agree once saveData has stored it.
     */
    private void showGroup() {
        Set<String> keys = groupViews.keySet();
        for (String key : keys) {
            Map m = groupViews.get(key);
            View v = (View) m.get("root");
            JSONObject group = groups.getJSONObject(key);
            boolean hidden = false;
            if (!showGroups.containsKey(key)) {
                v.setVisibility(View.GONE);
                hidden = true;
            } else {
                v.setVisibility(View.VISIBLE);
            }
            group.put("hidden", hidden);
        }
    }

    /**
     * Order matters: the dialog exists before any sync, initData fills groups before initView
     * reads them, and the touch handler is attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new RoundProcessDialog(context);
        initData();
        initView();
        initSlide();
        // The current state frame is sent only to a connected device, and its success may trigger
        // the one-time full group sync.
        if (BleServiceConnector.getInstance().checkConnected(context)) {
            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), new BleCallback() {
                @Override
                public void sendSucceed(byte[] status) {

                }

                @Override
                public void succeed() {
                    // The flag is cleared before posting, so the full group sync runs once per
                    // syncEnabled request.
                    if (BleServiceConnector.syncEnabled && BleServiceConnector.getService().isAnySavedDeviceConnected(context)) {
                        BleServiceConnector.syncEnabled = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendAllGroupDataToBlueToothle();
                            }
                        });
                    }
                }

                @Override
                public void defeated() {
                }
            });
        }
    }

    /**
     * Shared callback for ordinary command sends. Each of its methods is empty, so results are not
     * acted on.
     */
    private BleCallback commandPolicyDataCallback = new BleCallback() {

        @Override
        public void sendSucceed(byte[] status) {

        }

        @Override
        public void succeed() {
        }

        @Override
        public void defeated() {
        }
    };

    /**
     * Routes on resultCode: 100 from the channel picker, 101 from the group picker and 102 from a
     * single group. RESULT_OK (-1) and RESULT_CANCELED (0) match no branch, so a cancelled child
     * with null data is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 100) {
            //换频道的时候应该把功率和色温的集合清空
            channel = data.getIntExtra("channel", 1);
            channelTextView.setText(channel + "");
            powerStepList.clear();
            colorWarmStepList.clear();
            powerStepCount = 0;
            colorWarmStepCount = 0;
            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
        } else if (resultCode == 101) {
            // The picker's map replaces showGroups. The rows and hidden flags then follow it, and
            // the summary is recomputed over the new set.
            showGroups = JSON.parseObject(data.getStringExtra("groups"));
            showGroup();
            updateData();
        } else if (resultCode == 102) {
            updateGroupData(JSON.parseObject(data.getStringExtra("data")));
            updateData();
        }
    }

    /**
     * Opens LEDGroupActivity for the tapped row with its letter, the channel, the panel standby
     * and the group JSON. Result code 102 brings the edited group back. Only the lock blocks this;
     * standby does not.
     */
    @Override
    public void onClick(View view) {
        if (locked) {
            return;
        }
        Intent i = new Intent(context, LEDGroupActivity.class);
        String name = view.getTag().toString();
        int index = name.charAt(0) - 65;
        i.putExtra("name", name);
        i.putExtra("channel", channel);
        i.putExtra("allStandby", standby);
        i.putExtra("data", groups.getJSONObject(index + "").toString());
        startActivityForResult(i, 102);
    }

    @Override
    public void onDestroy() {
        // Saves before teardown so the next initData restores this state.
        saveData();
        super.onDestroy();
    }

    /**
     * Writes the whole state under "LED", the key initData reads.
     */
    public void saveData() {
        data.put("groups", groups);
        data.put("locked", locked);
        data.put("channel", channel);
        data.put("standby", standby);
        FlyDataPrefs.writeJson("LED", data);
    }

    /**
     * Repeat counts of the latest power step and the latest colour step, sent in the step frame.
     */
    private int powerStepCount = 0;
    private int colorWarmStepCount = 0;
    /**
     * Step history: power entries are addOne, addTen, subOne or subTen, and colour entries are
     * addHundred or subHundred. Entries stay until a channel change or a panel long press clears
     * them.
     */
    private List<String> powerStepList = new ArrayList<>();
    private List<String> colorWarmStepList = new ArrayList<>();

    /**
     * Counts how often the newest colour step repeats at the end of the list: 1 for a lone or
     * changed step, otherwise the previous count plus one. It must be called right after an add,
     * because it expects at least one entry; addHundred, addHundred, subHundred gives 1, 2, then
     * 1.
     */
    private void getColorWarmStepCount() {
        if (colorWarmStepList.size() == 1) {
            colorWarmStepCount = 1;
        } else if (colorWarmStepList.get(colorWarmStepList.size() - 1).equals(colorWarmStepList.get(colorWarmStepList.size() - 2))) {
            colorWarmStepCount = colorWarmStepCount + 1;
        } else {
            colorWarmStepCount = 0;
            colorWarmStepCount = colorWarmStepCount + 1;
        }
    }

    /**
     * Same repeat count for power steps. For example, addOne three times gives 3, and a following
     * addTen resets it to 1.
     */
    private void getPowerStepCount() {
        if (powerStepList.size() == 1) {
            powerStepCount = 1;
        } else if (powerStepList.get(powerStepList.size() - 1).equals(powerStepList.get(powerStepList.size() - 2))) {
            powerStepCount = powerStepCount + 1;
        } else {
            powerStepCount = 0;
            powerStepCount = powerStepCount + 1;
        }
    }

    /**
     * Builds the ten-byte step frame: three fixed header bytes, the channel index from the label,
     * 01 for active or 00 for standby, and a power code from the last power step (addOne 01,
     * addTen 0a, subOne 81, subTen 8a, none 00). Then come a colour code (addHundred 0a,
     * subHundred 8a, none 00), the two repeat counts and a checksum. Example: two right swipes on
     * channel 1 give 00 01 0a 00 02 00 before the checksum.
     */
    private byte[] sendTCCommand() {
        //频道
        String channelHex = changeToHex(Integer.parseInt(channelTextView.getText().toString()) - 1);
        //亮度计数器
        String step = changeToHex(powerStepCount);
        //色温计数器
        String stepCctHex = changeToHex(colorWarmStepCount);
        //led的状态
        String ledON = "01";
        if (standby) {
            ledON = "00";
        }
        //亮度功率步长:
        String powerType = "";
        if (powerStepList.isEmpty()) {
            powerType = "00";
        } else {
            if ("addOne".equals(powerStepList.get(powerStepList.size() - 1))) {
                powerType = "01";
            } else if ("addTen".equals(powerStepList.get(powerStepList.size() - 1))) {
                powerType = "0a";
            } else if ("subOne".equals(powerStepList.get(powerStepList.size() - 1))) {
                powerType = "81";
            } else if ("subTen".equals(powerStepList.get(powerStepList.size() - 1))) {
                powerType = "8a";
            }
        }
        //色温步长:
        String colorWarmType = "00";
        if (!colorWarmStepList.isEmpty()) {
            if (("addHundred").equals(colorWarmStepList.get(colorWarmStepList.size() - 1))) {
                colorWarmType = "0a";
            } else if (("subHundred").equals(colorWarmStepList.get(colorWarmStepList.size() - 1))) {
                colorWarmType = "8a";
            } else {
                colorWarmType = "";
            }
        }
        //控制计算checksum的数据
        List<String> list = new ArrayList<>();
        // The checksum input holds each field as a decimal string, and the counts are taken from
        // the ints rather than from their hex forms.
        list.add(String.valueOf(Integer.parseInt("f0", 16)));
        list.add(String.valueOf(Integer.parseInt("d0", 16)));
        list.add(String.valueOf(Integer.parseInt("06", 16)));
        list.add(String.valueOf(Integer.parseInt(channelTextView.getText().toString()) - 1));
        list.add(String.valueOf(Integer.parseInt(ledON, 16)));
        list.add(String.valueOf(Integer.parseInt(powerType, 16)));
        list.add(String.valueOf(Integer.parseInt(colorWarmType, 16)));
        list.add(String.valueOf(powerStepCount));
        list.add(String.valueOf(colorWarmStepCount));
        //校验和
        String checksumHex = changeToHex(Checksum.compute(list));
        String testBLe = "f0 d0 06 频道:" + channelHex + " LED:" + ledON + " 功率:" + powerType + " 色温:" + colorWarmType + " 功率计数:" + step +
                " 色温计数:" + stepCctHex + " " + checksumHex;

        byte[] bleData = new byte[]{(byte) Integer.parseInt("f0", 16), (byte) Integer.parseInt("d0", 16)
                , (byte) Integer.parseInt("06", 16), (byte) Integer.parseInt(channelHex, 16), (byte) Integer.parseInt(ledON, 16), (byte)
                Integer.parseInt(powerType, 16), (byte) Integer.parseInt(colorWarmType, 16), (byte) Integer.parseInt(step, 16),
                (byte) Integer.parseInt(stepCctHex, 16), (byte) Integer.parseInt(checksumHex, 16)};
        return bleData;
    }

    /**
     * Steps each shown, active, manual-temperature group by 100 K, up for true and down for false,
     * so that a value already at 5600 or 3300 does not move past it, and redraws the row. It
     * rebuilds maxCCT as the highest result and minCCT as the lowest; groups of other types are
     * neither stepped nor counted. Example: manual groups at 5600 and 4000 stepped up give 5600
     * and 4100.
     */
    private void updateGroupCCT(boolean status) {
        maxCCT = 3300;
        minCCT = 5600;
        Set<String> keys = showGroups.keySet();
        for (String key : keys) {
            Map m = groupViews.get(key);
            JSONObject group = groups.getJSONObject(key);
            if (group.getBoolean("standby")) {
                continue;
            }
            TextView cctNum = (TextView) m.get("cctNum");
            if (group.getInteger("cctType") == 3) {
                int cctNumInt = group.getInteger("cctNum");
                if (status && cctNumInt < 5600) {
                    cctNumInt = cctNumInt + 100;
                } else if (!status && cctNumInt > 3300) {
                    cctNumInt = cctNumInt - 100;
                }
                cctNum.setText(cctNumInt + "K");
                group.put("cctNum", cctNumInt);

                if (cctNumInt > maxCCT) {
                    maxCCT = cctNumInt;
                }
                // Keeps minCCT as the running minimum: a value above it is swapped for it before
                // the assignment.
                if (cctNumInt > minCCT) {
                    cctNumInt = minCCT;
                }
                minCCT = cctNumInt;
            }
        }
    }

    /**
     * Adds or subtracts addPercent for each shown group not in standby, with no clamp of its own;
     * callers keep values within 10 to 100 by checking percent and minPercent first. It rebuilds
     * minPercent, which stays at 100 when no group is active, while callers move percent by the
     * same step themselves.
     */
    private void updateGroupPercent(boolean status, int addPercent) {
        minPercent = 100;
        Set<String> keys = showGroups.keySet();
        for (String key : keys) {
            //key是单组位的名字
            Map m = groupViews.get(key);
            JSONObject group = groups.getJSONObject(key);
            if (group.getBoolean("standby")) {
                continue;
            }
            int powerInt = group.getInteger("percent");
            if (status) {
                powerInt += addPercent;
            } else {
                powerInt -= addPercent;
            }
            if (minPercent > powerInt) {
                minPercent = powerInt;
            }
            TextView power = (TextView) m.get("percent");
            power.setText(powerInt + "");
            group.put("percent", powerInt);
        }
    }

    //将数转化为16进制
    private String changeToHex(int num) {
        // Pads one-digit hex to two digits so each field parses into one byte and lines up in the
        // logs; for example, 5 gives 05, 11 gives 0b and 255 gives ff.
        String hexStr = Integer.toHexString(num);
        if (hexStr.length() == 1) {
            hexStr = "0" + hexStr;
        }
        return hexStr;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Passes the result on to PermissionHelper together with mPermissionGrant.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    //跳转摄像头扫描功能  权限
    private PermissionHelper.PermissionGrant mPermissionGrant = new PermissionHelper.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // A grant for code 4 moves on to request code 8, and a grant for code 8 opens
            // CameraActivity tagged with led_activity. Other codes are ignored.
            switch (requestCode) {
                case 4:
                    writeExternalStorage();
                    break;
                case 8:
                    Intent intent = new Intent(context, CameraActivity.class);
                    intent.putExtra("activity_name", "led_activity");
                    startActivity(intent);
                    break;
            }
        }
    };

    public void writeExternalStorage() {
        // Second link of the permission chain, request code 8.
        int WRITE_EXTERNAL_STORAGE_PERMISSSION = 8;
        PermissionHelper.requestPermission(this, WRITE_EXTERNAL_STORAGE_PERMISSSION, mPermissionGrant);
    }

    /**
     * Toggles standby for the long-pressed group only, redraws its row, recomputes the summary and
     * sends that group's frame. Returning true consumes the long press, so Android does not also
     * deliver onClick; while locked, it consumes the press and does nothing. The local standby
     * shadows the panel field, which stays unchanged.
     */
    @Override
    public boolean onLongClick(View v) {
        if (locked) {
            return true;
        }
        String name = v.getTag().toString();
        int index = name.charAt(0) - 65;
        String strInt = index + "";
        JSONObject groupData = groups.getJSONObject(strInt);
        boolean standby = groupData.getBoolean("standby");
        standby = !standby;
        RelativeLayout viewGroup = (RelativeLayout) groupViews.get(strInt).get("root");
        setGroupStandBy(standby, viewGroup);
        groupData.put("standby", standby);
        //更新所有组的数据
        updateData();
        Log.d("ffly", "长按单组发送数据");
        //通过蓝牙把数据发送给硬件
        BluetoothLeService.getInstance().sendCommand(onLongClickSendData(name, groupData), commandPolicyDataCallback);
        return true;
    }

    /**
     * 长按单组时发送的组数据
     *
     * @param name      大写字母
     */
    public byte[] onLongClickSendData(String name, JSONObject groupData) {
        // Builds the same nine-byte layout as getSingleGroupData, but the group number comes from
        // the letter (A to F become 01 to 06), and brightness is ff while the group's own standby
        // is set. Example: group B with percent 70, cctNum 5600 and cctType 2 on channel 3 gives
        // 02, 46, 38, 02 and 01 as bytes four to eight.
        int cctType = groupData.getInteger("cctType");
        String head = "f0";
        String command = "d1";
        String numHex = "05";
        String nameHex = "";
        if ("A".equals(name)) {
            nameHex = "01";
        } else if ("B".equals(name)) {
            nameHex = "02";
        } else if ("C".equals(name)) {
            nameHex = "03";
        } else if ("D".equals(name)) {
            nameHex = "04";
        } else if ("E".equals(name)) {
            nameHex = "05";
        } else if ("F".equals(name)) {
            nameHex = "06";
        }
        String channelStr = "";
        int chan = channel - 1;
        if (chan > 9) {
            channelStr = chan + "";
        } else {
            channelStr = "0" + chan;
        }
        String channelHex = changeToHex(chan);
        String cctTypeHex;
        if (cctType == 2) {
            cctTypeHex = "01";
        } else if (cctType == 3) {
            cctTypeHex = "02";
        } else {
            cctTypeHex = "00";
        }
        String percentHex;
        // The standby flag is compared through its string form, so Boolean true reads as "true".
        if ("true".equals(groupData.getString("standby"))) {
            percentHex = "ff";
        } else {
            percentHex = Integer.toHexString(Integer.parseInt(groupData.getString("percent")));
        }
        String cctNumHex = Integer.toHexString((Integer.parseInt(groupData.getString("cctNum"))) / 100);
        // Unlike getSingleGroupData, the temperature enters the checksum list parsed back from its
        // hex form, which gives the same decimal number.
        List<String> list = new ArrayList<>();
        list.add(String.valueOf(Integer.parseInt(head, 16)));
        list.add(String.valueOf(Integer.parseInt("d1", 16)));
        list.add(String.valueOf(Integer.parseInt("05", 16)));
        list.add(String.valueOf(Integer.parseInt(nameHex, 16)));
        list.add(String.valueOf(Integer.parseInt(percentHex, 16)));
        list.add(String.valueOf(Integer.parseInt(cctNumHex, 16)));
        list.add(channelStr);
        list.add(String.valueOf(cctTypeHex));
        //校验和
        String checksumHex = changeToHex(Checksum.compute(list));
        //发送的数据
        byte[] bleDate = new byte[]{(byte) Integer.parseInt(head, 16), (byte) Integer.parseInt(command, 16)
                , (byte) Integer.parseInt(numHex, 16), (byte) Integer.parseInt(nameHex, 16), (byte) Integer.parseInt(percentHex, 16)
                , (byte) Integer.parseInt(cctNumHex, 16), (byte) Integer.parseInt(channelHex, 16), (byte) Integer.parseInt(cctTypeHex, 16)
                , (byte) Integer.parseInt(checksumHex, 16)};
        Log.i("fly", head + " " + command + " " + numHex + " " + nameHex + " " + percentHex + " " + cctNumHex +
                " " + channelHex + " " + cctTypeHex + " " + checksumHex + " ");
        return bleDate;
    }

}
