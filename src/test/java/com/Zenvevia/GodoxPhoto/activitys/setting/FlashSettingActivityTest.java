/*
 * Checks the flash settings menu and three of its screens under Robolectric. It covers which
 * screen each menu row opens, and what the display style, EV step and group count screens store in
 * prefs and show when reopened. The step test also checks that a new step rewrites the stored
 * flash and strobe data. The group count test checks that the flash screen then shows that many
 * group rows. click() is also used by the firmware test.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.flash.FlashActivity;
import com.Zenvevia.GodoxPhoto.application.MyApplication;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.FlyDataPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlashSettingActivityTest {

    /**
     * Builds the screen and runs it through its full start-up, with no intent extras.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** xUtils drops an @Event click within 300 ms (real time) of the one before, as a double tap. */
    static void click(Activity screen, int id) throws InterruptedException {
        // The sleep is real because the filter uses real time; 310 ms clears the 300 ms window
        // with a 10 ms margin.
        Thread.sleep(310);
        screen.findViewById(id).performClick();
    }

    @Test
    public void menuOpensEachFlashSetting() throws Exception {
        FlashSettingActivity menu = open(FlashSettingActivity.class);
        // The two arrays run in parallel: row i must open screen i.
        int[] rows = {R.id.layout_display_style, R.id.layout_step_style, R.id.layout_group_number};
        Class<?>[] screens = {DisplayStyleActivity.class, StepActivity.class, GroupNumberActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(menu, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void displayStyleIsStoredAndShownAgain() throws Exception {
        DisplayStyleActivity screen = open(DisplayStyleActivity.class);
        // Decimal is stored as 1, and fraction further down as 0.
        click(screen, R.id.decimal);
        assertEquals(1, FlyDataPrefs.readInt(screen, "DISPLAYSTYLE"));

        screen = open(DisplayStyleActivity.class);
        // A new screen reads the stored 1 back and ticks decimal rather than fraction.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.decimal_img).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fraction_img).getVisibility());
        click(screen, R.id.fraction);
        assertEquals(0, FlyDataPrefs.readInt(screen, "DISPLAYSTYLE"));
    }

    @Test
    public void evStepIsStoredAndResetsTheFlashData() throws Exception {
        // Two groups with different minEv, progress and manualBigNum, so the check below shows
        // that both are reset to the same values.
        JSONObject flash = JSONObject.parseObject("{\"groups\":{\"0\":{\"minEv\":5,\"progress\":80,\"manualBigNum\":\"1\"},"
                + "\"1\":{\"minEv\":6,\"progress\":90,\"manualBigNum\":\"2\"}}}");
        FlyDataPrefs.writeJson("FLASH", flash);
        FlyDataPrefs.writeJson("STROBO", JSONObject.parseObject("{\"bigNum\":4,\"smallNum\":0.7}"));

        StepActivity screen = open(StepActivity.class);
        // 0.3 is the step read before any choice is made.
        assertEquals(0.3f, FlyDataPrefs.readFloat("STEPSTYLE"), 0f);
        click(screen, R.id.tv_set_step_0_1);

        assertEquals(0.1f, FlyDataPrefs.readFloat("STEPSTYLE"), 0f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.first_img).getVisibility());
        JSONObject groups = FlyDataPrefs.readJson("FLASH").getJSONObject("groups");
        for (String key : new String[]{"0", "1"}) {
            // Whatever they held before, both groups end with minEv 128, progress 34 and
            // manualBigNum "32", and the strobe's bigNum becomes 64.
            assertEquals(128, groups.getJSONObject(key).getIntValue("minEv"));
            assertEquals(34, groups.getJSONObject(key).getIntValue("progress"));
            assertEquals("32", groups.getJSONObject(key).getString("manualBigNum"));
        }
        assertEquals(64, FlyDataPrefs.readJson("STROBO").getIntValue("bigNum"));
    }

    @Test
    public void groupCountIsStored() throws Exception {
        // The flag is static, so it is cleared first to show that this click is what sets it.
        MyApplication.groupNumChanged = false;
        GroupNumberActivity screen = open(GroupNumberActivity.class);
        // Three groups is the count read before any choice.
        assertEquals(3, FlyDataPrefs.readInt(screen, "GROUPNUM"));
        click(screen, R.id.layout_second_group);
        assertEquals(5, FlyDataPrefs.readInt(screen, "GROUPNUM"));
        assertTrue(MyApplication.groupNumChanged);
        assertEquals(View.VISIBLE, open(GroupNumberActivity.class).findViewById(R.id.second_img).getVisibility());

        // The flash screen shows as many group rows as were chosen.
        Intent intent = new Intent(screen, FlashActivity.class).putExtra("activity_name", "main_activity");
        ViewGroup rows = Robolectric.buildActivity(FlashActivity.class, intent).setup().get().findViewById(R.id.groupBox);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows 0 to 4 are shown, and every row after them is hidden.
            assertEquals(i < 5 ? View.VISIBLE : View.GONE, rows.getChildAt(i).getVisibility());
        }
    }
}
