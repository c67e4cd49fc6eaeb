/*
 * Shows the privacy-policy consent dialog, with a tappable policy title inside the message, and
 * records acceptance in preferences. The constructor measures the screen; onCreate inflates the
 * layout, sizes the card and builds the message; button clicks report to a PrivacyPolicyListener
 * before dismissing. Confirming also writes the flag that isFirstStart reads, so callers can use
 * isFirstStart to decide whether to show the dialog.
 */
package com.Zenvevia.GodoxPhoto.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.prefs.SetDataPrefs;

import com.Zenvevia.GodoxPhoto.R;

public class PrivacyPolicyDialog extends Dialog implements View.OnClickListener {
    /**
     * Screen size in pixels, taken in the constructor and used by initView to size the card.
     */
    private int width=0;
    private int height=0;
    private static final String FIRST_START_KEY="FIRST_START";
    private PrivacyPolicyListener listener;
    private Context context;
    private TextView tv_msg;

    public PrivacyPolicyDialog(Context context) {
        super(context, R.style.Dialog_bocop);
        this.context=context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        width = outSize.x;
        height = outSize.y;

    }

    private void initText() {
        Resources res = context.getResources();
        // The policy title wrapped in 《》 brackets becomes the tappable part of the message.
        String middle ="《"+res.getString(R.string.threeSectionWord45)+"》";
        String left = res.getString(R.string.privacy_policy_msg1);
        String right = res.getString(R.string.privacy_policy_msg2);

        String content = left + middle + right;
        // The span covers exactly the bracketed title: with a 20-character left part and a
        // 4-character title, middle is 6 characters and the span runs from 20 to 26.
        int start = left.length();
        int end = start + middle.length();
        SpannableString textSpanned = new SpannableString(content);
        textSpanned.setSpan(new ForegroundColorSpan(res.getColor(R.color.text_color)), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Passing true makes 14 a dip size.
        textSpanned.setSpan(new AbsoluteSizeSpan(14, true), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        textSpanned.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_msg.setText(textSpanned);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        tv_msg.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initView() {
        LinearLayout lr_bg = findViewById(R.id.lr_bg);
        tv_msg = findViewById(R.id.tv_msg);
        findViewById(R.id.rl_cancel).setOnClickListener(this);
        findViewById(R.id.rl_confirm).setOnClickListener(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lr_bg.getLayoutParams();
        // The card is two thirds of the screen width, for example 720 px on a screen 1080 px wide.
        params.width = (int) (width / 3f * 2);
        lr_bg.setLayoutParams(params);
    }

    private ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            if (listener!=null){
                listener.goPrivacy();
            }


        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    };

    public static boolean isFirstStart(Context context){
        boolean isFirst=SetDataPrefs.readBoolean(context,FIRST_START_KEY);
        // Returns the inverse of the stored flag: true whenever the flag reads false, and false
        // once setFirstStart has written true.
        return !isFirst;
    }

    private void setFirstStart(){
        SetDataPrefs.writeBoolean(context,FIRST_START_KEY,true);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_cancel:
                if (listener!=null)
                    listener.refuse();
                break;
            case R.id.rl_confirm:
                // The flag is written before agree() runs, so the listener already sees
                // isFirstStart as false.
                setFirstStart();
                if (listener!=null)
                    listener.agree();
                break;
        }
        // Either button closes the dialog after its listener callback.
        dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_dialog);
        initView();
        // initView must run first because initText writes into tv_msg.
        initText();
    }

    public void setListener(PrivacyPolicyListener listener){
        this.listener=listener;
    }

    public interface PrivacyPolicyListener{
        void agree();
        void goPrivacy();
        void refuse();
    }

}
