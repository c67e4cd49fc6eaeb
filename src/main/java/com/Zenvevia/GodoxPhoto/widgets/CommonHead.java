/*
 * Inflates a shared header layout into itself and sets up the title, left, right and extra areas
 * from XML attributes when it is built. Setters can change those areas later. The left box
 * finishes the hosting Activity on click unless showBack is false or setLeftClickListener replaces
 * that listener. The right title and right image share one clickable box, so setRightClickListener
 * and setRightTitleClickListener both replace the same listener. The context must be an Activity,
 * because the constructor casts it.
 */
package com.Zenvevia.GodoxPhoto.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.Zenvevia.GodoxPhoto.R;

public class CommonHead extends FrameLayout {
    private TextView titleView;
    private ImageView backView;
    private LinearLayout leftBoxView;
    private LinearLayout rightBoxView;
    private ImageView rightImageView;
    private TextView leftTitleView;
    private TextView rightTitleView;
    private LinearLayout moreInfoView;
    private Activity activity;

    public CommonHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast throws ClassCastException when the view is inflated with a context that is not
        // an Activity.
        activity = (Activity) context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the parent attaches the inflated views as children, so the findViewById
        // calls below can find them.
        layoutInflater.inflate(R.layout.common_head, this);

        titleView = (TextView) findViewById(R.id.head_title);
        backView = (ImageView) findViewById(R.id.back);
        leftBoxView = findViewById(R.id.back_box);
        rightBoxView = findViewById(R.id.right_box);
        rightImageView = findViewById(R.id.right_img);
        leftTitleView = findViewById(R.id.left_title);
        rightTitleView = findViewById(R.id.right_title);
        moreInfoView = (LinearLayout) findViewById(R.id.moreInfo_lay);
        // styleable获取参数
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonHead);

        String lefttitle = typedArray.getString(R.styleable.CommonHead_leftTitle);
        // A non-empty left title replaces the back icon with text.
        if (!TextUtils.isEmpty(lefttitle)) {
            backView.setVisibility(GONE);
            leftTitleView.setVisibility(VISIBLE);
            leftTitleView.setText(lefttitle);
        }

        // Defaults to true, so the back icon is shown again here even after a left title hid it,
        // unless showBack is false.
        boolean enableClickBack = typedArray.getBoolean(R.styleable.CommonHead_showBack, true);
        if (enableClickBack) {
            backView.setVisibility(VISIBLE);
            // The listener sits on the whole left box, not only the icon, so a tap on a shown left
            // title also finishes the activity.
            leftBoxView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }

        String title = typedArray.getString(R.styleable.CommonHead_headTitle);
        // The null check keeps the layout's default title when headTitle is absent, but an empty
        // string still clears it.
        if (title != null) {
            titleView.setText(title);
        }

        String righttitle = typedArray.getString(R.styleable.CommonHead_rightTitle);
        // This is a null check, unlike the left title's emptiness check, so an empty attribute
        // still makes an empty right title visible.
        if (righttitle != null) {
            rightTitleView.setVisibility(VISIBLE);
            rightTitleView.setText(righttitle);
        }

        // Zero is the default returned when no resource is given, so it means no right image.
        int rightImg = typedArray.getResourceId(R.styleable.CommonHead_rightImg, 0);
        if (rightImg != 0) {
            rightImageView.setVisibility(VISIBLE);
            rightImageView.setImageResource(rightImg);
        }

        //更多图标
        int moreId = typedArray.getResourceId(R.styleable.CommonHead_moreLayout, 0);
        if (moreId != 0) {
            moreInfoView.setVisibility(VISIBLE);
            // With a null parent, the root layout_* attributes of the extra layout are not
            // applied, and addView gives it default LinearLayout parameters.
            View moreView = layoutInflater.inflate(moreId, null);
            moreInfoView.addView(moreView);
        }

        // The attributes are recycled after the last read, because a TypedArray must not be read
        // once recycled.
        typedArray.recycle();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setLeftClickListener(OnClickListener clickListener) {
        leftBoxView.setOnClickListener(clickListener);
    }

    public void setRightClickListener(OnClickListener clickListener) {
        rightBoxView.setOnClickListener(clickListener);
    }

    public void setRightImg(int rightImg) {
        // A resource ID of zero clears the drawable, but the view is still made visible.
        rightImageView.setImageResource(rightImg);
        rightImageView.setVisibility(VISIBLE);
    }

    public void setRightTitle(String rightTitle) {
        // Null or empty text hides the right title and clears its text.
        if (!TextUtils.isEmpty(rightTitle)) {
            rightTitleView.setText(rightTitle);
            rightTitleView.setVisibility(VISIBLE);
        } else {
            rightTitleView.setText("");
            rightTitleView.setVisibility(GONE);
            rightTitleView.setOnClickListener(null);
        }

    }

    public void setRightTitleClickListener(OnClickListener clickListener) {
        rightBoxView.setOnClickListener(clickListener);
    }

    public void setMoreClickListener(OnClickListener clickListener) {
        moreInfoView.setOnClickListener(clickListener);
    }

    public void setLeftTitle(String title) {
        // Unlike the leftTitle attribute, this does not hide the back icon, so both can show at
        // once until showLeftIcon is called.
        leftTitleView.setVisibility(VISIBLE);
        leftTitleView.setText(title);
    }

    //显示返回icon
    public void showLeftIcon() {
        // This undoes a left title set by the attribute or by setLeftTitle.
        backView.setVisibility(VISIBLE);
        leftTitleView.setVisibility(GONE);
    }

}
