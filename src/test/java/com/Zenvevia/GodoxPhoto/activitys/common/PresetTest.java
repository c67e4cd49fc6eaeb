/*
 * Exercises the preset flow under Robolectric. It seeds photos into the media store, pages through
 * them in ChoosePhotoActivity, and has ExportActivity save a named preset with a photo into the
 * LEDSAVE preference. It also has ImportActivity list, delete and load presets. Screens are
 * chained by hand: each test takes the intent the previous screen started, builds the next screen
 * from it, and hands results back with receiveResult. The import test ends by reopening
 * LEDActivity and checking the frames it writes to FlashStandIn.
 */
package com.Zenvevia.GodoxPhoto.activitys.common;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.led.LEDActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.prefs.FlyDataPrefs;

import static com.Zenvevia.GodoxPhoto.activitys.led.LEDActivityTest.click;
import static com.Zenvevia.GodoxPhoto.activitys.led.LEDActivityTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Presets: export a preset with a photo from the media store, view it, and import one back. */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** count photos in the media store, photo i added at second i; returns the newest one's uri. */
    private String addPhotos(int count) throws Exception {
        // count must be at least 1, because uri starts null and is set only inside the loop.
        Uri uri = null;
        for (int i = 1; i <= count; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + i + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Cleared so that the update writes only DATE_ADDED. Photo i gets timestamp i, so the
            // last photo inserted is the newest.
            values.clear();
            values.put(MediaStore.Images.Media.DATE_ADDED, i);
            app.getContentResolver().update(uri, values, null, null);
            // The DATA column gives the path the store assigned. An 8 by 8 all-green PNG is
            // written there so that a viewer has a real image to decode.
            try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                File file = new File(c.getString(0));
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                    photo.eraseColor(Color.GREEN);
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        return uri.toString();
    }

    @Test
    public void photoPickerPagesByThirtyAndReturnsTheChosenPhoto() throws Exception {
        // 35 photos make one page of 30 and a second page of 5, matching the counts asserted
        // below.
        String newest = addPhotos(35);
        ChoosePhotoActivity picker = Robolectric.buildActivity(ChoosePhotoActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.gridView);
        assertEquals(30, grid.getAdapter().getCount());
        grid.setSelection(29);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The grid's own scroll listener is read from its private field and called with
        // SCROLL_STATE_IDLE while cell 29, the last one loaded, is selected. That call loads the
        // remaining 5 photos.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(35, grid.getAdapter().getCount());

        grid.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Cell 0 must be the newest photo, so the picker lists newest first. The click finishes
        // with code 104 and that photo's uri string.
        grid.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(104, shadowOf(picker).getResultCode());
        assertEquals(newest, shadowOf(picker).getResultIntent().getStringExtra("uri"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportStoresANamedPresetWithItsPhotoAndShowsThePhoto() throws Exception {
        String newest = addPhotos(1);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LEDActivity led = Robolectric.buildActivity(LEDActivity.class).setup().get();
        click(led.findViewById(R.id.export_config));
        // The export screen is built from the intent LEDActivity started, so it sees the same
        // extras a real launch would.
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, shadowOf(led).getNextStartedActivity()).setup().get();
        click(export.findViewById(R.id.choosePhoto));
        Intent choose = shadowOf(export).getNextStartedActivityForResult().intent;
        ChoosePhotoActivity picker = Robolectric.buildActivity(ChoosePhotoActivity.class, choose).setup().get();
        ((GridView) picker.findViewById(R.id.gridView)).getChildAt(0).performClick();
        // The picker's result is handed to the export screen, which then shows its image box.
        shadowOf(export).receiveResult(choose, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(View.VISIBLE, export.findViewById(R.id.image).getVisibility());

        click(export.findViewById(R.id.img));
        Intent look = shadowOf(export).getNextStartedActivityForResult().intent;
        assertEquals(newest, look.getStringExtra("uri"));
        ExportLookImgActivity viewer = Robolectric.buildActivity(ExportLookImgActivity.class, look).setup().get();
        ImageView photo = viewer.findViewById(R.id.image);
        // The loop sleeps in real time and drains the main looper, up to 100 times 20 ms, until a
        // drawable appears. NATIVE graphics mode gives real pixels, so the centre pixel can be
        // checked for green.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The photo itself (green), not the grey placeholder that stands for a failed load.
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        ((EditText) export.findViewById(R.id.name)).setText("Portrait");
        click(export.findViewById(R.id.save));
        assertTrue(export.isFinishing());
        // The stored entry keeps the photo's uri as img and a groups object with 6 entries.
        JSONArray saved = JSONArray.parseArray(FlyDataPrefs.readString(app, "LEDSAVE"));
        assertEquals(1, saved.size());
        assertEquals("Portrait", saved.getJSONObject(0).getString("name"));
        assertEquals(newest, saved.getJSONObject(0).getString("img"));
        assertEquals(6, saved.getJSONObject(0).getJSONObject("data").getJSONObject("groups").size());
    }

    /**
     * Builds a stored preset in the shape export writes: name, img, time and a data object with
     * six groups, all at the given percent.
     */
    private static JSONObject preset(String name, int percent) {
        JSONObject groups = new JSONObject();
        for (int i = 0; i < 6; i++) {
            groups.put("" + i, JSONObject.parseObject("{\"cctType\":3,\"cctNum\":5000,\"percent\":" + percent + ",\"standby\":false}"));
        }
        JSONObject data = JSONObject.parseObject("{\"locked\":false,\"channel\":1,\"standby\":false}");
        data.put("groups", groups);
        JSONObject entry = new JSONObject();
        entry.put("name", name);
        entry.put("img", "");
        entry.put("time", "2020-01-31 14:05:09");
        entry.put("data", data);
        return entry;
    }

    @Test
    public void importListsDeletesAndLoadsAPresetThatTheLedScreenPushes() {
        JSONArray presets = new JSONArray();
        presets.add(preset("Warm", 20));
        presets.add(preset("Bright", 80));
        // Presets are written straight into LEDSAVE, so ImportActivity lists them in stored order,
        // Warm first.
        FlyDataPrefs.writeString(app, "LEDSAVE", presets.toString());
        FlashStandIn light = FlashStandIn.connect();
        // Set false here so that the later assert shows that confirming a load turns it back on.
        BleServiceConnector.syncEnabled = false;

        Intent intent = new Intent(app, ImportActivity.class).putExtra("pageType", false);
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Warm", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // right_box switches to delete mode. Picking row 0 and pressing import_btn then removes
        // Warm, leaving Bright alone in the list and, as the count further down shows, in the
        // stored array.
        click(screen.findViewById(R.id.right_box));
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(screen.findViewById(R.id.import_btn));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bright", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // This round loads instead of deleting. import_btn now opens a dialog, and its confirm
        // button starts LEDActivity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(screen.findViewById(R.id.import_btn));
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
        assertTrue(BleServiceConnector.syncEnabled);
        assertEquals(1, JSONArray.parseArray(FlyDataPrefs.readString(app, "LEDSAVE")).size());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(LEDActivity.class.getName(), back.getComponent().getClassName());

        // LEDActivity is built from the intent ImportActivity started. After 1.5 s of looper time
        // it has written 7 frames, and the second one is compared whole.
        Robolectric.buildActivity(LEDActivity.class, back).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        List<String> frames = hex(light.writtenFrames());
        assertEquals(7, frames.size());
        assertEquals("f0 d1 05 01 50 32 00 02 4b", frames.get(1));
    }
}
