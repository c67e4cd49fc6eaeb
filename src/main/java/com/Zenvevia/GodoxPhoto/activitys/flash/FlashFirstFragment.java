/*
 * Shows and toggles the modelling lamp, sound and channel settings held on the host FlashActivity,
 * and opens the strobo and channel screens. Each toggle redraws its own icon from the old value,
 * flips the flag on the activity, then sends activity.sendTCCommand() through BluetoothLeService
 * so the device gets the new state. The strobo path builds a list of visible groups for
 * StroboFlashActivity, and the channel path hands the shown number to ChannelActivity; both start
 * for a result. Every handler reads the activity field, which is only assigned in onCreateView.
 */
package com.Zenvevia.GodoxPhoto.activitys.flash;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseFragment;
import com.Zenvevia.GodoxPhoto.activitys.common.ChannelActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleCallback;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.util.Set;

@ContentView(R.layout.fragment_flash_first)
public class FlashFirstFragment extends BaseFragment {

    public FlashActivity activity;

    @ViewInject(R.id.modLight)
    private ImageView lightImageView;
    @ViewInject(R.id.light_text)
    private TextView lightTextView;
    @ViewInject(R.id.sound)
    private ImageView soundImageView;
    @ViewInject(R.id.sound_text)
    private TextView soundTextView;
    @ViewInject(R.id.channel_text)
    private TextView channelTextView;

    /**
     * Reads groups under the string keys "0" up to size-1 and keeps only those not hidden, so a
     * group's place in the result can differ from its "index". Example: with group 1 hidden, the
     * result holds index "0" named A, then index "2" named C.
     */
    private JSONArray getStroboGroupData() {
        JSONArray groups = new JSONArray();

        for (int i = 0; i < activity.groups.size(); i++) {
            JSONObject group = activity.groups.getJSONObject("" + i);

            if (!group.getBoolean("hidden")) {
                JSONObject data = new JSONObject();
                // the first six groups are lettered A-F, the rest are numbered from 0
                String name = i < 6 ? String.valueOf((char) (65 + i)) : "" + (i - 6);

                // A group with no strobo_switch key counts as switched on; only an explicit false
                // turns it off.
                boolean stroboSwitch = !group.containsKey("strobo_switch") || group.getBoolean("strobo_switch");

                data.put("index", "" + i);
                data.put("name", name);
                data.put("strobo_switch", stroboSwitch);

                groups.add(data);
            }
        }

        return groups;
    }

    @Event(R.id.next_stroblo)
    private void goToStrobo(View v) {
        // The flag is set first, whether or not the device is connected.
        activity.isGoMultiPage = true;
        if (BleServiceConnector.getInstance().checkConnected(context)) {
            // After the TC command succeeds, all group data is resent; runOnUiThread makes that
            // resend run on the main thread whichever thread calls succeed.
            BluetoothLeService.getInstance().sendCommand(activity.sendTCCommand(), new BleCallback() {
                @Override
                public void defeated() {
                }

                @Override
                public void succeed() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.sendAllGroupDataToBlueToothle(true, false);
                        }
                    });
                }

                @Override
                public void sendSucceed(byte[] bytes) {
                }
            });
        }

        // The strobo screen opens even with no connection and nothing sent.
        Intent intent = new Intent(context, StroboFlashActivity.class);
        intent.putExtra("groups", getStroboGroupData().toString());
        // Request code 103 matches the result code StroboFlashActivity sets when it returns the
        // edited groups in its "data" extra.
        startActivityForResult(intent, 103);
    }

    @Event(R.id.next_channel)
    private void goToChannel(View v) {
        Intent intent = new Intent(context, ChannelActivity.class);
        intent.putExtra("type", true);
        // The channel is read back from the label text, so the label must hold a plain integer, as
        // onCreateView and setChannel write it; anything else makes parseInt throw.
        intent.putExtra("channel", Integer.parseInt(channelTextView.getText().toString()));
        startActivityForResult(intent, 100);
    }

    @Override
    public void onCreateView() {
        setRetainInstance(true);
        // The host must be a FlashActivity, otherwise this cast throws.
        activity = (FlashActivity) getActivity();
        channelTextView.setText("" + activity.channel);

        // Only the on state is drawn here; an off flag leaves the views as inflated.
        if (activity.lampOn) {
            lightImageView.setImageDrawable(context.getDrawable(R.mipmap.mod_light_click));
            lightTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
        }

        if (activity.sound) {
            soundImageView.setImageDrawable(context.getDrawable(R.mipmap.sound_click));
            soundTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
        }
    }

    @Event(R.id.modLight)
    private void onClickLight(View v) {
        if (!activity.lampOn) {
            lightImageView.setImageDrawable(context.getDrawable(R.mipmap.mod_light_click));
            lightTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
        } else {
            lightImageView.setImageDrawable(context.getDrawable(R.mipmap.mod_light_normal));
            lightTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        // Flipped after the icon was chosen from the old value and before setAllLamp, which reads
        // the new one.
        activity.lampOn = !activity.lampOn;
        setAllLamp();
        BluetoothLeService.getInstance().sendCommand(activity.sendTCCommand(), null);
    }

    @Event(R.id.sound)
    private void onClickStandby(View v) {
        if (!activity.sound) {
            soundImageView.setImageDrawable(context.getDrawable(R.mipmap.sound_click));
            soundTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
        } else {
            soundImageView.setImageDrawable(context.getDrawable(R.mipmap.sound_normal));
            soundTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        activity.sound = !activity.sound;
        BluetoothLeService.getInstance().sendCommand(activity.sendTCCommand(), null);
    }

    /**
     * Shows a group's lamp icon only when both the master lampOn and that group's own lampOn are
     * true; hidden groups are left untouched. Each key of groupViews is looked up in groups, so
     * both must share keys.
     */
    private void setAllLamp() {
        Set<String> set = activity.groupViews.keySet();

        for (String keyName : set) {
            ImageView lightImageView = (ImageView) activity.groupViews.get(keyName).get("lamp");
            JSONObject data = activity.groups.getJSONObject(keyName);
            if (!data.getBoolean("hidden")) {
                boolean isLamp = data.getBoolean("lampOn");
                lightImageView.setVisibility(activity.lampOn && isLamp ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Refreshes the label from activity.channel; goToChannel later parses this same text.
     */
    public void setChannel() {
        channelTextView.setText("" + activity.channel);
    }
}
