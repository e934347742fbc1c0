/*
 * Drives playback from a list row's preview button through PlaybackActivity and PlaybackService.
 * It checks the keep-screen-on flag, the pause and play icons, the length label and the foreground
 * notification text. Then, paused, it seeks with the seek bar and plays on to the end, where
 * elapsed time returns to 0. It restarts with a long press. With the service paused, it swipes
 * away the paused notification, which stops the service. Last, it pauses before the player is
 * prepared, using MediaPlayer's emulated invalid-state behavior. Time moves only when the main
 * looper is idled, so each step idles for as long as the check needs.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.services.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class PlaybackActivityTest {

    /** The preview button plays; pause, dismiss, seek, completion and restart. */
    @Test
    public void playFromPreviewButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playing.recording("Walk", 1000, 3000);
        SnappcordingListActivity list = Robolectric.buildActivity(SnappcordingListActivity.class).setup().get();
        Host.settle();
        ListView rows = (ListView) list.findViewById(R.id.snappcording_list);
        // The row view is built straight from the adapter, so its preview button can be clicked
        // without laying out the list.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.sc_preview).performClick();
        PlaybackActivity screen = Playing.open(shadowOf(list).getNextStartedActivity());
        PlaybackService service = Playing.service;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ImageButton play = (ImageButton) screen.findViewById(R.id.playback_play);
        TextView elapsed = (TextView) screen.findViewById(R.id.sc_elapsed);

        assertTrue(service.isPlaying());
        // While playing, the window keeps the screen on.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("0:06", ((TextView) screen.findViewById(R.id.sc_length)).getText().toString());
        assertEquals(R.drawable.ic_pause_circle_fill_white_48dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        Notification playing = shadowOf(service).getLastForegroundNotification();
        // The foreground notification reads as elapsed time over length.
        assertEquals("0:00 / 0:06", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Paused, the seek bar seeks; played on to the end, the play button comes back at 0:00
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_play_circle_fill_white_48dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Dragging to 3 seeks to 3 s, and both the service and the elapsed label follow.
        Playing.drag((SeekBar) screen.findViewById(R.id.seek_bar), 3);
        assertEquals(3, service.getElapsed() / 1000);
        assertEquals("0:03", elapsed.getText().toString());
        play.performClick();
        // From 3 s in a 0:06 recording, 5 s of play passes the end; on completion, elapsed time
        // resets to 0 and the play icon returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(service.isPlaying());
        assertEquals(0, service.getElapsed());
        assertEquals("0:00", elapsed.getText().toString());
        assertEquals(R.drawable.ic_play_circle_fill_white_48dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A long press on play restarts from the top
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s of play, the long press starts again from 0, so 1 s later the elapsed time is
        // 1 s.
        assertTrue(play.performLongClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());
        assertEquals(1, service.getElapsed() / 1000);
        assertEquals(app.getString(R.string.toast_playback_restarted), ShadowToast.getTextOfLatestToast());

        // Paused, the notification can be swiped away, which stops the service
        play.performClick();
        assertFalse(service.isPlaying());
        // Pausing replaces the playback notification with the paused one.
        assertNull(shadowOf(nm).getNotification(PlaybackService.ID_NOTIFICATION_PLAYBACK));
        Notification paused = shadowOf(nm).getNotification(PlaybackService.ID_NOTIFICATION_PAUSED);
        assertEquals("0:01 / 0:06", paused.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Neither FLAG_ONGOING_EVENT nor FLAG_NO_CLEAR is set, so the user can swipe the paused
        // notification away.
        assertEquals(0, paused.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
        // Sending the delete intent does what a swipe does: it stops PlaybackService.
        paused.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(app, PlaybackService.class),
                shadowOf(app).getNextStoppedService().getComponent());

        // Paused before the player is prepared, as Back at once does, the queued play is dropped
        // and the player still plays (a player in a wrong state fails as a device's does)
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        Snappcording sc = service.getSnappcording();
        // Clearing the Snappcording and setting it again leaves the player unprepared, so play and
        // pause both happen before the main looper runs its preparation.
        service.setSnappcording(null);
        service.setSnappcording(sc);
        service.play();
        service.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // The idle runs the preparation, yet nothing plays, because the pause dropped the queued
        // play.
        assertFalse(service.isPlaying());
        service.play();
        assertTrue(service.isPlaying());
    }
}
