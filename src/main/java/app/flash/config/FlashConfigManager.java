/*
 * Loads a per-device flash config from the app's assets once, falls back to a default file, and
 * answers lookups on it. loadIfNeeded must run first: until it has parsed a file, the static
 * settings stays null and every getter returns its "no config" value (0, -1, false or null). Each
 * lookup picks the rear list when lensFacing is LENS_FACING_BACK and the front list otherwise,
 * then scans it for the first item whose exposurStr equals the given name.
 */
package app.flash.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.camera2.CameraCharacteristics;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashConfigManager {
    /**
     * Static, so it is shared by all callers and survives any number of getInstance calls; null
     * means nothing has been parsed yet.
     */
    private static FlashConfig settings;
    private static FlashConfigManager instance;
    private FlashConfigManager() {}


    /**
     * Reads every key with the throwing getters, so one missing or mistyped key aborts the whole
     * parse; the exception is printed and settings keeps its old value (null on the first load).
     * Duplicate exposurStr values are kept, but lookups only ever reach the first one.
     */
    private static void parseConfig(String jsonText) {
        try {
            JSONObject json = new JSONObject(jsonText);
            String phoneModel = json.getString("phoneModel");
            int flashStart = json.getInt("flashStart");
            boolean controlAeMode = json.getBoolean("controlAeMode");
            boolean customAwb = json.getBoolean("isCustomAwb");

            List<String> flashNames = new ArrayList<>();
            List<FlashItem> flashItems = new ArrayList<>();
            // Rear list. A lensFacing of LENS_FACING_BACK in the getters selects it.
            JSONArray flashArray = json.getJSONArray("flashFitListModlesm");
            for (int i = 0; i < flashArray.length(); ++i) {
                JSONObject jsonItem = flashArray.getJSONObject(i);
                String exposurStr = jsonItem.getString("exposurStr");
                int pictureSizeModle = jsonItem.getInt("pictureSizeModle");
                int flashTime1 = jsonItem.getInt("flashTime1");
                int flashTime2 = jsonItem.getInt("flashTime2");
                int flashTime3 = jsonItem.getInt("flashTime3");
                int flashTime4 = jsonItem.getInt("flashTime4");
                int consecutiveNumber = jsonItem.getInt("consecutiveNumber");
                int saveNumber = jsonItem.getInt("saveNumber");
                flashItems.add(new FlashItem(exposurStr, pictureSizeModle, flashTime1, flashTime2, flashTime3, flashTime4, consecutiveNumber, saveNumber));
                flashNames.add(exposurStr);
            }

            List<String> frontNames = new ArrayList<>();
            List<FlashItem> frontItems = new ArrayList<>();
            // Front list. Any other lensFacing selects it.
            JSONArray frontArray = json.getJSONArray("flashFitListModlesmFront");
            for (int i = 0; i < frontArray.length(); ++i) {
                JSONObject jsonItem = frontArray.getJSONObject(i);
                String exposurStr = jsonItem.getString("exposurStr");
                int pictureSizeModle = jsonItem.getInt("pictureSizeModle");
                int flashTime1 = jsonItem.getInt("flashTime1");
                int flashTime2 = jsonItem.getInt("flashTime2");
                int flashTime3 = jsonItem.getInt("flashTime3");
                int flashTime4 = jsonItem.getInt("flashTime4");
                int consecutiveNumber = jsonItem.getInt("consecutiveNumber");
                int saveNumber = jsonItem.getInt("saveNumber");
                frontItems.add(new FlashItem(exposurStr, pictureSizeModle, flashTime1, flashTime2, flashTime3, flashTime4, consecutiveNumber, saveNumber));
                frontNames.add(exposurStr);
            }

            settings = new FlashConfig(phoneModel, controlAeMode, customAwb, flashStart, flashNames, flashItems, frontNames, frontItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the lines with no separator between them, which is enough for JSON text. Returns "" if
     * the asset is missing or unreadable, and loadConfigJson treats that "" as the signal to fall
     * back.
     */
    private static String readAsset(Context context, String fileName) {
        StringBuilder sb = new StringBuilder();
        AssetManager am = context.getAssets();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(am.open(fileName)))) {
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }

    /**
     * Tries "flashjson/" plus the name from DeviceModel first, then "flashjson/def.json" when
     * there is no name or the device file is missing or empty. Example: an unlisted phone gives
     * "", skips the first read and loads def.json; returns "" only if both reads fail.
     */
    private static String loadConfigJson(Context context) {
        String str = "";
        String flashJsonName = DeviceModel.getFlashJsonName();

        if (!TextUtils.isEmpty(flashJsonName)) {
            str = readAsset(context, "flashjson/" + flashJsonName);
        }

        if (TextUtils.isEmpty(str)) {
            return readAsset(context, "flashjson/def.json");
        }
        return str;
    }

    /**
     * Creates the single instance lazily on first call; its state is the static settings, not
     * instance fields.
     */
    public static FlashConfigManager getInstance() {
        if (instance == null) {
            instance = new FlashConfigManager();
        }

        return instance;
    }

    /**
     * Returns 0 when no config is loaded, the chosen list is empty, or no item has the given name.
     */
    public int getPictureSize(String name, int lensFacing) {
        if (settings == null) {
            return 0;
        }
        List<FlashItem> itemList = null;
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            itemList = settings.getFlashItems();
        } else {
            itemList = settings.getFrontItems();
        }

        if (itemList.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < itemList.size(); ++i) {
            if (itemList.get(i).getExposurStr().equals(name)) {
                return itemList.get(i).getPictureSize();
            }
        }

        return 0;
    }

    /**
     * Returns null, not an empty list, when no config is loaded.
     */
    public List<String> getNames(int lensFacing) {
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return settings != null ? settings.getFlashNames() : null;
        } else {
            return settings != null ? settings.getFrontNames() : null;
        }
    }

    /**
     * Uses -1 to mean that no config is loaded.
     */
    public int getFlashStart() {
        return settings == null ? -1 : settings.getFlashStart();
    }

    /**
     * Maps the mode text to one of an item's four flash times: "GDBA" and "GDB6" give flashTime1,
     * "Ami" flashTime2, "GDBH" flashTime3 and "GDB5" flashTime4. Any other mode returns -1, as do
     * a missing config, an empty list or an unknown name. Example: mode "GDB6" passes the first
     * test, matches none of the three middle ones, equals "GDB6" so skips the -1, and falls
     * through to flashTime1.
     */
    public int getFlashTimeByMode(String name, String mode, int lensFacing) {
        if (settings == null) {
            return -1;
        }

        List<FlashItem> itemList = null;
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            itemList = settings.getFlashItems();
        } else {
            itemList = settings.getFrontItems();
        }
        if (itemList.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < itemList.size(); ++i) {
            FlashItem item = itemList.get(i);
            if (item.getExposurStr().equals(name)) {
                if (!mode.equals("GDBA")) {
                    if (mode.equals("Ami")) {
                        return item.getFlashTime2();
                    }

                    if (mode.equals("GDBH")) {
                        return item.getFlashTime3();
                    }

                    if (mode.equals("GDB5")) {
                        return item.getFlashTime4();
                    }

                    if (!mode.equals("GDB6")) {
                        return -1;
                    }
                }
                return item.getFlashTime1();
            }
        }
        return -1;
    }

    /**
     * Returns 0 when no config is loaded, the list is empty, or the name is not found.
     */
    public int getConsecutiveNumber(String name, int lensFacing) {
        if (settings == null) {
            return 0;
        }

        List<FlashItem> itemList = null;
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            itemList = settings.getFlashItems();
        } else {
            itemList = settings.getFrontItems();
        }
        if (itemList.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < itemList.size(); ++i) {
            if (itemList.get(i).getExposurStr().equals(name)) {
                return itemList.get(i).getConsecutiveNumber();
            }
        }
        return 0;
    }

    /**
     * Returns 0 when no config is loaded, the list is empty, or the name is not found.
     */
    public int getSaveNumber(String name, int lensFacing) {
        if (settings == null) {
            return 0;
        }

        List<FlashItem> itemList = null;
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            itemList = settings.getFlashItems();
        } else {
            itemList = settings.getFrontItems();
        }

        if (itemList.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < itemList.size(); ++i) {
            if (itemList.get(i).getExposurStr().equals(name)) {
                return itemList.get(i).getSaveNumber();
            }
        }

        return 0;
    }

    /**
     * Does nothing once a config has been parsed. If both assets fail to read, or parsing fails,
     * settings stays null and the next call tries the whole load again.
     */
    public void loadIfNeeded(Context context) {
        if (settings == null) {
            String jsonText = loadConfigJson(context);
            if (jsonText.equals("")) {
                return;
            }

            parseConfig(jsonText);
        }
    }

    /**
     * False both when no config is loaded and when the config sets the flag to false.
     */
    public boolean isCustomAwb() {
        return settings != null && settings.isCustomAwb();
    }

    public boolean hasConfig() {
        return settings != null;
    }
}
