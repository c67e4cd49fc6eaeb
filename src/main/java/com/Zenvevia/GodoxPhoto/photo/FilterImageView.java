/*
 * An image view that adds nothing to AppCompatImageView; both constructors forward their arguments
 * unchanged, and the two-argument one lets layouts inflate it from XML.
 */
package com.Zenvevia.GodoxPhoto.photo;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class FilterImageView extends AppCompatImageView {

    public FilterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
