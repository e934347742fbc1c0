package com.welbedex.snappcorder.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.DynamicListViewWrapper;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SwipeUndoAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SwipeUndoTouchListener;

/**
 * DynamicListView whose swipe-undo listener is its own, so rows still waiting for an undo can be
 * dismissed at once with dismissPending().
 */
public class DynamicListView2 extends DynamicListView {
    private SwipeUndoAdapter mSwipeUndoAdapter;
    private SwipeUndoTouchListener mSwipeUndoTouchListener;

    public DynamicListView2(Context context) {
        super(context);
    }

    public DynamicListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mSwipeUndoAdapter = adapter instanceof SwipeUndoAdapter ? (SwipeUndoAdapter) adapter : null;
    }

    /**
     * Swipes, undos and dismissPending all go through the one listener made here.
     */
    @Override
    public void enableSimpleSwipeUndo() {
        mSwipeUndoTouchListener = new SwipeUndoTouchListener(
                new DynamicListViewWrapper(this), mSwipeUndoAdapter.getUndoCallback());
        mSwipeUndoAdapter.setSwipeUndoTouchListener(mSwipeUndoTouchListener);
    }

    @Override
    public void disableSwipeToDismiss() {
        mSwipeUndoTouchListener = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // As DynamicListView does with its own listener: the listener sees each event first, the list
        // and its rows' buttons get it too until a row is swiped; then the swipe takes the gesture.
        boolean swiping = mSwipeUndoTouchListener != null && mSwipeUndoTouchListener.isInteracting();
        if (mSwipeUndoTouchListener != null) {
            mSwipeUndoTouchListener.onTouchEvent(event);
        }
        if (!swiping && mSwipeUndoTouchListener != null && mSwipeUndoTouchListener.isInteracting()) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            return true;
        }
        return swiping || super.dispatchTouchEvent(event);
    }

    /**
     * Deletes every swiped row that still shows its undo view.
     */
    public void dismissPending() {
        if (mSwipeUndoTouchListener != null) {
            mSwipeUndoTouchListener.dimissPending();
        }
    }
}
