/*
 * Static helpers that read and write values in the private "flyData" shared-preferences file.
 * clearAll, writeFloat, writeJson, readFloat and readJson use the static prefs and so need init to
 * have run first; the Context-taking methods open "flyData" by name each time and do not depend on
 * init.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.Zenvevia.GodoxPhoto.application.MyApplication;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FlyDataPrefs {
    /**
     * Null until init runs.
     */
    public static SharedPreferences prefs;

    public static void init(MyApplication myApplication) {
        prefs = myApplication.getSharedPreferences("flyData", Context.MODE_PRIVATE);
    }

    /**
     * Clears the whole "flyData" file, including keys written through the Context-taking methods,
     * since they use the same file.
     */
    public static void clearAll() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit writes synchronously and blocks until the change is on disk.
        editor.commit();
    }

    public static void writeFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Stores the JSON object as text; readJson parses it back.
     */
    public static void writeJson(final String key, final JSONObject json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json.toString());
        editor.commit();
    }

    public static float readFloat(final String key) {
        // Returns 0 for a key that was never written.
        return prefs.getFloat(key, (float) 0);
    }

    /**
     * Returns null when the key is absent or holds an empty string; otherwise parses the stored
     * text with fastjson.
     */
    public static JSONObject readJson(final String key) {
        String str = prefs.getString(key, "");
        if (TextUtils.isEmpty(str))
            return null;
        return JSON.parseObject(str);
    }

    public static void writeString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("flyData",
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String readString(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences("flyData", Context.MODE_PRIVATE);
        return shared.getString(key, "");
    }

    public static void writeInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("flyData",
                Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int readInt(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences("flyData", Context.MODE_PRIVATE);
        return shared.getInt(key, 0);
    }
}
