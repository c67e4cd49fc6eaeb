/*
 * A ViewPager whose touch interception catches two exception types thrown by the base class. When
 * either is thrown, interception reports false and the gesture is left to the child view, so the
 * exception does not propagate and end the app.
 */
package com.Zenvevia.GodoxPhoto.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 *  防止viewpager 闪退
 */
public class PhotoViewPager extends ViewPager {
    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            return false;
        } catch (ArrayIndexOutOfBoundsException ex) {
            return false;
        }
    }
}
