/*
 * Shows a modal loading dialog with a looping twelve-frame animation and hides it automatically
 * after a given time. showDialog cancels any pending auto-hide, builds and shows the dialog, then
 * posts a runnable that calls dismissDialog after the delay. dismissDialog hides the dialog and
 * removes that runnable, so an early manual dismiss also stops the timer. All posting goes through
 * a Handler bound to the looper of the thread that constructed the object.
 */
package com.Zenvevia.GodoxPhoto.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.MainActivity;

public class CameraLodingDialog {
    private Context context;
    private AnimationDrawable mAnimation;
    private Dialog mDialog;

    private ImageView iv_route;
    private Handler handler;
    private Runnable runnable;

    public CameraLodingDialog(Context context) {
        this.context = context;
        handler = new Handler();
    }


    private void showRoundProcessDialog() {
        View layout = View.inflate(context, R.layout.camera_loading_dialog, null);
        iv_route = layout.findViewById(R.id.iv_route);
        // Twelve frames of 60 ms each make a 720 ms cycle, and setOneShot(false) makes it repeat
        // continuously.
        mAnimation = new AnimationDrawable(); //帧动画
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_01), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_02), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_03), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_04), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_05), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_06), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_07), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_08), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_09), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_10), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_11), 60);
        mAnimation.addFrame(context.getResources().getDrawable(
                R.drawable.load_12), 60);
        mAnimation.setOneShot(false);
        iv_route.setBackground(mAnimation);
        if (!mAnimation.isRunning()) {
            mAnimation.start();
        }
        mDialog = new AlertDialog.Builder(context, R.style.Camera_Loding_Dialog_bocop).create();
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // Moves the centered window up by 80 design units, scaled to pixels by
        // MainActivity.pixelsPerDesignUnit; a negative y means upward.
        int y = -(int) (MainActivity.pixelsPerDesignUnit * 80);
        lp.y = y;
        window.setAttributes(lp);
        mDialog.setCanceledOnTouchOutside(false);
        // Neither a back press nor an outside touch closes it; only dismissDialog or the timer
        // does.
        mDialog.setCancelable(false);
        mDialog.show();
        // The custom layout is set after show() so that the AlertDialog's own content setup during
        // creation does not replace it.
        mDialog.setContentView(layout);

    }

    public void dismissDialog() {
        if (handler == null) {
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void showDialog(int time) {
        if (handler == null) {
            return;
        }
        // Dropping the old runnable first keeps an earlier, shorter timeout from closing the new
        // dialog.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        showRoundProcessDialog();
        runnable = new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        };
        // time is in milliseconds: showDialog(3000) hides the dialog three seconds later unless
        // dismissDialog runs first.
        handler.postDelayed(runnable, time);
    }


}
