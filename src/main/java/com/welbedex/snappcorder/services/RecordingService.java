/*
 * Runs audio recording as a bound Android service. Clients reach it through RecordingBinder and
 * call record(), pause(), save() or discard(), each of which drives one AudioRecorder and the
 * Snappcording it writes to. record() creates both on the first call and resumes a paused recorder
 * on later calls. save() hands the recorder this service as listener, and onSaveComplete() stores
 * length and size, then reset() clears the state for the next recording. A Timer counts elapsed
 * seconds, refreshing the foreground notification and posting each tick to listeners on the main
 * thread, while a partial wake lock is held during recording.
 */
package com.welbedex.snappcorder.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.audio.AudioRecorder;
import com.welbedex.snappcorder.data.ScDbHandler;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.ui.activities.RecordingActivity;
import com.welbedex.snappcorder.util.TimeSpan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

public class RecordingService
	extends Service
	implements AudioRecorder.OnSaveCompleteListener,
	           AudioRecorder.OnExceptionListener
{
	/**
	 * The same id on every startForeground call makes each update replace the one recording
	 * notification.
	 */
	private final static int ID_NOTIFICATION_RECORDING = 1;
	public static final String TAG = RecordingService.class.getSimpleName();

    /**
     * Returned from every onBind, so all bound clients get this same service instance.
     */
    RecordingBinder mBinder = new RecordingBinder(this);

	// beginning and end date of current recording (used to compute the real length of the recording and represent snapp marks)
	private long mStartTimeMillis;
	/**
	 * Time of the last pause or save, set equal to the start time when recording begins; resume
	 * and the snapp time both measure from it.
	 */
	private long mEndTimeMillis;
	/**
	 * Incremented on the timer thread and kept across pauses; only reset() sets it back to 0.
	 */
	private int mElapsedSeconds;
	/**
	 * Total milliseconds spent paused, summed on each resume and subtracted from the wall-clock
	 * span.
	 */
	private long mTimePaused;
    /**
     * Set while a save is pending so that a second save() call does nothing until onSaveComplete()
     * clears it.
     */
    private boolean mSaving;
    private boolean mHasMic;

	private AudioRecorder mRecorder;
	private Snappcording mSnappcording;
    private ScDbHandler mDbHandler;

	private Timer mElapsedTimer;

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * The list is synchronized, but iterating it still requires holding its lock, which onElapsed
	 * does.
	 */
	List<OnElapsedListener> onElapsedListeners = Collections.synchronizedList(new ArrayList<OnElapsedListener>());
	/**
	 * Timer ticks run on a background thread; this handler moves listener callbacks onto the main
	 * thread.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate() started");
		super.onCreate();

		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // One wake lock is created per service and is reused by every recording.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        mHasMic = hasMicrophone();
        mDbHandler = ScDbHandler.getInstance(getApplicationContext());

		// Leaves the service idle, with no recorder and zeroed times.
		reset();
		Log.d(TAG, "onCreate() ended");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand(): " + intent);
		super.onStartCommand(intent, flags, startId);
		// The system will not recreate this service after killing it; it lives through binding.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind(): " + intent);
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy()");
		// Any recording still held is saved before the service goes away; save() does nothing
		// without a recorder.
		save();
		stopForeground(true);
		releaseWakeLock();
		super.onDestroy();
	}

	/****************************************************************************************
	 * 	class RecordingBinder
	 ****************************************************************************************/

    /**
	 * Gives bound clients access to this service.
	 */
	public static class RecordingBinder extends Binder {
        private RecordingService mService;

        public RecordingBinder(RecordingService service) {
            mService = service;
        }

        public RecordingService getService() {
            return mService;
        }
    }

	/****************************************************************************************
	 * 	Recording
	 ****************************************************************************************/

	private boolean initializeRecorder()
	{
		Log.d(TAG, "initializeRecorder()");

		try
		{
			// Each call creates a new Snappcording, whose path and directory the recorder writes
			// into.
			mSnappcording = new Snappcording(getApplicationContext());
			mRecorder = new AudioRecorder(new File(mSnappcording.getPath()));
			mRecorder.setOnExceptionListener(this);

			// The directory is created before record() is called, which needs it to exist.
			FileUtils.forceMkdir(new File(mSnappcording.getDir()));
			return true;
		}
		catch (IOException ex)
		{
			Log.e(TAG, "initializeRecorder(): " + ex.getMessage());
			return false;
		}
	}

	private void reset()
	{
		Log.d(TAG, "reset()");
		stopForeground(true);
		mSnappcording = null;
		mRecorder = null;

		mElapsedSeconds = 0;
		mStartTimeMillis = 0;
		mEndTimeMillis = 0;
		mTimePaused = 0;

		releaseWakeLock();
	}

	/**
	 * Call this method to start a new recording, or to resume a paused one.
	 *
	 * @return true if a recording is active afterwards, false otherwise
	 */
	public boolean record()
	{
		Log.d(TAG, "record() started");
		boolean result;

		if (!mHasMic)
		{
			String msg = getString(R.string.toast_no_mic);
			Log.d(TAG, msg);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			result = false;
		}
		else
		{
			// not recording
			if (mRecorder == null)
			{
				// initialize recording
				if (initializeRecorder())
				{
					// start recording
					try
					{
						if (mRecorder.record())
						{
							acquireWakeLock();
							mStartTimeMillis = System.currentTimeMillis();
							// With end equal to start, the pause and length arithmetic starts from
							// zero, and the timer's first tick aligns with the start.
							mEndTimeMillis = mStartTimeMillis;
							mSnappcording.setDate(mStartTimeMillis);

							startElapsedTimer();
							updateNotification(mElapsedSeconds);

							Log.d(TAG, "Recording...");

							Toast.makeText(this, R.string.toast_recording, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// A recorder that did not start is dropped with its recording, so the
							// next record() initializes a new one.
							discard(false);
						}
					}
					catch (Exception ex)
					{
						// The recorder is saved with no listener before its recording is
						// discarded.
						mRecorder.save(null);
						discard(false);
						Log.e(TAG, "record(): " + ex.getMessage());
						Toast.makeText(this, R.string.toast_recording_error, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Log.d(TAG, "Unable to initialize recorder");
					Toast.makeText(this, R.string.toast_recorder_init_error, Toast.LENGTH_SHORT).show();
				}
			}
			// recording is paused, resume recording
			else if (mRecorder.getState() == AudioRecorder.STATE_PAUSED && mRecorder.record())
			{
				// Example: paused at end 10 000 and resumed at 13 500 adds 3 500 ms to the paused
				// total.
				mTimePaused += (System.currentTimeMillis() - mEndTimeMillis);
				acquireWakeLock();
				startElapsedTimer();
				Log.d(TAG, "Resumed recording...");
			}

			Log.d(TAG, "record() ended");
			result = isActive();
		}

		return result;
	}

	/**
	 * Call to pause at any time during recording. Start again by calling record().
	 *
	 * @return true on success. false on failure.
	 */
	public boolean pause()
	{
		return pause(true);
	}

	/**
	 * Call to pause, specifying whether a message is displayed to the user after completing.
	 * The message notifies user the name of the Snappcording just paused.
	 *
	 * @param tellUser set to true to display message, false to display no message
	 * @return true on success. false on failure.
	 */
	public boolean pause(boolean tellUser)
	{
		// Only a recording recorder is paused; other states skip straight to the final check.
		if (mRecorder != null
		&& mRecorder.getState() == AudioRecorder.STATE_RECORDING)
		{
			Log.d(TAG, "pause()");
			if (mRecorder.pause())
			{
				stopElapsedTimer();
				// Marks when the pause began, which the next resume uses to add the paused span.
				mEndTimeMillis = System.currentTimeMillis();

				updateNotification(mElapsedSeconds);

				if (tellUser)
				{
					Toast.makeText(this, getString(R.string.toast_format_paused) + mSnappcording.getTitle(),
						Toast.LENGTH_SHORT).show();
				}
				releaseWakeLock();

				return true;
			}
		}

		// A recorder that is already paused counts as success, so repeated calls return true.
		return mRecorder != null
			&& mRecorder.getState() == AudioRecorder.STATE_PAUSED;
	}

	public void save()
	{
		if (mRecorder != null && !mSaving)
		{
			Log.d(TAG, "save()");
			stopElapsedTimer();
			// A save while recording ends the recorded span now.
			if (isRecording())
			{
				// When paused, mEndTimeMillis already holds the pause time, so the paused tail is
				// not counted.
				mEndTimeMillis = System.currentTimeMillis();
			}
			mSaving = true;
			mRecorder.save(this);
		}
	}

	@Override
	public void onSaveComplete(File file, long length, long size)
	{
		Log.d(TAG, "onSaveComplete() started: " + file);

		mSnappcording.setSize(size);
		// A recorder-reported length wins; otherwise it is derived, e.g. end 60 000 minus start 0
		// minus paused 5 000 gives 55 000 ms.
		if (length > 0)
		{
			mSnappcording.setLength(length);
		}
		else
		{
			mSnappcording.setLength((getEndTimeMillis() - getStartTimeMillis()) - getTimePaused());
		}
		mSnappcording.setHidden(false);

		if (mSnappcording.save())
		{
			Toast.makeText(this, "Saved " + mSnappcording.getTitle(), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, "Unable to save " + mSnappcording.getTitle(), Toast.LENGTH_SHORT).show();
		}

		// mSaving is cleared only after reset(), so save() stays blocked until the state is clear.
		reset();

		mSaving = false;

		releaseWakeLock();

		Log.d(TAG, "onSaveComplete() ended");
	}

	public void discard()
	{
		discard(true);
	}

	public void discard(boolean tellUser)
	{
		Log.d(TAG, "discard()");

		if (mRecorder != null)
		{
			// Pausing silently first stops the timer and releases the wake lock before the
			// recorder drops its data.
			pause(false);
			mRecorder.discard();
		}

		if (mSnappcording == null)
		{
			Log.d(TAG, "Nothing to discard. Snappcording is null.");
		}
		else if (mSnappcording.delete())
		{
			if (tellUser)
			{
				Toast.makeText(this, "Deleted " + mSnappcording.getTitle(), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			if (tellUser)
			{
				Toast.makeText(this, "Unable to delete " + mSnappcording.getTitle(), Toast.LENGTH_SHORT).show();
			}
		}

		reset();
	}

	/**
	 * Starts a timer that counts elapsed seconds once per second and notifies listeners.
	 */
	public void startElapsedTimer()
	{
		Log.d(TAG, "startElapsedTimer()");
		// A new Timer is created on every call; stopElapsedTimer() cancels and clears it.
		mElapsedTimer = new Timer();

		// align the first tick with the next whole second after mEndTimeMillis
		long delay = 1000L - (mEndTimeMillis % 1000L);

		// Example: an mEndTimeMillis ending in 345 ms gives a first delay of 655 ms. After a
		// resume it still holds the pause time, not the resume time.
		mElapsedTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// Counting continues from the value kept across pauses, so the notification shows
				// total recorded seconds.
				onElapsed(++mElapsedSeconds);
			}
		}, delay, 1000L);
	}

	public void stopElapsedTimer()
	{
		Log.d(TAG, "stopElapsedTimer()");
		if (mElapsedTimer != null)
		{
			mElapsedTimer.cancel();
			// purge() drops the cancelled task from the timer's queue.
			mElapsedTimer.purge();
			mElapsedTimer = null;
			releaseWakeLock();
		}
	}

	public void updateNotification(int elapsedSeconds)
	{
		if (mSnappcording == null)
		{
			Log.d(TAG, "Notification update skipped. Snappcording is null.");
		}
		else
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			builder.setSmallIcon(R.drawable.ic_stat_notify_record_small);

			builder.setContentTitle(mSnappcording.getTitle());
			// Produces the formatted span followed by "(Paused)" when paused; otherwise the text
			// ends in a trailing space.
			String contentText = String.format("%s %s",
				TimeSpan.fromSeconds(elapsedSeconds).toString(),
				isPaused() ? "(Paused)" : "");
			builder.setContentText(contentText);

			Intent notificationIntent = new Intent(getApplicationContext(), RecordingActivity.class);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
			stackBuilder.addParentStack(RecordingActivity.class);
			stackBuilder.addNextIntent(notificationIntent);

			// FLAG_UPDATE_CURRENT with request code 0 lets each update reuse the same pending
			// intent.
			PendingIntent builtIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(builtIntent);

			// While recording or paused the service stays in the foreground; otherwise the
			// notification is removed.
			if (isActive())
			{
				startForeground(ID_NOTIFICATION_RECORDING, builder.build());
			}
			else
			{
				stopForeground(true);
			}
		}
	}

	@Override
	public void onException(Exception ex)
	{
		Log.e(TAG, "onException(): " + ex.getMessage());
		// Only the wake lock is released; the recorder and its state are left as they are.
		releaseWakeLock();
		Toast.makeText(this, R.string.toast_recording_error, Toast.LENGTH_SHORT).show();
	}

	private void acquireWakeLock()
	{
		// The isHeld check stops repeated calls from stacking acquisitions on this
		// reference-counted lock.
		if (mWakeLock != null && !mWakeLock.isHeld())
		{
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock()
	{
		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
	}

	private boolean hasMicrophone()
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	/**
	 * Gives the position in the recording in milliseconds. Example: start 1 000 000, now 1 070 000
	 * and paused 10 000 give 60 000. Without an active recording the result is 0.
	 */
	public long getSnappInsertionTime()
	{
		long result = 0;

		long start = getStartTimeMillis();
		long paused = getTimePaused();
		long now = System.currentTimeMillis();

		if (isPaused())
		{
			result = (getEndTimeMillis() - getStartTimeMillis()) - paused;
			Log.d(TAG, "Paused insertion time: " + result);
		}
		else if (isRecording())
		{
			Log.d(TAG, String.format("Start: %d, Paused: %d, Current: %d", start, paused, now));
			result = (now - start) - paused;
			Log.d(TAG, "Recording insertion time: " + result);
		}
		else
		{
			Log.d(TAG, "Not started insertion time: " + result);
		}

		return result;
	}

	public Snappcording getSnappcording()
	{
		return mSnappcording;
	}

	public int getElapsedSeconds()
	{
		return mElapsedSeconds;
	}

	public long getStartTimeMillis()
	{
		return mStartTimeMillis;
	}

	public long getEndTimeMillis()
	{
		return mEndTimeMillis;
	}

	public long getTimePaused()
	{
		return mTimePaused;
	}

	public boolean isRecording()
	{
		return mRecorder != null
			&& mRecorder.getState() == AudioRecorder.STATE_RECORDING;
	}

	public boolean isPaused()
	{
		return mRecorder != null
			&& mRecorder.getState() == AudioRecorder.STATE_PAUSED;
	}

	public boolean isActive()
	{
		return isRecording() || isPaused();
	}

	public void addOnElapsedListener(OnElapsedListener listener)
	{
		onElapsedListeners.add(listener);
	}

	public void removeOnElapsedListener(OnElapsedListener listener)
	{
		onElapsedListeners.remove(listener);
	}

	private void onElapsed(final int elapsedSeconds)
	{
		// Runs on the timer thread, so the notification is rebuilt every second.
		updateNotification(elapsedSeconds);

		// Holding the list's lock keeps add or remove calls from changing it during iteration.
		synchronized (onElapsedListeners)
		{
			for (final OnElapsedListener l : onElapsedListeners)
			{
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						l.onElapsed(elapsedSeconds);
					}
				});
			}
		}
	}

	/************************************************************************/
	//	interfaces

	public interface OnElapsedListener
	{
		/**
		 * Called on the main thread with the total count of recorded seconds.
		 */
		void onElapsed(int elapsedSeconds);
	}
}
