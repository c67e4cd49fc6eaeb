/*
 * A ScrollView whose touch interception a caller can switch off through a public flag, so that its
 * children, such as a nested list, receive drag gestures.
 */
package com.Zenvevia.GodoxPhoto.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView和RecyclView不能嵌套的问题
 */
public class RecyclerScrollview extends ScrollView {
    /**
     * The flag is checked on every intercept call, so a change applies from the next touch event.
     */
    public boolean canScroll = true;

    public RecyclerScrollview(Context context) {
        super(context);
    }

    public RecyclerScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerScrollview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            // Returning false means the scroll view never takes over a gesture that a child is
            // handling.
            return false ;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
