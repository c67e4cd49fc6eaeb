/*
 * Runs the flash screen, opened from its hub tile, under Robolectric and checks as hex strings the
 * exact frames it writes to FlashStandIn. Each test calls open(), drains earlier frames with
 * sent(), acts through taps, swipes, long presses or child screens, and then compares what sent()
 * returns. Child screens are built from the intent the flash screen started, and their results are
 * fed back with returnFrom. The order is therefore child, act, finish, returnFrom. The flash,
 * controller and screen fields are reset for each test and shared by all the helpers.
 */
package com.Zenvevia.GodoxPhoto.activitys.flash;

import android.app.Activity;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.prefs.FlyDataPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The flash screen, opened from the hub, against the stand-in flash; frames as hex. */
@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {
    /**
     * These whole frames are compared as produced. TC_OPEN is what opening sends first, and
     * B_MANUAL and B_OFF are the frames for group index 1 in its starting state and when switched
     * off.
     */
    private static final String TC_OPEN = "f0 a0 0a 00 00 00 00 00 04 04 3c 00 00 de";
    private static final String B_MANUAL = "f0 a1 07 0b 01 32 00 00 00 00 d6";
    private static final String B_OFF = "f0 a1 07 0b 03 ff 00 00 00 00 a5";

    private FlashStandIn flash;
    private ActivityController<FlashActivity> controller;
    private FlashActivity screen;

    @Before
    public void connect() {
        flash = FlashStandIn.connect();
        // Cleared before each test. Only the first test sets it true, and there the screen is
        // expected to clear it again.
        BleServiceConnector.testEnabled = false;
    }

    private FlashActivity open() {
        // The hub is built first so that the flash screen gets the hub's own intent, whose
        // activity_name is main_activity.
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(hub.findViewById(R.id.main_flash));
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals("main_activity", intent.getStringExtra("activity_name"));
        controller = Robolectric.buildActivity(FlashActivity.class, intent).setup();
        screen = controller.get();
        // Draining the looper runs work posted during setup, so frames sent on opening are already
        // recorded when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The frames written since the last call, as hex. */
    private List<String> sent() {
        // Each byte is masked to 0..255 and written as a space plus two hex digits, and
        // substring(1) drops the leading space. The frames are then cleared, so the next call sees
        // only newer frames and a call whose result is ignored just discards them.
        List<String> out = new ArrayList<>();
        for (byte[] frame : flash.writtenFrames()) {
            StringBuilder s = new StringBuilder();
            for (byte b : frame) {
                s.append(String.format(" %02x", b & 0xff));
            }
            out.add(s.substring(1));
        }
        flash.clearFrames();
        return out;
    }

    /** Lets the 1 s delay before a group push pass. */
    private void later() {
        // 1.5 s of looper time clears the 1 s delay with margin. Only looper time passes here,
        // unlike the real sleep in tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private void click(int id) {
        tap(screen.findViewById(id));
    }

    /** xUtils drops an @Event click that comes within 300 ms (real time) of the one before. */
    private static void tap(View view) {
        try {
            // Every tap costs 320 ms of real time, so several taps in one test are each taken.
            Thread.sleep(320);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
    }

    /** The screen the flash screen started for a result, started with the same intent. */
    private <T extends Activity> T child(Class<T> type) {
        // Checks the target class of the next intent started for a result, then builds that class
        // from the same intent so the child sees the extras the flash screen put there.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void returnFrom(Activity child) {
        ShadowActivity result = shadowOf(child);
        assertTrue(child.isFinishing());
        // Passing the child's own intent lets Robolectric match the request code the flash screen
        // used. The result code and data are what the child set when it finished.
        shadowOf(screen).receiveResult(child.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    private View row(int index) {
        // Rows are the children of groupBox in group order, so row(1) belongs to the group keyed
        // "1" in screen.groups.
        return ((ViewGroup) screen.findViewById(R.id.groupBox)).getChildAt(index);
    }

    /** A swipe by dx from x 100; dx 0 is a tap, with no move. */
    private void swipe(View view, float dx) {
        // All three events share down time t and y 10. x goes from 100 to 100 + dx, so the sign of
        // dx sets the direction.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    /** Opening sends the TC frame; every frame ends with the low byte of the plain sum of the others. */
    @Test
    public void openSendsTcAndAfterAnImportAllGroups() {
        // Set true before opening so that the screen sends all groups after the delay. It is
        // expected false afterwards.
        BleServiceConnector.testEnabled = true;
        open();
        later();
        List<String> frames = sent();
        assertEquals(17, frames.size());
        assertEquals(TC_OPEN, frames.get(0));
        assertEquals("f0 a1 07 0a 00 32 00 00 00 00 d4", frames.get(1));
        assertEquals(B_MANUAL, frames.get(2));
        assertEquals("f0 a1 07 0d 03 32 00 00 00 00 da", frames.get(4));
        // Every frame's checksum is checked. For TC_OPEN, f0 + a0 + 0a + 04 + 04 + 3c is 0x1de, so
        // it ends in de. Every sum is also above 0xff, so the low-byte step always matters.
        for (String frame : frames) {
            int sum = 0;
            String[] bytes = frame.split(" ");
            for (int i = 0; i < bytes.length - 1; i++) {
                sum += Integer.parseInt(bytes[i], 16);
            }
            assertTrue(sum > 0xff);
            assertEquals(sum & 0xff, Integer.parseInt(bytes[bytes.length - 1], 16));
        }
        assertFalse(BleServiceConnector.testEnabled);
        // After a fresh open, row 2 is shown and row 3 is hidden.
        assertEquals(View.VISIBLE, row(2).getVisibility());
        assertEquals(View.GONE, row(3).getVisibility());
    }

    /** +/- send the TC frame with step code and repeat count, reset after 1 s. */
    @Test
    public void plusAndMinusSendStepCodesAndResetAfterOneSecond() throws InterruptedException {
        open();
        sent();
        click(R.id.add);
        // Two quick presses differ only in the last two bytes, and the display then reads +0.7.
        assertEquals(Arrays.asList("f0 a0 0a 00 00 00 03 00 04 04 3c 00 01 e2"), sent());
        click(R.id.add);
        assertEquals(Arrays.asList("f0 a0 0a 00 00 00 03 00 04 04 3c 00 02 e3"), sent());
        assertEquals("+0.7", ((TextView) screen.findViewById(R.id.num)).getText().toString());
        click(R.id.cut);
        assertEquals(Arrays.asList("f0 a0 0a 00 00 00 83 00 04 04 3c 00 01 62"), sent());
        // The test uses a real sleep and does not drain the looper, yet the reset arrives: TC_OPEN
        // goes out again and 0.0 shows. So the reset runs off a real-time timer.
        Thread.sleep(1300);
        assertEquals(Arrays.asList(TC_OPEN), sent());
        assertEquals("0.0", ((TextView) screen.findViewById(R.id.num)).getText().toString());

        // the reset timer ends with the screen
        click(R.id.add);
        sent();
        // Destroying the screen before the second passes must cancel the pending reset, so no
        // frame comes after 1.3 s and a looper drain.
        controller.pause().stop().destroy();
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sent().size());
    }

    /** A swipe moves every shown group one stop; none goes when a TTL group is at its -3 edge. */
    @Test
    public void swipeSendsWholeStopCodes() {
        open();
        sent();
        View num = screen.findViewById(R.id.num);
        // A 200 px move is one whole stop, and the change shows on both the auto row and the
        // manual row.
        swipe(num, 200);
        assertEquals("f0 a0 0a 00 00 00 0a 00 04 04 3c 00 01 e9", sent().get(0));
        assertEquals("+1.0", ((TextView) row(0).findViewById(R.id.autoNum)).getText().toString());
        assertEquals("16", ((TextView) row(1).findViewById(R.id.manualBigNum)).getText().toString());
        // With no move, a down at x 100, far from where the swipe ended at 300, must not count as
        // a swipe.
        swipe(num, 0); // a tap, far from where the swipe ended, is no swipe
        assertEquals(0, sent().size());
        swipe(num, -200);
        assertEquals("f0 a0 0a 00 00 00 8a 00 04 04 3c 00 01 69", sent().get(0));

        // group B comes back from its edit screen as TTL -2.7: no group may go a stop lower
        Intent edit = new Intent(screen, FlashGroupActivity.class);
        edit.putExtra("index", "1");
        edit.putExtra("data", "{\"lampOn\":false,\"voice\":false,\"standby\":false,\"lamp\":\"PROP\",\"model\":false,"
                + "\"minEv\":128,\"progress\":34,\"autoNum\":-2.7,\"manualBigNum\":32,\"manualSmallNum\":\"+0.0\",\"hidden\":false}");
        screen.onActivityResult(102, 102, edit);
        swipe(num, -200);
        for (String frame : sent()) {
            assertFalse(frame, frame.contains(" 8a "));
        }
        assertEquals("-2.7", ((TextView) row(1).findViewById(R.id.autoNum)).getText().toString());
    }

    /** The group screen sends a group frame for each change and hands the group back. */
    @Test
    public void groupEditSendsItsFrameAndComesBack() {
        open();
        sent();
        // Opening the group screen resends that group's current frame, which is why B_MANUAL comes
        // first.
        row(1).performClick();
        FlashGroupActivity group = child(FlashGroupActivity.class);
        assertEquals(Arrays.asList(B_MANUAL), sent());
        swipe(group.findViewById(R.id.fraction), 0); // a tap is no swipe
        assertEquals(0, sent().size());
        // Each tap sends one frame. add steps the manual value, auto and manual switch mode, and
        // manual brings back the stepped value.
        tap(group.findViewById(R.id.add));
        assertEquals(Arrays.asList("f0 a1 07 0b 01 2f 00 00 00 00 d3"), sent());
        tap(group.findViewById(R.id.auto));
        assertEquals(Arrays.asList("f0 a1 07 0b 00 32 00 00 00 00 d5"), sent());
        tap(group.findViewById(R.id.manual));
        assertEquals(Arrays.asList("f0 a1 07 0b 01 2f 00 00 00 00 d3"), sent());
        tap(group.findViewById(R.id.standy_img));
        assertEquals(Arrays.asList(B_OFF), sent());
        // Back hands the edited group to the flash screen. It stores standby in groups, shows +0.3
        // on row 1, and shows the row's second child, as a long press does.
        group.onBackPressed();
        returnFrom(group);
        assertTrue(screen.groups.getJSONObject("1").getBoolean("standby"));
        assertEquals("+0.3", ((TextView) row(1).findViewById(R.id.manualSmallNum)).getText().toString());
        assertEquals(View.VISIBLE, ((ViewGroup) row(1)).getChildAt(1).getVisibility());
    }

    /** Removing a group sends its off frame and hides its row. */
    @Test
    public void removeSendsTheOffFrame() {
        open();
        sent();
        row(1).performClick();
        FlashGroupActivity group = child(FlashGroupActivity.class);
        sent();
        tap(group.findViewById(R.id.right_box));
        // Confirming the removal sends the off frame. The group comes back hidden but not in
        // standby, so the two flags are kept apart.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
        assertEquals(Arrays.asList(B_OFF), sent());
        returnFrom(group);
        assertEquals(View.GONE, row(1).getVisibility());
        assertFalse(screen.groups.getJSONObject("1").getBoolean("standby"));
        assertTrue(screen.groups.getJSONObject("1").getBoolean("hidden"));
    }

    /** A long press puts one group in standby and back. */
    @Test
    public void longPressTogglesGroupStandby() {
        open();
        sent();
        // Each long press flips standby for that one group: first B_OFF and the second child
        // shown, then B_MANUAL again.
        row(1).performLongClick();
        assertEquals(Arrays.asList(B_OFF), sent());
        assertEquals(View.VISIBLE, ((ViewGroup) row(1)).getChildAt(1).getVisibility());
        row(1).performLongClick();
        assertEquals(Arrays.asList(B_MANUAL), sent());
    }

    /** The group list switches groups off and on at the flash and sets the rows shown. */
    @Test
    public void groupListChoosesTheShownGroups() {
        open();
        sent();
        click(R.id.add_group);
        GroupListActivity list = child(GroupListActivity.class);
        GridView grid = list.findViewById(R.id.gridview);
        // The flash screen's list has 16 cells, against the 6 in LED mode.
        assertEquals(16, grid.getAdapter().getCount());
        // Cell 0 starts shown, so this click switches group 0 off. Cell 3 starts hidden, so the
        // next click switches it on, and after back the rows follow.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(Arrays.asList("f0 a1 07 0a 03 ff 00 00 00 00 a4"), sent());
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 0);
        assertEquals(Arrays.asList("f0 a1 07 0d 01 32 00 00 00 00 d8"), sent());
        list.onBackPressed();
        returnFrom(list);
        assertEquals(View.GONE, row(0).getVisibility());
        assertEquals(View.VISIBLE, row(3).getVisibility());
        assertTrue(screen.groups.getJSONObject("0").getBoolean("hidden"));
    }

    /** Lamp and sound (first page) and standby (second page) go out in the TC frame. */
    @Test
    public void pageSwitchesSendTc() {
        open();
        sent();
        click(R.id.modLight);
        // Each switch changes one byte of the TC frame and its checksum, and later frames keep the
        // earlier switches.
        assertEquals(Arrays.asList("f0 a0 0a 00 00 01 00 00 04 04 3c 00 00 df"), sent());
        click(R.id.sound);
        assertEquals(Arrays.asList("f0 a0 0a 00 01 01 00 00 04 04 3c 00 00 e0"), sent());
        click(R.id.standby);
        assertEquals(Arrays.asList("f0 a0 0a 00 01 01 00 00 04 04 3c 01 00 e1"), sent());
        // Standby dims the top box to alpha 0.3, and + then sends nothing.
        assertEquals(0.3f, screen.topBox.getAlpha(), 0.001);
        click(R.id.add);
        assertEquals(0, sent().size());
    }

    /** A channel picked from the 32 goes out in the TC frame. */
    @Test
    public void channelPickedSendsTc() {
        open();
        sent();
        click(R.id.next_channel);
        ChannelActivity channels = child(ChannelActivity.class);
        GridView grid = channels.findViewById(R.id.gridview);
        // The flash list has 32 channels, against 16 in LED mode. Cell 4 gives channel 5, shown in
        // channel_text.
        assertEquals(32, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 0);
        returnFrom(channels);
        assertEquals(Arrays.asList("f0 a0 0a 04 00 00 00 00 04 04 3c 00 00 e2"), sent());
        assertEquals("5", ((TextView) screen.findViewById(R.id.channel_text)).getText().toString());
    }

    /** Multi mode sends strobo TC and group frames; its power and per-group switches reach the flash. */
    @Test
    public void multiModeSendsStroboFramesAndGroupSwitches() {
        open();
        Intent shown = new Intent();
        shown.putExtra("groups", "{\"1\":true,\"2\":true}");
        // Fakes the group list's result (101) so that groups 1 and 2 are the shown ones and multi
        // mode has two groups to send.
        screen.onActivityResult(101, 101, shown);
        sent();
        // Entering multi mode sends a strobo TC frame and, after the delay, one group frame for
        // each shown group in index order.
        click(R.id.next_stroblo);
        later();
        assertEquals(Arrays.asList("f0 a0 0a 00 00 00 00 01 04 04 3c 00 00 df",
                "f0 a1 07 0b 02 32 00 00 00 00 d7", "f0 a1 07 0c 02 32 00 00 00 00 d8"), sent());
        StroboFlashActivity strobo = child(StroboFlashActivity.class);
        swipe(strobo.findViewById(R.id.fraction), 0); // a tap is no swipe
        tap(strobo.findViewById(R.id.add));
        assertEquals(Arrays.asList("f0 a0 0a 00 00 00 00 01 04 04 39 00 00 dc"), sent());
        GridView grid = strobo.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        // Cell 0 is group 1: its switch flips that group's frame between two states, each sent
        // once.
        tap(cell.findViewById(R.id.switch_img));
        assertEquals(Arrays.asList("f0 a1 07 0b 03 32 00 00 00 00 d8"), sent());
        tap(cell.findViewById(R.id.switch_img));
        assertEquals(Arrays.asList("f0 a1 07 0b 02 32 00 00 00 00 d7"), sent());
        // Leaving multi mode sends the TC frame again. The byte changed by the add tap stays
        // changed.
        strobo.onBackPressed();
        returnFrom(strobo);
        assertEquals(Arrays.asList("f0 a0 0a 00 00 00 00 00 04 04 39 00 00 db"), sent());
    }

    /** The test button fires the flash. */
    @Test
    public void testButtonSendsTest() {
        open();
        sent();
        click(R.id.button_text);
        // The test fire goes out as text rather than a frame: one string of digits, a comma and
        // Test.
        List<String> texts = flash.writtenTexts();
        assertEquals(1, texts.size());
        assertTrue(texts.get(0), texts.get(0).matches("\\d+,Test"));
    }

    /** Lamp, channel and group standby are kept when the screen is left and reopened. */
    @Test
    public void stateSurvivesLeavingAndReopening() {
        open();
        // Lamp on, group 1 put in standby, and channel 5 through a faked channel result (100).
        // Destroying the screen stores lamp state in the FLASH preference. Reopening sends one TC
        // frame with lamp and channel and restores the standby mark.
        click(R.id.modLight);
        row(1).performLongClick();
        Intent picked = new Intent();
        picked.putExtra("channel", 5);
        screen.onActivityResult(100, 100, picked);
        sent();
        controller.pause().stop().destroy();
        assertTrue(FlyDataPrefs.readJson("FLASH").getBoolean("lampOn"));

        open();
        assertEquals(Arrays.asList("f0 a0 0a 04 00 01 00 00 04 04 3c 00 00 e3"), sent());
        assertEquals("5", ((TextView) screen.findViewById(R.id.channel_text)).getText().toString());
        assertEquals(View.VISIBLE, ((ViewGroup) row(1)).getChildAt(1).getVisibility());
    }

    /**
     * Builds a FlashGroupActivity for group B, index 1, straight from an intent, in manual (model
     * true) or auto mode with the given autoNum and manualSmallNum. The frames sent on opening are
     * discarded.
     */
    private FlashGroupActivity groupScreen(boolean manual, String autoNum, String manualSmallNum) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashGroupActivity.class);
        intent.putExtra("name", "B");
        intent.putExtra("index", "1");
        intent.putExtra("data", "{\"lampOn\":false,\"voice\":false,\"standby\":false,\"lamp\":\"PROP\",\"model\":" + manual
                + ",\"minEv\":128,\"progress\":34,\"autoNum\":" + autoNum + ",\"manualBigNum\":32,\"manualSmallNum\":\""
                + manualSmallNum + "\",\"hidden\":false}");
        FlashGroupActivity group = Robolectric.buildActivity(FlashGroupActivity.class, intent).setup().get();
        sent();
        return group;
    }

    /** 1/32 under a minimum raised to 1/16 is pulled up to it, and the step down stops there. */
    @Test
    public void raisedMinimumPullsTheManualValueUp() {
        FlashGroupActivity group = groupScreen(true, "0.0", "+0.0");
        // The third add_min frame is checked. After that, sub sends nothing because the value
        // already sits on the raised minimum.
        for (int i = 0; i < 3; i++) {
            tap(group.findViewById(R.id.add_min));
        }
        assertEquals("f0 a1 07 0b 01 28 00 00 00 00 cc", sent().get(2));
        tap(group.findViewById(R.id.sub));
        assertEquals(0, sent().size());
    }

    /** One-decimal steps (step style 0.1) land exactly on x.9 and 3.0, where the screens turn or stop. */
    @Test
    public void tenthStepsLandExactlyOnTheirEdges() {
        // STEPSTYLE stays set for the whole test, including the later open(). From +0.7 the third
        // tenth step rolls over to denominator 16 with +0.0. In auto mode, 2.8 goes to 2.9 and
        // then to 3.0, and a third tap sends nothing.
        FlyDataPrefs.writeFloat("STEPSTYLE", 0.1f);
        FlashGroupActivity manual = groupScreen(true, "0.0", "+0.7");
        tap(manual.findViewById(R.id.add));
        assertEquals(Arrays.asList("f0 a1 07 0b 01 2a 00 00 00 00 ce"), sent());
        tap(manual.findViewById(R.id.add));
        assertEquals(Arrays.asList("f0 a1 07 0b 01 29 00 00 00 00 cd"), sent());
        tap(manual.findViewById(R.id.add));
        assertEquals(Arrays.asList("f0 a1 07 0b 01 28 00 00 00 00 cc"), sent());
        assertEquals("16", ((TextView) manual.findViewById(R.id.denominator)).getText().toString());
        assertEquals("+0.0", ((TextView) manual.findViewById(R.id.extra)).getText().toString());

        FlashGroupActivity auto = groupScreen(false, "2.8", "+0.0");
        tap(auto.findViewById(R.id.add));
        assertEquals(Arrays.asList("f0 a1 07 0b 00 32 00 00 00 1d f2"), sent());
        tap(auto.findViewById(R.id.add));
        assertEquals(Arrays.asList("f0 a1 07 0b 00 32 00 00 00 1e f3"), sent());
        tap(auto.findViewById(R.id.add));
        assertEquals(0, sent().size());
        assertEquals("+3.0", ((TextView) auto.findViewById(R.id.num)).getText().toString());

        open();
        sent();
        // On the flash screen, one + moves the auto and manual rows by a tenth each.
        click(R.id.add);
        assertEquals("f0 a0 0a 00 00 00 01 00 04 04 3c 00 01 e0", sent().get(0));
        assertEquals("+0.1", ((TextView) row(0).findViewById(R.id.autoNum)).getText().toString());
        assertEquals("+0.1", ((TextView) row(1).findViewById(R.id.manualSmallNum)).getText().toString());
    }
}
