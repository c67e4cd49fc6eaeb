package com.Zenvevia.GodoxPhoto.activitys.led;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.MainActivity;
import com.Zenvevia.GodoxPhoto.activitys.common.ChannelActivity;
import com.Zenvevia.GodoxPhoto.activitys.common.GroupListActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.prefs.FlyDataPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The LED screen and its group screen put the right frames on the wire. */
@RunWith(RobolectricTestRunner.class)
public class LEDActivityTest {
    private FlashStandIn light;

    /** The LED screen on a connected light, opened from the hub; it sends its TC frame on open. */
    private LEDActivity open() {
        light = FlashStandIn.connect();
        // With sync off, only the TC frame goes out on open; the first test turns sync on and gets
        // a frame per group after the TC frame.
        BleServiceConnector.syncEnabled = false;
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(hub.findViewById(R.id.main_led));
        // Reuses the intent the hub's LED button started, so the screen gets the same extras as
        // when opened from the hub.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        LEDActivity led = Robolectric.buildActivity(LEDActivity.class, intent).setup().get();
        // Checking and clearing the opening frame here leaves each test's later sent() with only
        // the frames its own steps caused.
        assertEquals("[f0 d0 06 00 01 00 00 00 00 c7]", sent().toString());
        return led;
    }

    /**
     * Renders each frame as lowercase two-digit hex bytes joined by single spaces; the & 0xff
     * turns a byte such as -1 into 255, so it prints as ff.
     */
    public static List<String> hex(List<byte[]> frames) {
        List<String> out = new ArrayList<>();
        for (byte[] frame : frames) {
            StringBuilder s = new StringBuilder();
            for (byte b : frame) {
                // The space goes in only once the builder holds a byte, so no frame starts with
                // one.
                s.append(s.length() == 0 ? "" : " ").append(String.format("%02x", b & 0xff));
            }
            out.add(s.toString());
        }
        return out;
    }

    private List<String> sent() {
        List<String> frames = hex(light.writtenFrames());
        // Clearing after the read is what keeps frames from one step out of the next step's list.
        light.clearFrames();
        return frames;
    }

    /**
     * A user's tap: xUtils drops an @Event click that comes within 300 ms (real time) of the one
     * before, and the frame goes out 100 ms after the tap.
     */
    public static void click(View view) {
        try {
            // The sleep is real because the filter goes by wall-clock time, not the paused looper
            // clock; 310 ms leaves a 10 ms margin over the window.
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Idling first runs anything still pending from an earlier step; the 500 ms idle after the
        // click covers the 100 ms send delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(LEDActivity led, int id) {
        return ((TextView) led.findViewById(id)).getText().toString();
    }

    private static View row(LEDActivity led, int index) {
        return ((ViewGroup) led.findViewById(R.id.groupBox)).getChildAt(index);
    }

    private static void touch(View view, long down, long at, int action, float x) {
        // Only x varies between calls; y stays at 5 and meta state at 0. All events of one gesture
        // pass the same down time.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // A down is dispatched with no idling; a move or an up is followed by 500 ms of idling, so
        // any frame it schedules goes out before the next event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(action == MotionEvent.ACTION_DOWN ? 0 : 500));
    }

    /** Opens the group list from the LED screen, taps the group given and comes back. */
    private static void toggleInGroupList(LEDActivity led, int index) {
        click(led.findViewById(R.id.groupBox));
        // The list is started for a result; its intent is handed back through receiveResult below,
        // so the LED screen handles the answer as it would from a real return.
        Intent choose = shadowOf(led).getNextStartedActivityForResult().intent;
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class, choose).setup().get();
        GridView grid = list.findViewById(R.id.gridview);
        // Position and id are both the index, so the tap lands on the group at that place in the
        // grid.
        grid.performItemClick(grid.getChildAt(index), index, index);
        // Backing out is what sets the list's result code and intent, which the next line reads.
        list.onBackPressed();
        shadowOf(led).receiveResult(choose, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void openSendsTcAndAfterAnImportEveryGroupWithHiddenOnesAtFf() {
        // Stored state: channel 3, unlocked, and six groups that are the same except group 1,
        // which is hidden.
        JSONObject state = JSONObject.parseObject("{\"locked\":false,\"channel\":3,\"standby\":false,\"groups\":{}}");
        for (int i = 0; i < 6; i++) {
            state.getJSONObject("groups").put("" + i, JSONObject.parseObject(
                    "{\"cctType\":3,\"cctNum\":4200,\"percent\":50,\"standby\":false,\"hidden\":" + (i == 1) + "}"));
        }
        FlyDataPrefs.writeJson("LED", state);
        light = FlashStandIn.connect();
        // Sync on, so the imported groups are sent after the TC frame.
        BleServiceConnector.syncEnabled = true;
        LEDActivity led = Robolectric.buildActivity(LEDActivity.class).setup().get();
        // The groups go out 1 s after the TC frame is acked, behind a progress dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        List<String> frames = sent();
        // This TC frame differs from the one open() sees only in its fourth byte and checksum: 02
        // and c9 against 00 and c7.
        assertEquals("f0 d0 06 02 01 00 00 00 00 c9", frames.get(0));
        assertEquals("f0 d1 05 01 32 2a 02 02 27", frames.get(1));
        // B is hidden: its brightness goes out as ff, and the checksum sums that ff.
        assertEquals("f0 d1 05 02 ff 2a 02 02 f5", frames.get(2));
        // One TC frame plus one frame for each of the six groups, the hidden one included.
        assertEquals(7, frames.size());
        // Group 1's row is hidden on screen even though its frame was sent.
        assertEquals(View.GONE, row(led, 1).getVisibility());
        assertEquals("3", text(led, R.id.channel_text));

        // Shown again from the group list, B shows what the list sets it to: 4200K at 50.
        toggleInGroupList(led, 1);
        assertEquals(View.VISIBLE, row(led, 1).getVisibility());
        assertEquals("4200K", ((TextView) row(led, 1).findViewById(R.id.cct_num)).getText().toString());
        assertEquals("50", ((TextView) row(led, 1).findViewById(R.id.percent)).getText().toString());
    }

    @Test
    public void brightnessStepsAndSwipesSendTheirStepCodes() {
        LEDActivity led = open();
        click(led.findViewById(R.id.btn_add));
        click(led.findViewById(R.id.btn_add));
        View config = led.findViewById(R.id.config);
        long t = SystemClock.uptimeMillis();
        // A swipe: down at x 10, moved to x 200 within 50 ms, then up at 200.
        touch(config, t, t, MotionEvent.ACTION_DOWN, 10);
        touch(config, t, t + 50, MotionEvent.ACTION_MOVE, 200);
        touch(config, t, t + 60, MotionEvent.ACTION_UP, 200);
        click(led.findViewById(R.id.btn_sub));
        // The reverse swipe, from x 200 back to x 10.
        touch(config, t, t + 100, MotionEvent.ACTION_DOWN, 200);
        touch(config, t, t + 150, MotionEvent.ACTION_MOVE, 10);
        touch(config, t, t + 160, MotionEvent.ACTION_UP, 10);
        touch(config, t + 200, t + 200, MotionEvent.ACTION_DOWN, 200); // a tap is no swipe
        touch(config, t + 200, t + 210, MotionEvent.ACTION_UP, 200);
        // Two adds, a swipe right, a sub and a swipe left give five frames; the final tap adds
        // none.
        assertEquals("[f0 d0 06 00 01 01 00 01 00 c9, f0 d0 06 00 01 01 00 02 00 ca, f0 d0 06 00 01 0a 00 01 00 d2,"
                + " f0 d0 06 00 01 81 00 01 00 49, f0 d0 06 00 01 8a 00 01 00 52]", sent().toString());
        // The header number and group 5's row end on the same value.
        assertEquals("51", text(led, R.id.num));
        assertEquals("51", ((TextView) row(led, 5).findViewById(R.id.percent)).getText().toString());
    }

    @Test
    public void colourTemperatureStepsByHundred() {
        LEDActivity led = open();
        click(led.findViewById(R.id.cctAdd));
        // 4300 after one step up, and 4100K after two steps down, mean each step moves the colour
        // temperature by 100.
        assertEquals("4300", text(led, R.id.cct));
        click(led.findViewById(R.id.cctSub));
        click(led.findViewById(R.id.cctSub));
        assertEquals("[f0 d0 06 00 01 00 0a 00 01 d2, f0 d0 06 00 01 00 8a 00 01 52, f0 d0 06 00 01 00 8a 00 02 53]",
                sent().toString());
        assertEquals("4100K", ((TextView) row(led, 0).findViewById(R.id.cct_num)).getText().toString());
    }

    @Test
    public void groupAndGlobalStandbySendTheirFrames() {
        LEDActivity led = open();
        // A long press on row 0 sends that group's frame alone, with ff in the same place as the
        // hidden group's brightness in the first test.
        row(led, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[f0 d1 05 01 ff 2a 00 02 f2]", sent().toString());
        assertEquals(View.VISIBLE, ((ViewGroup) row(led, 0)).getChildAt(1).getVisibility());

        View config = led.findViewById(R.id.config);
        long t = SystemClock.uptimeMillis();
        touch(config, t, t, MotionEvent.ACTION_DOWN, 10);
        // The press moves 2 px over 600 ms. It and the add after it send only one frame between
        // them, the d0 frame asserted below. Row 3 then shows its child 1, as row 0 did.
        touch(config, t, t + 600, MotionEvent.ACTION_MOVE, 12);
        touch(config, t, t + 610, MotionEvent.ACTION_UP, 12);
        click(led.findViewById(R.id.btn_add));
        assertEquals("[f0 d0 06 00 00 00 00 00 00 c6]", sent().toString());
        assertEquals(View.VISIBLE, ((ViewGroup) row(led, 3)).getChildAt(1).getVisibility());
    }

    @Test
    public void lockSendsTcAndBlocksSteps() {
        LEDActivity led = open();
        click(led.findViewById(R.id.lock));
        // While locked, the add, the colour step and the row tap send nothing and open no editor,
        // so the lock's TC frame is the only one sent.
        click(led.findViewById(R.id.btn_add));
        click(led.findViewById(R.id.cctAdd));
        click(row(led, 0));
        assertEquals("[f0 d0 06 00 01 00 00 00 00 c7]", sent().toString());
        assertNull(shadowOf(led).getNextStartedActivity());
        click(led.findViewById(R.id.lock));
        click(led.findViewById(R.id.btn_add));
        // After unlocking, the unlock's TC frame and the add's step frame make two.
        assertEquals(2, sent().size());
    }

    @Test
    public void groupEditSendsItsFramesAndComesBack() {
        LEDActivity led = open();
        // Tapping row 2 opens its editor for a result; the same intent carries the answer back
        // further down.
        click(row(led, 2));
        Intent edit = shadowOf(led).getNextStartedActivityForResult().intent;
        LEDGroupActivity group = Robolectric.buildActivity(LEDGroupActivity.class, edit).setup().get();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x, 10 ms apart, count as a tap and send no frame.
        touch(group.findViewById(R.id.num), t, t, MotionEvent.ACTION_DOWN, 100); // a tap is no swipe
        touch(group.findViewById(R.id.num), t, t + 10, MotionEvent.ACTION_UP, 100);
        click(group.findViewById(R.id.cct_high));
        click(group.findViewById(R.id.add));
        click(group.findViewById(R.id.cct_low));
        click(group.findViewById(R.id.cct_mid));
        click(group.findViewById(R.id.cct_add));
        click(group.findViewById(R.id.sub));
        // Opening sends the group twice: once as it shows the colour mode, once more at the end of onCreate.
        assertEquals("[f0 d1 05 03 32 2a 00 02 27, f0 d1 05 03 32 2a 00 02 27, f0 d1 05 03 32 38 00 01 34, f0 d1 05 03 33 38 00 01 35,"
                + " f0 d1 05 03 33 21 00 00 1d, f0 d1 05 03 33 21 00 02 1f, f0 d1 05 03 33 22 00 02 20,"
                + " f0 d1 05 03 32 22 00 02 1f]", sent().toString());
        // Backing out sets the editor's result, which is then delivered to the LED screen as a
        // real return would be.
        group.onBackPressed();
        shadowOf(led).receiveResult(edit, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
        assertEquals("3400K", ((TextView) row(led, 2).findViewById(R.id.cct_num)).getText().toString());
        // Brightness ends at 50 because the editor's add and sub cancel out.
        assertEquals("50", ((TextView) row(led, 2).findViewById(R.id.percent)).getText().toString());
    }

    @Test
    public void shownGroupsAndChannelComeBackFromTheirScreens() {
        LEDActivity led = open();
        // Toggling group 1 in the list hides its row and sends one shorter frame, with ff in the
        // same place as a hidden group's brightness.
        toggleInGroupList(led, 1);
        assertEquals(View.GONE, row(led, 1).getVisibility());
        assertEquals("[f0 d1 03 02 ff 2a ef]", sent().toString());

        click(led.findViewById(R.id.channel));
        Intent channel = shadowOf(led).getNextStartedActivityForResult().intent;
        ChannelActivity channels = Robolectric.buildActivity(ChannelActivity.class, channel).setup().get();
        GridView cells = channels.findViewById(R.id.gridview);
        // The picker offers 16 channels.
        assertEquals(16, cells.getAdapter().getCount());
        // Grid position 4 goes out as 04 in the TC frame's fourth byte and is shown as 5.
        cells.performItemClick(cells.getChildAt(4), 4, 4);
        shadowOf(led).receiveResult(channel, shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());
        assertEquals("[f0 d0 06 04 01 00 00 00 00 cb]", sent().toString());
        assertEquals("5", text(led, R.id.channel_text));
    }
}
