/*
 * Holds the standby toggle and the export and import actions for FlashActivity, sharing its state
 * through the activity field set in onCreateView. Export and import both call activity.saveData()
 * first so activity.data holds the current settings; import also stores them under "FLASH" and
 * closes the flash screen. The standby toggle flips activity.standby, dims the group views and
 * controls, and sends activity.sendTCCommand() over BluetoothLeService.
 */
package com.Zenvevia.GodoxPhoto.activitys.flash;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.prefs.FlyDataPrefs;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseFragment;
import com.Zenvevia.GodoxPhoto.activitys.common.ExportActivity;
import com.Zenvevia.GodoxPhoto.activitys.common.ImportActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.alibaba.fastjson.JSONObject;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.util.Set;

@ContentView(R.layout.fragment_flash_second)
public class FlashSecondFragment extends BaseFragment {

    public FlashActivity activity;

    @ViewInject(R.id.standby_img)
    private ImageView standbyImageView;
    @ViewInject(R.id.standby_text)
    private TextView standbyTextView;

    @Event(R.id.export)
    private void onClickExport(View v) {
        Intent intent = new Intent(context, ExportActivity.class);
        intent.putExtra("pageType", true);
        // saveData must run before data is read, or the export would carry stale values.
        activity.saveData();
        intent.putExtra("data", activity.data.toString());
        startActivity(intent);
    }

    @Event(R.id.next_import)
    private void onClickImport(View v) {
        activity.saveData();
        // Persisted because FlashActivity finishes right after starting the import screen, and its
        // in-memory data goes with it.
        FlyDataPrefs.writeJson("FLASH", activity.data);
        Intent intent = new Intent(context, ImportActivity.class);
        intent.putExtra("pageType", true);
        intent.putExtra("activity_name", activity.activity_name);
        startActivity(intent);
        activity.finish();
    }

    @Override
    public void onCreateView() {
        setRetainInstance(true);
        activity = (FlashActivity) getActivity();

        if (activity.standby) {
            standbyImageView.setImageDrawable(context.getDrawable(R.mipmap.standby_click));
            standbyTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
        }
    }

    @Event(R.id.standby)
    private void onClickStandby(View v) {
        if (!activity.standby) {
            standbyImageView.setImageDrawable(context.getDrawable(R.mipmap.standby_click));
            standbyTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
        } else {
            standbyImageView.setImageDrawable(context.getDrawable(R.mipmap.standby_normal));
            standbyTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        // Flipped only after the icon is drawn from the old value; setAllStandBy reads the new
        // one.
        activity.standby = !activity.standby;

        setAllStandBy();
        BluetoothLeService.getInstance().sendCommand(activity.sendTCCommand(), null);
    }

    /**
     * Applies the master standby to each visible group whose own standby is false; groups already
     * in their own standby are skipped, so their look stays as it is. The add button and top box
     * fade to 0.3 alpha while standby is on and return to 1 when it is off.
     */
    private void setAllStandBy() {
        Set<String> set = activity.groupViews.keySet();

        for (String keyName : set) {
            RelativeLayout root = (RelativeLayout) activity.groupViews.get(keyName).get("root");
            JSONObject data = activity.groups.getJSONObject(keyName);
            if (!data.getBoolean("hidden")) {
                boolean isModel = data.getBoolean("model");
                boolean isStandBy = data.getBoolean("standby");
                if (!isStandBy) {
                    activity.setGroupStandBy(activity.standby, root, isModel);
                }
            }
        }

        float alpha = activity.standby ? 0.3f : 1f;

        activity.addGroupBtn.setAlpha(alpha);
        activity.topBox.setAlpha(alpha);
    }
}
