/*
 * Stops the playback service when the dismissed notification belongs to it. The intent must carry
 * the source tag extra, and the service is stopped only when that tag equals the playback
 * service's tag.
 */
package com.welbedex.snappcorder.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welbedex.snappcorder.services.PlaybackService;

public class NotificationDismissedReceiver extends BroadcastReceiver{

    public static final String TAG = NotificationDismissedReceiver.class.getSimpleName();

    public static final String EXTRA_SOURCE_TAG = "source_tag";

    @Override
    public void onReceive(Context context, Intent intent) {

        String source = intent.getStringExtra(EXTRA_SOURCE_TAG);

        Log.d(TAG, "onReceive(): " + source);

        // Any other source tag is logged and otherwise ignored.
        if(source.equals(PlaybackService.TAG)){
            context.stopService(new Intent(context.getApplicationContext(), PlaybackService.class));
        }

    }
}
