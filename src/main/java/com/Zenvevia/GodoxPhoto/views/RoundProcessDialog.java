/*
 * Shows a modal loading dialog with a looping frame animation and a message, and closes it after a
 * timeout. Each showDialog overload cancels any pending timeout, shows the dialog with a message
 * from a string resource, and posts a runnable that closes it after the given milliseconds. The
 * longer overloads also show a timeout toast and may call a TimeOutcallback. dismissDialog both
 * closes the dialog and removes the pending runnable, so a caller that finishes early prevents the
 * timeout actions.
 */
package com.Zenvevia.GodoxPhoto.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;

import com.Zenvevia.GodoxPhoto.R;

public class RoundProcessDialog {
    private Context context;
    private AnimationDrawable mAnimation;
    private Dialog mDialog;
    /**
     * Set to false whenever a dialog is shown and never set back to true here, so the layout click
     * handler never dismisses a shown dialog.
     */
    private boolean cancelable = true;
    private ImageView iv_route;
    private TimeOutcallback timeOutcallback;
    private Handler handler;
    private Runnable runnable;

    public RoundProcessDialog(Context context) {
        this.context = context;
        handler = new Handler();
    }

    /**
     * Called when the timer fires before dismissDialog has run.
     */
    public interface TimeOutcallback {
        void timeOut();
    }


    private void showRoundProcessDialog(String msg) {
        View layout = View.inflate(context, R.layout.loading_process_dialog, null);
        iv_route = layout.findViewById(R.id.iv_route);
        // Twelve 60 ms frames make a 720 ms loop, which repeats because setOneShot is false.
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
        // Closes a dialog left from an earlier call, so only one stays on screen.
        if (isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new AlertDialog.Builder(context, R.style.Dialog_bocop).create();

        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        cancelable = false;
        mDialog.show();
        // Set after show() so that the AlertDialog's content setup during creation does not
        // replace the custom layout; tv_msg is looked up in that layout afterwards.
        mDialog.setContentView(layout);
        TextView tv_msg = layout.findViewById(R.id.tv_msg);
        tv_msg.setText(msg);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable)
                    mDialog.dismiss();
            }
        });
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

    /**
     * time is in milliseconds and msg is a string resource id; showDialog(5000, id) closes the
     * dialog after 5 seconds and shows no toast.
     */
    public void showDialog(int time, int msg) {
        if (handler == null) {
            return;
        }
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        showRoundProcessDialog(context.getResources().getString(msg));
        runnable = new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        };
        handler.postDelayed(runnable, time);
    }

    /**
     * On timeout, closes the dialog and shows outTimemsg, another string resource id, as a toast.
     */
    public void showDialog(int time, int msg, int outTimemsg) {
        if (handler == null) {
            return;
        }
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        showRoundProcessDialog(context.getResources().getString(msg));
        runnable = new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                AppUtils.showToast(context, context.getResources().getString(outTimemsg));
            }
        };
        handler.postDelayed(runnable, time);
    }

    public void showDialog(int time, int msg, int outTimemsg, TimeOutcallback timeOutcallback) {
        if (handler == null) {
            return;
        }
        // Removing the old runnable keeps a previous call's timer from closing this dialog or
        // firing its callback.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        showRoundProcessDialog(context.getResources().getString(msg));
        runnable = new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                // The callback runs after the dialog is closed and before the toast is shown; a
                // null callback simply skips this step.
                if (timeOutcallback != null) {
                    timeOutcallback.timeOut();
                }
                AppUtils.showToast(context, context.getResources().getString(outTimemsg));
            }
        };
        handler.postDelayed(runnable, time);
    }


}
