/*
 * Lets the user edit one flash group's settings and pushes them to the flash over Bluetooth:
 * manual power as a 1/N fraction plus tenths of a stop, an automatic EV offset from -3 to +3, a
 * minimum-power limit, modeling-lamp level, buzzer and standby. onCreate parses the incoming JSON
 * and intent flags into fields, draws the screen from them, then sends the current state once.
 * Taps, swipes and the slider change those fields, redraw their views and call sendTCCommand,
 * which packs the fields into an 11-byte frame ending in a checksum. Leaving through the back key
 * or the left title button writes the fields back into the same JSON object as result 102.
 * Confirming the right-button dialog also sends a flash command and marks the group hidden.
 */
package com.Zenvevia.GodoxPhoto.activitys.flash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.prefs.FlyDataPrefs;
import app.util.Checksum;
import app.common.util.number.NumberStepUtils;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleCallback;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.views.PromptDialog;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_flash_group)
public class FlashGroupActivity extends BaseActivity {

    /********************************************************************* 视图绑定 **********************************************************************/

    // ui布局(自动手动切换)
    @ViewInject(R.id.manual)
    private TextView manualTextView;
    @ViewInject(R.id.auto)
    private TextView autoTextView;

    // 显示自动ev设置
    @ViewInject(R.id.num)
    private TextView numTextView;

    // 手动设置大小值小数布局容器
    @ViewInject(R.id.fraction)
    private LinearLayout fractionBox;

    // 手动设置大值
    @ViewInject(R.id.denominator)
    private TextView manualBigNumTextView;

    // 手动设置小值
    @ViewInject(R.id.extra)
    private TextView manualSmallNumTextView;

    // 灯开关
    @ViewInject(R.id.lamp)
    private ImageView lampImageView;

    // 外观灯||第一灯组提示
    @ViewInject(R.id.evHint)
    private TextView evHintTextView;

    // seekbar
    @ViewInject(R.id.seekbar)
    private SeekBar seekBar;

    // 外观灯
    @ViewInject(R.id.prop)
    private TextView propTextView;

    // 25%
    @ViewInject(R.id.percent25)
    private TextView percent25TextView;

    // 100%
    @ViewInject(R.id.percent100)
    private TextView percent100TextView;

    // min刻度最小/最大值
    @ViewInject(R.id.min)
    private TextView minTextView;
    /**
     * The two scale end labels; initMinEv fills them as fractions or as EV numbers, depending on
     * displayStyle.
     */
    @ViewInject(R.id.max)
    private TextView maxTextView;

    // 底部进度条左/右深色区域
    @ViewInject(R.id.cursorLeft)
    private View cursorLeftView;
    /**
     * cursorLeftView and cursorRightView split the bar by layout weight in updateWeigth: left gets
     * 10 - s and right gets s, where s = log2(minEv).
     */
    @ViewInject(R.id.cursorRight)
    private View cursorRightView;

    // min刻度范围
    @ViewInject(R.id.minEvText)
    private TextView evBarTextView;

    // 大于min ev范围
    @ViewInject(R.id.oterhRange)
    private TextView otherRangeTextView;

    // 蜂鸣器开关
    @ViewInject(R.id.sound)
    private ImageView voiceImageView;

    // min ev 框体
    @ViewInject(R.id.minEv)
    private TextView minEvTextView;

    // 待机开关
    @ViewInject(R.id.standy_img)
    private ImageView standyImageView;

    // 待机、暂停布局(待机、暂停去掉该布局中所有子view透明度)
    @ViewInject(R.id.content)
    private LinearLayout contentBox;

    // head
    @ViewInject(R.id.titlebar)
    private CommonHead commonHead;

    /********************************************************************* 布局参数存储 **********************************************************************/

    // 手动自动切换
    private boolean model = true;

    // 外观灯
    private String lamp = "PROP";

    // min ev
    private int minEv = 218;

    // min ev 对应的进度seekbar进度
    private int progress = 34;

    // auto ev
    private double autoNum = 0;

    // 手动大值
    private int manualBigNum = 0;

    // 手动小值
    private double manualSmallNum = 0;

    // 待机
    private boolean standby = false;

    // 灯开关
    private boolean lampOn = false;

    // 音量开关
    private boolean voice = false;

    // 传入的数据 组名
    private String name;

    // 传入的数据 索引
    private String index;

    // 传入的数据 灯组开关
    private boolean allLampOn = false;
    /**
     * Group-wide flags from the intent. When allLampOn or allSound is false, that switch shows the
     * disabled image and ignores taps. allStandBy freezes the editing controls and keeps standby
     * in every sent frame.
     */
    private boolean allSound = false;
    private boolean allStandBy = false;

    // 传入的confData
    private JSONObject data;

    /********************************************************************* 按钮动作水平数据存储 **********************************************************************/
    private float startX = 0;
    /**
     * Touch coordinates shared between the ACTION_DOWN, ACTION_MOVE and ACTION_UP calls of the
     * swipe listener in initSlide; startX against endX decides the swipe direction.
     */
    private float endX = 0;
    private float startY = 0;
    private float endY = 0;

    // 步进值
    private float step = 0.3f;

    // 显示方式
    private int displayStyle = 0;

    /********************************************************************* onCreate **********************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData must run first, because the view setup below and sendTCCommand both read the
        // name, flags and numbers it fills in.
        initData();
        initView();

        // 滑动监听
        initSlide();
        // Sends the frame built from the loaded state once on open, so the flash matches the
        // screen before any change is made.
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    /********************************************************************* view初始化设置 **********************************************************************/
    private void initView() {
        initHead();
        initTop();
        initCenter();
        initMinEv();

        // Dimming is applied last, after initCenter has set the switch images. A group-wide
        // standby dims the screen even when this group's own standby is off.
        if (allStandBy || standby) {
            setStandBy(true);
        }
    }

    // head
    private void initHead() {
        // Appends the group name to the header's existing title, with one space between them.
        commonHead.setTitle(commonHead.getTitle() + " " + name);
        commonHead.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish() so the caller receives the edited data.
                setResultData();
                finish();
            }
        });
        commonHead.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the flash confirmation; on confirm it sends a flash command and closes the
                // screen.
                showDialog();
            }
        });
    }

    // top布局
    private void initTop() {
        // Positive offsets get an explicit plus sign; zero and negatives use Double's own text,
        // e.g. 1.3 shows "+1.3", 0.0 shows "0.0" and -1.3 shows "-1.3".
        if (autoNum > 0) {
            numTextView.setText("+" + autoNum + "");
        } else {
            numTextView.setText(autoNum + "");
        }
        // Both calls run in either mode: setManualText fills the fraction views, or the EV text in
        // manual mode, and updateWeigth lays out the min-power bar.
        setManualText();
        updateWeigth();
    }

    // center布局
    private void initCenter() {
        // The standby image follows this group's own flag, even when allStandBy is what locks the
        // screen.
        if (standby) {
            standyImageView.setImageDrawable(getDrawable(R.mipmap.switch_on));
        } else {
            standyImageView.setImageDrawable(getDrawable(R.mipmap.switch_off));
        }

        // The lamp switch is grey and inert when the group-wide lamp flag is off; otherwise it
        // shows this group's lampOn.
        if (allLampOn) {
            if (lampOn) {
                lampImageView.setImageDrawable(getDrawable(R.mipmap.switch_on));
            } else {
                lampImageView.setImageDrawable(getDrawable(R.mipmap.switch_off));
            }
        } else {
            lampImageView.setImageDrawable(getDrawable(R.mipmap.switch_disable));
        }

        if (allSound) {
            if (voice) {
                voiceImageView.setImageDrawable(getDrawable(R.mipmap.switch_on));
            } else {
                voiceImageView.setImageDrawable(getDrawable(R.mipmap.switch_off));
            }
        } else {
            voiceImageView.setImageDrawable(getDrawable(R.mipmap.switch_disable));
        }

        ("PROP".equals(lamp) ? propTextView : "25%".equals(lamp) ? percent25TextView : percent100TextView)
                .setTextColor(ContextCompat.getColor(context, R.color.orange));
        // The ternary above highlights PROP, 25%, or 100% for any other lamp value, including
        // null. changeModel then shows the auto or manual value views and colors the mode labels.
        changeModel();
    }

    // 设置最小min ev
    private void initMinEv() {
        // Scale labels for the range 1/512 to 1/8; in EV style the same ends read 1.0 and 7.0,
        // matching setMinEvText's 10 - log2(minEv).
        if (displayStyle == 0) {
            minTextView.setText("1/512");
            maxTextView.setText("1/8");
        } else {
            minTextView.setText("1.0");
            maxTextView.setText("7.0");
        }


        setMinEvText();
        // The listener is attached after setProgress, so restoring the saved position triggers no
        // recalculation or Bluetooth send.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                FlashGroupActivity.this.progress = progress;
                // minEv = 512 / 2^round(progress / 16)
                minEv = (int) (512 / Math.pow(2, (int) Math.round(progress / 16.0)));
                setMinEvText();
                // Raising the minimum can leave the manual power below it, so the manual value is
                // clamped before the bar and the frame are refreshed.
                pullManualUpToMinEv();
                updateWeigth();
                // fromUser is not checked, so each progress change during a drag sends its own
                // frame.
                BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /********************************************************************* 操作监听 **********************************************************************/

    // 待机开关
    @Event(R.id.standy_img)
    private void onChangeStandBy(View view) {
        // Group-wide standby overrides the per-group switch, so taps are ignored while it is set.
        if (allStandBy) {
            return;
        }
        // 历史状态
        boolean historyStandby = standby;
        // 反转历史状态
        standby = !historyStandby;

        ((ImageView) view).setImageDrawable(getDrawable(standby ? R.mipmap.switch_on : R.mipmap.switch_off));
        // Dims the content and disables the slider. Through sendTCCommand, the frame switches to
        // mode 03 with power FF.
        setStandBy(standby);
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    // 手动自动切换
    @Event({R.id.manual, R.id.auto})
    private void onChangeModel(View view) {
        // No mode change is allowed while either standby flag is on.
        if (standby || allStandBy) return;
        int resId = view.getId();
        // 切换到自动时自动值重置为0
        switch (resId) {
            case R.id.manual:
                if (!model) {
                    model = true;
                    // Redraws the manual value because, in EV display style, it shares numTextView
                    // with the auto offset.
                    setManualText();
                }
                break;
            case R.id.auto:
                if (model) {
                    model = false;
                    // Entering auto restarts the offset at 0, so the sign check below shows "0.0".
                    autoNum = 0d;
                    if (autoNum > 0) {
                        numTextView.setText("+" + autoNum + "");
                    } else {
                        numTextView.setText(autoNum + "");
                    }
                }
                break;
        }
        // Runs even when the tapped mode was already active, so in that case the frame is resent
        // unchanged.
        changeModel();
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    // 灯开关
    @Event(R.id.lamp)
    private void onChangeLampSwitch(View view) {
        // 历史状态
        boolean historyLampOn = lampOn;

        // The old value is captured before the guards, but nothing changes while standby is on or
        // the group-wide lamp flag is off.
        if (standby || allStandBy) return;

        if (!allLampOn) {
            return;
        }

        // 反转历史状态
        lampOn = !historyLampOn;

        ((ImageView) view).setImageDrawable(getDrawable(lampOn ? R.mipmap.switch_on : R.mipmap.switch_off));
        // The on/off state reaches the frame through the lampType byte, which is 00 when off.
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    // 音量开关
    @Event(R.id.sound)
    private void onChangeSoundSwitch(View view) {
        // 历史状态
        boolean historyVoice = voice;

        if (standby || allStandBy) return;

        // Both guards leave voice unchanged; the flag is sent as the sounds byte, 01 or 00.
        if (!allSound) {
            return;
        }

        // 反转历史状态
        voice = !historyVoice;

        ((ImageView) view).setImageDrawable(getDrawable(voice ? R.mipmap.switch_on : R.mipmap.switch_off));
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    // 外观灯修改
    @Event({R.id.prop, R.id.percent25, R.id.percent100})
    private void onChangeLamp(View view) {
        // selected starts as PROP, but each id this handler is bound to overwrites it in the
        // switch.
        String selected = "PROP";
        if (standby || allStandBy) return;

        int resId = view.getId();
        switch (resId) {
            case R.id.prop:
                propTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
                percent25TextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                percent100TextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                selected = "PROP";
                break;
            case R.id.percent25:
                propTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                percent25TextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
                percent100TextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                selected = "25%";
                break;
            case R.id.percent100:
                propTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                percent25TextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                percent100TextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
                selected = "100%";
                break;
        }
        // lamp has to be "PROP", "25%" or "100%": sendTCCommand turns any other value into an
        // empty firstLamp string, which Integer.parseInt rejects.
        lamp = selected;
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    // 自动栏- 切换
    @Event(R.id.sub)
    private void onClickSub(View view) {
        if (standby || allStandBy) {
            return;
        }
        // Exact float comparison with the 0.3f default. It holds when STEPSTYLE is unset or stored
        // as 0.3f; any other stored value selects the 0.1 steps.
        if (step == 0.3f) {
            bigStepSub();
        } else {
            smallStepSub();
        }
    }

    // 自动栏+ 切换
    @Event(R.id.add)
    private void onClickAdd(View view) {
        if (standby || allStandBy) return;
        if (step == 0.3f) {
            bigStepAdd();
        } else {
            smallStepAdd();
        }
    }

    // min ev-
    @Event(R.id.sub_min)
    private void onSeekBarSub(View view) {
        if (standby || allStandBy) return;
        // 1/512 is the slider's left end and the lowest minimum, so doubling stops there.
        if (minEv == 512) {
            return;
        }

        // min ev*2
        minEv = minEv * 2;
        // The saved slider progress follows: 16 steps per stop, 0 at 1/512.
        progress = (9 - (int) (Math.log(minEv) / Math.log(2))) * 16;
        // No clamp is needed here, because a larger minimum denominator only widens the allowed
        // range. Example: minEv 64 becomes 128, and progress becomes (9 - 7) x 16 = 32.
        setMinEvText();
        updateWeigth();
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    // min ev+
    @Event(R.id.add_min)
    private void onSeekBarAdd(View view) {
        if (standby || allStandBy) return;

        // 1/8 is the highest minimum on the scale.
        if (minEv == 8) {
            return;
        }

        // min ev/2
        minEv = minEv / 2;
        // Example: minEv 128 becomes 64, log2 is 6, and progress is (9 - 6) x 16 = 48, the point
        // the slider formula maps back to 64.
        progress = (9 - (int) (Math.log(minEv) / Math.log(2))) * 16;
        // As with the slider, a manual value below the new minimum is pulled up to it.
        pullManualUpToMinEv();
        setMinEvText();
        updateWeigth();
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    /**
     * A manual denominator larger than minEv means less power than the minimum allows. Example:
     * with minEv 32, a manual 1/64 +0.3 becomes 1/32 +0.0.
     */
    private void pullManualUpToMinEv() {
        if (minEv < manualBigNum) {
            manualBigNum = minEv;
            manualSmallNum = 0d;
            setManualText();
        }
    }

    /********************************************************************* 滑动切换 **********************************************************************/
    // 滑动手势监听
    private void initSlide() {
        // One listener is shared by numTextView and fractionBox, so the start and end fields
        // belong to whichever of the two is being touched.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // 获取起点 x 坐标
                        startX = event.getX();

                        // 获取起点 y 坐标
                        startY = event.getY();
                        // A tap without a move ends where it started.
                        endX = startX;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 获取终点 x 坐标
                        endX = event.getX();

                        // 获取终点 y 坐标
                        endY = event.getY();

                        // 垂直方向滑动超过 80 像素时不处理
                        if (Math.abs(endY - startY) > 80) {
                            // A move that drifts more than 80 px vertically cancels the swipe by
                            // resetting endX, and returning false hands the event back.
                            endX = startX;
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Standby swallows the gesture but still returns true.
                        if (standby || allStandBy) return true;

                        // Horizontal travel must exceed 80 px. A 120 px right swipe calls
                        // slideSet(true), the same swipe leftwards calls slideSet(false), and
                        // anything shorter does nothing.
                        if (endX - startX > 0f && Math.abs(endX - startX) > 80) {//向右滑动
                            slideSet(true);
                        } else if (startX - endX > 0f && Math.abs(endX - startX) > 80) {//向左滑动
                            slideSet(false);
                        }
                        break;
                }
                // 返回 true 以继续接收后续触摸事件
                return true;
            }
        };

        numTextView.setOnTouchListener(onTouchListener);
        fractionBox.setOnTouchListener(onTouchListener);
    }

    // 滑动切换
    private void slideSet(boolean flg) {
        // A right swipe (flg true) raises power by one full stop and a left swipe lowers it; in
        // auto mode the offset moves by 1.0.
        if (model) {
            int nowBig = manualBigNum;
            if (flg) {
                // Halving needs the sum to be at least 4 or exactly 2, so 4 +0.3 becomes 2 +0.3
                // and 2 +0.0 becomes 1 +0.0, while 2 +0.3 stays. The tenths part is kept.
                if (manualBigNum + manualSmallNum >= 4 || manualBigNum + manualSmallNum == 2) {
                    nowBig = manualBigNum / 2;
                    manualBigNum = nowBig;
                    BluetoothLeService.getInstance().sendCommand(sendTCCommand(flg), commandPolicyDataCallback);
                }
            } else {
                // Doubling stops at the minimum: with minEv 64, 32 may become 64, but 64 is not
                // doubled again. The tenths carry over unchanged.
                if (nowBig < minEv) {
                    nowBig = nowBig * 2;
                    manualBigNum = nowBig;
                    BluetoothLeService.getInstance().sendCommand(sendTCCommand(flg), commandPolicyDataCallback);
                }
            }
            // The text is redrawn even when no step was taken; a frame is sent only inside the
            // branches above.
            setManualText();
        } else {
            if (flg) {
                // Caps at +3 and -3: 2.0 may become 3.0, but 2.3 is above 2 and does not move.
                if (autoNum <= 2) {
                    autoNum = NumberStepUtils.add(autoNum, 1);
                    BluetoothLeService.getInstance().sendCommand(sendTCCommand(flg), commandPolicyDataCallback);
                }
            } else {
                if (autoNum >= -2) {
                    autoNum = NumberStepUtils.subtract(autoNum, 1);
                    BluetoothLeService.getInstance().sendCommand(sendTCCommand(flg), commandPolicyDataCallback);
                }
            }
            if (autoNum > 0) {
                numTextView.setText("+" + autoNum + "");
            } else {
                numTextView.setText(autoNum + "");
            }
        }
    }

    /********************************************************************* 样式、显示处理 **********************************************************************/

    // 切换
    private void changeModel() {
        // In auto mode (model false) the hint and offset number are shown, the number in yellow,
        // and the fraction box is hidden.
        if (!model) {
            evHintTextView.setVisibility(View.VISIBLE);
            numTextView.setVisibility(View.VISIBLE);
            numTextView.setTextColor(ContextCompat.getColor(context, R.color.yellow));
            fractionBox.setVisibility(View.GONE);
            manualTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
            autoTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
        } else {
            // evhint 只保持占位状态
            if (displayStyle == 0) {
                // In fraction style the manual value lives in fractionBox. In EV style,
                // numTextView is reused in white and filled by setManualText.
                evHintTextView.setVisibility(View.INVISIBLE);
                numTextView.setVisibility(View.GONE);
                fractionBox.setVisibility(View.VISIBLE);
            } else {
                evHintTextView.setVisibility(View.INVISIBLE);
                numTextView.setVisibility(View.VISIBLE);
                numTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                fractionBox.setVisibility(View.GONE);
            }
            manualTextView.setTextColor(ContextCompat.getColor(context, R.color.orange));
            autoTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    // 待机状态下降低内容透明度并禁用seekbar（索引1的子布局仅在全局待机时变暗）
    private void setStandBy(boolean isStandBy) {
        // Dimming and undimming use the same index rule, so with only the group's own standby the
        // child at index 1 keeps its alpha.
        for (int i = 0; i < contentBox.getChildCount(); i++) {
            View child = contentBox.getChildAt(i);
            if (i != 1 || allStandBy) {
                child.setAlpha(isStandBy ? 0.3f : 1.0f);
            }
        }
        // The slider is disabled outright; the other handlers check the standby flags themselves.
        if (isStandBy) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
        }
    }

    /********************************************************************* 操作 **********************************************************************/
    // 小步切换 - 步进 0.1
    private void smallStepSub() {

        // The auto offset moves in 0.1 steps down to -3.0, and the stop test is exact equality
        // with -3.
        if (!model) {
            if (autoNum == -3) {
                return;
            } else {
                autoNum = NumberStepUtils.subtract(autoNum, 0.1);
                if (autoNum > 0) {
                    numTextView.setText("+" + autoNum + "");
                } else {
                    numTextView.setText(autoNum + "");
                }
            }
        } else {
            // The manual floor is the minimum power with no tenths. Borrowing across a stop: 1/16
            // +0.0 becomes 1/32 +0.9, 0.1 stop below 1/16, while +0.5 simply becomes +0.4.
            if (manualBigNum == minEv && manualSmallNum == 0) return;
            if (manualSmallNum == 0) {
                manualBigNum = manualBigNum * 2;
                manualSmallNum = 0.9;
            } else {
                manualSmallNum = NumberStepUtils.subtract(manualSmallNum, 0.1);
            }
            setManualText();
        }
        // Sends after each change; the early returns above send nothing.
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(false), commandPolicyDataCallback);
    }

    // 小步切换 - 步进 0.1
    private void smallStepAdd() {
        if (!model) {
            if (autoNum == 3) {
                return;
            } else {
                autoNum = NumberStepUtils.add(autoNum, 0.1);
                if (autoNum > 0) {
                    numTextView.setText("+" + autoNum + "");
                } else {
                    numTextView.setText(autoNum + "");
                }
            }
        } else {
            // The manual ceiling is a denominator of 1, whatever the tenths. Carrying across a
            // stop: 1/16 +0.9 becomes 1/8 +0.0.
            if (manualBigNum == 1) return;
            if (manualSmallNum == 0.9) {
                manualBigNum = manualBigNum / 2;
                manualSmallNum = 0;
            } else {
                manualSmallNum = NumberStepUtils.add(manualSmallNum, 0.1);
            }
            setManualText();
        }
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    // 大步切换 - 手动小值 0.0/0.3/0.7 循环，自动值按 1/3 档步进
    private void bigStepSub() {
        if (!model) {
            if (autoNum == -3) {
                return;
            } else {
                // Splits the offset's decimal text, e.g. -1.3 into "-1" and "3". Tenths 0 and 3
                // are matched, and any other digit is handled like 7. For values between -1 and 0
                // the whole part parses as 0 from "-0", so the zero branch uses the sign of
                // autoNum.
                String arr[] = (autoNum + "").split("\\.");
                int zenshu = Integer.parseInt(arr[0]);
                int xiaoshu = Integer.parseInt(arr[1]);

                // Positive steps: +1.0 becomes +0.7, +1.7 becomes +1.3, and +1.3 becomes +1.0.
                if (zenshu > 0) {
                    if (xiaoshu == 0) {
                        numTextView.setText("+" + (zenshu - 1) + ".7");
                    } else {
                        if (xiaoshu == 3) {
                            numTextView.setText("+" + zenshu + ".0");
                        } else {
                            numTextView.setText("+" + zenshu + ".3");
                        }
                    }
                } else if (zenshu < 0) {
                    // Negative steps: -1.0 becomes -1.3, -1.3 becomes -1.7, -1.7 becomes -2.0, and
                    // -2.7 reaches the -3.0 floor.
                    if (xiaoshu == 0) {
                        numTextView.setText("" + zenshu + ".3");
                    } else {
                        if (xiaoshu == 3) {
                            numTextView.setText("" + zenshu + ".7");
                        } else {
                            numTextView.setText("" + (zenshu - 1) + ".0");
                        }
                    }
                } else {
                    // Around zero: 0.0 becomes -0.3, 0.3 becomes 0.0, 0.7 becomes +0.3, -0.3
                    // becomes -0.7, and -0.7 becomes -1.0.
                    if (xiaoshu == 0) {
                        numTextView.setText("-0.3");
                    } else {
                        if (xiaoshu == 3) {
                            if (autoNum < 0) {
                                numTextView.setText("-0.7");
                            } else {
                                numTextView.setText("0.0");
                            }
                        } else {
                            if (autoNum < 0) {
                                numTextView.setText("-1.0");
                            } else {
                                numTextView.setText("+0.3");
                            }
                        }
                    }
                }
                // The new offset is read back from the text just shown; Double.parseDouble accepts
                // the leading plus sign.
                autoNum = Double.parseDouble(numTextView.getText().toString());
            }
        } else {
            // Manual thirds cycle +0.7, +0.3, +0.0, then one stop down at +0.7, e.g. 1/16 +0.0
            // becomes 1/32 +0.7, stopping at the minimum with no tenths. Tenths left over from 0.1
            // steps fall into the last branch.
            if (manualBigNum == minEv && manualSmallNum == 0) return;
            if (manualSmallNum == 0.7) {
                manualSmallNum = 0.3;
            } else if (manualSmallNum == 0.3) {
                manualSmallNum = 0;
            } else {
                manualSmallNum = 0.7;
                manualBigNum = manualBigNum * 2;
            }
            setManualText();
        }
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(false), commandPolicyDataCallback);
    }

    // 大步切换 - 手动小值 0.0/0.3/0.7 循环，自动值按 1/3 档步进
    private void bigStepAdd() {
        if (!model) {
            if (autoNum == 3) {
                return;
            } else {
                String arr[] = (autoNum + "").split("\\.");
                int zenshu = Integer.parseInt(arr[0]);
                int xiaoshu = Integer.parseInt(arr[1]);

                // Positive steps: +1.0 becomes +1.3, then +1.7, then +2.0; +2.7 reaches +3.0, the
                // ceiling checked above.
                if (zenshu > 0) {
                    if (xiaoshu == 0) {
                        numTextView.setText("+" + zenshu + ".3");
                    } else {
                        if (xiaoshu == 3) {
                            numTextView.setText("+" + zenshu + ".7");
                        } else {
                            numTextView.setText("+" + (zenshu + 1) + ".0");
                        }
                    }
                } else if (zenshu < 0) {
                    // Negative steps: -2.0 becomes -1.7, -1.7 becomes -1.3, and -1.3 becomes -1.0.
                    // The zenshu + 1 == 0 case turns -1.0 into -0.7 and needs an explicit minus,
                    // because zenshu + 1 would print as 0.
                    if (xiaoshu == 0) {
                        if (zenshu + 1 == 0) {
                            numTextView.setText("-0.7");
                        } else {
                            numTextView.setText((zenshu + 1) + ".7");
                        }
                    } else {
                        if (xiaoshu == 3) {
                            numTextView.setText("" + zenshu + ".0");
                        } else {
                            numTextView.setText((zenshu) + ".3");
                        }
                    }
                } else {
                    // Around zero: 0.0 becomes +0.3, 0.3 becomes +0.7, 0.7 becomes +1.0, -0.7
                    // becomes -0.3, and -0.3 becomes 0.0.
                    if (xiaoshu == 0) {
                        numTextView.setText("+0.3");
                    } else {
                        if (xiaoshu == 3) {
                            if (autoNum < 0) {
                                numTextView.setText("0.0");
                            } else {
                                numTextView.setText("+0.7");
                            }
                        } else {
                            if (autoNum < 0) {
                                numTextView.setText("-0.3");
                            } else {
                                numTextView.setText("+1.0");
                            }
                        }
                    }
                }
                autoNum = Double.parseDouble(numTextView.getText().toString());
            }
        } else {
            // Manual thirds cycle +0.0, +0.3, +0.7, then one stop up at +0.0, e.g. 1/32 +0.7
            // becomes 1/16 +0.0. At 1/1 nothing moves, even when there are tenths.
            if (manualBigNum == 1) return;
            if (manualSmallNum == 0.7) {
                manualSmallNum = 0;
                manualBigNum = manualBigNum / 2;
            } else if (manualSmallNum == 0.3) {
                manualSmallNum = 0.7;
            } else {
                manualSmallNum = 0.3;
            }
            setManualText();
        }
        BluetoothLeService.getInstance().sendCommand(sendTCCommand(true), commandPolicyDataCallback);
    }

    /********************************************************************* 封装回传消息 **********************************************************************/
    // 回传数据
    private void setResultData() {
        // Writes into the JSON object received from the caller, so keys this screen never touches
        // pass through as they came.
        data.put("lampOn", lampOn);
        data.put("model", model);
        data.put("lamp", lamp);
        data.put("voice", voice);
        data.put("standby", standby);
        data.put("autoNum", autoNum);

        data.put("manualBigNum", manualBigNum);
        // manualSmallNum is stored as text with a plus sign, e.g. "+0.3", and initData reads it
        // back with getDouble.
        data.put("manualSmallNum", "+" + manualSmallNum);
        data.put("minEv", minEv);

        data.put("progress", progress);

        Intent intent = getIntent();
        intent.putExtra("data", (data.toString()));
        intent.putExtra("index", index);
        // Result code 102 carries the updated JSON as a string plus the index received on open, on
        // the launching intent.
        setResult(102, intent);
    }

    // 回传数据
    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, so it is already in place when the
        // activity finishes.
        setResultData();
        super.onBackPressed();
    }


    // 设置min ev显示
    private String setMinEvText() {
        // Returns the text it shows, so updateWeigth can prefix it with "Min". EV style maps 1/512
        // to 10 - 9 = 1.0 and 1/8 to 10 - 3 = 7.0.
        if (displayStyle == 0) {
            minEvTextView.setText("1/" + minEv);
            return "1/" + minEv;
        } else {
            int mimEv = 10 - (int) (Math.log(minEv) / Math.log(2));
            minEvTextView.setText(mimEv + ".0");
            return mimEv + ".0";
        }
    }

    // 设置手动
    private void setManualText() {
        if (displayStyle == 0) {
            manualBigNumTextView.setText(manualBigNum + "");
            manualSmallNumTextView.setText("+" + manualSmallNum);
        } else {
            if (model) {
                // EV style writes numTextView only in manual mode, since in auto mode that view
                // holds the offset. Example: 1/16 +0.3 gives 10 - 4 + 0.3 = 6.3, formatted "6.3".
                double manualEv = (10 - (int) (Math.log(manualBigNum) / Math.log(2))) + manualSmallNum;
                DecimalFormat df = new DecimalFormat("#.0");
                numTextView.setText(df.format(manualEv) + "");
            }
        }

    }

    // 更新 min ev 背景权重 -> 跟随minev范围显示
    private void updateWeigth() {
        // s counts the minimum's stops: 1/64 gives s = 6, so the weights are left 4, right 6,
        // centre 5 and other range 5, while 1/512 gives 1, 9, 2 and 8. The left/right pair and the
        // centre/other pair each sum to 10.
        int s = (int) (Math.log(minEv) / Math.log(2));

        // 使用weight实际对应正常的select ev范围
        LinearLayout.LayoutParams layoutParamsLeft = (LinearLayout.LayoutParams) cursorLeftView.getLayoutParams();
        LinearLayout.LayoutParams layoutParamsRight = (LinearLayout.LayoutParams) cursorRightView.getLayoutParams();
        LinearLayout.LayoutParams layoutParamsCenter = (LinearLayout.LayoutParams) evBarTextView.getLayoutParams();
        LinearLayout.LayoutParams layoutParamsOtherRange = (LinearLayout.LayoutParams) otherRangeTextView.getLayoutParams();
        layoutParamsLeft.weight = 10 - s;
        layoutParamsRight.weight = s;
        layoutParamsCenter.weight = 11 - s;
        layoutParamsOtherRange.weight = s - 1;

        // 配置后刷新ui
        cursorLeftView.setLayoutParams(layoutParamsLeft);
        cursorRightView.setLayoutParams(layoutParamsRight);
        evBarTextView.setLayoutParams(layoutParamsCenter);
        otherRangeTextView.setLayoutParams(layoutParamsOtherRange);

        // 设置min ev的值
        evBarTextView.setText("Min" + setMinEvText());
    }

    // 数据init
    private void initData() {
        // Intent extras: name and index identify the group, and the three booleans are the
        // group-wide flags, defaulting to false.
        name = getIntent().getStringExtra("name");
        index = getIntent().getStringExtra("index");
        allLampOn = getIntent().getBooleanExtra("lampOn", false);
        allSound = getIntent().getBooleanExtra("sound", false);
        allStandBy = getIntent().getBooleanExtra("standby", false);
        // The data extra must be JSON holding every key read below, because the boxed getBoolean,
        // getDouble and getInteger results are unboxed into primitives.
        data = JSON.parseObject(getIntent().getStringExtra("data"));

        // 灯开关
        lampOn = data.getBoolean("lampOn");

        // 待机
        standby = data.getBoolean("standby");

        // 音量开关
        voice = data.getBoolean("voice");


        // 外观灯
        lamp = data.getString("lamp");

        // 自动手动切换
        model = data.getBoolean("model");

        // 自动模式偏移
        autoNum = data.getDouble("autoNum");

        // 手动大值
        manualBigNum = data.getInteger("manualBigNum");

        // 手动小值
        manualSmallNum = data.getDouble("manualSmallNum");

        // min ev
        minEv = data.getInteger("minEv");

        // progress is restored as saved rather than derived from minEv, so the slider returns to
        // its stored position.
        progress = data.getInteger("progress");
        step = FlyDataPrefs.readFloat("STEPSTYLE");
        // An unset step preference reads as 0 and falls back to the 0.3 step.
        if(step==0){
            step = 0.3f;
        }
        // displayStyle 0 shows fractions such as 1/64; any other value shows EV numbers.
        displayStyle = FlyDataPrefs.readInt(context, "DISPLAYSTYLE");
    }

    // 发送闪灯命令
    private void sendFlashCommond() {
        // Builds the flash frame: header F0 A1 07, the group, mode 03 with power FF (the pair
        // sendTCCommand uses for standby), four zero bytes and a checksum. The checksum input
        // lists the ten payload bytes as decimal strings.
        List<String> listData = new ArrayList<>();
        listData.add(String.valueOf(Integer.parseInt("F0", 16)));
        listData.add(String.valueOf(Integer.parseInt("A1", 16)));
        listData.add(String.valueOf(Integer.parseInt("07", 16)));
        // The checksum input uses getGroupNum's decimal text, while the frame byte parses "0" +
        // name as hex. For a letter they agree, e.g. "C" gives "12" and 0x0C = 12.
        listData.add(getGroupNum(name));
        listData.add(String.valueOf(Integer.parseInt("03", 16)));
        listData.add(String.valueOf(Integer.parseInt("FF", 16)));
        listData.add(String.valueOf(Integer.parseInt("00", 16)));
        listData.add(String.valueOf(Integer.parseInt("00", 16)));
        listData.add(String.valueOf(Integer.parseInt("00", 16)));
        listData.add(String.valueOf(Integer.parseInt("00", 16)));
        // changeToHex pads to two digits so the checksum parses back into a single byte.
        String checksum = changeToHex(Checksum.compute(listData));
        byte[] cmd = new byte[]{
                (byte) Integer.parseInt("F0", 16),
                (byte) Integer.parseInt("A1", 16),
                (byte) Integer.parseInt("07", 16),
                (byte) Integer.parseInt("0" + name, 16),
                (byte) Integer.parseInt("03", 16),
                (byte) Integer.parseInt("FF", 16),
                (byte) Integer.parseInt("00", 16),
                (byte) Integer.parseInt("00", 16),
                (byte) Integer.parseInt("00", 16),
                (byte) Integer.parseInt("00", 16),
                (byte) Integer.parseInt(checksum, 16),
        };
        Log.i("FlashCmd", "F0 A1 07 0" + name + " 03 FF 00 00 00 00 " + checksum);
        // Sent through the same callback as the settings frames.
        BluetoothLeService.getInstance().sendCommand(cmd, commandPolicyDataCallback);
    }

    // 命令发送回调（不做处理）
    private BleCallback commandPolicyDataCallback = new BleCallback() {
        // The field initializer runs at construction, before onCreate, so the callback is already
        // set when the first frame goes out.
        @Override
        public void succeed() {

        }

        @Override
        public void defeated() {
        }

        @Override
        public void sendSucceed(final byte[] bytes) {

        }
    };

    // 确认闪光
    private void showDialog() {
        // Cancel only closes the dialog; confirm saves, flashes and leaves.
        final PromptDialog dialog = new PromptDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.sevenSectionWord15));
        dialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                // 屏蔽
                data.put("lampOn", lampOn);
                data.put("model", model);
                data.put("lamp", lamp);
                data.put("voice", voice);
                data.put("standby", standby);
                data.put("autoNum", autoNum);

                data.put("manualBigNum", manualBigNum);
                data.put("manualSmallNum", "+" + manualSmallNum);
                data.put("minEv", minEv);

                data.put("progress", progress);
                // Same keys as setResultData, plus hidden = true for the caller.
                data.put("hidden", true);
                // The flash command goes out before the result is set and the screen finishes.
                sendFlashCommond();
                Intent intent = getIntent();
                intent.putExtra("data", (data.toString()));
                intent.putExtra("index", index);
                setResult(102, intent);
                finish();
            }
        });

        dialog.show();
    }

    // hex 工具
    private String changeToHex(final int n) {
        // Lower-case hex padded to two digits: 5 gives "05" and 100 gives "64". Values above 255
        // give three or more digits, and negatives give eight, e.g. -3 gives "fffffffd", which
        // Integer.parseInt(..., 16) rejects.
        String hex = Integer.toHexString(n);
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }

    // 传值准备
    public byte[] sendTCCommand(final boolean state) {
        // 组别
        String group = changeToHex(Integer.parseInt(getGroupNum()));

        // 模式
        String mode = "01";

        // 外观灯类型
        String lampType;

        // Group byte: "A" becomes "10", then 10, then "0a", and a numeric name "3" becomes "03".
        // lampType is 00 when the lamp is off, 01 for PROP and 02 for either percentage.
        if (!lampOn) {
            lampType = "00";
        } else {
            if ("PROP".equals(lamp)) {
                lampType = "01";
            } else {
                lampType = "02";
            }
        }

        // 蜂鸣器
        String sounds;
        if (voice) {
            sounds = "01";
        } else {
            sounds = "00";
        }

        // 一档外观灯
        String firstLamp;
        // firstLamp carries the fixed level: PROP is 00, 25% is "19" and 100% is "64".
        if ("PROP".equals(lamp)) {
            firstLamp = "00";
        } else if ("25%".equals(lamp)) {
            firstLamp = changeToHex(25);
        } else if ("100%".equals(lamp)) {
            firstLamp = changeToHex(100);
        } else {
            firstLamp = "";
        }

        // 手动功率
        double floatPower = (int) (Math.log(manualBigNum) / Math.log(2)) * 10 - (int) (manualSmallNum * 10);

        // Manual power in tenths of a stop below full: 1/16 +0.3 gives 4 x 10 - 3 = 37, or "25";
        // 1/512 +0.0 gives 90, or "5a"; 1/1 +0.0 gives "00".
        String manualPower = changeToHex((int) floatPower);

        // 自动偏移值
        String offset = "00";

        // Mode 01 is manual, 00 is auto and 03 is standby. Standby takes precedence over the mode,
        // sets power to FF and leaves the offset at 00.
        if (standby || allStandBy) {
            mode = "03";
            manualPower = "FF";
        } else if (!model) {
            mode = "00";
        }

        // The offset is in tenths, with negatives stored as 128 plus the magnitude: +1.3 gives 13,
        // or "0d"; -0.7 gives 128 + 7 = 135, or "87"; -3.0 gives 158, or "9e".
        if (!model && !standby && !allStandBy) {
            // 负值以 128 为符号位
            if(autoNum>=0){
                offset = changeToHex((int)(autoNum*10));
            }else{
                offset = changeToHex((int)(128-autoNum*10));
            }
            // 自动模式下手动功率字段固定为 0x32
            manualPower = "32";
        }

        // The checksum input must list the same ten payload values, in the same order, as the byte
        // array below, written as decimal strings.
        List<String> listData = new ArrayList<>();
        listData.add(String.valueOf(Integer.parseInt("f0", 16)));
        listData.add(String.valueOf(Integer.parseInt("a1", 16)));
        listData.add(String.valueOf(Integer.parseInt("07", 16)));
        // getGroupNum() is passed as decimal text, e.g. "10", the same value the group byte holds
        // as 0x0a.
        listData.add(getGroupNum());
        listData.add(String.valueOf(Integer.parseInt(mode, 16)));
        listData.add(String.valueOf(Integer.parseInt(manualPower, 16)));
        listData.add(String.valueOf(Integer.parseInt(firstLamp, 16)));
        listData.add(String.valueOf(Integer.parseInt(sounds, 16)));
        listData.add(String.valueOf(Integer.parseInt(lampType, 16)));
        listData.add(String.valueOf(Integer.parseInt(offset, 16)));
        String checksum = changeToHex(Checksum.compute(listData));
        byte[] cmd = new byte[]{
                (byte) Integer.parseInt("f0", 16),
                (byte) Integer.parseInt("a1", 16),
                (byte) Integer.parseInt("07", 16),
                (byte) Integer.parseInt(group, 16),  // 组别
                (byte) Integer.parseInt(mode, 16), // 模式
                (byte) Integer.parseInt(manualPower, 16),
                (byte) Integer.parseInt(firstLamp, 16),
                (byte) Integer.parseInt(sounds, 16),  // 组声音
                (byte) Integer.parseInt(lampType, 16),
                (byte) Integer.parseInt(offset, 16),
                (byte) Integer.parseInt(checksum, 16),
        };
        Log.i("FlashCmd", "" + "f0 a1 07 " +
                "组别:" + group +
                " 模式:" + mode +
                " 手动功率:" + manualPower +
                " 造型灯:" + firstLamp +
                " 组声音:" + sounds +
                " 造型灯模式" + lampType +
                " 自动功率:" + offset +
                " " +
                checksum);
        // Each call builds a new array, which callers pass straight to sendCommand.
        return cmd;
    }

    private String getGroupNum() {
        // matches() requires the whole name to be letters. "A" to "F" map to 10 to 15, other
        // letter-only names (lowercase or empty included) give "", and a name with any non-letter,
        // such as "3", is returned as it is. An empty result makes Integer.parseInt in
        // sendTCCommand throw.
        if (name.matches("^[a-zA-Z]*")) {
            if ("A".equals(name)) {
                return "10";
            } else if ("B".equals(name)) {
                return "11";
            } else if ("C".equals(name)) {
                return "12";
            } else if ("D".equals(name)) {
                return "13";
            } else if ("E".equals(name)) {
                return "14";
            } else if ("F".equals(name)) {
                return "15";
            }
        } else {
            return name;
        }
        return "";
    }

    /**
     * Same mapping as getGroupNum() for a given name; sendFlashCommond uses it for the flash
     * frame's checksum input.
     */
    private String getGroupNum(final String groupName) {
        String groupNum = groupName;
        if (groupNum.matches("^[a-zA-Z]*")) {
            if ("A".equals(groupNum)) {
                groupNum = "10";
            } else if ("B".equals(groupNum)) {
                groupNum = "11";
            } else if ("C".equals(groupNum)) {
                groupNum = "12";
            } else if ("D".equals(groupNum)) {
                groupNum = "13";
            } else if ("E".equals(groupNum)) {
                groupNum = "14";
            } else if ("F".equals(groupNum)) {
                groupNum = "15";
            } else {
                groupNum = "";
            }
        } else {
            groupNum = groupName;
        }
        return groupNum;
    }
}
