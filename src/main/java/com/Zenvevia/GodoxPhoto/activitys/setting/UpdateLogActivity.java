/*
 * Shows firmware update details saved in SetDataPrefs: name, version, update time, the size of the
 * firmware file in the app's files directory, and one line per listed feature. All of these are
 * filled in only when the "feature_list" array is non-empty. The back button and the system back
 * key both close the screen with the same animation.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.prefs.SetDataPrefs;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.bluetooth.firmware.FirmwareUpdater;

import java.io.File;

public class UpdateLogActivity extends Activity implements View.OnClickListener {
    private Context context;
    private LinearLayout lr_update_log;
    private RelativeLayout rl_back;

    private TextView tv_log_firmware_name;
    private TextView tv_log_version;
    private TextView tv_log_time;
    private TextView tv_log_size;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_log);
        context=this;
        initview();
    }
    /**
     * Rebuilds the container with one TextView per entry. A null or empty list leaves the existing
     * views in place.
     */
    private void InitLog(String[] list){
        if(list!=null&&list.length>0){
            lr_update_log.removeAllViews();
            for (int i = 0; i <list.length ; i++) {
                TextView textView=new TextView(context);
                textView.setTextColor(context.getResources().getColor(R.color.white));
                textView.setTextSize(14);
                textView.setText(list[i]);
                lr_update_log.addView(textView);
                // getLayoutParams returns the LinearLayout params only after addView, so the
                // margin has to be set after adding. topMargin is in pixels.
                LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)textView.getLayoutParams();
                lp.topMargin=10;
                textView.setLayoutParams(lp);
            }
        }
    }
    private void initview(){
        lr_update_log=(LinearLayout)findViewById(R.id.lr_update_log);
        rl_back=(RelativeLayout) findViewById(R.id.rl_back);
        rl_back.setOnClickListener(this);
        tv_log_firmware_name=(TextView)findViewById(R.id.tv_log_firmware_name);
        tv_log_version=(TextView)findViewById(R.id.tv_log_version);
        tv_log_time=(TextView)findViewById(R.id.tv_log_time);
        tv_log_size=(TextView)findViewById(R.id.tv_log_size);
        String[] list_arr=SetDataPrefs.readStringArray(context,"feature_list");
        if(list_arr!=null&&list_arr.length>0){
            String name=SetDataPrefs.readString(context,"name");
            tv_log_firmware_name.setText(name);
            String version=SetDataPrefs.readString(context,"version");
            // An empty version leaves the layout's text; otherwise it gets a "v" prefix, for
            // example "1.2" becomes "v1.2".
            if(!version.equals("")){
                tv_log_version.setText("v"+version);
            }
            String update_time=SetDataPrefs.readString(context,"update_time");
            tv_log_time.setText(update_time);
            String fileName=FirmwareUpdater.firmwareFolder;
            String paths =context.getFilesDir()+"/"+fileName;
            File file = new File(paths);
            // Bytes are divided by 1024 and rounded up. For example, 1500 bytes gives 1.46, which
            // becomes 2.0 and is shown as "2.0kb"; a missing file has length 0 and shows "0.0kb".
            float value= (float) Math.ceil(file.length()/1024f);
            tv_log_size.setText(value+"kb");
            InitLog(list_arr);
        }


    }
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.rl_back){
            finish();
            // Uses the same animation as onBackPressed, so both ways out look alike.
            overridePendingTransition(R.anim.activity_disappear_close,R.anim.activity_left_close);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_disappear_close,R.anim.activity_left_close);
    }
}
