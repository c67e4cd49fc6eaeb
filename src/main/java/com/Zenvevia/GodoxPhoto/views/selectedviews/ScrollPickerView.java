package com.Zenvevia.GodoxPhoto.views.selectedviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal picker: the selected item sits in the middle with visibleCount cells across the
 * view. Dragging moves the items and snaps to the nearest one when the finger lifts; a tap picks
 * the tapped cell. Every touch that reports onDown ends with onSelected, even if nothing moved.
 */
public abstract class ScrollPickerView<T> extends View {
    private List<T> data = new ArrayList<>();
    private int selectedPosition = 0;
    private int visibleCount = 5;
    /** How far the items are dragged from the selected one, in pixels. */
    private float moveLength = 0;
    private float downX, lastX;
    private boolean dragged;
    private int touchSlop;
    private OnSelectedListener listener;

    public ScrollPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public interface OnSelectedListener {
        void onDown();

        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    /**
     * Draws one item. relative is its distance from the middle in cells (0 = selected); x is the
     * centre of its cell.
     */
    protected abstract void drawItem(Canvas canvas, T item, float relative, float x, float y);

    public void setData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        if (selectedPosition >= this.data.size()) {
            selectedPosition = Math.max(0, this.data.size() - 1);
        }
        invalidate();
    }

    /**
     * Moves the selection; the listener hears of it only when notify is true.
     */
    public void setSelectedPosition(int position, boolean notify) {
        if (position < 0 || position >= data.size()) {
            return;
        }
        selectedPosition = position;
        moveLength = 0;
        invalidate();
        if (notify && listener != null) {
            listener.onSelected(this, position);
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    private float cellWidth() {
        return getWidth() / (float) visibleCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty() || getWidth() == 0) {
            return;
        }
        float cell = cellWidth();
        float centreX = getWidth() / 2f;
        float y = getHeight() / 2f;
        int half = visibleCount / 2 + 1;
        for (int i = selectedPosition - half; i <= selectedPosition + half; i++) {
            if (i < 0 || i >= data.size()) {
                continue;
            }
            float relative = i - selectedPosition + moveLength / cell;
            drawItem(canvas, data.get(i), relative, centreX + relative * cell, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return false;
        }
        float cell = cellWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragged = false;
                moveLength = 0;
                if (listener != null) {
                    listener.onDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragged = true;
                }
                moveLength += event.getX() - lastX;
                lastX = event.getX();
                // Items dragged past half a cell change the selection; the ends stop the drag.
                while (moveLength > cell / 2 && selectedPosition > 0) {
                    selectedPosition--;
                    moveLength -= cell;
                }
                while (moveLength < -cell / 2 && selectedPosition < data.size() - 1) {
                    selectedPosition++;
                    moveLength += cell;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int position = selectedPosition;
                if (!dragged && event.getAction() == MotionEvent.ACTION_UP && cell > 0) {
                    position += Math.round((event.getX() - getWidth() / 2f) / cell);
                    position = Math.max(0, Math.min(data.size() - 1, position));
                }
                selectedPosition = position;
                moveLength = 0;
                invalidate();
                if (listener != null) {
                    listener.onSelected(this, selectedPosition);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
