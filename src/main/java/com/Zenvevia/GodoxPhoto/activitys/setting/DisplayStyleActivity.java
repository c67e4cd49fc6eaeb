/*
 * Lets the user choose fraction or decimal display, stored as the integer preference DISPLAYSTYLE
 * through FlyDataPrefs. A value of 0 means fraction and 1 means decimal. onCreate shows the check
 * mark for the saved choice, and each option's click handler swaps the two marks and writes the
 * new value at once.
 */
package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.prefs.FlyDataPrefs;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_display_style)
public class DisplayStyleActivity extends BaseActivity {
    @ViewInject(R.id.fraction_img)
    private ImageView fractionImageView;
    @ViewInject(R.id.decimal_img)
    private ImageView decimalImageView;

    private int type=0;

    @Event(R.id.fraction)
    private void setFraction(View view){
        decimalImageView.setVisibility(View.GONE);
        fractionImageView.setVisibility(View.VISIBLE);
        // Saved on tap; no confirm step follows, so the choice applies straight away.
        FlyDataPrefs.writeInt(context,"DISPLAYSTYLE",0);
    }

    @Event(R.id.decimal)
    private void setDecimal(View view){
        decimalImageView.setVisibility(View.VISIBLE);
        fractionImageView.setVisibility(View.GONE);
        FlyDataPrefs.writeInt(context,"DISPLAYSTYLE",1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any stored value other than 0 or 1 leaves both marks as the layout defines them.
        int style=FlyDataPrefs.readInt(context,"DISPLAYSTYLE");
        if (style==0){
            decimalImageView.setVisibility(View.GONE);
            fractionImageView.setVisibility(View.VISIBLE);
        }else if (style==1){
            decimalImageView.setVisibility(View.VISIBLE);
            fractionImageView.setVisibility(View.GONE);
        }
    }
}
