/*
 * Edits one light group's brightness and colour temperature and sends each change to the light
 * over Bluetooth. onCreate reads the starting values from the launching intent's JSON extra, fills
 * the screen and sends the current state. Every button, preset and swipe then changes the shared
 * fields cctType, cctNum and percent and calls sendTCCommand, which builds a nine-byte frame from
 * them. In standby the screen is dimmed and the handlers return early. Leaving through the title
 * bar or the back button writes the edited values back as JSON with result code 102.
 */
package com.Zenvevia.GodoxPhoto.activitys.led;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.Checksum;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleCallback;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_led_group)
public class LEDGroupActivity extends BaseActivity {

    @ViewInject(R.id.titlebar)
    private CommonHead commonHead;
    @ViewInject(R.id.img33)
    private ImageView imageView33;
    @ViewInject(R.id.img56)
    private ImageView imageView56;
    @ViewInject(R.id.img_manual)
    private ImageView imageViewManual;
    @ViewInject(R.id.num)
    private TextView numTextView;
    @ViewInject(R.id.cct_add)
    private ImageView cctAddImageView;
    @ViewInject(R.id.cct_sub)
    private ImageView cctSubImageView;
    @ViewInject(R.id.cct_num)
    private TextView cctNumTextView;
    @ViewInject(R.id.scrollView)
    private ScrollView scrollView;

    /**
     * 1 is the fixed 3300 K preset and 2 is the fixed 5600 K preset; changeCCT turns any other
     * value into 3, the manual mode.
     */
    private int cctType = 3;
    /**
     * Kelvin value, stepped by 100 in manual mode and sent as cctNum/100 in one byte, so 4200 goes
     * out as 42 (0x2a).
     */
    private int cctNum = 4200;
    /**
     * Brightness percentage; the buttons and swipes keep it between 10 and 100.
     */
    private int percent = 50;
    private boolean standby = false;
    private boolean allStandby = false;
    /**
     * Touch positions of the current swipe on the brightness number.
     */
    private float startX = 0, endX = 0, startY = 0, endY = 0;

    private String name;
    private int channel = 1;

    /**
     * Passed with every send; all three methods are empty, so send results are not acted on.
     */
    private BleCallback commandPolicyDataCallback = new BleCallback() {
        @Override
        public void succeed() {

        }

        @Override
        public void defeated() {

        }

        @Override
        public void sendSucceed(byte[] cmd) {

        }
    };

    /**
     * Hides all three mode markers, then shows one. The presets pin cctNum and disable the +/-
     * buttons, while manual mode re-enables them and keeps the current cctNum. Each branch sends a
     * frame.
     */
    private void changeCCT() {
        imageView33.setVisibility(View.GONE);
        imageView56.setVisibility(View.GONE);
        imageViewManual.setVisibility(View.GONE);
        switch (cctType) {
            case 1:
                cctType = 1;
                cctSubImageView.setEnabled(false);
                cctAddImageView.setEnabled(false);
                cctNumTextView.setText("3300");
                imageView33.setVisibility(View.VISIBLE);
                cctNum=3300;
                BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
                break;
            case 2:
                cctType = 2;
                cctSubImageView.setEnabled(false);
                cctAddImageView.setEnabled(false);
                cctNumTextView.setText("5600");
                imageView56.setVisibility(View.VISIBLE);
                cctNum=5600;
                BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
                break;
            default:
                // An unknown tag or JSON value lands here and is rewritten to 3, so sendTCCommand
                // sees manual mode.
                cctType = 3;
                cctSubImageView.setEnabled(true);
                cctAddImageView.setEnabled(true);
                imageViewManual.setVisibility(View.VISIBLE);
                BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
                break;
        }

    }

    private void initData(){
        // The data extra must hold cctType, cctNum, percent and standby; each is unboxed into a
        // primitive field, so a missing key throws.
        JSONObject jsonObject=JSON.parseObject(getIntent().getStringExtra("data"));
        name=getIntent().getStringExtra("name");
        cctType=jsonObject.getInteger("cctType");
        cctNum=jsonObject.getInteger("cctNum");
        percent=jsonObject.getInteger("percent");
        // Stored one lower than the extra, so the default channel 1 becomes 0 in the frame.
        channel=getIntent().getIntExtra("channel",1)-1;
        standby=jsonObject.getBoolean("standby");
        // Read from the intent only; setResultData does not write it into the JSON.
        allStandby=getIntent().getBooleanExtra("allStandby",false);

    }

    private void initView(){
        commonHead.setTitle(commonHead.getTitle()+" "+name);
        commonHead.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResultData();
                finish();
            }
        });
        if(standby||allStandby){
            scrollView.setAlpha(0.4f);
        }
        numTextView.setText(""+percent);
        // For presets, the changeCCT call below overwrites this text and cctNum with 3300 or 5600.
        cctNumTextView.setText(""+cctNum);
        // changeCCT sends a frame here, so with the send at the end of onCreate the light receives
        // the starting state twice.
        changeCCT();
    }

    // the clicked view's tag holds the cct type
    @Event({R.id.cct_low, R.id.cct_mid, R.id.cct_high})
    private void onChangeCCT(View view) {
        if(standby||allStandby){
            return;
        }
        cctType = Integer.parseInt(view.getTag().toString());
        changeCCT();
    }

    @Event(R.id.cct_add)
    private void onClickCCTAdd(View view) {
        if(standby||allStandby){
            return;
        }
        // Upper end of the manual range; with steps of 100, 5500 goes to 5600 and then stops.
        if (cctNum == 5600) {
            return;
        }
        cctNum += 100;
        cctNumTextView.setText("" + cctNum);
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
    }

    @Event(R.id.cct_sub)
    private void onClickCCTSub(View view) {
        if(standby||allStandby){
            return;
        }
        // Lower end of the manual range, matching the 3300 K preset.
        if (cctNum == 3300) {
            return;
        }
        cctNum -= 100;
        cctNumTextView.setText("" + cctNum);
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
    }

    @Event(R.id.add)
    private void onClickAdd(View view) {
        if(standby||allStandby){
            return;
        }
        if (percent == 100) {
            return;
        }
        percent++;
        numTextView.setText("" + percent);
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
    }

    @Event(R.id.sub)
    private void onClickSub(View view) {
        if(standby||allStandby){
            return;
        }
        // The floor is 10, not 0: from 10 the minus button does nothing.
        if (percent <= 10) {
            return;
        }
        percent--;
        numTextView.setText("" + percent);
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
    }

    /**
     * Horizontal swipes on the brightness number change it by 10.
     */
    private void initSlide() {

        numTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        // A tap without a move ends where it started.
                        endX = startX;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A rightward drag of more than 80 px adds 10; for example, a start at
                        // 100, an end at 200 and percent 50 give 60. Above 90 the swipe is
                        // ignored, so the value stays at or below 100.
                        if (endX - startX > 0 && Math.abs(endX - startX) > 80) {
                            if (percent > 90) {
                                break;
                            }
                            percent = percent + 10;
                            numTextView.setText("" + percent);
                            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
                        } else if (startX - endX > 0 && Math.abs(endX - startX) > 80) {
                            if (percent < 20) {
                                break;
                            }
                            percent = percent - 10;
                            numTextView.setText("" + percent);
                            BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        endX = event.getX();
                        endY = event.getY();
                        // While vertical drift exceeds 80 px, endX is reset so the following
                        // ACTION_UP changes nothing, and the event is reported as not handled.
                        if (Math.abs(endY - startY) > 80) {
                            endX = startX;
                            return false;
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Pads to two hex digits: 5 gives "05" and 42 gives "2a"; values above 255 keep three or more
     * digits.
     */
    private String changeToHex(int number) {
        String hex = Integer.toHexString(number);
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }

    // builds the frame: f0 d1 05 <group> <percent> <cct/100> <channel> <mode> <checksum>
    private byte[] sendTCCommand() {
        // Group letters A to F map to 01 to 06. Any other name leaves this empty, which
        // Integer.parseInt rejects with a NumberFormatException when the checksum list is built.
        String ledType = "";
        if ("A".equals(name)) {
            ledType = "01";
        } else if ("B".equals(name)) {
            ledType = "02";
        } else if ("C".equals(name)) {
            ledType = "03";
        } else if ("D".equals(name)) {
            ledType = "04";
        } else if ("E".equals(name)) {
            ledType = "05";
        } else if ("F".equals(name)) {
            ledType = "06";
        }

        // Not padded, which is fine because it is only parsed back to a byte.
        String percentHex = Integer.toHexString(percent);
        String kMode = Integer.toHexString(cctNum / 100);
        String remoteHex = "00";
        // Mode byte: type 1 gives 00, type 2 gives 01 and type 3 gives 02.
        switch (cctType) {
            case 2:
                remoteHex = "01";
                break;
            case 3:
                remoteHex = "02";
                break;
        }
        // Decimal text of channel, padded to two digits (5 gives "05", 12 gives "12"); it is used
        // only as checksum input.
        String channelDec = "";
        if (channel > 9) {
            channelDec += "";
        } else {
            channelDec += "0";
        }
        String channelHex = changeToHex(channel);
        channelDec += channel;


        // Checksum input as strings. Most entries are decimal byte values, but channelDec and
        // remoteHex go in as two-digit text. For group A, percent 50, 4200 K, channel 0 and manual
        // mode, the list is 240, 209, 5, 1, 50, 42, "00", "02".
        List<String> checkSums = new ArrayList<>();
        checkSums.add("" + Integer.parseInt(("f0"), 16));
        checkSums.add("" + Integer.parseInt(("d1"), 16));
        checkSums.add("" + Integer.parseInt(("05"), 16));
        checkSums.add("" + Integer.parseInt(ledType, 16));
        checkSums.add("" + percent);
        checkSums.add("" + cctNum / 100);
        checkSums.add("" + channelDec);
        checkSums.add("" + remoteHex);
        // Padded to hex text and parsed back into the last byte below.
        String verify = changeToHex(Checksum.compute(checkSums));

        // Spaced text of the frame, used only for the log.
        String cmdStr = "f0 d1 05 " + ledType + " " + percentHex + " " + kMode + " " + channelHex + " " + remoteHex + " " + verify;
        // Same example as above: f0 d1 05 01 32 2a 00 02 followed by the checksum byte, since
        // percent 50 is 0x32 and 42 is 0x2a.
        byte[] command_TC_Bytes = new byte[]{
                (byte) Integer.parseInt(("f0"), 16),
                (byte) Integer.parseInt(("d1"), 16),
                (byte) Integer.parseInt(("05"), 16),
                (byte) Integer.parseInt(ledType, 16),
                (byte) Integer.parseInt(percentHex, 16),
                (byte) Integer.parseInt(kMode, 16),
                (byte) Integer.parseInt(channelHex, 16),
                (byte) Integer.parseInt(remoteHex, 16),
                (byte) Integer.parseInt(verify, 16),

        };

        Log.i("cmdlog", "" + cmdStr);
        return command_TC_Bytes;
    }

    /**
     * Writes the fields under the keys initData reads, plus name. It reuses the launching intent,
     * so its other extras such as name, channel and allStandby go back unchanged.
     */
    private void setResultData(){
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("name",name);
        jsonObject.put("cctType",cctType);
        jsonObject.put("cctNum",cctNum);
        jsonObject.put("percent",percent);
        jsonObject.put("standby",standby);
        Intent intent=getIntent();
        intent.putExtra("data",jsonObject.toString());
        setResult(102,intent);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity, or the caller would not
        // receive it.
        setResultData();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first because initView and sendTCCommand read name, percent, cctNum
        // and the standby flags.
        initData();
        initView();
        // The swipe listener is attached only outside standby; a screen opened in standby never
        // gets it.
        if (!standby&&!allStandby) {
            initSlide();
        }
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(), commandPolicyDataCallback);

    }
}
