/*
 * Lets one list view carry several scroll listeners: the list here is filled by the constructors
 * and the add and remove methods, and each callback is passed on to every entry in the order it
 * was added. A listener added twice is called twice, and removing it drops only its first
 * occurrence.
 */
package com.welbedex.snappcorder.ui.listeners;

import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Allows multiple scroll listen events to be handled
 * by one object.
 */
public class MultiScrollListener implements AbsListView.OnScrollListener {

    private List<AbsListView.OnScrollListener> mListeners = null;

    public MultiScrollListener() {
        mListeners = new ArrayList<>();
    }

    public MultiScrollListener(Collection<AbsListView.OnScrollListener> listeners) {
        mListeners = new ArrayList<>(listeners);
    }

    public boolean addScrollListener(AbsListView.OnScrollListener listener) {
        return mListeners.add(listener);
    }

    public boolean removeScrollListener(AbsListView.OnScrollListener listener) {
        return mListeners.remove(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Adding or removing a listener from inside a callback changes the list mid-loop, which
        // the ArrayList iterator rejects with ConcurrentModificationException.
        for (AbsListView.OnScrollListener listener : mListeners) {
            listener.onScrollStateChanged(absListView, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener listener : mListeners) {
            listener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
