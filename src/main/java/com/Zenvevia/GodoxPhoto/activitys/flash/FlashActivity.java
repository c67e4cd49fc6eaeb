/*
 * Runs a control screen for sixteen flash groups: it loads group records and global settings from
 * preferences, draws each group as a row in groupBox, and lets the user raise or lower output with
 * the add and cut buttons or by swiping the header number. Each group is either auto (model false,
 * with an autoNum offset kept within ±3 by the step helpers) or manual (model true, with a
 * 1/manualBigNum fraction plus a manualSmallNum extra). After each change the header fields
 * autoNum, manualBigNum and their min counterparts are recomputed from the visible, non-standby
 * groups. Changes go out through BluetoothLeService as byte frames that end in a checksum: a
 * 14-byte global frame from sendTCCommand, and 11-byte per-group frames from getSingleGroupData
 * and onLongClickSendData. Child screens report edits back through onActivityResult result codes,
 * and onDestroy writes everything to the "FLASH" preference.
 */
package com.Zenvevia.GodoxPhoto.activitys.flash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.CameraActivity;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseFrameActivity;
import com.Zenvevia.GodoxPhoto.activitys.common.GroupListActivity;
import com.Zenvevia.GodoxPhoto.application.MyApplication;
import com.Zenvevia.GodoxPhoto.bluetooth.BleCallback;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.views.PromptDialog;
import com.Zenvevia.GodoxPhoto.views.RoundProcessDialog;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;
import com.Zenvevia.GodoxPhoto.widgets.RecyclerScrollview;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.flash.config.FlashConfigManager;
import app.util.PermissionHelper;
import app.prefs.FlyDataPrefs;
import app.util.Checksum;
import app.common.util.number.NumberStepUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_flash)
public class FlashActivity extends BaseFrameActivity implements View.OnClickListener, View.OnLongClickListener, ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * initSlide sets canScroll to false while a horizontal swipe on the header is in progress, so
     * the list does not scroll under the gesture.
     */
    @ViewInject(R.id.scrollView)
    private RecyclerScrollview scrollView;
    /**
     * initGroupView reads child i for i from 0 to 15, so this layout must hold sixteen
     * RelativeLayout rows in group order.
     */
    @ViewInject(R.id.groupBox)
    private LinearLayout groupBox;
    /**
     * Shows the minimum-power label; updateWeigth sets its text and its layout weight together
     * with the other range view and the two cursors.
     */
    @ViewInject(R.id.minEvText)
    private TextView evBarTextView;
    @ViewInject(R.id.oterhRange)
    private TextView otherRangeTextView;
    @ViewInject(R.id.cursorLeft)
    private View cursorLeftView;
    @ViewInject(R.id.cursorRight)
    private View cursorRightView;
    @ViewInject(R.id.fraction)
    private LinearLayout fractionBox;
    @ViewInject(R.id.denominator)
    private TextView denominatorTextView;
    /**
     * Shows either the auto offset or, in EV display style, the manual value; onClickAdd parses
     * this text back into showAutoNum, so it must stay a plain number, optionally signed.
     */
    @ViewInject(R.id.num)
    private TextView numTextView;
    @ViewInject(R.id.add_group)
    public Button addGroupBtn;
    /**
     * The header denominator that setHeadManualText writes when displayStyle is 0.
     */
    @ViewInject(R.id.denominator)
    private TextView manualBigNumTextView;
    /**
     * The header extra written as "+" plus manualSmallNum in fraction display.
     */
    @ViewInject(R.id.extra)
    private TextView manualSmallNumTextView;
    @ViewInject(R.id.first_page)
    private View firstPageView;
    @ViewInject(R.id.second_page)
    private View secondPageView;
    @ViewInject(R.id.viewpager)
    private ViewPager viewPager;
    @ViewInject(R.id.titlebar)
    private CommonHead commonHead;
    /**
     * Sends a test command through BleServiceConnector when tapped; it does not touch any group
     * data.
     */
    @ViewInject(R.id.button_text)
    private Button buttonTest;

    /**
     * Starts true and becomes false as soon as a counted group is in auto mode; changeEvType uses
     * it to pick the header widget, and initTimer uses it to skip the reset timer in EV display.
     */
    private boolean isManual = true;
    /**
     * Largest auto offset among the counted groups; the recompute methods seed it with -3 so that
     * any group raises it, and set it to 0 when no auto group is counted.
     */
    private double autoNum = 0;
    /**
     * A relative offset, not an absolute one: the timer handler puts it back to 0 one second after
     * the last change.
     */
    private double showAutoNum = 0;//显示在头部的数字
    /**
     * Smallest denominator among the manual groups; it is seeded with 512 so that the first manual
     * group always replaces it.
     */
    private int manualBigNum = 512;
    private double manualSmallNum = 0;
    /**
     * Denominator behind the "Min1/" label and the subtract limits. getMinEv resets it to the
     * smallest per-group minEv, while initGroupView only raises it from this starting value of
     * 128.
     */
    private int minEv = 128;
    /**
     * Smallest auto offset, seeded with 3 so that any counted auto group lowers it.
     */
    private double minAutoNum = 3;
    /**
     * Largest denominator among the manual groups, seeded with 1; minManualSmallNum keeps the
     * smallest extra seen at that denominator.
     */
    private int minManualBigNum = 1;
    private double minManualSmallNum = 0;
    /**
     * Keys "0" to "15", each a group object with lampOn, voice, standby, lamp, model, minEv,
     * progress, autoNum, manualBigNum, manualSmallNum, hidden and, after a result of 103,
     * strobo_switch. Indices 0–5 are shown as A–F and 6–15 as 0–9.
     */
    public JSONObject groups = new JSONObject();
    /**
     * Maps the index of each non-hidden group to true; its size sets the number of frames in a
     * non-everGroup batch, so it has to match the hidden flags in groups.
     */
    private JSONObject showGroups = new JSONObject(); //展示的分组

    /**
     * Per-index map of named child views, filled by initGroupView; later updates look rows up here
     * instead of searching the layout again.
     */
    public Map<String, Map<String, View>> groupViews = new HashMap<>();
    /**
     * Templates for new groups; initData fills them, and the two differ only in the model flag.
     */
    private String defaultAutoData = "{}";
    private String defaultManualData = "{}";
    @ViewInject(R.id.topBox)
    public LinearLayout topBox;

    /**
     * lampOn, sound, standby and channel are global settings that are persisted in data and sent
     * in every TC frame. channel is 1-based and goes out as channel - 1.
     */
    public boolean lampOn = false;
    public boolean sound = false;
    public boolean standby = false;
    public int channel = 1;
    /**
     * The persisted root object; saveData writes groups and the four globals into it before
     * onDestroy stores it.
     */
    public JSONObject data;

    private RoundProcessDialog dialog;

    /**
     * Coordinates of the current header gesture, shared between the three touch actions.
     */
    private float startX = 0, endX = 0;
    private float startY = 0, endY = 0;
    /**
     * When true, sendTCCommand puts 01 in the strobo byte; result 103 sets it back to false.
     */
    public boolean isGoMultiPage = false;

    /**
     * The timer handler also resets it to 0 along with the list.
     */
    private int powerStepCount = 0;  //连续相同步进操作的计数，随TC命令发送
    /**
     * History of step operation names. sendTCCommand picks the step byte from the last entry,
     * getPowerStepCount compares the last two, and the timer clears it.
     */
    private List<String> powerStepList = new ArrayList<>();

    private MyBroadcastReceiver myBroadcastReceiver;
    /**
     * Only one timer is kept: initTimer cancels the previous one before it schedules a new one, so
     * each change restarts the one-second countdown.
     */
    private Timer timer;

    private int displayStyle = 0;  //0:分子分母,1:ev较差

    /**
     * Compared with == 0.3f, so the stored float must be exactly 0.3f to select third-stop
     * stepping; any other nonzero value selects tenth steps.
     */
    private float step = 0.3f; //0.3:步进式，0.1:1/10;

    /**
     * Visible-group count used when the GROUPNUM preference reads as 0.
     */
    private int minGroupNum = 3;

    /**
     * 接受是来自哪里的跳转,主页或者拍照界面
     */
    public String activity_name = "";
    /**
     * Permission chain: when request 4 is granted it requests 8, and when 8 is granted it opens
     * CameraActivity and tags the launch with activity_name "flash_activity".
     */
    private PermissionHelper.PermissionGrant mPermissionGrant = new PermissionHelper.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 4:
                    writeExternalStorage();

                    break;

                case 8:
                    Intent intent = new Intent(context, CameraActivity.class);
                    intent.putExtra("activity_name", "flash_activity");
                    startActivity(intent);


                    break;

            }
        }
    };

    /**
     * Created on the UI thread, so ticks posted from the Timer's background thread are handled on
     * the UI thread, where the views may be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The nonzero check keeps the repeating one-second tick from sending frames again and
            // again. One reset clears the step history, so the TC frame that goes out carries step
            // byte 00 and a count of 0.
            if (msg.what == 1 && showAutoNum != 0) {
                numTextView.setText("0.0");
                showAutoNum = 0;
                powerStepCount = 0;
                powerStepList.clear();
                BluetoothLeService.getInstance().sendCommand(sendTCCommand(), null);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Starts the permission chain in mPermissionGrant with request code 4.
     */
    public void cameraPermission() {
        PermissionHelper.requestPermission(this, 4,
                mPermissionGrant);
    }

    /**
     * Second link of the chain; when code 8 is granted, the camera screen opens.
     */
    public void writeExternalStorage() {
        PermissionHelper.requestPermission(this, 8,
                mPermissionGrant);
    }


    /**
     * Passes the visible groups, their modes and all group data as JSON strings. GroupListActivity
     * answers with result code 101, and onActivityResult dispatches on that result code, not on
     * the request code 101.
     */
    @Event(R.id.add_group)
    private void goToGroupList(View view) {

        Intent intent = new Intent(context, GroupListActivity.class);
        intent.putExtra("groups", showGroups.toString());
        intent.putExtra("models", getShowGroupModels().toString());
        intent.putExtra("type", true);
        intent.putExtra("data", groups.toString());
        startActivityForResult(intent, 101);
    }

    private void hideGroup(String name) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initData has to fill groups before initFragment and initView draw
        // rows from it, and the dialog has to exist before sendAllGroupDataToBlueToothle shows it.
        super.onCreate(savedInstanceState);
        activity_name = getIntent().getStringExtra("activity_name");
        dialog = new RoundProcessDialog(context);
        initData();
        initFragment();
        initView();
        initSlide();
        // A TC frame is sent only when a device is connected; after it succeeds, a pending test
        // flag triggers a full push of all groups.
        if (BleServiceConnector.getInstance().checkConnected(context))
            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), new BleCallback() {
                @Override
                public void succeed() {
                    // testEnabled is a static one-shot flag; it is cleared before the push is
                    // posted, so the full push runs once per flag.
                    if (BleServiceConnector.testEnabled
                            && BleServiceConnector.getService().isAnySavedDeviceConnected(context)) {
                        BleServiceConnector.testEnabled = false;
                        // succeed may run off the UI thread, and the batch send shows a dialog and
                        // creates a Handler, so it is moved onto the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // batch false takes each group's mode from its model and standby
                                // flags; everGroup true also sends the hidden groups, sixteen
                                // frames in all.
                                sendAllGroupDataToBlueToothle(false, true);
                            }
                        });
                    }
                }

                @Override
                public void sendSucceed(byte[] bytes) {

                }

                @Override
                public void defeated() {

                }
            });
        // The receiver handles "change_strobo" broadcasts and is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("change_strobo");// 只有持有相同的action的接受者才能接收此广播
        myBroadcastReceiver = new MyBroadcastReceiver();
        registerReceiver(myBroadcastReceiver, filter);     // 注册广播
    }

    private void initData() {

        // These strings decide what a first launch looks like: auto group 0, manual groups after
        // it, all at 1/32 with a +0.0 extra and minEv 128.
        defaultAutoData = "{\"lampOn\":false,\"voice\":false,\"standby\":false,\"lamp\":\"PROP\",\"model\":false,\"minEv\":128,\"progress\":34,\"autoNum\":\"0.0\",\"manualBigNum\":\"32\",\"manualSmallNum\":\"+0.0\",\"hidden\":false}";
        defaultManualData = "{\"lampOn\":false,\"voice\":false,\"standby\":false,\"lamp\":\"PROP\",\"model\":true,\"minEv\":128,\"progress\":34,\"autoNum\":\"0.0\",\"manualBigNum\":\"32\",\"manualSmallNum\":\"+0.0\",\"hidden\":false}";

        // A null result means nothing has been saved yet; that case builds default groups below.
        data = FlyDataPrefs.readJson("FLASH");

        int groupNum = FlyDataPrefs.readInt(context, "GROUPNUM");
        // A stored 0 means the count was never set, so the default of three visible groups is
        // used.
        if (groupNum == 0) {
            groupNum = minGroupNum;
        }
        displayStyle = FlyDataPrefs.readInt(context, "DISPLAYSTYLE");

        step = FlyDataPrefs.readFloat("STEPSTYLE");
        // A stored 0 likewise means unset; 0.3f selects third-stop stepping.
        if (step == 0) {
            step = 0.3f;
        }
        if (data == null) {
            groups.put("0", JSON.parseObject(defaultAutoData));
            // Fills indices 1 to 15; those at or above groupNum get the hidden manual template.
            // Example: groupNum 3 gives auto 0, visible manual 1 and 2, and hidden 3 to 15.
            for (int i = 1; i < 16; i++) {
                groups.put(i + "", i >= groupNum ? JSON.parseObject("{\"lampOn\":false,\"voice\":false,\"standby\":false,\"lamp\":\"PROP\",\"model\":true,\"minEv\":128,\"progress\":34,\"autoNum\":\"0.0\",\"manualBigNum\":\"32\",\"manualSmallNum\":\"+0.0\",\"hidden\":true}")
                        : JSON.parseObject(defaultManualData));
            }
            // The new root is left empty; the global fields keep their declared defaults until
            // saveData fills it.
            data = new JSONObject();
        } else {
            groups = data.getJSONObject("groups");
            // groupNumChanged is a static flag; when set, the hidden flags are reapplied from the
            // new count and the flag is cleared. Example: groupNum 5 makes indices 0 to 4 visible
            // and 5 to 15 hidden.
            boolean isHidden = MyApplication.groupNumChanged;
            if (isHidden) {
                for (int i = 0; i < 16; i++) {
                    groups.getJSONObject("" + i).put("hidden", i >= groupNum ? true : false);
                }
                isHidden = false;
            }
            MyApplication.groupNumChanged = isHidden;
            // saveData writes these four keys, so a record stored by this activity contains them.
            lampOn = data.getBoolean("lampOn");
            sound = data.getBoolean("sound");
            standby = data.getBoolean("standby");
            channel = data.getInteger("channel");
        }
        // Derived from the hidden flags just settled, so GroupListActivity and batch sizing see
        // the same set.
        showGroups = getShowGroups();
    }

    private void initFragment() {
        // fragmentList has to be filled before the adapter is attached, because getItem and
        // getCount read it directly.
        fragmentList = new ArrayList<>();
        FlashFirstFragment firstFragment = new FlashFirstFragment();
        FlashSecondFragment secondFragment = new FlashSecondFragment();
        fragmentList.add(firstFragment);
        fragmentList.add(secondFragment);
        MyFramentPagerAdapter adapter = new MyFramentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the two page indicator views in step with the selected page; only two
                // pages exist.
                if (i == 0) {
                    firstPageView.setSelected(true);
                    secondPageView.setSelected(false);
                } else {
                    firstPageView.setSelected(false);
                    secondPageView.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


    }

    /**
     * 刷新当前界面所有组件
     */
    private void initGroupView() {
        // For each of the sixteen rows, this binds the child views, tags the row with its display
        // name, draws it from the group data, adds visible groups to the header totals, and stores
        // the views in groupViews. Only non-hidden rows are made visible here; hidden rows keep
        // the visibility the layout gives them.
        RelativeLayout item;
        TextView name;
        TextView mode;
        LinearLayout manualBox;
        ImageView lamp;
        TextView autoNum;
        TextView manualBigNum;
        TextView manualSmallNum;
        TextView numerator;
        Map viewMap;
        for (int i = 0; i < 16; i++) {
            item = (RelativeLayout) groupBox.getChildAt(i);
            name = (TextView) item.findViewById(R.id.name);
            mode = (TextView) item.findViewById(R.id.mode);
            manualBox = (LinearLayout) item.findViewById(R.id.manualBox);
            lamp = (ImageView) item.findViewById(R.id.lamp);
            autoNum = (TextView) item.findViewById(R.id.autoNum);
            manualBigNum = (TextView) item.findViewById(R.id.manualBigNum);
            manualSmallNum = (TextView) item.findViewById(R.id.manualSmallNum);
            numerator = (TextView) item.findViewById(R.id.numerator);

            // The activity handles clicks and long clicks for every row; both read the tag set
            // just below to find the group index.
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
            // 65 is the char code of 'A', so indices 0–5 become "A"–"F" and 6–15 become "0"–"9".
            // Example: i = 7 gives "1".
            String nameValue = i < 6 ? String.valueOf((char) (i + 65)) : i - 6 + "";
            item.setTag(nameValue);
            JSONObject data = groups.getJSONObject("" + i);
            boolean hidden = data.getBoolean("hidden");
            boolean model = data.getBoolean("model");
            boolean lampOn = data.getBoolean("lampOn");
            boolean standby = data.getBoolean("standby");
            Double autoValue = data.getDouble("autoNum");
            int manualBigNumValue = data.getInteger("manualBigNum");
            double manualSmallNumValue = data.getDouble("manualSmallNum");

            // minEv is only ever raised here, hidden groups included, starting from the field
            // value of 128.
            int minEvValue = data.getInteger("minEv");
            if (minEvValue > minEv) {
                minEv = minEvValue;
            }
            if (!hidden) {
                item.setVisibility(View.VISIBLE);
            }

            name.setText(nameValue);
            // The lamp icon needs both the global lampOn and the group's own lampOn.
            if (this.lampOn && lampOn) {
                lamp.setVisibility(View.VISIBLE);

            }
            if (!model) {
                // Positive values get an explicit plus sign: 0.7 shows as "+0.7", while -0.3 and
                // 0.0 show unchanged.
                String showNum = autoValue > 0 ? "+" + autoValue : autoValue + "";
                autoNum.setText(showNum);
                autoNum.setVisibility(View.VISIBLE);
                manualBox.setVisibility(View.GONE);
                mode.setTextColor(ContextCompat.getColor(context, R.color.yellow));
                mode.setText(getResources().getString(R.string.sevenSectionWord21));

                if (!hidden) {
                    isManual = false;
                    // Header totals: autoNum keeps the largest visible auto offset and minAutoNum
                    // the smallest.
                    this.autoNum = this.autoNum > autoValue ? this.autoNum : autoValue;
                    minAutoNum = minAutoNum > autoValue ? autoValue : minAutoNum;
                }

            } else {
                autoNum.setVisibility(View.GONE);
                manualBox.setVisibility(View.VISIBLE);
                mode.setTextColor(ContextCompat.getColor(context, R.color.text_grap_name));
                mode.setText(getResources().getString(R.string.sevenSectionWord20));

                setManualText(numerator, manualBigNum, manualSmallNum, manualBigNumValue, manualSmallNumValue);

                if (!hidden) {
                    // Keeps the smallest denominator (the larger extra on a tie) and the largest
                    // denominator (the smaller extra on a tie). Example: visible rows at 32+0.3
                    // and 16+0.0 give manualBigNum 16 with extra 0.0, and minManualBigNum 32 with
                    // extra 0.3.
                    if (this.manualBigNum > manualBigNumValue) {
                        this.manualBigNum = manualBigNumValue;
                        this.manualSmallNum = manualSmallNumValue;
                    } else if (this.manualBigNum == manualBigNumValue && this.manualSmallNum < manualSmallNumValue) {
                        this.manualSmallNum = manualSmallNumValue;
                    }

                    if (this.minManualBigNum < manualBigNumValue) {
                        this.minManualBigNum = manualBigNumValue;
                        this.minManualSmallNum = manualSmallNumValue;
                    } else if (this.minManualBigNum == manualBigNumValue) {
                        this.minManualSmallNum = this.minManualSmallNum > manualSmallNumValue ? manualSmallNumValue : this.minManualSmallNum;
                    }
                }
            }

            // Global standby puts every row into the standby look, whatever its own flag.
            standby = standby || this.standby;
            setGroupStandBy(standby, item, model);
            // Keys here have to match those read by updateGroupData, slideSet, showGroup and the
            // other users of groupViews.
            viewMap = new HashMap();
            viewMap.put("root", item);
            viewMap.put("name", name);
            viewMap.put("mode", mode);
            viewMap.put("manualBox", manualBox);
            viewMap.put("lamp", lamp);
            viewMap.put("autoNum", autoNum);
            viewMap.put("manualBigNum", manualBigNum);
            viewMap.put("manualSmallNum", manualSmallNum);
            viewMap.put("numerator", numerator);
            groupViews.put(i + "", viewMap);
        }
    }

    private void initView() {
        // Order: initGroupView computes isManual and the totals, changeEvType picks the header
        // widget from isManual, setHeadManualText fills it, and updateWeigth sizes the bar from
        // minEv.
        firstPageView.setSelected(true);
        initGroupView();
        changeEvType();
        setHeadManualText();

        updateWeigth();
        // Global standby dims the add button and the header to 30% so they look disabled; the
        // click handlers check standby themselves.
        if (standby) {
            addGroupBtn.setAlpha(0.3f);
            topBox.setAlpha(0.3f);
        } else {
            addGroupBtn.setAlpha(1.0f);
            topBox.setAlpha(1.0f);
        }

        buttonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleServiceConnector.getInstance().sendTest(null);
            }
        });

        // Needs a flash config; when opened from the main screen it asks for permissions and then
        // opens the camera, and when opened from the camera it just finishes to go back.
        commonHead.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FlashConfigManager.getInstance().hasConfig()) {
                    // 申请相机权限
                    if (activity_name.equals("main_activity")) {
                        cameraPermission();
                    } else if (activity_name.equals("camera_activity")) {
                        finish();
                    }
                } else {
                    showDialog();

                }
            }
        });

    }

    private void initTimer() {
        // Cancelling first leaves at most one timer running.
        if (timer != null) {
            timer.cancel();
        }
        // In EV display with only manual groups, the header shows an absolute value, so no reset
        // timer is started.
        if (displayStyle == 1 && isManual) { //ev较差
            return;
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // The first tick comes one second after the change and then one every second; the handler
        // does work only while showAutoNum is nonzero.
        timer.schedule(task, 1000, 1000);
    }

    private void initSlide() {

        // One listener is shared by the header number and the fraction box. A vertical drift over
        // 80 px gives the gesture back to the scroll view, and on release a horizontal travel over
        // 50 px calls slideSet, rightward to add and leftward to subtract. Example: start 100 and
        // end 170 give 70 > 50, so slideSet(true).
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        // A tap without a move ends where it started.
                        endX = startX;
                        endY = startY;
                        // Blocks the parent scroll until the gesture turns out to be vertical.
                        scrollView.canScroll = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Returning false lets a mostly vertical gesture end as a scroll without
                        // changing power.
                        if (Math.abs(endY - startY) > 80) {
                            scrollView.canScroll = true;
                            return false;
                        }
                        // Global standby blocks any power change; the scroll is re-enabled either
                        // way.
                        if (!standby) {
                            if (endX - startX > 0 && Math.abs(endX - startX) > 50) {
                                slideSet(true);

                            } else if (startX - endX > 0 && Math.abs(endX - startX) > 50) {
                                slideSet(false);
                            }
                            scrollView.canScroll = true;

                            // Restarted even for short moves that change nothing; the handler only
                            // resets when showAutoNum is nonzero.
                            initTimer();
                        } else {
                            scrollView.canScroll = true;
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        endX = event.getX();
                        endY = event.getY();
                        if (Math.abs(endY - startY) > 80) {
                            scrollView.canScroll = true;
                            return false;
                        }
                        break;
                }
                return true;
            }
        };

        numTextView.setOnTouchListener(onTouchListener);
        fractionBox.setOnTouchListener(onTouchListener);
    }

    private void slideSet(boolean isAdd) {

        // Adding is refused when the header manual sum is below 4 and not exactly 2, or when the
        // largest auto offset is above 2. Example: 2 + 0.0 is allowed, while 2 + 0.3 = 2.3 is
        // refused.
        if (isAdd) {
            if (this.manualBigNum + this.manualSmallNum < 4 && this.manualBigNum + this.manualSmallNum != 2
                    || this.autoNum > 2) {
                return;
            }
        }

        // Subtracting is refused when an auto offset is below -2, because one full stop would pass
        // -3.
        if (!isAdd && (this.autoNum < -2 || this.minAutoNum < -2)) {
            return;
        }

        // canDoSub with 2.0f applies its full-stop check to every visible manual group before
        // anything changes.
        if (!isAdd && !canDoSub(2.0f)) {
            return;
        }

        // Totals are seeded again before the loop; manualBigNum starts from minEv rather than 512.
        this.manualBigNum = minEv;
        if (!isManual) {
            this.autoNum = -3;
            this.minAutoNum = 3;

        }
        this.minManualBigNum = 1;

        for (int i = 0; i < 16; i++) {
            JSONObject data = groups.getJSONObject("" + i);
            boolean hidden = data.getBoolean("hidden");
            if (hidden) {
                continue;
            }
            boolean model = data.getBoolean("model");
            Map viewMap = groupViews.get("" + i);
            if (model) {
                int bigNum = data.getInteger("manualBigNum");
                int minEvValue = data.getInteger("minEv");
                double smallNum = data.getDouble("manualSmallNum");
                int showNum = 0;
                // A visible manual group that fails its check returns from slideSet at once:
                // groups earlier in the loop keep their new values, and neither the header update
                // nor the frame send runs.
                if (!((isAdd && (bigNum + smallNum >= 4 || bigNum + smallNum == 2)) || (!isAdd && bigNum < minEvValue))) {
                    return;
                } else {
                    // A full stop halves the denominator when adding and doubles it when
                    // subtracting, with integer division. Example: 32 becomes 16 on add and 64 on
                    // subtract.
                    showNum = isAdd ? bigNum / 2 : bigNum * 2;
                }
                this.manualBigNum = this.manualBigNum > showNum ? showNum : this.manualBigNum;

                if (this.minManualBigNum < showNum) {
                    this.minManualBigNum = showNum;
                    this.minManualSmallNum = smallNum;

                } else if (this.minManualBigNum == showNum) {
                    this.minManualSmallNum = this.minManualSmallNum > smallNum ? smallNum : this.minManualSmallNum;

                }
                setManualText((TextView) viewMap.get("numerator"), (TextView) viewMap.get("manualBigNum"), manualSmallNumTextView, Math.round(showNum), smallNum);
                data.put("manualBigNum", showNum);

            } else {
                double autoNumValue = data.getDouble("autoNum");
                // Auto groups move by 1.0 only inside -2..2, so the result stays within ±3.
                // Example: 2.0 becomes 3.0, while 2.3 stays 2.3.
                if (isAdd && autoNumValue <= 2) {
                    autoNumValue = NumberStepUtils.add(autoNumValue, 1.0);
                } else if (!isAdd && autoNumValue >= -2) {
                    autoNumValue = NumberStepUtils.subtract(autoNumValue, 1.0);
                }
                this.autoNum = this.autoNum < autoNumValue ? autoNumValue : this.autoNum;
                this.minAutoNum = this.minAutoNum < autoNumValue ? this.minAutoNum : autoNumValue;
                ((TextView) viewMap.get("autoNum")).setText(autoNumValue > 0 ? "+" + autoNumValue : autoNumValue + "");
                data.put("autoNum", autoNumValue);
            }
        }
        setHeadManualText();

        // The header offset moves one stop too; BigDecimal rounds it to one decimal so the text
        // never shows binary noise. Example: 0.7 becomes 1.7.
        if (!isManual) {
            if (isAdd && showAutoNum <= 2) {
                showAutoNum = NumberStepUtils.add(showAutoNum, 1.0);
            } else if (!isAdd && showAutoNum >= -2) {
                showAutoNum = NumberStepUtils.subtract(showAutoNum, 1.0);
            }
            BigDecimal b = new BigDecimal(showAutoNum);
            showAutoNum = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            numTextView.setText(showAutoNum < 0 ? "" + showAutoNum : "+" + showAutoNum);
        }
        Log.i("fly", minManualBigNum + "," + minEv + "," + minManualSmallNum);
        // Recording "addOne" or "subOne" first gives the frame step byte 0a or 8a and the updated
        // run count.
        if (isAdd) {
            powerStepList.add("addOne");
            getPowerStepCount();
            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), null);
        } else {
            powerStepList.add("subOne");
            getPowerStepCount();
            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), null);
        }

    }

    private void changeEvType() {
        TextView textView;
        // When any auto group is counted, the header shows the plain number in yellow; when all
        // groups are manual, style 0 shows the fraction box and style 1 shows the number as EV in
        // white.
        if (!isManual) {
            numTextView.setVisibility(View.VISIBLE);
            fractionBox.setVisibility(View.GONE);
            textView = numTextView;
            textView.setTextColor(ContextCompat.getColor(context, R.color.yellow));

        } else {
            if (displayStyle == 0) {
                textView = numTextView;
                numTextView.setVisibility(View.GONE);
                fractionBox.setVisibility(View.VISIBLE);
            } else {
                textView = numTextView;
                numTextView.setVisibility(View.VISIBLE);
                fractionBox.setVisibility(View.GONE);
            }
            textView.setTextColor(ContextCompat.getColor(context, R.color.white));

        }
    }

    private void setHeadManualText() {
        // Style 1 turns the fraction into an EV value: 10 - floor(log2(bigNum)) + extra. Example:
        // 32 + 0.3 gives log2 32 = 5, so 10 - 5 + 0.3 = 5.3. With an auto group present, style 1
        // leaves the header number alone.
        if (displayStyle == 0) {
            manualBigNumTextView.setText(manualBigNum + "");
            manualSmallNumTextView.setText("+" + manualSmallNum);
        } else {
            if (!isManual) {
                return;
            }
            // The (int) cast truncates, so a denominator that is not a power of two rounds down;
            // 48 gives log2 ≈ 5.58, which becomes 5.
            double ev = (10 - (int) (Math.log(manualBigNum) / Math.log(2))) + manualSmallNum;
            numTextView.setText("" + ev);
        }
    }

    private void setManualText(TextView numerator, TextView big, TextView small, int bigValue, double smallValue) {
        // Same conversion as the header but for one row; style 1 hides the numerator and the small
        // view and writes the EV into the big view. Example: 128 + 0.7 shows 10 - 7 + 0.7 = 3.7.
        if (displayStyle == 0) {
            numerator.setVisibility(View.VISIBLE);
            big.setText("" + bigValue);
            small.setText("+" + smallValue);
        } else {
            numerator.setVisibility(View.GONE);
            small.setVisibility(View.GONE);
            double ev = (10 - (int) (Math.log(bigValue) / Math.log(2))) + smallValue;
            big.setText("" + ev);
        }
    }

    @Event(R.id.add)
    private void onClickAdd(View view) {
        // In global standby, no step is recorded and no frame is sent.
        if (standby) {
            return;
        }

        // Both limits must be clear: an auto group already at 3 or a header denominator of 1
        // blocks the add.
        if (autoNum != 3 && manualBigNum != 1) {
            if (step == 0.3f) {
                powerStepList.add("addZeroThree");
                getPowerStepCount();
                bigStepAdd();
            } else {
                powerStepList.add("addZeroOne");
                getPowerStepCount();
                smallStepAdd();
            }
            // Reads back what the step methods just wrote, so showAutoNum follows the displayed
            // text; Double.parseDouble accepts the leading "+" used here.
            showAutoNum = Double.parseDouble(numTextView.getText().toString());
            updateGroupEv(true);
            initTimer();
            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), null);
        }
    }

    /**
     * 0.1关键步进 往上走
     */
    private void smallStepAdd() {
        // Only auto mode moves the header number; NumberStepUtils adds 0.1 and the value stops at
        // exactly 3.
        if (!isManual) {
            if (showAutoNum == 3) {
                return;
            }
            showAutoNum = NumberStepUtils.add(showAutoNum, 0.1);
            numTextView.setText(showAutoNum > 0 ? "+" + showAutoNum + "" : showAutoNum + "");
        }
    }

    /**
     * 0.1关键步进 往下走
     */
    private void smallStepSub() {
        // Mirror of smallStepAdd, stopping at exactly -3.
        if (!isManual) {
            if (showAutoNum == -3) {
                return;
            }
            showAutoNum = NumberStepUtils.subtract(showAutoNum, 0.1);
            numTextView.setText(showAutoNum > 0 ? "+" + showAutoNum + "" : showAutoNum + "");
        }
    }

    /**
     * 步进式 往上走
     */
    private void bigStepAdd() {
        // Third-stop sequence ... -1.0, -0.7, -0.3, 0.0, +0.3, +0.7, +1.0 ..., worked out from the
        // integer part and the first decimal digit of the text. It writes only the text, so
        // onClickAdd has to re-read showAutoNum afterwards.
        if (!isManual) {
            if (showAutoNum == 3) {
                return;
            }
            // Splitting on "." needs Double.toString to give one decimal digit, as values such as
            // "1.3" or "-0.7" do.
            String[] autoArray = ("" + showAutoNum).split("\\.");
            int autoBigNum = Integer.parseInt(autoArray[0]);
            int smallNum = Integer.parseInt(autoArray[1]);
            // Positive side: .0 goes to .3, .3 goes to .7, and .7 goes to the next whole number.
            // Example: "1.3" becomes "+1.7".
            if (autoBigNum > 0) {
                if (smallNum == 0) {
                    numTextView.setText("+" + autoBigNum + ".3");
                } else if (smallNum == 3) {
                    numTextView.setText("+" + autoBigNum + ".7");
                } else {
                    numTextView.setText("+" + (autoBigNum + 1) + ".0");
                }

            } else if (autoBigNum < 0) {
                if (smallNum == 0) {
                    numTextView.setText(autoBigNum + 1 == 0 ? "-0.7" : (autoBigNum + 1) + ".7");
                } else if (smallNum == 3) {
                    numTextView.setText(autoBigNum + ".0");
                } else {
                    numTextView.setText(autoBigNum + ".3");
                }

            } else {
                if (smallNum == 0) {
                    numTextView.setText("+0.3");
                } else if (smallNum == 3) {
                    if (showAutoNum < 0) {
                        numTextView.setText("0.0");
                    } else {
                        numTextView.setText("+0.7");
                    }
                } else {
                    if (showAutoNum < 0) {
                        numTextView.setText("-0.3");
                    } else {
                        numTextView.setText("+1.0");
                    }
                }
            }
        }
    }

    /**
     * 步进式 往下走
     */
    private void bigStepSub() {
        // Mirror of bigStepAdd; unlike it, this method stores the new text back into showAutoNum
        // itself.
        if (!isManual) {
            if (showAutoNum == -3) {
                return;
            }
            String[] autoArray = ("" + showAutoNum).split("\\.");
            int autoBigNum = Integer.parseInt(autoArray[0]);
            int smallNum = Integer.parseInt(autoArray[1]);
            // Example: "2.0" becomes "+1.7", "2.3" becomes "+2.0", and "2.7" becomes "+2.3".
            if (autoBigNum > 0) {
                if (smallNum == 0) {
                    numTextView.setText("+" + (autoBigNum - 1) + ".7");
                } else if (smallNum == 3) {
                    numTextView.setText("+" + autoBigNum + ".0");
                } else {
                    numTextView.setText("+" + autoBigNum + ".3");
                }
            } else if (autoBigNum < 0) {
                if (smallNum == 0) {
                    numTextView.setText(autoBigNum + ".3");
                } else if (smallNum == 3) {
                    numTextView.setText(autoBigNum + ".7");
                } else {
                    numTextView.setText((autoBigNum - 1) + ".0");
                }
            } else {
                if (smallNum == 0) {
                    numTextView.setText("-0.3");
                } else if (smallNum == 3) {
                    if (showAutoNum < 0) {
                        numTextView.setText("-0.7");
                    } else {
                        numTextView.setText("0.0");
                    }
                } else {
                    if (showAutoNum < 0) {
                        numTextView.setText("-1.0");
                    } else {
                        numTextView.setText("+0.3");
                    }
                }
            }
            showAutoNum = Double.parseDouble(numTextView.getText().toString());
        }

    }

    @Event(R.id.cut)
    private void onClickSub(View view) {
        if (standby) {
            return;
        }
        Log.i("fly", autoNum + "," + minManualBigNum + "," + minEv + "," + minManualSmallNum);
        // Blocked when the largest auto offset is at -3, or when a manual group is at its minimum
        // for the current step size.
        if (autoNum == -3 || !canDoSub(step)) {
            return;
        }

        if (step == 0.3f) {
            powerStepList.add("subZeroThree");
            getPowerStepCount();
            bigStepSub();
        } else {
            powerStepList.add("subZeroOne");
            getPowerStepCount();
            smallStepSub();
        }


        // showAutoNum needs no re-read here, because bigStepSub and smallStepSub both store it.
        updateGroupEv(false);
        initTimer();
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), null);
    }

    private boolean canDoSub(float st) {

        // Only visible, non-standby manual groups can block; auto groups never do.
        for (int i = 0; i < 16; i++) {
            JSONObject data = groups.getJSONObject("" + i);
            boolean hidden = data.getBoolean("hidden");
            if (hidden) {
                continue;
            }

            boolean standby = data.getBoolean("standby");
            if (standby) {
                continue;
            }

            if (data.getBoolean("model")) {
                // Full-stop check for swipes. Example: 512 with minEv 128 gives 256 > 128 and is
                // refused, 256 + 0.3 gives 128 == 128 with an extra above 0 and is refused, and 32
                // passes.
                if (st == 2.0f) {
                    int bigNum = data.getInteger("manualBigNum");
                    int minEvValue = data.getInteger("minEv");
                    double smallNum = data.getDouble("manualSmallNum");
                    if (bigNum / 2 > minEvValue) {
                        return false;

                    } else if (bigNum / 2 == minEvValue && smallNum > 0) {
                        return false;
                    }
                } else {
                    int bigNum = data.getInteger("manualBigNum");
                    int minEvValue = data.getInteger("minEv");
                    double smallNum = data.getDouble("manualSmallNum");
                    // Fine-step check: a group at its minEv is refused when its extra is smaller
                    // than the step. Example: 128 + 0.0 with step 0.3f is refused, while 128 + 0.3
                    // passes because (float) 0.3 is not below 0.3f.
                    if (bigNum == minEvValue && (float) smallNum < st) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void showDialog() {
        // Both buttons only dismiss the prompt; nothing else changes.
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

    @Override
    protected void onResume() {
        // The left title shows which screen opened this one; activity_name comes from the
        // launching intent.
        if (activity_name.equals("main_activity")) {
            commonHead.setLeftTitle(context.getResources().getString(R.string.oneSectionWord1));
        } else if (activity_name.equals("camera_activity")) {
            commonHead.setLeftTitle(context.getResources().getString(R.string.sevenSectionWord2));

        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatches on resultCode: 101 is new group visibility, 102 is one edited group, 100 is a
        // new channel, and 103 is strobe switches for each group. Each of these expects data to
        // carry its extras.
        if (resultCode == 101) {
            // showGroups is replaced as a whole, and showGroup then rewrites every hidden flag
            // from it.
            showGroups = JSON.parseObject(data.getStringExtra("groups"));
            showGroup();
        } else if (resultCode == 102) {
            String index = data.getStringExtra("index");
            JSONObject groupData = JSON.parseObject(data.getStringExtra("data"));
            boolean hidden = groupData.getBoolean("hidden");
            updateGroupData(index, groupData);
            // updateGroupData does not change visibility, so a group edited into hidden is hidden
            // here before showGroups is rebuilt.
            if (hidden) {
                groupViews.get(index).get("root").setVisibility(View.GONE);
            }
            showGroups = getShowGroups();
        } else if (resultCode == 100) {
            // Falls back to channel 1 when the extra is absent; the cast needs page 0 to be
            // FlashFirstFragment, as initFragment sets it up.
            channel = data.getIntExtra("channel", 1);
            ((FlashFirstFragment) fragmentList.get(0)).setChannel();
            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), null);
        } else if (resultCode == 103) {
            JSONArray allData = JSON.parseArray(data.getStringExtra("data"));
            for (int i = 0; i < allData.size(); i++) {
                JSONObject stroboData = allData.getJSONObject(i);
                String index = stroboData.getString("index");
                // A missing strobo_switch counts as on.
                boolean isOn = stroboData.containsKey("strobo_switch") ? stroboData.getBoolean("strobo_switch") : true;
                groups.getJSONObject(index).put("strobo_switch", isOn);
            }

            // Clearing isGoMultiPage sends the strobo byte as 00 in the frame that follows.
            isGoMultiPage = false;
            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), null);

        }
    }

    private void showGroup() {
        JSONObject data;
        View root;
        Boolean isHidden;
        // Each row's visibility and hidden flag come from whether showGroups has its key, so the
        // two stay in step.
        for (String key : groupViews.keySet()) {
            root = groupViews.get(key).get("root");
            data = groups.getJSONObject(key);
            if (showGroups.containsKey(key)) {
                isHidden = false;
                root.setVisibility(View.VISIBLE);
            } else {
                isHidden = true;
                root.setVisibility(View.GONE);
            }
            data.put("hidden", isHidden);
        }
        // updateEv runs before getMinEv, so when no manual group is counted the header takes minEv
        // as it was before this recompute.
        updateEv();
        getMinEv();
        updateWeigth();

    }

    /**
     * 根据各组数据重新计算头部显示
     */
    private void updateEv() {
        // Seeds the totals again and scans the visible, non-standby groups with the same rules as
        // initGroupView. If no auto group is counted, autoNum and minAutoNum become 0; if no
        // manual group is counted, the header falls back to minEv with a 0 extra. Example: auto
        // groups at -0.3 and +1.0 give autoNum 1.0, minAutoNum -0.3 and isManual false.
        isManual = true;
        autoNum = -3;
        minAutoNum = 3;
        manualBigNum = 512;
        manualSmallNum = 0;
        minManualBigNum = 1;
        minManualSmallNum = 0;

        // A recompute also drops the relative header offset, which is why the header reads "0.0"
        // afterwards whenever an auto group exists.
        showAutoNum = 0;

        JSONObject data;
        boolean model = true;
        double autoNumValue = 0;
        int manualBigNumValue = 512;
        double manualSmallNumValue = 0;
        boolean isCalc = false;
        boolean isCalcManual = false;

        for (int i = 0; i < 16; i++) {
            data = groups.getJSONObject("" + i);
            boolean hidden = data.getBoolean("hidden");
            if (hidden) {
                continue;
            }

            boolean standby = data.getBoolean("standby");
            if (standby) {
                continue;
            }
            model = data.getBoolean("model");

            if (model) {
                isCalcManual = true;
                manualBigNumValue = data.getInteger("manualBigNum");
                manualSmallNumValue = data.getDouble("manualSmallNum");
                if (manualBigNum > manualBigNumValue) {
                    manualBigNum = manualBigNumValue;
                    manualSmallNum = manualSmallNumValue;
                } else if (manualBigNum == manualBigNumValue && manualSmallNum < manualSmallNumValue) {
                    manualSmallNum = manualSmallNumValue;
                }
                if (minManualBigNum < manualBigNumValue) {
                    minManualBigNum = manualBigNumValue;
                    minManualSmallNum = manualSmallNumValue;
                } else if (minManualBigNum == manualBigNumValue) {
                    minManualSmallNum = minManualSmallNum > manualSmallNumValue ? manualSmallNumValue : minManualSmallNum;
                }

            } else {
                autoNumValue = data.getDouble("autoNum");
                autoNum = autoNum < autoNumValue ? autoNumValue : autoNum;
                minAutoNum = minAutoNum > autoNumValue ? autoNumValue : minAutoNum;
                isManual = false;
                isCalc = true;
            }


        }

        if (!isCalc) {
            autoNum = 0;
            minAutoNum = 0;
        }

        if (!isCalcManual) {
            manualBigNum = minEv;
            manualSmallNum = 0;
        }

        setHeadManualText();
        changeEvType();
        if (!isManual) {
            numTextView.setText("0.0");
        }
    }

    private void updateGroupData(String index, JSONObject data) {
        // Redraws one row from the edited data, stores that object as the group, applies the
        // standby look, and then runs the full recompute of the totals, minEv and the bar.
        Map viewMap = groupViews.get(index);
        RelativeLayout item = (RelativeLayout) viewMap.get("root");
        TextView mode = (TextView) viewMap.get("mode");
        LinearLayout manualBox = (LinearLayout) viewMap.get("manualBox");
        ImageView lamp = (ImageView) viewMap.get("lamp");
        TextView autoNum = (TextView) viewMap.get("autoNum");
        TextView manualBigNum = (TextView) viewMap.get("manualBigNum");
        TextView manualSmallNum = (TextView) viewMap.get("manualSmallNum");
        TextView numerator = (TextView) viewMap.get("numerator");
        boolean model = data.getBoolean("model");
        boolean lampOn = data.getBoolean("lampOn");
        boolean standby = data.getBoolean("standby");
        double autoNumValue = data.getDouble("autoNum");
        int manualBigNumValue = data.getInteger("manualBigNum");
        double manualSmallNumValue = data.getDouble("manualSmallNum");

        // Unlike initGroupView, this also hides the lamp icon, because a row being redrawn may
        // have shown it before.
        if (this.lampOn && lampOn) {
            lamp.setVisibility(View.VISIBLE);
        } else {
            lamp.setVisibility(View.GONE);
        }

        if (!model) {
            autoNum.setText(autoNumValue > 0 ? "+" + autoNumValue : autoNumValue + "");
            this.autoNum = autoNumValue > this.autoNum ? autoNumValue : this.autoNum;
            autoNum.setVisibility(View.VISIBLE);
            manualBox.setVisibility(View.GONE);
            mode.setText(getResources().getString(R.string.sevenSectionWord21));
            mode.setTextColor(ContextCompat.getColor(context, R.color.yellow));


        } else {
            autoNum.setVisibility(View.GONE);
            manualBox.setVisibility(View.VISIBLE);
            mode.setTextColor(ContextCompat.getColor(context, R.color.text_grap_name));
            mode.setText(getResources().getString(R.string.sevenSectionWord20));
            setManualText(numerator, manualBigNum, manualSmallNum, manualBigNumValue, manualSmallNumValue);
        }
        // The edited object replaces the stored one, so the data from the child screen becomes the
        // group's data.
        groups.put(index, data);
        setGroupStandBy(standby, item, model);
        updateEv();
        getMinEv();
        updateWeigth();

    }


    private void getMinEv() {
        // Starts at 512 and keeps the smallest minEv among the visible, non-standby groups; with
        // none counted, it stays 512.
        minEv = 512;
        JSONObject data;
        int minEvValue = 0;
        for (int i = 0; i < 16; i++) {
            data = groups.getJSONObject("" + i);
            boolean hidden = data.getBoolean("hidden");
            if (hidden) {
                continue;
            }

            boolean standby = data.getBoolean("standby");
            if (standby) {
                continue;
            }
            minEvValue = data.getInteger("minEv");
            if (minEvValue < minEv) {
                minEv = minEvValue;
            }
        }
    }

    /**
     * 统计连续相同的步进操作次数
     */
    public void getPowerStepCount() {
        // Callers add an entry before calling, so the list is never empty here. The count is the
        // length of the run of identical trailing operations. Example: add, add, sub gives 1, 2,
        // 1.
        if (powerStepList.size() == 1) {
            powerStepCount = 1;
        } else if (powerStepList.get(powerStepList.size() - 1).equals(powerStepList.get(powerStepList.size() - 2))) {
            powerStepCount += 1;
        } else {
            // A different operation starts a new run at 1.
            powerStepCount = 0;
            powerStepCount += 1;
        }
        System.out.println(powerStepCount);
    }

    private JSONObject getShowGroupModels() {
        // Index to model flag for each visible group, passed to GroupListActivity as "models".
        JSONObject data = new JSONObject();
        for (int i = 0; i < 16; i++) {
            JSONObject groupData = groups.getJSONObject("" + i);
            boolean isHidden = groupData.getBoolean("hidden");
            if (!isHidden) {
                boolean isModel = groupData.getBoolean("model");
                data.put("" + i, isModel);
            }
        }
        return data;
    }

    private JSONObject getShowGroups() {
        // Index to true for each visible group; showGroups is rebuilt from this whenever hidden
        // flags change outside showGroup.
        JSONObject data = new JSONObject();

        for (int i = 0; i < 16; i++) {
            JSONObject groupData = groups.getJSONObject("" + i);
            boolean isHidden = groupData.getBoolean("hidden");
            if (!isHidden) {
                data.put("" + i, true);
            }
        }
        return data;
    }

    public byte[] sendTCCommand() {
        // Builds the 14-byte global frame: three fixed header bytes, channel, sound, lamp, step
        // code, strobo flag, strobe count, strobe hz, strobe power, standby, step run count and
        // checksum.
        String sChannel = changeToHex(channel - 1);
        String dataSound = sound ? "01" : "00";
        String dataLampOn = lampOn ? "01" : "00";
        String stepValue = "";
        // Step codes from the last operation: addZeroOne 01, subZeroOne 81, addZeroThree 03,
        // subZeroThree 83, addOne 0a, subOne 8a, and 00 when the list is empty. These six names
        // are all the entries this class adds.
        if (!powerStepList.isEmpty() && "addZeroOne".equals(powerStepList.get(powerStepList.size() - 1))) {
            stepValue = "01";
        } else if (!powerStepList.isEmpty() && "subZeroOne".equals(powerStepList.get(powerStepList.size() - 1))) {
            stepValue = "81";
        } else if (!powerStepList.isEmpty() && "addZeroThree".equals(powerStepList.get(powerStepList.size() - 1))) {
            stepValue = "03";
        } else if (!powerStepList.isEmpty() && "subZeroThree".equals(powerStepList.get(powerStepList.size() - 1))) {
            stepValue = "83";
        } else if (!powerStepList.isEmpty() && "addOne".equals(powerStepList.get(powerStepList.size() - 1))) {
            stepValue = "0a";
        } else if (!powerStepList.isEmpty() && "subOne".equals(powerStepList.get(powerStepList.size() - 1))) {
            stepValue = "8a";
        } else if (powerStepList.isEmpty()) {
            stepValue = "00";
        }
        String isStrobo = this.isGoMultiPage ? "01" : "00";

        // Strobe settings come from the STROBO preference, or the defaults in getStrobo; reading
        // them through toString accepts both numbers and numeric strings.
        JSONObject showData = getStrobo();
        int bigNum = Integer.parseInt(showData.get("bigNum").toString());
        float smallNum = Float.parseFloat(showData.get("smallNum").toString());
        int count = Integer.parseInt(showData.get("count").toString());
        int hz = Integer.parseInt(showData.get("hz").toString());
        String countData = changeToHex(count);
        String hzData = changeToHex(hz);
        String standbyData = this.standby ? "01" : "00";

        // Strobe power is floor(log2(bigNum)) * 10 minus the extra times ten. Example: the default
        // 64 with 0 gives 6 * 10 - 0 = 60, sent as "3c".
        int powerValue = (int) (Math.log(bigNum) / Math.log(2));
        // 再按照下标相减取出需要的data值
        String stroboData = changeToHex(powerValue * 10 - (int) (smallNum * 10));
        // The checksum input is the first thirteen values as decimal strings, in frame order; it
        // has to list the same values as the byte array, or the receiver's check will not match.
        List<String> listData = new ArrayList<>();
        listData.add(String.valueOf(Integer.parseInt("f0", 16)));
        listData.add(String.valueOf(Integer.parseInt("a0", 16)));
        listData.add(String.valueOf(Integer.parseInt("0a", 16)));
        listData.add(String.valueOf(channel - 1));
        listData.add(String.valueOf(Integer.parseInt(dataSound, 16)));
        listData.add(String.valueOf(Integer.parseInt(dataLampOn, 16)));
        listData.add(String.valueOf(Integer.parseInt(stepValue, 16)));
        listData.add(String.valueOf(Integer.parseInt(isStrobo, 16)));
        listData.add(String.valueOf(count));
        listData.add(String.valueOf(hz));
        listData.add(String.valueOf(Integer.parseInt(stroboData, 16)));
        listData.add(String.valueOf(Integer.parseInt(standbyData, 16)));
        listData.add(String.valueOf(powerStepCount));
        // changeToHex pads only to two digits, and each (byte) cast below keeps the low eight bits
        // of the parsed value.
        String val = changeToHex(Checksum.compute(listData));
        String printData = "f0" + " a0" + " 0a" + " 频道:" + sChannel + " 声音:" + dataSound + " 造型灯:"
                + dataLampOn + " 功率:" + stepValue + " 屏闪:" + isStrobo + " 屏闪次数:" + countData + " 屏闪赫兹" + hzData + " 屏闪功率:" + stroboData + " 待机:" + standbyData
                + " all步进计数:" + changeToHex(powerStepCount) + " " + val;

        // Byte order here must match the checksum list above.
        byte[] sendData = {(byte) Integer.parseInt("f0", 16),
                (byte) Integer.parseInt("a0", 16),
                (byte) Integer.parseInt("0a", 16),
                (byte) Integer.parseInt(sChannel, 16),
                (byte) Integer.parseInt(dataSound, 16),
                (byte) Integer.parseInt(dataLampOn, 16),
                (byte) Integer.parseInt(stepValue, 16),
                (byte) Integer.parseInt(isStrobo, 16),
                (byte) Integer.parseInt(countData, 16),
                (byte) Integer.parseInt(hzData, 16),
                (byte) Integer.parseInt(stroboData, 16),
                (byte) Integer.parseInt(standbyData, 16),
                (byte) Integer.parseInt(changeToHex(powerStepCount), 16),
                (byte) Integer.parseInt(val, 16)};
        Log.i("xiaoming", printData);
        return sendData;
    }

    public void sendAllGroupDataToBlueToothle(final boolean batch, boolean everGroup) {
        // One 11-byte frame per group: all sixteen when everGroup is set, otherwise only the
        // visible ones, with row packing them without gaps.
        byte[][] data;
        JSONObject groupData;
        String name;
        int row = 0;
        if (everGroup) {
            data = new byte[16][11];
        } else {
            // Sized by showGroups, so the hidden flags have to agree with it; more visible groups
            // than its size would run past the end of the array.
            data = new byte[showGroups.size()][11];
        }
        for (int index = 0; index < 16; index++) {
            groupData = groups.getJSONObject("" + index);
            boolean hidden = groupData.getBoolean("hidden");
            if (everGroup || !hidden) {
                name = index < 6 ? String.valueOf((char) (index + 65)) : index - 6 + "";
                boolean strobo = true;
                // A batch send with a stored strobo_switch takes that value; in every other case
                // strobo stays true.
                if (batch && groupData.containsKey("strobo_switch")) {
                    strobo = groupData.getBoolean("strobo_switch");
                }
                data[row] = getSingleGroupData(groupData, name, batch, strobo);
                row += 1;
            }
        }

        // The dialog allows 300 ms per frame plus one second. Example: 3 visible groups give 3 *
        // 300 + 1000 = 1900 ms.
        int delayTime = data.length * 300 + 1000;
        dialog.showDialog(delayTime, R.string.sevenSectionWord22);
        // The send is posted one second later on the calling thread's Handler; callers run this on
        // the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleServiceConnector.getService().sendBatch(data, null);
            }
        }, 1000);
    }

    private byte[] getSingleGroupData(JSONObject data, String name, boolean type, boolean isStrobo) {

        // 获取各个模式值用于传输
        boolean model = data.getBoolean("model");
        boolean lampOn = data.getBoolean("lampOn");
        boolean voice = data.getBoolean("voice");
        boolean standby = data.getBoolean("standby");
        String lamp = data.getString("lamp");
        double autoNum = data.getDouble("autoNum");
        int manualBigNum = data.getInteger("manualBigNum");
        double manualSmallNum = data.getDouble("manualSmallNum");

        // A–F map to "10"–"15" and digits stay as they are, then the number is written in hex.
        // Example: "B" gives "11", sent as "0b".
        String dataName = getGroupNum(name);
        String nameValue = changeToHex(Integer.parseInt(dataName));
        String modeData = "03";
        boolean hidden = data.getBoolean("hidden");

        String manualStandbySmall = "";
        String cfData = "";
        String name_v = "00";
        // Lamp mode byte: 00 when the group lamp is off, 01 for PROP, 02 for any other level.
        if (!lampOn) {
            name_v = "00";
        } else if ("PROP".equals(lamp)) {
            name_v = "01";
        } else {
            name_v = "02";
        }
        String voiceData = "00";
        if (voice) {
            voiceData = "01";
        }
        // Lamp level byte: PROP gives 00, "25%" gives 25 ("19"), and "100%" gives 100 ("64"); the
        // group lamp value is expected to be one of these three.
        if ("PROP".equals(lamp)) {
            cfData = "00";
        } else if ("25%".equals(lamp)) {
            cfData = changeToHex(25);
        } else if ("100%".equals(lamp)) {
            cfData = changeToHex(100);
        }

        //手动模式下与待机模式共同使用
        int powerValue = (int) (Math.log(manualBigNum) / Math.log(2));
        // 再按照下标相减取出需要的data值
        manualStandbySmall = changeToHex(powerValue * 10 - (int) (manualSmallNum * 10));
        // Standby sends FF in place of the manual power; the auto-mode assignment further down
        // runs after this, so for an auto group it replaces FF with 32.
        if (standby) {
            manualStandbySmall = "FF";
        }
        //处理模式值
        if (!hidden) {
            if (!type) {
                if (!standby) {
                    if (model) {
                        modeData = "01";
                    } else {
                        modeData = "00";
                    }
                }
            } else {
                modeData = "03";
                if (isStrobo) {
                    modeData = "02";
                }
            }
        }

        String autoNumValue = "00";
        if (!model) {
            // A non-negative offset is sent as ten times its value, a negative one as 128 minus
            // ten times its value. Example: +1.0 gives 10 ("0a") and -1.0 gives 138 ("8a").
            autoNumValue = autoNum >= 0 ? changeToHex((int) (autoNum * 10)) : changeToHex((int) (128 - autoNum * 10));
            manualStandbySmall = "32";
        }
        // The group number enters the checksum as the decimal dataName, which has the same value
        // as the hex nameValue in the frame.
        List<String> listData = new ArrayList<>();
        listData.add(String.valueOf(Integer.parseInt("f0", 16)));
        listData.add(String.valueOf(Integer.parseInt("a1", 16)));
        listData.add(String.valueOf(Integer.parseInt("07", 16)));
        listData.add(dataName);
        listData.add(String.valueOf(Integer.parseInt(modeData, 16)));
        listData.add(String.valueOf(Integer.parseInt(manualStandbySmall, 16)));
        listData.add(String.valueOf(Integer.parseInt(cfData, 16)));
        listData.add(String.valueOf(Integer.parseInt(voiceData, 16)));
        listData.add(String.valueOf(Integer.parseInt(name_v, 16)));
        listData.add(String.valueOf(Integer.parseInt(autoNumValue, 16)));
        String val = changeToHex(Checksum.compute(listData));
        String printData = "f0" + " a1" + " 07" + " 组别:" + nameValue + " 模式:" + modeData + " 手动功率:" + manualStandbySmall + " 造型灯:" + cfData + " 组声音:" + voiceData + " 造型灯模式" + name_v + " 自动功率:" + autoNumValue + " " + val;
        Log.i("xiaoming", printData);

        byte[] sendData = {(byte) Integer.parseInt("f0", 16),
                (byte) Integer.parseInt("a1", 16),
                (byte) Integer.parseInt("07", 16),
                (byte) Integer.parseInt(nameValue, 16),
                (byte) Integer.parseInt(modeData, 16),
                (byte) Integer.parseInt(manualStandbySmall, 16),
                (byte) Integer.parseInt(cfData, 16),
                (byte) Integer.parseInt(voiceData, 16),
                (byte) Integer.parseInt(name_v, 16),
                (byte) Integer.parseInt(autoNumValue, 16),
                (byte) Integer.parseInt(val, 16)};

        return sendData;
    }

    public void setGroupStandBy(boolean standby, RelativeLayout item, boolean model) {
        // Expects row child 0 to be the LinearLayout that holds the name and values, and child 1
        // to be an ImageView. Standby, either the group's own or global, shows that image, dims
        // the first inner child to 0.3 and hides the rest.
        LinearLayout name = (LinearLayout) item.getChildAt(0);
        ImageView lamp = (ImageView) item.getChildAt(1);
        if (standby || this.standby) {
            lamp.setVisibility(View.VISIBLE);
            for (int i = 0; i < name.getChildCount(); i++) {
                View view = name.getChildAt(i);
                if (i == 0) {
                    view.setAlpha(0.3f);
                } else {
                    view.setVisibility(View.GONE);
                }

            }
        } else {
            lamp.setVisibility(View.GONE);

            // Outside standby, inner child 2 is hidden for manual groups and child 3 for auto
            // groups; all others are shown.
            for (int i = 0; i < name.getChildCount(); i++) {
                View view = name.getChildAt(i);
                if (i == 0) {
                    view.setAlpha(1);
                } else if (i == 2 && model || i == 3 && !model) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }


    }

    private String getGroupNum(String name) {
        String dataName = "";
        // Names built in this class are a single letter A–F or a single digit; a letter outside
        // A–F leaves dataName empty.
        if (name.matches("^[a-zA-Z]*")) {
            if ("A".equals(name)) {
                dataName = "10";
            } else if ("B".equals(name)) {
                dataName = "11";
            } else if ("C".equals(name)) {
                dataName = "12";
            } else if ("D".equals(name)) {
                dataName = "13";
            } else if ("E".equals(name)) {
                dataName = "14";
            } else if ("F".equals(name)) {
                dataName = "15";
            }
        } else {
            dataName = name;
        }
        return dataName;
    }

    private String changeToHex(int value) {
        // Lowercase hex padded to two digits only when a single digit results. Example: 10 gives
        // "0a" and 200 gives "c8"; values above 255 give longer strings.
        String hex = Integer.toHexString(value);
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }


    private JSONObject getStrobo() {
        // A stored STROBO object is used as it is; otherwise the defaults are bigNum 64, smallNum
        // 0, count 4 and hz 4.
        JSONObject strobo = FlyDataPrefs.readJson("STROBO");
        int bigNum = 64;
        int count = 4;
        int hz = 4;
        double smallNum = 0;
        if (strobo == null) {
            strobo = JSON.parseObject("{\"bigNum\":" + bigNum + ",\"smallNum\":" + smallNum + ",\"count\":" + count + ",\"hz\":" + hz + "}");
        }
        return strobo;
    }

    public void saveData() {
        // Only copies into data; onDestroy calls this before writeJson, so changes made here reach
        // storage only when the activity is destroyed.
        data.put("groups", groups);
        data.put("lampOn", lampOn);
        data.put("sound", sound);
        data.put("standby", standby);
        data.put("channel", channel);
    }


    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, FlashGroupActivity.class);
        // Turns the tag back into an index: a digit tag adds 6, a letter takes its char code minus
        // 65. Example: "C" gives 2 and "4" gives 10. The edited group comes back as result 102.
        String index = view.getTag().toString();
        if ("0123456789".contains(index)) {
            index = Integer.parseInt(index) + 6 + "";
        } else {
            index = index.charAt(0) - 65 + "";
        }
        intent.putExtra("name", view.getTag().toString());
        intent.putExtra("index", index);
        intent.putExtra("lampOn", lampOn);
        intent.putExtra("sound", sound);
        intent.putExtra("standby", standby);
        intent.putExtra("data", groups.getJSONObject(index).toString());
        startActivityForResult(intent, 102);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true in global standby still consumes the long click, so no click follows.
        if (standby) {
            return true;
        }
        String value = view.getTag().toString();
        String index = "";
        if ("0123456789".contains(value)) {
            index = Integer.parseInt(value) + 6 + "";
        } else {
            index = value.charAt(0) - 65 + "";
        }

        // Toggles the group's own standby flag, redraws the row, recomputes the header totals and
        // minEv, and sends one group frame.
        JSONObject data = groups.getJSONObject(index);
        boolean standby = data.getBoolean("standby");
        boolean model = data.getBoolean("model");
        setGroupStandBy(!standby, (RelativeLayout) groupViews.get(index).get("root"), model);
        data.put("standby", !standby);
        updateEv();
        getMinEv();
        Log.i("xiaoming", value + "");
        Log.i("xiaoming", data + "");
        BluetoothLeService.getInstance().sendCommand(onLongClickSendData(value, data), null);
        // Returning true consumes the long press, so onClick does not also open the group screen.
        return true;
    }

    public byte[] onLongClickSendData(String value, JSONObject data) {
        // Same layout as getSingleGroupData, but the lamp level and lamp mode bytes are fixed at
        // 00, and voice and model are read by comparing their string form with "true".
        String nameValue = changeToHex(Integer.parseInt(getGroupNum(value)));

        // 获取各个模式值用于传输
        boolean standby = data.getBoolean("standby");
        boolean model = data.getBoolean("model");
        double autoNum = data.getDouble("autoNum");
        int manualBigNum = data.getInteger("manualBigNum");
        double manualSmallNum = data.getDouble("manualSmallNum");

        String modeData = "03";

        String manualStandbySmall = "";
        String cfData = "00";
        String name_v = "00";
        String voiceData = "00";
        voiceData = "true".equals(data.getString("voice")) ? "01" : "00";

        //手动模式下与待机模式共同使用
        int powerValue = (int) (Math.log(manualBigNum) / Math.log(2));
        // 再按照下标相减取出需要的data值
        manualStandbySmall = changeToHex(powerValue * 10 - (int) (manualSmallNum * 10));

        String autoNumValue = "00";
        if (!model) {
            autoNumValue = autoNum >= 0 ? changeToHex((int) (autoNum * 10)) : changeToHex((int) (128 - autoNum * 10));
            manualStandbySmall = "32";
        }
        //处理模式值 standby
        if (!standby) {
            if ("true".equals(data.getString("model"))) {
                modeData = "01";
            } else {
                modeData = "00";
            }
        } else {
            modeData = "03";
            manualStandbySmall = "ff";
        }

        // Same checksum order as the byte array below.
        List<String> listData = new ArrayList<>();
        listData.add(String.valueOf(Integer.parseInt("f0", 16)));
        listData.add(String.valueOf(Integer.parseInt("a1", 16)));
        listData.add(String.valueOf(Integer.parseInt("07", 16)));
        listData.add(String.valueOf(Integer.parseInt(nameValue, 16)));
        listData.add(String.valueOf(Integer.parseInt(modeData, 16)));
        listData.add(String.valueOf(Integer.parseInt(manualStandbySmall, 16)));
        listData.add(String.valueOf(Integer.parseInt(cfData, 16)));
        listData.add(String.valueOf(Integer.parseInt(voiceData, 16)));
        listData.add(String.valueOf(Integer.parseInt(name_v, 16)));
        listData.add(String.valueOf(Integer.parseInt(autoNumValue, 16)));
        String val = changeToHex(Checksum.compute(listData));
        String printData = "f0" + " a1" + " 07" + " 组别:" + nameValue + " 模式:" + modeData + " 手动功率:" + manualStandbySmall + " 造型灯:" + cfData + " 组声音:" + voiceData + " 造型灯模式" + name_v + " 自动功率:" + autoNumValue + " " + val;

        byte[] sendData = {(byte) Integer.parseInt("f0", 16),
                (byte) Integer.parseInt("a1", 16),
                (byte) Integer.parseInt("07", 16),
                (byte) Integer.parseInt(nameValue, 16),
                (byte) Integer.parseInt(modeData, 16),
                (byte) Integer.parseInt(manualStandbySmall, 16),
                (byte) Integer.parseInt(cfData, 16),
                (byte) Integer.parseInt(voiceData, 16),
                (byte) Integer.parseInt(name_v, 16),
                (byte) Integer.parseInt(autoNumValue, 16),
                (byte) Integer.parseInt(val, 16)};
        Log.i("xiaoming", printData);
        return sendData;

    }

    private void updateGroupEv(boolean isAdd) {
        // Applies one fine step, using the current step size, to every visible, non-standby group.
        // Manual groups go through doAddOrSub, which also updates the header totals; auto groups
        // go through autoNumAdd and autoNumSub.
        this.autoNum = -3;
        this.minAutoNum = 3;
        this.manualBigNum = 512;
        this.minManualBigNum = 1;

        JSONObject data;
        boolean model = true;
        double autoNumValue = 0;

        boolean isCalc = false;
        boolean isCalcManual = false;
        for (int i = 0; i < 16; i++) {
            data = groups.getJSONObject("" + i);
            boolean hidden = data.getBoolean("hidden");
            if (hidden) {
                continue;
            }

            boolean standby = data.getBoolean("standby");
            if (standby) {
                continue;
            }
            model = data.getBoolean("model");
            Map viewMap = groupViews.get("" + i);
            if (model) {
                isCalcManual = true;
                int manualBigNumValue = data.getInteger("manualBigNum");
                double manualSmallNumValue = data.getDouble("manualSmallNum");
                double[] dataList = doAddOrSub(manualBigNumValue, manualSmallNumValue, isAdd, data.getInteger("minEv"));
                // null means that group is already at its limit, so it keeps its values and its
                // row is not redrawn.
                if (dataList != null) {
                    manualBigNumValue = (int) dataList[0];
                    manualSmallNumValue = dataList[1];
                    setManualText((TextView) viewMap.get("numerator"), (TextView) viewMap.get("manualBigNum"), (TextView) viewMap.get("manualSmallNum"), Math.round(manualBigNumValue), manualSmallNumValue);
                    data.put("manualBigNum", manualBigNumValue);
                    data.put("manualSmallNum", manualSmallNumValue);
                }
            } else {
                isCalc = true;
                autoNumValue = data.getDouble("autoNum");
                if (isAdd) {
                    autoNumValue = autoNumAdd(autoNumValue);

                } else {
                    autoNumValue = autoNumSub(autoNumValue);
                }
                TextView autoNum = (TextView) viewMap.get("autoNum");
                autoNum.setText(autoNumValue > 0 ? "+" + autoNumValue : autoNumValue + "");
                data.put("autoNum", autoNumValue);
                this.autoNum = this.autoNum < autoNumValue ? autoNumValue : this.autoNum;
                this.minAutoNum = this.minAutoNum < autoNumValue ? this.minAutoNum : autoNumValue;

            }

        }
        // When no auto group is counted, autoNum becomes 0 while minAutoNum stays at its seed
        // value of 3.
        if (!isCalc) {
            this.autoNum = 0;
        }
        if (!isCalcManual) {
            manualBigNum = minEv;
            manualSmallNum = 0;
        }

        setHeadManualText();
    }

    private double autoNumAdd(double autoNumValue) {
        // An offset already at 3 is returned unchanged.
        if (autoNumValue == 3) {
            return autoNumValue;
        }

        // Third-stop steps on the number itself, following the same sequence as bigStepAdd.
        // Example: 0.7 becomes 1.0, -1.0 becomes -1 + 1 - 0.7 = -0.7, and 2.7 becomes 3.
        if (step == 0.3f) {
            String[] listData = ("" + autoNumValue).split("\\.");
            int bigNum = Integer.parseInt(listData[0]);
            int smallNum = Integer.parseInt(listData[1]);
            if (bigNum > 0) {
                if (smallNum == 0) {
                    autoNumValue = bigNum + 0.3;
                } else if (smallNum == 3) {
                    autoNumValue = bigNum + 0.7;
                } else {
                    autoNumValue = bigNum + 1;
                }
            } else if (bigNum < 0) {
                if (smallNum == 0) {
                    autoNumValue = bigNum + 1 - 0.7;
                } else if (smallNum == 3) {
                    autoNumValue = bigNum;
                } else {
                    autoNumValue = bigNum - 0.3;
                }
            } else {
                if (smallNum == 0) {
                    autoNumValue = 0.3;
                } else if (smallNum == 3) {
                    if (autoNumValue < 0) {
                        autoNumValue = 0.0;
                    } else {
                        autoNumValue = 0.7;
                    }
                } else {
                    if (autoNumValue < 0) {
                        autoNumValue = -0.3;
                    } else {
                        autoNumValue = 1.0;
                    }
                }
            }
        } else {
            // A tenth step uses NumberStepUtils so the sum carries no binary noise; only the check
            // for exactly 3 caps it.
            autoNumValue = NumberStepUtils.add(autoNumValue, 0.1);

        }

        return autoNumValue;
    }

    private double autoNumSub(double autoNumValue) {
        // An offset already at -3 is returned unchanged.
        if (autoNumValue == -3) {
            return autoNumValue;
        }
        if (step == 0.3f) {
            String[] listData = ("" + autoNumValue).split("\\.");
            int bigNum = Integer.parseInt(listData[0]);
            int smallNum = Integer.parseInt(listData[1]);
            // Example: 2.0 becomes 1.7, 2.3 becomes 2, and 2.7 becomes 2.3; negative values move
            // away from zero, and -0.7 becomes -1.0.
            if (bigNum > 0) {
                if (smallNum == 0) {
                    autoNumValue = bigNum - 1 + 0.7;
                } else if (smallNum == 3) {
                    autoNumValue = bigNum;
                } else {
                    autoNumValue = bigNum + 0.3;
                }
            } else if (bigNum < 0) {
                if (smallNum == 0) {
                    autoNumValue = bigNum - 0.3;
                } else if (smallNum == 3) {
                    autoNumValue = bigNum - 0.7;
                } else {
                    autoNumValue = bigNum - 1;
                }
            } else {
                if (smallNum == 0) {
                    autoNumValue = -0.3;
                } else if (smallNum == 3) {
                    if (autoNumValue < 0) {
                        autoNumValue = -0.7;
                    } else {
                        autoNumValue = 0.0;
                    }
                } else {
                    if (autoNumValue < 0) {
                        autoNumValue = -1.0;
                    } else {
                        autoNumValue = 0.3;
                    }
                }
            }
        } else {
            autoNumValue = NumberStepUtils.subtract(autoNumValue, 0.1);
        }

        return autoNumValue;
    }

    /**
     * @param manualBigNumValue 每个组的手动全局档
     * @param manualSmallNumValue 每个组手动第二档
     * @param isAdd 增加还是减少
     * @return 返回计算后的结果
     */
    private double[] doAddOrSub(int manualBigNumValue, double manualSmallNumValue, boolean isAdd, int minManualBigNumValue) {
        // The fourth parameter is the group's minEv. The method returns null at the top
        // (denominator 1) or at the bottom (denominator equal to minEv with a 0 extra). Third-stop
        // adding cycles the extra 0, 0.3, 0.7 and then halves the denominator with extra 0;
        // subtracting runs the cycle in reverse and doubles the denominator. Example: 32+0.7
        // becomes 16+0.0, and 16+0.0 becomes 32+0.7 on subtract.
        double originalSmallNumValue = manualSmallNumValue;

        if (isAdd) {
            if (manualBigNumValue == 1) {
                return null;
            } else {
                if (step == 0.3f) {
                    if (manualSmallNumValue == 0.7) {
                        manualBigNumValue = manualBigNumValue / 2;
                        manualSmallNumValue = 0;
                    } else if (manualSmallNumValue == 0.3) {
                        manualSmallNumValue = 0.7;
                    } else {
                        manualSmallNumValue = 0.3;
                    }
                } else {
                    // Tenth steps move the extra through 0.0 to 0.9, and the denominator changes
                    // at each end of that range.
                    if (manualSmallNumValue == 0.9) {
                        manualBigNumValue = manualBigNumValue / 2;
                        manualSmallNumValue = 0;
                    } else {
                        manualSmallNumValue = NumberStepUtils.add(manualSmallNumValue, 0.1);
                    }

                }

            }

        } else {
            if (manualBigNumValue == minManualBigNumValue && manualSmallNumValue == 0) {
                return null;
            } else {
                if (step == 0.3f) {
                    if (manualSmallNumValue == 0.3) {
                        manualSmallNumValue = 0.0;
                    } else if (manualSmallNumValue == 0.7) {
                        manualSmallNumValue = 0.3;
                    } else {
                        manualBigNumValue = manualBigNumValue * 2;
                        manualSmallNumValue = 0.7;
                    }
                } else {
                    if (manualSmallNumValue == 0.0) {
                        manualBigNumValue = manualBigNumValue * 2;
                        manualSmallNumValue = 0.9;
                    } else {
                        manualSmallNumValue = NumberStepUtils.subtract(manualSmallNumValue, 0.1);
                    }

                }

            }
        }
        if (this.manualBigNum > manualBigNumValue) {
            this.manualBigNum = manualBigNumValue;
            this.manualSmallNum = manualSmallNumValue;
        } else if (this.manualBigNum == manualBigNumValue && (this.manualSmallNum < manualSmallNumValue || this.manualSmallNum == originalSmallNumValue)) {
            this.manualSmallNum = manualSmallNumValue;
        }

        if (this.minManualBigNum < manualBigNumValue) {
            this.minManualBigNum = manualBigNumValue;
            this.minManualSmallNum = manualSmallNumValue;
        } else if (this.minManualBigNum == manualBigNumValue) {
            this.minManualSmallNum = this.minManualSmallNum > manualSmallNumValue ? manualSmallNumValue : this.minManualSmallNum;
        }
        // The denominator goes back as a double, and updateGroupEv casts it back to int.
        return new double[]{manualBigNumValue, manualSmallNumValue};
    }

    private void updateWeigth() {
        // With n = floor(log2(minEv)), the weights are 10 - n, n, 11 - n and n - 1. Example: minEv
        // 128 gives n = 7, so 3, 7, 4 and 6.
        int num = (int) (Math.log(minEv) / Math.log(2));
        LinearLayout.LayoutParams cursorLeftParams = (LinearLayout.LayoutParams) cursorLeftView.getLayoutParams();
        LinearLayout.LayoutParams cursorRightParams = (LinearLayout.LayoutParams) cursorRightView.getLayoutParams();
        LinearLayout.LayoutParams evBarParams = (LinearLayout.LayoutParams) evBarTextView.getLayoutParams();
        LinearLayout.LayoutParams otherRangeParams = (LinearLayout.LayoutParams) otherRangeTextView.getLayoutParams();
        cursorLeftParams.weight = 10 - num;
        cursorRightParams.weight = num;
        evBarParams.weight = 11 - num;
        otherRangeParams.weight = num - 1;
        cursorLeftView.setLayoutParams(cursorLeftParams);
        cursorRightView.setLayoutParams(cursorRightParams);
        evBarTextView.setLayoutParams(evBarParams);
        otherRangeTextView.setLayoutParams(otherRangeParams);

        // Style 0 shows "Min1/128"-style text; style 1 shows the EV form, where 128 gives
        // "Min3.0".
        if (displayStyle == 0) {
            evBarTextView.setText("Min1/" + minEv + "  ");
        } else {
            evBarTextView.setText("Min" + (10 - (int) (Math.log(minEv) / Math.log(2))) + ".0");

        }

    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no tick reaches the handler after teardown; state is
        // then saved and the receiver released.
        if (timer != null) {
            timer.cancel();
        }
        saveData();
        FlyDataPrefs.writeJson("FLASH", data);
        if (myBroadcastReceiver != null) {
            unregisterReceiver(myBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards results to PermissionHelper, which calls mPermissionGrant for granted codes and
        // so continues the chain.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }


    /**
     * Filled in initFragment; the adapter reads it on every call.
     */
    private List<Fragment> fragmentList;

    /**
     * Serves the two fragments from fragmentList in order.
     */
    public class MyFramentPagerAdapter extends FragmentPagerAdapter {
        public MyFramentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A non-empty "name" extra sends one group frame in batch form, so its mode is 02 or
            // 03 from strobo_switch, which defaults to false, for the given index, which defaults
            // to 0. Without a name, the global TC frame is sent again.
            String strobo_name = intent.getStringExtra("name");
            if (!TextUtils.isEmpty(strobo_name)) {
                  /* 个别组闪光设置 */
                int ponit = intent.getIntExtra("index", 0);
                boolean strobo_switch = intent.getBooleanExtra("strobo_switch", false);
                if (!TextUtils.isEmpty(strobo_name)) {
                    JSONObject groupData = groups.getJSONObject("" + ponit);
                    sendSingleGroupDataToBlueToothle(groupData, strobo_name, true, strobo_switch);
                }
            } else {
                BluetoothLeService.getInstance().sendCommand(sendTCCommand(), null);
            }
        }
    }

    private void sendSingleGroupDataToBlueToothle(final JSONObject groupData, String name, final boolean type, final boolean isStrobo) {
        // Sends the frame at once, without the progress dialog or the one-second delay used by
        // batch sends.
        byte[] sendData = getSingleGroupData(groupData, name, type, isStrobo);
        BluetoothLeService.getInstance().sendCommand(sendData, null);
    }
}
