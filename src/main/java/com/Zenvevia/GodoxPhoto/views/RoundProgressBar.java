package com.Zenvevia.GodoxPhoto.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.Zenvevia.GodoxPhoto.R;

/**
 * Firmware upgrade progress drawn as a ring: a gray track and an arc from the top that grows
 * clockwise with setProgress against setMax.
 */
public class RoundProgressBar extends ProgressBar {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style is determinate, so setMax and setProgress take effect.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float stroke = getWidth() / 12f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(getResources().getColor(R.color.line_color));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(getResources().getColor(R.color.text_color));
        canvas.drawArc(oval, -90, 360f * getProgress() / getMax(), false, paint);
    }
}
