/*
 * Lets the user choose a 0.1 or 0.3 EV step, stored as the float "STEPSTYLE" in FlyDataPrefs and
 * marked by one of two check images. Changing the step resets the per-group values in the saved
 * "FLASH" JSON and the values in the saved "STROBO" JSON. Tapping the step that is already active
 * returns early, so stored data is reset only on a real change.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.prefs.FlyDataPrefs;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.alibaba.fastjson.JSONObject;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/***
 * 步调设置
 */
@ContentView(R.layout.activity_step)//绑定布局文件
public class StepActivity extends BaseActivity {
    @ViewInject(R.id.first_img)
    private ImageView firstImageView;
    @ViewInject(R.id.second_img)
    private ImageView secondImageView;

    /**
     * Kept in step with the stored "STEPSTYLE" value; onCreate overwrites it, and the click
     * handlers compare against it.
     */
    private float step=0.3f;//步调

    /***
     * 步调改变后重置闪光灯和频闪数据
     */
    private void initFlashData(){
        //获取闪光灯数据
        JSONObject jsonObject = FlyDataPrefs.readJson("FLASH");
        if(jsonObject!=null){
            //获取所有分组闪光灯的数据
            JSONObject groups=jsonObject.getJSONObject("groups");
            // Groups are read by keys "0" up to size-1. For example, a size of 3 reads "0", "1"
            // and "2", and each is edited in place before the whole object is written back once.
            for (int k = 0; k < groups.size(); k++) {
                //获取分组灯光组数据
                JSONObject group=groups.getJSONObject(""+k);
                //最小功率数值
                group.put("minEv",128);
                //进度条
                group.put("progress",34);
                //自动功率
                group.put("autoNum",0.0);
                //大功率默认值
                group.put("manualBigNum","32");
                //小功率默认值
                group.put("manualSmallNum","+0.0");
            }
            //保存数据
            FlyDataPrefs.writeJson("FLASH", jsonObject);
        }
        //获取频闪数据
        JSONObject jsonObjectStrobo=FlyDataPrefs.readJson("STROBO");
        // Each JSON is reset only if it was saved before; a null read is skipped.
        if(jsonObjectStrobo!=null){
            //大功率默认值
            jsonObjectStrobo.put("bigNum",64);
            //小功率默认值
            jsonObjectStrobo.put("smallNum",0.0);
            FlyDataPrefs.writeJson("STROBO", jsonObjectStrobo);
        }
    }

    /**
     * 0.1EV
     */
    @Event(value = R.id.tv_set_step_0_1)
    private void  setStepFirst(View view){
        if(step==0.1f){
            return;
        }
        firstImageView.setVisibility(View.VISIBLE);
        secondImageView.setVisibility(View.GONE);
        FlyDataPrefs.writeFloat("STEPSTYLE", 0.1f);
        initFlashData();
        // The field is updated last, after the prefs and the flash data have been written.
        step=0.1f;
    }

    /**
     * 0.3EV
     */
    @Event(value = R.id.tv_set_step_0_3)
    private void setStepSecond(View view) {
        if(step==0.3f){
            return;
        }
        firstImageView.setVisibility(View.GONE);
        secondImageView.setVisibility(View.VISIBLE);
        FlyDataPrefs.writeFloat("STEPSTYLE", 0.3f);
        initFlashData();
        step=0.3f;
    }

    @Override//自带的方法
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取保存的步调值
        float stepStyle = FlyDataPrefs.readFloat("STEPSTYLE");
        step=stepStyle;
        // A stored 0.0 is handled like 0.3: the 0.3 mark is shown and 0.3 is written back, so
        // later reads return a real step. Any other value, such as 0.1, shows the first mark.
        if(stepStyle==0.0f||stepStyle==0.3f){
            step=0.3f;
            firstImageView.setVisibility(View.GONE);
            secondImageView.setVisibility(View.VISIBLE);
            FlyDataPrefs.writeFloat("STEPSTYLE", 0.3f);
        }else{
            firstImageView.setVisibility(View.VISIBLE);
            secondImageView.setVisibility(View.GONE);
        }
    }
}
