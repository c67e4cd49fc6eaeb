/*
 * Reads the display metrics once and derives the screen figures from them before anything else
 * runs. It then starts the download service and, on first start, shows a privacy dialog that
 * cannot be dismissed without a choice. Its four buttons open the scan, settings, flash and LED
 * screens.
 */
package com.Zenvevia.GodoxPhoto.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;
import com.Zenvevia.GodoxPhoto.activitys.flash.FlashActivity;
import com.Zenvevia.GodoxPhoto.activitys.led.LEDActivity;
import com.Zenvevia.GodoxPhoto.activitys.setting.PrivacyPolicyActivity;
import com.Zenvevia.GodoxPhoto.activitys.setting.SettingActivity;
import com.Zenvevia.GodoxPhoto.updateapp.DownloadService;
import com.Zenvevia.GodoxPhoto.views.PrivacyPolicyDialog;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

/**
 * 主界面: the launcher hub. It keeps the screen figures that other screens read.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
    /**
     * These static figures stay zero until this activity's onCreate has run, so a screen started
     * without it must set them itself, as the camera test does.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    /** Pixels per unit of a 360-unit-wide design, for offsets drawn to that width. */
    public static float pixelsPerDesignUnit;
    /** Side of one cell in the four-column album grid. */
    public static int gridImageSize;
    /** Side of one thumbnail in the three-column photo picker. */
    public static int thumbnailSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        // For example, a 1080 px wide screen gives 3.0 px per design unit.
        pixelsPerDesignUnit = screenWidth / 360f;
        // Integer division drops the remainder: 1080 / 4 = 270, and 1081 / 4 is also 270.
        gridImageSize = screenWidth / 4;
        // A 1080 px wide screen gives 360 px thumbnails.
        thumbnailSize = screenWidth / 3;
        startService(new Intent(context, DownloadService.class));
        // How a first start is judged is left to PrivacyPolicyDialog.
        if (PrivacyPolicyDialog.isFirstStart(context)) {
            showPrivacyPolicy();
        }
    }

    @Event(R.id.main_scan)
    private void goScan(View view) {
        startActivity(new Intent(context, ScannActivity.class));
    }

    @Event(R.id.main_setting)
    private void goSetting(View view) {
        startActivity(new Intent(context, SettingActivity.class));
    }

    @Event(R.id.main_flash)
    private void goFlash(View view) {
        Intent intent = new Intent(context, FlashActivity.class);
        // The extra tells FlashActivity which screen opened it.
        intent.putExtra("activity_name", "main_activity");
        startActivity(intent);
    }

    @Event(R.id.main_led)
    private void goLed(View view) {
        startActivity(new Intent(context, LEDActivity.class));
    }

    private void showPrivacyPolicy() {
        final PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(context);
        // Not cancelable, so back and outside taps cannot skip the dialog; the user must pick one
        // of the three choices.
        dialog.setCancelable(false);
        dialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
            @Override
            public void agree() {
            }

            @Override
            public void goPrivacy() {
                Intent intent = new Intent(context, PrivacyPolicyActivity.class);
                // Passes 1 under the key that PrivacyPolicyActivity reads.
                intent.putExtra(PrivacyPolicyActivity.GO_KEY, 1);
                startActivity(intent);
            }

            @Override
            public void refuse() {
                // Refusing closes the hub, which leaves the app's first screen.
                finish();
            }
        });
        dialog.show();
    }
}
