/*
 * Robolectric tests of the settings menu: the hub's setting button starts the menu, each menu row
 * starts its screen, the password and firmware rows depend on a connected flash, and the reset
 * dialog clears stored data. Each test builds activities with Robolectric, taps views through the
 * shared click helper, and reads the next started intent from the activity's shadow. Toast text
 * comes from the toast helper in FirmwareOadActivityTest. Connection state comes from
 * FlashStandIn, which connects through the app's bound service.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.MainActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.FlyDataPrefs;

import static com.Zenvevia.GodoxPhoto.activitys.setting.FirmwareOadActivityTest.toast;
import static com.Zenvevia.GodoxPhoto.activitys.setting.FlashSettingActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Drains pending main-looper work before the menu is built, so the binding callback has run
     * when the activity is created. setup() then takes the activity through create, start and
     * resume.
     */
    private static SettingActivity open() {
        shadowOf(Looper.getMainLooper()).idle(); // the app's service binding
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Gives the class name of the next intent the activity started, or null when it started none.
     * Each call takes that intent off the shadow's queue, so a second call after one click returns
     * null.
     */
    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void hubOpensTheMenuAndTheMenuEachScreen() throws Exception {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(hub, R.id.main_setting);
        assertEquals(SettingActivity.class.getName(), started(hub));

        SettingActivity menu = open();
        // Parallel arrays: row i must start screens[i], so a new row needs its class at the same
        // index.
        int[] rows = {R.id.goToAbout, R.id.getoHelp, R.id.goPrivacyPolicy, R.id.goToFlashSetting};
        Class<?>[] screens = {AboutActivity.class, HelpActivity.class, PrivacyPolicyActivity.class, FlashSettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(menu, rows[i]);
            assertEquals(screens[i].getName(), started(menu));
        }
        // Each screen's header title must equal its own string resource.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.set_about), ((TextView) about.findViewById(R.id.head_title)).getText().toString());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.set_help), ((TextView) help.findViewById(R.id.head_title)).getText().toString());
    }

    @Test
    public void passwordAndFirmwareNeedAConnectedFlashOfTheirModel() throws Exception {
        // With no flash connected, the password row starts nothing and toasts
        // no_connected_devices, and the firmware row starts nothing either.
        SettingActivity menu = open();
        click(menu, R.id.goToPassword);
        assertNull(started(menu));
        assertEquals(menu.getString(R.string.no_connected_devices), toast());
        click(menu, R.id.rl_bps_firmware_upgrade);
        assertNull(started(menu));

        // With a flash named "GDB5-FLASH" connected, the password row starts PasswordActivity with
        // activity_name "setting_activity". The firmware row still starts nothing and toasts
        // threeSectionWord43 instead.
        FlashStandIn.connect("GDB5-FLASH");
        click(menu, R.id.goToPassword);
        Intent password = shadowOf(menu).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals("setting_activity", password.getStringExtra("activity_name"));
        click(menu, R.id.rl_bps_firmware_upgrade);
        assertNull(started(menu));
        assertEquals(menu.getString(R.string.threeSectionWord43), toast());
    }

    @Test
    public void dataResetClearsTheStoredData() throws Exception {
        // Seeds a FLASH JSON and a STEPSTYLE float so the reset has something to clear. Confirming
        // must null the JSON, zero the float, turn testEnabled off (FlashStandIn.reset sets it
        // true), close the dialog and toast threeSectionWord39.
        FlyDataPrefs.writeJson("FLASH", JSONObject.parseObject("{\"groups\":{}}"));
        FlyDataPrefs.writeFloat("STEPSTYLE", 0.1f);
        SettingActivity menu = open();
        click(menu, R.id.go_rest_data);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rl_confirm).performClick();

        assertNull(FlyDataPrefs.readJson("FLASH"));
        assertEquals(0f, FlyDataPrefs.readFloat("STEPSTYLE"), 0f);
        assertFalse(BleServiceConnector.testEnabled);
        assertFalse(dialog.isShowing());
        assertEquals(menu.getString(R.string.threeSectionWord39), toast());
    }
}
