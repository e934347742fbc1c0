/*
 * Loads a Snappcording's snapps with getSnapps on a background thread. It passes the list to the
 * listener on the UI thread, and drops it if no listener was given.
 */
package com.welbedex.snappcorder.ui.asynctasks;

import android.os.AsyncTask;

import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;

import java.util.List;

public class SnappLoaderTask extends AsyncTask<Void, Void, List<Snapp>> {
    Snappcording sc;
    private Snappcording.OnSnappsLoadedListener listener;

    public SnappLoaderTask(Snappcording snappcording, Snappcording.OnSnappsLoadedListener onSnappsLoadedListener) {
        this.sc = snappcording;
        this.listener = onSnappsLoadedListener;
    }

    @Override
    protected List<Snapp> doInBackground(Void... params) {
        return sc.getSnapps();
    }

    @Override
    protected void onPostExecute(List<Snapp> snapps) {
        if (listener != null) {
            listener.onSnappsLoaded(snapps);
        }
    }
}
