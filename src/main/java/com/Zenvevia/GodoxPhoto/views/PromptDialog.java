/*
 * A two-button confirm dialog whose message, button labels and cancel-button visibility are stored
 * by setters and applied to the views in onCreate. onCreate finds the views, copies the stored
 * values in, then attaches click listeners that forward to a DialogOnclickListener. The setters
 * therefore take effect only when called before the dialog is first created; later calls change
 * the fields but not the views.
 */
package com.Zenvevia.GodoxPhoto.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;

public class PromptDialog extends Dialog {

    private TextView tv_msg;
    private RelativeLayout rl_cancel, rl_confirm;
    private TextView tv_cancel;
    private ImageView iv_line_v;
    private TextView tv_confirm;
    private DialogOnclickListener mDialogOnclickListener;
    private Context context;
    private String msg;
    private String tvCancel;
    private String tvConfirm;

    /**
     * True hides the cancel button and its divider line; false, the default, shows both.
     */
    private boolean isVisibilityCancel = false;

    public PromptDialog(Context context) {
        super(context, R.style.Dialog_bocop);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_dialog);
        initview();
        initData();
        // Order matters: initview must fill the view fields before initData and initEvent use
        // them.
        initEvent();
    }

    private void initData() {
        // A null value leaves the layout's default text in place.
        if (msg != null)
            tv_msg.setText(msg);
        if (tvConfirm != null)
            tv_confirm.setText(tvConfirm);
        if (tvCancel != null)
            tv_cancel.setText(tvCancel);
        if (rl_cancel != null) {
            if (isVisibilityCancel) {
                rl_cancel.setVisibility(View.GONE);
                if (iv_line_v != null)
                    iv_line_v.setVisibility(View.GONE);
            } else {
                rl_cancel.setVisibility(View.VISIBLE);
                if (iv_line_v != null)
                    iv_line_v.setVisibility(View.VISIBLE);
            }
        }

    }

    private void initEvent() {
        // Clicks do not dismiss the dialog, so the listener must do that if wanted; with no
        // listener, a click does nothing.
        rl_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogOnclickListener != null)
                    mDialogOnclickListener.onConfirm();
            }
        });
        rl_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogOnclickListener != null)
                    mDialogOnclickListener.onCancel();
            }
        });
    }

    private void initview() {
        tv_msg = findViewById(R.id.tv_msg);
        rl_cancel = findViewById(R.id.rl_cancel);
        rl_confirm = findViewById(R.id.rl_confirm);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_confirm = findViewById(R.id.tv_confirm);
        iv_line_v = findViewById(R.id.iv_line_v);
    }

    /**
     * Takes effect at the next onCreate, because initData reads it only there.
     */
    public void isVisibilityCancel(boolean isVisibilityCancel) {
        this.isVisibilityCancel = isVisibilityCancel;
    }


    /**
     * Can be set before or after the dialog is shown, since the click handlers read the field at
     * click time.
     */
    public void setOnDialogListener(DialogOnclickListener dialogOnclickListener) {
        this.mDialogOnclickListener = dialogOnclickListener;
    }

    public interface DialogOnclickListener {
        void onCancel();

        void onConfirm();
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public void setTvCancel(String tvCancel) {
        this.tvCancel = tvCancel;
    }

    public void setTvConfirm(String tvConfirm) {
        this.tvConfirm = tvConfirm;
    }
}
