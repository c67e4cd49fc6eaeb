/*
 * Wraps a Toast whose view is a custom inflated layout, with the message placed in its text view.
 * makeText mirrors the platform factory, and the other methods pass straight through to the
 * wrapped Toast.
 */
package com.Zenvevia.GodoxPhoto.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.Zenvevia.GodoxPhoto.R;

/**
 * 自定义 Toast
 */

public class MyToast {
    private Toast mToast;

    /**
     * Reachable only through makeText; duration takes the platform Toast.LENGTH_SHORT or
     * LENGTH_LONG values.
     */
    private MyToast(Context context, CharSequence text, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.eplay_toast, null);
        TextView textView = view.findViewById(R.id.textView1);
        textView.setText(text);
        mToast = new Toast(context);
        mToast.setDuration(duration);
        mToast.setView(view);
    }

    public static MyToast makeText(Context context, CharSequence text, int duration) {
        return new MyToast(context, text, duration);
    }

    public void cancel() {
        if (mToast!=null)
            mToast.cancel();
    }

    /**
     * Must be called before show() to affect where the toast appears.
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        if (mToast!=null)
            mToast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        if (mToast!=null)
            mToast.show();
    }
}
