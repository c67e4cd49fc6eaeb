/*
 * Implements the picker's one drawing hook. Each text is centred on the cell x the base class
 * gives, with its colour and size both blended by its distance in cells from the middle, capped at
 * one cell.
 */
package com.Zenvevia.GodoxPhoto.views.selectedviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A picker of texts: the selected text is larger and coloured, the others fade to white with
 * their distance from the middle.
 */
public class StringScrollPicker extends ScrollPickerView<CharSequence> {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor = Color.rgb(255, 192, 0);
    private int normalColor = Color.WHITE;
    private float maxTextSize;
    private float minTextSize;

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float scaled = context.getResources().getDisplayMetrics().scaledDensity;
        // Scaled by scaledDensity, so the texts follow the user's font size setting: 16 sp when
        // selected, 12 sp when away from the middle.
        maxTextSize = 16 * scaled;
        minTextSize = 12 * scaled;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawItem(Canvas canvas, CharSequence item, float relative, float x, float y) {
        // Example: relative 0.5 gives percent 0.5, a 14 sp text with its colour halfway to white;
        // anything one cell or more away is white at 12 sp.
        float percent = Math.min(1f, Math.abs(relative));
        paint.setColor(ColorUtil.computeGradientColor(selectedColor, normalColor, percent));
        paint.setTextSize(maxTextSize - (maxTextSize - minTextSize) * percent);
        Paint.FontMetrics fm = paint.getFontMetrics();
        String text = item.toString();
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically on y instead of sitting them on it.
        canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2, paint);
    }
}
