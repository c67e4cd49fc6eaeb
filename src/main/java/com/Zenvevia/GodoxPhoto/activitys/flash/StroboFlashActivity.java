/*
 * Edits strobo settings: a power level shown as 1/bigNum plus a fraction, a flash count, a
 * frequency, and an on/off switch per group. Settings load from the "STROBO" preference in
 * onCreate, and every change writes all four back and broadcasts "change_strobo"; a group switch
 * sends its own "change_strobo" broadcast with index, name and state. The groups list arrives as a
 * JSON string extra and goes back, with any switch changes, as "data" under result code 103 on
 * back or the header's left button. Power moves by the add and sub buttons in fraction steps or by
 * horizontal swipes that halve or double bigNum.
 */
package com.Zenvevia.GodoxPhoto.activitys.flash;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.prefs.FlyDataPrefs;
import app.common.util.number.NumberStepUtils;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.widgets.CommonHead;
import com.Zenvevia.GodoxPhoto.widgets.RecyclerScrollview;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_strobo_flash)
public class StroboFlashActivity extends BaseActivity {
    @ViewInject(R.id.titlebar)
    private CommonHead commonHead;
    @ViewInject(R.id.fraction)
    private LinearLayout fractionBox;
    @ViewInject(R.id.denominator)
    private TextView bigNumTextView;
    @ViewInject(R.id.extra)
    private TextView smallNumTextView;
    @ViewInject(R.id.countBox)
    private LinearLayout countBoxView;
    private SeekBar countSeekBar;
    @ViewInject(R.id.count)
    private TextView countTextView;
    @ViewInject(R.id.hzBox)
    private LinearLayout hzBoxView;
    private SeekBar hzSeekBar;
    @ViewInject(R.id.hz)
    private TextView hzTextView;
    @ViewInject(R.id.maxEvText)
    private TextView maxEvTextView;
    @ViewInject(R.id.minEvText)
    private TextView minEvTextView;
    @ViewInject(R.id.num)
    private TextView numTextView;
    @ViewInject(R.id.scrollView)
    private RecyclerScrollview scrollView;

    private JSONObject data;
    /**
     * Denominator of the power fraction; the buttons and swipes only halve or double it, keeping
     * it between 4 and 512.
     */
    private int bigNum = 64;
    /**
     * Extra fraction added to the power: 0, 0.3 or 0.7 in the 0.3 step mode, 0 to 0.9 in tenths
     * otherwise. It is compared with == against literals, so it must only hold values exactly
     * equal to them.
     */
    private double smallNum = 0;
    private JSONArray groups;
    private int count = 4;
    private int hz = 4;
    private float startX = 0f, endX = 0f;
    private int displayStyle = 0;
    /**
     * 0.3 selects the three-step mode; any other value steps in tenths.
     */
    private float step = 0.3f;

    @ViewInject(R.id.gridview)
    private GridView gridView;

    /**
     * Raises power by one fine step; past the top fraction smallNum wraps to 0 and bigNum halves.
     * Example in 0.3 mode: 64+0, then 64+0.3, 64+0.7, then 32+0; in tenths 64+0.9 goes to 32+0. It
     * stops at 4+0.
     */
    @Event(R.id.add)
    private void onClickAdd(View v) {
        if (bigNum == 4 && smallNum == 0) return;

        if (step == 0.3f) {
            if (smallNum == 0.7) {
                smallNum = 0;
                bigNum = bigNum / 2;
            } else {
                if (smallNum == 0.3) {
                    smallNum = 0.7;
                } else {
                    smallNum = 0.3;
                }
            }
        } else {
            if (smallNum == 0.9) {
                smallNum = 0;
                bigNum = bigNum / 2;
            } else {
                smallNum = NumberStepUtils.add(smallNum, 0.1);
            }
        }

        setManualText();
        saveData();
    }

    /**
     * Mirror of onClickAdd: below 0 smallNum wraps to the top fraction and bigNum doubles. Example
     * in 0.3 mode: 64+0, then 128+0.7, 128+0.3, 128+0; in tenths 64+0 goes to 128+0.9. It stops at
     * 512+0.
     */
    @Event(R.id.sub)
    private void onClickSub(View v) {
        if (bigNum == 512 && smallNum == 0) return;

        if (step == 0.3f) {
            if (smallNum == 0.7) {
                smallNum = 0.3;
            } else {
                if (smallNum == 0.3) {
                    smallNum = 0;
                } else {
                    smallNum = 0.7;
                    bigNum = bigNum * 2;
                }
            }
        } else {
            if (smallNum == 0) {
                smallNum = 0.9;
                bigNum = bigNum * 2;
            } else {
                smallNum = NumberStepUtils.subtract(smallNum, 0.1);
            }
        }

        setManualText();
        saveData();
    }

    /**
     * The count and frequency boxes share one layout, so the seekbar and buttons are looked up
     * inside each box. The buttons keep both values within 1 to 199. Dragging saves once on
     * release, while each button tap saves at once.
     */
    private void initCountAndHzView() {
        countSeekBar = (SeekBar) countBoxView.findViewById(R.id.seekbar);
        hzSeekBar = (SeekBar) hzBoxView.findViewById(R.id.seekbar);

        countTextView.setText("" + count);
        countSeekBar.setProgress(count);
        hzSeekBar.setProgress(hz);
        hzTextView.setText("" + hz);

        countSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is mapped to 1 so the count is never zero.
                count = progress == 0 ? 1 : progress;
                updateCount();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveData();
            }
        });

        hzSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping for the frequency.
                hz = progress == 0 ? 1 : progress;
                updateHz();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveData();
            }
        });

        countBoxView.findViewById(R.id.add_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (count == 199) return;
                count++;
                updateCount();
                saveData();
            }
        });

        countBoxView.findViewById(R.id.sub_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (count == 1) return;
                count--;
                updateCount();
                saveData();
            }
        });

        hzBoxView.findViewById(R.id.add_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hz == 199) return;
                hz++;
                updateHz();
                saveData();
            }
        });

        hzBoxView.findViewById(R.id.sub_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hz == 1) return;
                hz--;
                updateHz();
                saveData();
            }
        });
    }

    /**
     * Missing or empty "STROBO" data keeps the field defaults (64, 0, 4, 4) and starts an empty
     * object for saveData; otherwise all four keys are read from it. A stored step of 0 means none
     * was saved, so 0.3 is used. A non-zero display style switches the range labels to the numeric
     * form.
     */
    private void initData() {
        data = FlyDataPrefs.readJson("STROBO");

        if (data == null || data.size() == 0) {
            data = new JSONObject();
        } else {
            bigNum = data.getInteger("bigNum");
            smallNum = data.getDouble("smallNum");
            count = data.getInteger("count");
            hz = data.getInteger("hz");
        }

        // The extra must be a JSON array string, as FlashFirstFragment sends it.
        groups = JSON.parseArray(getIntent().getStringExtra("groups"));

        step = FlyDataPrefs.readFloat("STEPSTYLE");

        if (step == 0) {
            step = 0.3f;
        }

        displayStyle = FlyDataPrefs.readInt(context, "DISPLAYSTYLE");

        if (displayStyle != 0) {
            minEvTextView.setText("Min1.0");
            maxEvTextView.setText("Min8.0");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData runs first because initView reads the loaded values and groups.
        initData();
        initView();
        initSlide();
    }

    private void initGridView() {
        GridAdapter adapter = new GridAdapter();
        gridView.setAdapter(adapter);
    }

    private void initHead() {
        commonHead.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same result as onBackPressed, so leaving either way returns the edited groups.
                Intent intent = getIntent();
                intent.putExtra("data", groups.toString());
                setResult(103, intent);
                finish();
            }
        });
    }

    private void initSlide() {
        // Swipes on the fraction box change power: moving right by more than 10 px calls
        // slideSet(true), left by more than 10 px slideSet(false), and shorter moves do nothing.
        // Example: down at 100 and up at 130 gives 30, so power rises. Outer scrolling is switched
        // off on down and back on at up so the scroll view does not take the swipe, and returning
        // true keeps the whole gesture here.
        fractionBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        // A tap without a move ends where it started.
                        endX = startX;
                        scrollView.canScroll = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        endX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (endX - startX > 0 && Math.abs(endX - startX) > 10) {
                            slideSet(true);
                        } else if (startX - endX > 0 && Math.abs(endX - startX) > 10) {
                            slideSet(false);
                        }
                        scrollView.canScroll = true;
                }
                return true;
            }
        });
    }

    private void initView() {
        initHead();
        initGridView();
        initCountAndHzView();
        if (displayStyle != 0) {
            numTextView.setVisibility(View.VISIBLE);
            fractionBox.setVisibility(View.GONE);
        }
        setManualText();
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        intent.putExtra("data", groups.toString());
        setResult(103, intent);
        super.onBackPressed();
    }

    /**
     * Writes all four values and broadcasts "change_strobo" with no extras, unlike the group
     * switch broadcast that carries index, name and state under the same action.
     */
    private void saveData() {
        data.put("bigNum", bigNum);
        data.put("smallNum", smallNum);
        data.put("count", count);
        data.put("hz", hz);

        FlyDataPrefs.writeJson("STROBO", data);
        sendBroadcast(new Intent("change_strobo"));
    }

    /**
     * The fraction style shows bigNum and "+smallNum"; otherwise it shows 10 - log2(bigNum) +
     * smallNum. Example: 64 and 0.3 give 10 - 6 + 0.3 = 4.3; 512 gives 1 and 4 gives 8, the ends
     * of the Min1.0 and Min8.0 labels.
     */
    private void setManualText() {
        if (displayStyle == 0) {
            bigNumTextView.setText("" + bigNum);
            smallNumTextView.setText("+" + smallNum);
        } else {
            double val = 10 - (int) (Math.log(bigNum) / Math.log(2)) + smallNum;
            numTextView.setText("" + val);
        }
    }

    /**
     * Halves (true) or doubles (false) bigNum and leaves smallNum as it is. Halving is refused
     * once bigNum is 8 or less, except from exactly 8+0, so 4+0 is the top; doubling stops once
     * bigNum exceeds 256, so 512 is the bottom. Example: 16+0.3 halves to 8+0.3, after which right
     * swipes do nothing.
     */
    private void slideSet(boolean addOrSub) {
        if (addOrSub) {
            if (bigNum <= 8) {
                if (bigNum == 8 && smallNum == 0) {
                } else {
                    return;
                }
            }

            bigNum = bigNum / 2;
        } else {
            if (bigNum > 256) {
                return;
            }

            bigNum = bigNum * 2;
        }

        setManualText();
        saveData();
    }

    private void updateCount() {
        countTextView.setText("" + count);
        countSeekBar.setProgress(count);
    }

    private void updateHz() {
        hzTextView.setText("" + hz);
        hzSeekBar.setProgress(hz);
    }

    /**
     * One cell per passed group; each switch keeps its list position as a tag so the click handler
     * finds the right group even in a recycled cell.
     */
    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.item_strobo_grid, null);
            }

            TextView groupName = (TextView) convertView.findViewById(R.id.name);
            ImageView stroboImageView = (ImageView) convertView.findViewById(R.id.switch_img);

            JSONObject group = groups.getJSONObject(position);

            groupName.setText(group.getString("name"));
            stroboImageView.setTag(position);
            // The background is set on every bind so a reused cell does not keep another group's
            // state.
            stroboImageView.setBackgroundResource(group.getBoolean("strobo_switch") ? R.mipmap.switch_on : R.mipmap.switch_off);

            stroboImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView) v;

                    int index = (int) v.getTag();

                    JSONObject group = groups.getJSONObject(index);

                    // The icon is picked from the old value before the flip. The flag is then
                    // stored as the string "true" or "false", which getBoolean reads back as a
                    // boolean, here and in the broadcast below.
                    iv.setBackgroundResource(group.getBoolean("strobo_switch") ? R.mipmap.switch_off : R.mipmap.switch_on);
                    group.put("strobo_switch", group.getBoolean("strobo_switch") ? "false" : "true");

                    String name = group.getString("name");

                    Intent intent = new Intent("change_strobo");

                    // The group's own "index" field (its key on the flash screen), not the position
                    // in this list, which differs when hidden groups were skipped.
                    intent.putExtra("index", group.getIntValue("index"));
                    intent.putExtra("name", name);
                    intent.putExtra("strobo_switch", group.getBoolean("strobo_switch"));

                    sendBroadcast(intent);
                }
            });

            return convertView;
        }
    }
}
