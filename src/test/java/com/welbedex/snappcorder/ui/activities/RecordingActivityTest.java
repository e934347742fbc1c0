/*
 * Drives the recording screen end to end from the app's launcher list. Tapping create starts
 * recording at once. The clock is advanced with ShadowSystemClock while the service's notification
 * and the elapsed label are compared. The start button pauses and resumes, and Save must store one
 * audio file whose length counts only the recorded stretches. A second recording is then discarded
 * through the back dialog, which must remove its folder and database row and leave the service
 * inactive. The RecordingService is bound before any screen is built, so both activities attach to
 * the instance the test inspects.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.ScDbHandler;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.services.RecordingService;
import com.welbedex.snappcorder.stubs.MicrophoneStandIn;
import com.welbedex.snappcorder.util.TimeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/** The services run on the host's clock, as the microphone stand-in does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class, shadows = MicrophoneStandIn.class,
        instrumentedPackages = "com.welbedex.snappcorder.services")
public class RecordingActivityTest {

    /** Create records at once, the time ticks, pause/resume/Save merge the parts; Discard leaves nothing. */
    @Test
    public void recordSaveAndDiscard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.device();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // Bound first so RecordingActivity connects to this instance and the test can read its
        // state directly.
        RecordingService service = Host.bind(RecordingService.class);
        ActivityController<SnappcordingListActivity> list = Robolectric.buildActivity(SnappcordingListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();

        // No start tap is made: the service must already be recording once the create screen is
        // set up.
        ActivityController<RecordingActivity> recording = create(list);
        assertTrue(service.isRecording());
        Snappcording sc = service.getSnappcording();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1024));
        // Polls up to 60 times, 50 ms apart in real time, until the notification text leaves "0:00
        // ". By then at least a whole second is shown before the pause.
        for (int i = 0; i < 60 && "0:00 ".equals(ongoingText(service)); i++) Thread.sleep(50);
        // The same button toggles, so clicking it while recording pauses.
        recording.get().findViewById(R.id.recording_start).performClick();
        assertTrue(service.isPaused());
        shadowOf(Looper.getMainLooper()).idle();
        String time = TimeSpan.fromSeconds(service.getElapsedSeconds()).toString();
        assertTrue(service.getElapsedSeconds() > 0);
        assertEquals(time, ((TextView) recording.get().findViewById(R.id.sc_elapsed_text)).getText().toString());
        // Paused, the notification shows the same time as the on-screen label with " (Paused)"
        // appended.
        assertEquals(time + " (Paused)", ongoingText(service));
        // These 5000 ms pass while paused and must not count toward the saved length.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        recording.get().findViewById(R.id.recording_start).performClick();
        assertTrue(service.isRecording());
        ShadowSystemClock.advanceBy(Duration.ofMillis(640));
        assertTrue(shadowOf(recording.get()).clickMenuItem(R.id.action_snappcording_save));
        assertTrue(recording.get().isFinishing());
        // Ends the finished screen's lifecycle as Android would after finish().
        recording.pause().stop().destroy();

        ScDbHandler db = ScDbHandler.getInstance(app);
        // Saving outlasts the activity: the row stays hidden until the parts are merged, so this
        // settles up to 100 times until it shows.
        for (int i = 0; i < 100 && db.getSnappcording(sc.getId()).isHidden(); i++) Host.settle();
        Snappcording saved = db.getSnappcording(sc.getId());
        // The saved audio is named after the title with ".m4a" inside the recording's folder.
        File audio = new File(sc.getDir(), sc.getTitle() + ".m4a");
        assertEquals(audio.getPath(), saved.getPath());
        assertFalse(saved.isHidden());
        // 1024 + 640 = 1664 ms, the two recording stretches, with the 5000 ms pause left out.
        assertEquals(1024 + 640, saved.getLength());
        assertEquals(audio.length(), saved.getSize());
        // Restarting the list reloads it from the database, which now holds exactly the saved
        // recording.
        list.restart().resume();
        ListView rows = (ListView) list.get().findViewById(R.id.snappcording_list);
        assertEquals(1, rows.getAdapter().getCount());

        // A second recording, discarded from the back dialog
        recording = create(list);
        Snappcording discarded = service.getSnappcording();
        // The folder exists while recording, so its removal below shows that Discard deleted it.
        assertTrue(new File(discarded.getDir()).isDirectory());
        recording.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The NEGATIVE action of the back dialog is Discard: it removes the folder and the row and
        // stops the service.
        assertFalse(new File(discarded.getDir()).exists());
        assertNull(db.getSnappcording(discarded.getId()));
        assertFalse(service.isActive());
    }

    /**
     * Reads the body text of the most recent foreground notification the service posted.
     */
    private static String ongoingText(RecordingService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    /** Taps the list's create view and shows the screen it starts. */
    private static ActivityController<RecordingActivity> create(ActivityController<SnappcordingListActivity> list) {
        list.get().findViewById(R.id.create_new_view).performClick();
        // The started intent is captured and reused below so its extras reach RecordingActivity
        // unchanged.
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), started.getComponent().getClassName());
        // The list is paused and stopped as Android does when another screen comes to the front.
        // This lets the later restart reload it.
        list.pause().stop();
        return Robolectric.buildActivity(RecordingActivity.class, started).setup();
    }
}
