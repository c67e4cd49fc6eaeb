/*
 * Shows a grid of group cells, letters A–F and, when the "type" extra is true, digits 0–9, and
 * keeps the selected grid positions in groups, which goes back to the caller with result code 101
 * when the user leaves. Tapping a cell flips its selection through setStatus and at once sends a
 * Bluetooth LE frame. When type is false that is an LED on/off frame; when it is true it is a
 * flash group frame built from the per-position settings in the "data" extra. The adapter
 * re-applies each cell's look from groups on every bind, and the "models" extra picks the mode
 * sent per position.
 */
package com.Zenvevia.GodoxPhoto.activitys.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_group_list)
public class GroupListActivity extends BaseActivity {

    @ViewInject(R.id.gridview)
    private GridView gridView;

    @ViewInject(R.id.titlebar)
    private CommonHead commonHead;
    /**
     * True means flash mode (16 cells, flash frames, needs the "data" extra); false means LED mode
     * (6 cells, LED frames). A missing extra counts as true.
     */
    private boolean type;
    private List<Map<String, String>> datas = new ArrayList<>();
    /**
     * Keys are grid positions as strings ("0" to "15") with the value true; a key exists only
     * while that cell is selected.
     */
    private JSONObject groups = new JSONObject(); //存储当前组别选择的信息
    /**
     * Maps position strings to a boolean mode; a missing key counts as true (Fresnel) in the click
     * handler.
     */
    private JSONObject groupModels = new JSONObject();//存储组别对应的模式
    /**
     * Settings objects keyed by position string; parsed only when type is true, and read only by
     * sendFlashCommond, which is only reached in that mode.
     */
    private JSONObject data;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getBooleanExtra("type",true);
        String groupStr = getIntent().getStringExtra("groups");
        String modelsStr = getIntent().getStringExtra("models");
        // groups is replaced by the parsed "groups" extra, so the cells that start selected come
        // from the caller.
        groups = JSON.parseObject(groupStr);
        if (type) {
            data = JSON.parseObject(getIntent().getStringExtra("data"));
        }
        // An empty or missing models string keeps the empty object, so every position defaults to
        // Fresnel.
        if (!TextUtils.isEmpty(modelsStr)) {
            groupModels = JSON.parseObject(modelsStr);
        }
        // Both calls read type and the parsed extras, so they must run after the parsing above.
        initHead();
        initGridView();
    }

    private void initGridView() {
        // Positions 0–5 get letters A–F (65 is 'A'); in flash mode positions 6–15 get digits 0–9,
        // so from position 6 on the label and position differ.
        for (int i = 0; i < 6; ++i) {
            Map<String,String> data = new HashMap<>();
            data.put("name",String.valueOf((char)(65+i)));
            datas.add(data);
        }
        if (type) {
            for (int i = 0; i <= 9; i++) {
                Map<String,String> data = new HashMap<>();
                data.put("name","" + i);
                datas.add(data);
            }
        }

        GridAdapter adapter = new GridAdapter(this,datas,R.layout.item_group,
                new String[]{"name"},new int[]{R.id.name});
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag written by setStatus ("1" selected, "0" not) decides whether this tap
                // deselects or selects.
                if ("1".equals(view.getTag().toString())) { // 设置为未选中
                    setStatus(position,(TextView) view,false);
                    if (!type) {
                        // Position 0 becomes "01", which is parsed as hex into group byte 1; LED
                        // mode only has positions 0–5, so the byte runs 1–6.
                        sendLEDCommond("0" + (position+1),false);
                    } else {
                        String name = ((TextView) view).getText().toString();
                        boolean isFresnel = true;
                        if (groupModels.containsKey("" + position))
                            isFresnel = groupModels.getBoolean("" + position);
                        // Deselecting passes true as the last argument, so sendFlashCommond picks
                        // mode 03, keeps power FF and auto power 00.
                        sendFlashCommond(position,isFresnel,name,true);
                    }
                    return;
                }

                // 设置为选中状态
                setStatus(position,(TextView) view,true);

                if (!type) {
                    sendLEDCommond("0" + (position+1),true);
                } else {
                    String name = ((TextView) view).getText().toString();
                    boolean isFresnel = true;
                    if (groupModels.containsKey("" + position))
                        isFresnel = groupModels.getBoolean("" + position);
                    // Selecting passes false, so the frame carries mode and power taken from the
                    // stored settings for this position.
                    sendFlashCommond(position,isFresnel,name,false);
                }
            }
        });
    }
    private class GridAdapter extends SimpleAdapter {

        public GridAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);

            // Rebinding reads groups rather than the recycled view's tag, so each cell shows its
            // own state; setStatus here also writes the same value back into groups.
            if (groups.containsKey("" + position))
                setStatus(position,view,true);
            else
                setStatus(position,view,false);
            return view;
        }
    }
    /**
     * Keeps one cell's background, text colour, the "1"/"0" tag read by the click handler, and its
     * key in groups in step.
     */
    private void setStatus(int position, TextView view, boolean status) {
        if (status) {
            view.setBackgroundResource(R.drawable.square_white);
            view.setTextColor(ContextCompat.getColor(context, R.color.white));
            view.setTag("1");
            groups.put("" + position, true);
        } else {
            view.setBackgroundResource(R.drawable.square_gray);
            view.setTextColor(ContextCompat.getColor(context, R.color.gray));
            view.setTag("0");
            groups.remove("" + position);
        }
    }

    private void initHead() {
        // Only LED mode replaces the title; in both modes the left button returns groups the same
        // way as the back key.
        if (!type) {
            commonHead.setLeftTitle(getString(R.string.fiveSectionWord1));
        }

        commonHead.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntent();
                // The selection goes back as the JSON text of groups, e.g. {"0":true,"6":true},
                // under result code 101.
                intent.putExtra("groups",groups.toString());
                setResult(101,intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        intent.putExtra("groups",groups.toString());
        setResult(101,intent);
        super.onBackPressed();
    }

    private String changeToHex(int num) {
        // Lower-case hex, padded only when one digit long: 5 gives "05", 42 gives "2a"; values
        // above 255 give three or more digits and negatives give eight.
        String hex = Integer.toHexString(num);
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }
    /**
     * 发送LED 开关灯的命令
     * @param group 组别
     * @param isOn 灯开或关
     */
    private void sendLEDCommond(String group,boolean isOn) {
        // The checksum list holds decimal strings of the bytes that are sent: "50" and "255" equal
        // the model bytes 0x32 and 0xFF, and "42" equals the 0x2A byte.
        String lumnValue = isOn? "50" : "255";
        String model = isOn? "32" : "FF";
        List<String> commond = new ArrayList<>();
        commond.add(String.valueOf(Integer.parseInt("F0",16)));
        commond.add(String.valueOf(Integer.parseInt("D1",16)));
        commond.add(String.valueOf(Integer.parseInt("03",16)));
        // group is parsed as hex, so "06" becomes 6.
        commond.add(String.valueOf(Integer.parseInt(group,16)));
        commond.add(lumnValue);
        commond.add("42");
        int sum = Checksum.compute(commond);
        String sumStr = changeToHex(sum);
        byte[] data = {(byte) Integer.parseInt("F0",16), (byte) Integer.parseInt("D1",16),
                (byte) Integer.parseInt("03",16), (byte) Integer.parseInt(group,16),
                (byte) Integer.parseInt(model,16), (byte) Integer.parseInt("2A",16),
                (byte) Integer.parseInt(sumStr,16)
        };
        Log.i("cmdlog","F0 D1 03 " + group + " " + model + " 2A " + sumStr);
        BluetoothLeService.getInstance().sendCommand(data,commandPolicyDataCallback);
    }

    /**
     * Turns a cell label into a decimal group number as a string: A–F map to "10"–"15", other
     * letters to "", and digit labels pass through, so "7" stays "7".
     */
    private String getGroupNum(String group) {
        if(group.matches("^[a-zA-Z]*")){
            if ("A".equals(group)) {
                return "10";
            } else if ("B".equals(group)) {
                return "11";
            } else if ("C".equals(group)) {
                return "12";
            } else if ("D".equals(group)) {
                return "13";
            } else if ("E".equals(group)) {
                return "14";
            } else if ("F".equals(group)) {
                return "15";
            } else{
                return "";
            }
        }else{
            return group;
        }
    }

    /**
     * 发送闪光灯的命令
     * @param num 编号
     * @param isFresnel 模式
     * @param group 组别
     * @param isOn 开或关
     */
    private void sendFlashCommond(int num,boolean isFresnel,String group,boolean isOn) {
        // Reads the settings for this grid position, so data needs an entry under this position's
        // key.
        JSONObject data = this.data.getJSONObject(""+num);
        boolean lampOn = data.getBoolean("lampOn");//灯开关
        boolean voice = data.getBoolean("voice");//声音 开关
        boolean standby = data.getBoolean("standby");//待机模式
        String lamp = data.getString("lamp");//造型灯
        double autoNum = data.getDouble("autoNum");//自动功率
        int manualBigNum = data.getInteger("manualBigNum");//手动功率
        double manualSmallNum = data.getDouble("manualSmallNum");//手动功率

        String groupNum = getGroupNum(group);

        // groupNum is decimal, so group A ("10") becomes hex "0a" for the sent byte, while the
        // checksum list below uses decimal "10"; both stand for byte 10.
        String groupStr = changeToHex(Integer.parseInt(groupNum));
        String modeStr = "";
        String powerStr = "FF";
        String lampStr = "";
        String voiceStr = voice? "01" : "00";
        String standbyStr = "";
        String autoPowerStr = "00";
        // Standby byte: "00" when the lamp is off, "01" for PROP, "02" for any other lamp value.
        standbyStr = !lampOn? "00" : ("PROP".equals(lamp)?"01" : "02");
        // Lamp byte: PROP gives "00", "25%" gives "19", "100%" gives "64".
        if("PROP".equals(lamp)){
            lampStr = "00";
        }else{
            if("25%".equals(lamp)){
                lampStr = changeToHex(25);
            }else if("100%".equals(lamp)){
                lampStr = changeToHex(100);
            }
        }
        // fstop is the whole base-2 log of manualBigNum and point is tenths from manualSmallNum; 8
        // and 0.5 give 3 and 5, so the power byte is 30 − 5 = 25, sent as "19".
        int fstop = (int)(Math.log(manualBigNum) / Math.log(2));
        int point = (int)(manualSmallNum*10);
        // Mode 03 covers deselecting and standby; otherwise Fresnel gives 01 and the other mode
        // 00.
        if (isOn || standby) {
            modeStr = "03";
        } else {
            modeStr = isFresnel? "01" : "00";
        }

        // Power is computed only when selecting; standby keeps FF.
        if (!isOn) {
            if (!standby) {
                powerStr = changeToHex(fstop*10 - point);
            }
            // Outside Fresnel mode the auto power byte carries the sign: 1.5 gives 15 ("0f"), -1.5
            // gives 128 + 15 = 143 ("8f"), and manual power is fixed at 32.
            if (!isFresnel) {
                if (autoNum >= 0) {
                    autoPowerStr = changeToHex((int)(autoNum * 10));
                } else {
                    autoPowerStr = changeToHex((int)(128 - autoNum * 10));
                }
                powerStr = "32";
            }
        }
        List<String> commond = new ArrayList<>();
        commond.add(String.valueOf(Integer.parseInt("f0",16)));
        commond.add(String.valueOf(Integer.parseInt("a1",16)));
        commond.add(String.valueOf(Integer.parseInt("07",16)));
        commond.add(groupNum);
        commond.add(String.valueOf(Integer.parseInt(modeStr,16)));
        commond.add(String.valueOf(Integer.parseInt(powerStr,16)));
        commond.add(String.valueOf(Integer.parseInt(lampStr,16)));
        commond.add(String.valueOf(Integer.parseInt(voiceStr,16)));
        commond.add(String.valueOf(Integer.parseInt(standbyStr,16)));
        commond.add(String.valueOf(Integer.parseInt(autoPowerStr,16)));
        // The checksum is computed over the decimal strings of the ten fields before the checksum
        // byte.
        int sum = Checksum.compute(commond);
        String sumStr = changeToHex(sum);
        Log.i("cmdlog","f0 a1 07 " + "组别:" + groupStr + " 模式:" + modeStr +" 手动功率:" + powerStr + " 造型灯:" + lampStr + " 组声音:" + voiceStr +
                " 造型灯模式" + standbyStr + " 自动功率:" + autoPowerStr +" " + sumStr);
        // Eleven bytes: header f0 a1 07, group, mode, power, lamp, voice, standby, auto power,
        // then the checksum.
        byte[] send = {(byte) Integer.parseInt("f0",16), (byte) Integer.parseInt("a1",16),
                (byte) Integer.parseInt("07",16), (byte) Integer.parseInt(groupStr,16),
                (byte) Integer.parseInt(modeStr,16), (byte) Integer.parseInt(powerStr,16),
                (byte) Integer.parseInt(lampStr,16), (byte) Integer.parseInt(voiceStr,16),
                (byte) Integer.parseInt(standbyStr,16), (byte) Integer.parseInt(autoPowerStr,16),
                (byte) Integer.parseInt(sumStr,16)
        };

        BluetoothLeService.getInstance().sendCommand(send,commandPolicyDataCallback);
    }

    /**
     * Send outcomes are not acted on; all three callbacks are empty.
     */
    private BleCallback commandPolicyDataCallback = new BleCallback() {
        @Override
        public void sendSucceed(byte[] command) {

        }

        @Override
        public void succeed() {

        }

        @Override
        public void defeated() {

        }
    };


}
