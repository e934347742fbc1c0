/*
 * Gives a TextView a ring background and makes it square. Each constructor sets the ring drawable.
 * After the normal text measure, onMeasure widens the shorter content side to match the longer
 * one. Padding is then added back, so the ring can circle the text.
 */
package com.welbedex.snappcorder.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welbedex.snappcorder.R;

/**
 * Simple Ringed TextView - will automatically pick the radius
 */
public class RingTextView extends TextView {
    public RingTextView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.timespan_circle);
    }

    public RingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.timespan_circle);
    }

    public RingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.timespan_circle);
    }

    /**
     * Squares only the content area, padding excluded, then adds each axis's padding back. If the
     * two paddings differ, the final view is not square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int xPadding = getPaddingLeft() + getPaddingRight();
        int yPadding = getPaddingTop() + getPaddingBottom();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int widthWithoutPadding = width - xPadding;
        int heightWithoutPadding = height - yPadding;

        int size;
        // Example: measured 120x50 with 10 px padding on every side gives content 100x30. The
        // larger value, 100, wins, so the view reports 120x120.
        if(widthWithoutPadding > heightWithoutPadding) {
            size = widthWithoutPadding;
        } else {
            size = heightWithoutPadding;
        }
        setMeasuredDimension(size + xPadding, size + yPadding);
    }
}
