/*
 * Draws a vertical ruler of maxProgress tick marks with five labels, a cursor bitmap beside the
 * selected tick and that tick's value as text, and lets the user pick a tick by touch. init builds
 * the paints and measures the text and bitmap. onSizeChanged records the view size, and onDraw
 * lays everything out from the height. The progress index runs from 0 at the top, and each index
 * maps to the value 2.0 minus 0.1 per tick.
 */
package com.Zenvevia.GodoxPhoto.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.Zenvevia.GodoxPhoto.R;

import java.math.BigDecimal;

public class RulerVerticalSeekbar extends View {
    /**
     * Vertical room for the cursor row, set in init to the larger of the bitmap height and the
     * value text height. Half of it is left above the first tick and half below the last.
     */
    private float prHet = 0;

    private int maxProgress = 41;
    private int minProgress = 0;
    private int progress = 20;

    private float scaleTextSize = 40;
    private int scaleTextColor;
    /**
     * Drawn top to bottom at evenly spaced ticks; with the default 41 ticks these are ticks 0, 10,
     * 20, 30 and 40, matching the shown values 2.0 down to -2.0.
     */
    private String[] scaleText = {"2", "1", "0", "-1", "-2"};
    private float scaleTextWidth = 0;
    private float scaleTextHeight = 0;

    private float width;
    private float height;

    private float interval1 = 10;
    private float interval2 = 5;

    //刻度尺刻度线的间隔
    private float scaleLineHei;
    //尺刻度的长度
    private float scaleLinelen = 15;
    private float scaleLineSw = 2;

    private Bitmap thumbBitmap = null;
    private float mBgWidth;
    private float mBgHeight;
    //当前选中刻度数值的文字大小
    private float thumbTextSize = 40;
    private int thumbTextColor;
    private float thumbTextWidth = 0;
    private float thumbTextHeight = 0;

    private Paint scaleTextPaint;
    private Paint scaleLinePaint;
    private Paint thumbPaint;
    private Paint thumbTextPaint;
    /**
     * Reassigned on every onDraw so the draw helpers paint the current frame; it is only
     * meaningful during onDraw.
     */
    private Canvas canvas;

    private OnRulerVerticalSeekbarChangeListener listener;
    private Context context;

    public RulerVerticalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context, attrs);
    }

    public RulerVerticalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attr) {

        // Attribute values replace the field initializers, and the fallbacks given here are what
        // apply when an attribute is absent.
        final TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.RulerVerticalSeekbar);

        scaleTextSize = a.getDimensionPixelSize(R.styleable.RulerVerticalSeekbar_scaleTextSize, 40);
        scaleTextColor = a.getColor(R.styleable.RulerVerticalSeekbar_scaleTextColor, Color.WHITE);
        thumbTextSize = a.getDimensionPixelSize(R.styleable.RulerVerticalSeekbar_thumbTextSize, 40);
        thumbTextColor = a.getColor(R.styleable.RulerVerticalSeekbar_thumbTextColor, context.getResources().getColor(R.color.text_color));
        scaleLinelen = a.getDimensionPixelSize(R.styleable.RulerVerticalSeekbar_scaleLineLen, 5);
        interval1 = a.getDimensionPixelSize(R.styleable.RulerVerticalSeekbar_interval1, 3);
        interval2 = a.getDimensionPixelSize(R.styleable.RulerVerticalSeekbar_interval2, 1);
        a.recycle();

        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.camera_cursor);

        this.context = context;
        scaleTextPaint = new Paint();
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setColor(scaleTextColor);
        scaleTextPaint.setTextSize(scaleTextSize);
        scaleTextPaint.setFakeBoldText(true);
        scaleLinePaint = new Paint();
        scaleLinePaint.setAntiAlias(true);
        scaleLinePaint.setColor(scaleTextColor);
        scaleLinePaint.setStrokeWidth(scaleLineSw);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setFilterBitmap(true);
        thumbPaint.setDither(true);
        thumbTextPaint = new Paint();
        thumbTextPaint.setAntiAlias(true);
        thumbTextPaint.setColor(thumbTextColor);
        thumbTextPaint.setTextSize(thumbTextSize);

        mBgWidth = thumbBitmap.getWidth();
        mBgHeight = thumbBitmap.getHeight();

        Rect textBound = new Rect();
        // The width of the "-2" label serves as the label column width that the ticks, cursor and
        // value text are offset by.
        scaleTextPaint.getTextBounds("-2", 0, 2, textBound);
        scaleTextWidth = textBound.width();
        scaleTextHeight = textBound.height();

        Rect textBound2 = new Rect();
        thumbTextPaint.getTextBounds("-0.2", 0, 4, textBound2);
        thumbTextWidth = textBound2.width();
        thumbTextHeight = textBound2.height();
        if (mBgHeight >= thumbTextHeight) {
            prHet = mBgHeight;
        } else {
            prHet = thumbTextHeight;
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the height drives layout; it sets tick spacing and the touch bounds.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.canvas = canvas;

        drawScaleText();

        drawScaleLine();

        drawThumb(progress);

        drawThumbText(progress);
    }

    //刻度线中心到控件左边的距离
    public int getLeftDistance() {

        // X of the ticks' horizontal centre, made of the label column, the gap interval1 and half
        // a tick length.
        return (int) (scaleTextWidth + interval1 + (scaleLinelen / 2));
    }

    private void drawScaleText() {

        if (scaleText != null && scaleText.length > 0) {
            // Labels span the same range as the ticks, from prHet/2 to height - prHet/2, so five
            // labels sit one quarter of that range apart.
            float scaleInterval = (height - prHet) / (scaleText.length - 1);
            for (int i = 0; i < scaleText.length; i++) {
                // Centres each label horizontally within the label column.
                float scaleTextStartX = (scaleTextWidth - scaleTextPaint.measureText(scaleText[i])) / 2;
                // The baseline is the tick's y plus half the text height, which centres the label
                // vertically on its tick.
                float scaleTextStartY = (prHet + scaleTextHeight) / 2 + scaleInterval * i;
                canvas.drawText(scaleText[i], scaleTextStartX, scaleTextStartY, scaleTextPaint);
            }
        }
    }

    private void drawScaleLine() {
        // Tick spacing: with height 440 and prHet 40, (440 - 40) / 40 gives 10 px. The cursor,
        // value text and touch mapping all read this value, so it must be computed here first.
        scaleLineHei = (height - prHet) / (maxProgress - 1);
        for (int i = 0; i < maxProgress; i += 1) {
            canvas.drawLine(scaleTextWidth + interval1, scaleLineHei * i + prHet / 2, scaleTextWidth + scaleLinelen + interval1, scaleLineHei * i + prHet / 2, scaleLinePaint);
        }
    }

    private void drawThumb(int position) {
        if (position >= 0 && position < maxProgress) {
            float x = scaleTextWidth + scaleLinelen + interval1 + interval2;
            float y = 0;
            // Both branches centre the bitmap on the tick at scaleLineHei * position + prHet / 2.
            // The extra offset is needed only when the text is taller than the bitmap.
            if (mBgHeight >= thumbTextHeight) {
                y = scaleLineHei * position;
            } else {
                y = scaleLineHei * position + (thumbTextHeight - mBgHeight) / 2;
            }
            canvas.drawBitmap(thumbBitmap, x, y, thumbPaint);
        }
    }

    private void drawThumbText(int position) {
        if (position >= 0 && position < maxProgress) {
            // Index 0 shows 2.0, 20 shows 0.0 and 40 shows -2.0. Rounding to one decimal with
            // BigDecimal keeps float error from the 0.1f steps out of the text.
            float value = 2.0f - (position) * 0.1f;
            BigDecimal b = new BigDecimal(value);
            double f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            String text = String.valueOf(f1);
            // The text starts to the right of the bitmap, with an interval2 gap on each side of
            // the bitmap.
            float tex_sx = scaleTextWidth + scaleLinelen + interval1 + interval2 * 2 + mBgWidth;
            float tex_sy = 0;
            // Either branch puts the baseline half the text height below the tick's y, centring
            // the value on its tick.
            if (thumbTextHeight < mBgHeight) {
                tex_sy = (mBgHeight + thumbTextHeight) / 2 + scaleLineHei * position;
            } else {
                tex_sy = (thumbTextHeight - mBgHeight) / 2 + mBgHeight + scaleLineHei * position;
            }
            canvas.drawText(text, tex_sx, tex_sy, thumbTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float y = event.getY();
        // Touches on or beyond the top or bottom edge are consumed without changing progress.
        if (y <= 0 || y >= height) {
            return true;
        }
        // Flooring snaps a touch to the tick at or above it. With prHet 40 and spacing 10, y = 125
        // gives floor(105 / 10) = 10, which shows 1.0.
        float curPosition = y - prHet / 2;
        int progress = (int) ( Math.floor(curPosition / scaleLineHei));
        if (progress < 0 || progress >= maxProgress) {
            return true;
        }
        // DOWN and UP only move the cursor. MOVE also notifies the listener on every move event,
        // even when the index did not change.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                setProgress(progress);
                break;

            case MotionEvent.ACTION_MOVE:

                if (progress != this.progress) {
                    setProgress(progress);
                }
                if (listener != null) {
                    listener.onRulerProgressChanged(this, this.progress);
                }

                break;
            default:
                break;
        }
        // Returning true for every event keeps the view receiving the whole gesture.
        return true;
    }

    public void setProgress(int progress) {
        // Takes the index without a range check and does not notify the listener. An out-of-range
        // index still draws the ticks but no cursor or value, because the draw helpers skip it.
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Moves one tick up: the index falls by one and the shown value rises by 0.1, stopping at
     * minProgress. Returns the resulting index without calling the listener.
     */
    public int addProgress() {
        if (progress <= minProgress) {
            return progress;
        } else {
            progress -= 1;
            invalidate();
            return this.progress;
        }
    }

    /**
     * Moves one tick down: the index rises by one and the shown value falls by 0.1, stopping at
     * the last tick, maxProgress - 1.
     */
    public int reduceProgress() {
        if (progress >= maxProgress - 1) {
            return progress;
        } else {
            progress += 1;
            invalidate();
            return this.progress;
        }
    }

    /**
     * Receives the tick index, not the shown value, during drag moves.
     */
    public interface OnRulerVerticalSeekbarChangeListener {
        void onRulerProgressChanged(RulerVerticalSeekbar seekbar, int progress);
    }

    public void setOnRulerVerticalSeekbarChangeListener(OnRulerVerticalSeekbarChangeListener l) {
        listener = l;
    }
}
