/*
 * Static helpers over shared preferences: strings and booleans go to the "setData" file, string
 * arrays to a separate file named "data". Every method opens its file by name from the given
 * Context, so none depends on init.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.Zenvevia.GodoxPhoto.application.MyApplication;

public class SetDataPrefs {

    /**
     * 初始化
     */
    public static void init(MyApplication myApplication) {
        // Obtains the "setData" preferences but keeps no reference to them.
        myApplication.getSharedPreferences("setData", Context.MODE_PRIVATE);
    }

    /**
     * 向本地缓存存值
     */
    public static void writeString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("setData",
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 从本地缓存获取数值
     */
    public static String readString(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences("setData", Context.MODE_PRIVATE);
        // Returns "" for a key that was never written.
        return shared.getString(key, "");
    }

    /**
     * Stores the array as its elements each followed by "#": ["a","b"] becomes "a#b#". A null or
     * empty array writes nothing and leaves any earlier value in place.
     */
    public static void writeStringArray(Context context, String key, String[] value) {
        SharedPreferences shared = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        if (value != null && value.length > 0) {
            StringBuffer sf = new StringBuffer();
            for (String a : value) {
                sf.append(a);
                sf.append("#");
            }
            SharedPreferences.Editor editor = shared.edit();
            editor.putString(key, sf.toString());
            editor.commit();
        }
    }

    /**
     * split drops trailing empty strings, so "a#b#" reads back as ["a","b"]; an element that was
     * "" at the end is lost, and one containing "#" comes back as several. A key never written
     * gives [""], one empty element, not an empty array.
     */
    public static String[] readStringArray(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String value = shared.getString(key, "");
        return value.split("#");
    }

    /**
     * 向本地缓存存值
     */
    public static void writeBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("setData",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 从本地缓存获取数值
     */
    public static boolean readBoolean(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences("setData", Context.MODE_PRIVATE);
        // Returns false for a key that was never written.
        return shared.getBoolean(key, false);
    }

}
