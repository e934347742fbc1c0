/*
 * An ImageView that measures itself as if it had no drawable. It also ignores layout requests
 * raised while onMeasure swaps the drawable out and back. The flag is set for the whole swap, so
 * the setImageDrawable calls neither trigger a new layout pass nor re-enter measurement with the
 * drawable removed.
 */
package com.welbedex.snappcorder.ui.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedImageView extends ImageView {
    private boolean mLayoutDisabled = false;

    public FixedImageView(Context context) {
        super(context);
    }

    public FixedImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public FixedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public FixedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mLayoutDisabled) {
            // A nested measure during the swap reuses the last measured size instead of measuring
            // again.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        } else {
            mLayoutDisabled = true;
            Drawable drawable = getDrawable();
            setImageDrawable(null);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setImageDrawable(drawable);
            mLayoutDisabled = false;
        }
    }

    @Override
    public void requestLayout() {
        // Layout requests made while the drawable is being swapped during measurement are dropped.
        if (!mLayoutDisabled) {
            super.requestLayout();
        }
    }
}
