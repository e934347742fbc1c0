/*
 * Plays back one recording: the id from the launching intent selects it, the playback service is
 * started and bound, and on connect the recording goes to the service and its snapps load
 * asynchronously. Elapsed-time callbacks drive the seek bar in whole seconds, which map back to
 * the snapp in the same second so the fullscreen image and gallery follow the audio. Gallery, seek
 * bar and buttons seek or browse; while paused, browsing also changes the fullscreen image. During
 * playback a timer hides the controls, a tap toggles them, and rename and delete go through
 * dialogs whose results return here.
 */
package com.welbedex.snappcorder.ui.activities;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.ScDbHandler;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.services.PlaybackService;
import com.welbedex.snappcorder.ui.adapters.GalleryAdapter;
import com.welbedex.snappcorder.ui.asynctasks.BitmapTask;
import com.welbedex.snappcorder.ui.dialogs.ConfirmDialog;
import com.welbedex.snappcorder.ui.dialogs.DialogConstants;
import com.welbedex.snappcorder.ui.dialogs.SnappEditDialog;
import com.welbedex.snappcorder.ui.dialogs.TextInputDialog;
import com.welbedex.snappcorder.util.ImageUtils;
import com.welbedex.snappcorder.util.TimeSpan;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for views, the media player, the bound service, snapp loading and
 * dialogs, so every callback below shares the fields that follow; mPlaybackService is null
 * whenever the service is not connected.
 */
public class PlaybackActivity extends ActionBarActivity
		implements View.OnClickListener,  View.OnLongClickListener, View.OnTouchListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
		Snappcording.OnSnappsLoadedListener,
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		SeekBar.OnSeekBarChangeListener,
		PlaybackService.OnElapsedListener,
		TextInputDialog.TextInputDialogListener,
		ConfirmDialog.ConfirmDialogListener,
		ServiceConnection
{
	public static final String TAG = PlaybackActivity.class.getSimpleName();
	/**
	 * Intent extra holding the recording id as a long; when it is missing, -1 is passed to the
	 * lookup.
	 */
	public static final String EXTRA_SNAPPCORDING_ID = "snappcording_id";
	/**
	 * Boolean intent extra asking for playback to start on first connect; it is ignored once the
	 * intent carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, which onSaveInstanceState adds.
	 */
	public static final String EXTRA_START_PLAYING = "start_playing";
	/**
	 * Key for a snapp's timestamp in milliseconds in a confirm dialog's arguments, matched against
	 * each Snapp in onConfirmResult.
	 */
	public static final String EXTRA_SNAPP_TIMESTAMP = "snapp_timestamp";
	/**
	 * Saved-state keys for the gallery selection, the fullscreen snapp index and whether the
	 * controls are hidden.
	 */
	public static final String EXTRA_THUMBNAIL_INDEX = "thumbnail_index";
	public static final String EXTRA_FULLSCREEN_INDEX = "fullscreen_index";
	public static final String EXTRA_CONTROLS_HIDDEN = "controls_hidden";

	/**
	 * Delay in milliseconds before the auto-hide timer hides the controls during playback.
	 */
	private static final int CONTROL_VISIBILITY_TIMEOUT = 3000;

	private Snappcording mSnappcording;

	private PlaybackService mPlaybackService;

	/**
	 * Null until the first load completes and replaced on every reload; when more than one snapp
	 * exists, its indexes match the gallery adapter's positions.
	 */
	private List<Snapp> mSnapps;

	private Gallery mGallery;
	private ImageView mFullSnapp;

	private View mGalleryContainer, mPlaybackControls;
	private ImageButton mBtnPlay, mBtnNext, mBtnPrev;
	private TextView mTvElapsed, mTvLength;
	private SeekBar mSeekBar;

	private Toolbar mToolbar;

	/**
	 * Display size in pixels, read once in onCreate; the shorter side is passed to each
	 * BitmapTask, e.g. 1080 on a 1080x1920 screen.
	 */
	private Point mDeviceDimen;

	/**
	 * mIsSeekingAudio is true while the seek bar thumb is dragged and mIsSeekingSnapps while a
	 * finger is on the gallery; both keep playback from moving the UI under the user and block
	 * auto-hide. mControlsHidden reflects the last toggleControls call.
	 */
	private boolean mIsSeekingAudio, mIsSeekingSnapps, mControlsHidden;

	/**
	 * -1 means nothing to restore; the restored indexes are filled by onStop or
	 * onRestoreInstanceState and consumed by the next onSnappsLoaded. mFullscreenSnappIndex is the
	 * snapp last loaded into the fullscreen view.
	 */
	private int mRestoredThumbnailIndex = -1, mRestoredFullscreenIndex = -1, mFullscreenSnappIndex = -1;

	/**
	 * Non-null only while an auto-hide countdown is pending; startControlVisibilityTimeout does
	 * nothing while it is set.
	 */
	private Timer mControlVisibilityTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate() started");

		super.onCreate(savedInstanceState);

		mDeviceDimen = new Point();

		setContentView(R.layout.activity_playback);

		mSnappcording = ScDbHandler
				.getInstance(getApplicationContext())
				.getSnappcording(getIntent().getLongExtra(EXTRA_SNAPPCORDING_ID, -1));

		// Without a recording, the paused-playback notification is cancelled, the list screen is
		// opened and this activity finishes before any view is wired up.
		if (mSnappcording == null)
		{
			Toast.makeText(PlaybackActivity.this, R.string.toast_sc_not_found, Toast.LENGTH_SHORT).show();

			Log.d(TAG, "Snappcording not found.");

			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(PlaybackService.ID_NOTIFICATION_PAUSED);

			Intent intent = new Intent(getApplicationContext(), SnappcordingListActivity.class);
			startActivity(intent);

			finish();
		}
		else // found Snappcording
		{
			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);

			setTitle(mSnappcording.getTitle());

			mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Up navigation works only while the controls are shown, and pauses playback
					// first so leaving this screen stops the audio.
					if (!mControlsHidden)
					{
						if (mPlaybackService != null)
							mPlaybackService.pause();

						NavUtils.navigateUpFromSameTask(PlaybackActivity.this);
					}
				}
			});

			mGallery = (Gallery) findViewById(R.id.playback_gallery);

			mGalleryContainer = findViewById(R.id.gallery_container);
			mPlaybackControls = findViewById(R.id.playback_controls);

			mBtnPlay = (ImageButton) findViewById(R.id.playback_play);
			mBtnNext = (ImageButton) findViewById(R.id.next_snapp);
			mBtnPrev = (ImageButton) findViewById(R.id.prev_snapp);

			mTvElapsed = (TextView) findViewById(R.id.sc_elapsed);
			mTvLength = (TextView) findViewById(R.id.sc_length);

			mSeekBar = (SeekBar) findViewById(R.id.seek_bar);

			mFullSnapp = (ImageView) findViewById(R.id.activity_bg_view);

			WindowManager wm = getWindowManager();
			wm.getDefaultDisplay().getSize(mDeviceDimen);

			mTvLength.setText(TimeSpan.fromMilliseconds(mSnappcording.getLength()).toString());

			// The seek bar counts whole seconds: a 125500 ms recording gives a maximum of 125, and
			// progress is multiplied by 1000 wherever it becomes a time.
			mSeekBar.setMax((int) (mSnappcording.getLength() / 1000L));
			mSeekBar.setOnSeekBarChangeListener(this);

			// Play stays disabled until onServiceConnected, since playAudio needs the bound
			// service.
			ImageUtils.enableImageButton(mBtnPlay, false);

			mFullSnapp.setOnClickListener(this);
			mBtnPlay.setOnClickListener(this);
			mBtnPlay.setOnLongClickListener(this);
			mBtnNext.setOnClickListener(this);
			mBtnPrev.setOnClickListener(this);

			// set stream type so volume keys will only be controlling
			// media stream, not notifications and such
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			Log.d(TAG, "onCreate() ended");
		}
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause()");

		super.onPause();

		// Keep-screen-on is wanted only while this screen is visible and playing;
		// onServiceConnected and playAudio set it again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume()");

		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Reapply the hidden state of the controls without animation
		if (hasFocus && mControlsHidden)
			toggleControls(false, false);
	}

	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart() started");

		super.onStart();

		Intent playbackIntent = new Intent(getApplicationContext(), PlaybackService.class);

		Log.d(TAG, "Starting PlaybackService");
		// startService keeps the service running on its own; bindService with flags 0 does not
		// create it, so the binding connects to this started service and playback can outlive the
		// binding.
		startService(playbackIntent);

		Log.d(TAG, "Binding to PlaybackService");
		bindService(playbackIntent, this, 0);

		Log.d(TAG, "onStart() ended");
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop() started");

		// Listeners are removed before unbinding so the service does not call back into a stopped
		// activity.
		removeServiceListeners();

		unbindService(this);

		// Drops the fullscreen bitmap while stopped; the reconnect after onStart reloads the
		// snapps and redraws it.
		mFullSnapp.setImageDrawable(null);

		// Remembers positions so the reload after onStart restores them instead of jumping to the
		// snapp at the current elapsed time.
		mRestoredFullscreenIndex = mFullscreenSnappIndex;
		mRestoredThumbnailIndex = mGallery.getSelectedItemPosition();

		super.onStop();

		Log.d(TAG, "onStop() ended");
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy()");

		// The auto-hide timer's thread ends with the screen.
		stopControlVisibilityTimeout();

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "onSaveInstanceState()");

		super.onSaveInstanceState(outState);

		// Read back under the same keys in onRestoreInstanceState; a -1 selection means nothing to
		// restore.
		outState.putInt(EXTRA_THUMBNAIL_INDEX, mGallery.getSelectedItemPosition());
		outState.putInt(EXTRA_FULLSCREEN_INDEX, mFullscreenSnappIndex);
		outState.putBoolean(EXTRA_CONTROLS_HIDDEN, mControlsHidden);

		// Marking the intent as launched from history keeps EXTRA_START_PLAYING from acting again
		// after the activity is recreated; onServiceConnected and onSnappsLoaded test this flag.
		getIntent().setFlags(getIntent().getFlags() | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.d(TAG, "onRestoreInstanceState()");

		super.onRestoreInstanceState(savedInstanceState);

		// Consumed by the next onSnappsLoaded; a saved -1 leaves the position-derived index in
		// charge.
		mRestoredThumbnailIndex = savedInstanceState.getInt(EXTRA_THUMBNAIL_INDEX);
		mRestoredFullscreenIndex = savedInstanceState.getInt(EXTRA_FULLSCREEN_INDEX);

		// onWindowFocusChanged reapplies this hidden state without animation once the window has
		// focus.
		mControlsHidden = savedInstanceState.getBoolean(EXTRA_CONTROLS_HIDDEN);
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder service)
	{
		Log.d(TAG, "onServiceConnected() started");

		mPlaybackService = ((PlaybackService.PlaybackBinder) service).getService();

		mPlaybackService.setOnCompletionListener(this);
		mPlaybackService.setOnSeekCompleteListener(this);

		mPlaybackService.addOnElapsedListener(this);

		// The recording is handed over on every connect, including the one after onStop and
		// onStart.
		mPlaybackService.setSnappcording(mSnappcording);

		// Autoplays only on the first use of this intent and only when nothing is playing, since
		// playAudio toggles and would otherwise pause a session the user returned to.
		if (getIntent().getBooleanExtra(EXTRA_START_PLAYING, false) &&
				(getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 &&
				!mPlaybackService.isPlaying())
			playAudio();

		// Snapps arrive later in onSnappsLoaded, which uses mPlaybackService for the starting
		// index.
		mSnappcording.getSnappsAsync(this);

		ImageUtils.enableImageButton(mBtnPlay, true);

		// A queued play is treated like playing here, so the pause icon and keep-screen-on apply
		// before the audio has started.
		if (!mPlaybackService.isPlaying() &&
				!mPlaybackService.isPlayQueued())
		{
			showPlayButton(true);
		}
		else
		{
			showPlayButton(false);

			// The preference counts as true when it was never set.
			boolean keepScreenOn = PreferenceManager.getDefaultSharedPreferences(PlaybackActivity.this)
					.getBoolean(getString(R.string.key_keep_screen_on), true);

			if (keepScreenOn)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Pushes the current position at once so the seek bar and elapsed text do not wait for the
		// next callback.
		onElapsed(mPlaybackService.getElapsed());

		Log.d(TAG, "onServiceConnected() ended");
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
		Log.d(TAG, "onServiceDisconnected() started");

		// mPlaybackService is still set here, so the listeners can be removed before the reference
		// is dropped.
		removeServiceListeners();

		mPlaybackService = null;

		showPlayButton(true);

		ImageUtils.enableImageButton(mBtnPlay, false);

		Log.d(TAG, "onServiceDisconnected() ended");
	}

	@Override
	public void onSnappsLoaded(List<Snapp> snapps)
	{
		Log.d(TAG, "onSnappsLoaded()");

		mSnapps = snapps;

		// More than one snapp fills the gallery; exactly one shows only the fullscreen image; none
		// shows a background drawable.
		if (snapps.size() > 1)
		{
			GalleryAdapter adapter = new GalleryAdapter(this, snapps);

			mGallery.setAdapter(adapter);

			registerForContextMenu(mGallery);

			// Starts at the snapp matching the current position, or at the first one when no snapp
			// falls in the current second and -1 comes back.
			int index = getSnappIndex(mPlaybackService.getElapsed());
			index = index >= 0 ? index : 0;

			// A restored index is used only when above 0, so a restored 0 falls back to the
			// position-derived index.
			updateThumbnailSnapp(mRestoredThumbnailIndex > 0 ? mRestoredThumbnailIndex : index);

			updateFullscreenSnapp(mRestoredFullscreenIndex > 0 ? mRestoredFullscreenIndex : index);

			// Used once, so a later reload follows the current position.
			mRestoredThumbnailIndex = mRestoredFullscreenIndex = -1;

			mGallery.setOnItemSelectedListener(this);
			mGallery.setOnTouchListener(this);

			// No selection callbacks while flinging
			mGallery.setCallbackDuringFling(false);

			mGallery.setOnItemClickListener(this);
			mGallery.setOnItemLongClickListener(this);

			mGalleryContainer.setVisibility(View.VISIBLE);
		}
		else if (snapps.size() == 1)
		{
			mGallery.setAdapter(null);
			mGalleryContainer.setVisibility(View.GONE);

			updateFullscreenSnapp(0);
		}
		else
		{
			mGallery.setAdapter(null);
			mGalleryContainer.setVisibility(View.GONE);

			mFullSnapp.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// With no snapps a fixed background is drawn instead, cropped to fill the view.
			new BitmapTask(R.drawable.blurry_blue_background, mFullSnapp,
					mDeviceDimen.x < mDeviceDimen.y ? mDeviceDimen.x : mDeviceDimen.y,
					0, true).execute();
		}

		// Auto-hide starts here for an autoplay launch, because at connect time mSnapps was still
		// null and playAudio skipped the timer.
		if (getIntent().getBooleanExtra(EXTRA_START_PLAYING, false) &&
				(getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 &&
				mPlaybackService != null && mPlaybackService.isPlaying())
			if (mSnapps.size() > 0)
				startControlVisibilityTimeout();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		Log.d(TAG, "onItemSelected(): " + position);

		// While paused, browsing the gallery changes the fullscreen image; while playing,
		// onProgressChanged keeps it tied to the audio.
		if (mPlaybackService != null && !mPlaybackService.isPlaying())
			updateFullscreenSnapp(position);

		// Prev is disabled on the first item and Next on the last; with a count of 1, position 0
		// is both and both buttons are disabled.
		int lastSnappPosition = parent.getAdapter().getCount() - 1;

		if (position == 0)
		{
			ImageUtils.enableImageButton(mBtnPrev, false);

			if (position == lastSnappPosition)
				ImageUtils.enableImageButton(mBtnNext, false);
			else
				ImageUtils.enableImageButton(mBtnNext, true);
		}
		else if (position == lastSnappPosition)
		{
			ImageUtils.enableImageButton(mBtnNext, false);

			if (position == 0)
				ImageUtils.enableImageButton(mBtnPrev, false);
			else
				ImageUtils.enableImageButton(mBtnPrev, true);
		}
		else
		{
			ImageUtils.enableImageButton(mBtnPrev, true);
			ImageUtils.enableImageButton(mBtnNext, true);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		Log.d(TAG, "onNothingSelected()");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.d(TAG, "onItemClick(): " + position);

		// Only a click on the already selected thumbnail seeks, to that snapp's timestamp in
		// milliseconds.
		if (mPlaybackService != null &&
				position == mGallery.getSelectedItemPosition())
			mPlaybackService.seekTo((int) mSnapps.get(position).getTimestamp());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Returning false lets the long press go on to the gallery context menu registered in
		// onSnappsLoaded.
		return false;
	}

	@Override
	public boolean onLongClick(View v)
	{
		boolean consumed = false;

		if (v == mBtnPlay)
		{
			// Restarts from 0 only if playback has moved; returning true below keeps the long
			// press from also firing the play click.
			if (mPlaybackService.getElapsed() > 0)
			{
				mPlaybackService.seekTo(0);

				Toast.makeText(PlaybackActivity.this, R.string.toast_playback_restarted,
						Toast.LENGTH_SHORT).show();
			}

			consumed = true;
		}

		return consumed;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// While the thumb is dragged, the elapsed text follows it, since onElapsed is then
		// ignored.
		if (mIsSeekingAudio)
			mTvElapsed.setText(TimeSpan.fromMilliseconds(progress * 1000).toString());

		// progress is whole seconds: 42 becomes 42000 ms, and getSnappIndex looks for a snapp
		// whose timestamp lies in second 42.
		int position = getSnappIndex(progress * 1000);

		if (position >= 0)
		{
			// The fullscreen image changes for progress driven by playback, or by the user only
			// while paused; dragging during playback moves just the thumbnail.
			if (position != mFullscreenSnappIndex &&
					(!fromUser || (mPlaybackService != null && !mPlaybackService.isPlaying())))
				updateFullscreenSnapp(position);

			// The gallery selection is left alone while a finger is on it, so playback does not
			// fight the user's swipe.
			if (!mIsSeekingSnapps)
				updateThumbnailSnapp(position);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		Log.d(TAG, "onStartTrackingTouch()");

		mIsSeekingAudio = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		Log.d(TAG, "onStopTrackingTouch()");

		// The audio moves only when the drag ends, to progress times 1000 ms; the flag is cleared
		// afterwards so onElapsed takes over again.
		if (mPlaybackService != null)
			mPlaybackService.seekTo(seekBar.getProgress() * 1000);

		mIsSeekingAudio = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Tracks whether a finger is on the gallery, which blocks both thumbnail updates from
		// progress and auto-hide.
		if (v == mGallery)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					Log.d(TAG, "Start seeking Snapps");
					mIsSeekingSnapps = true;
					break;

				case MotionEvent.ACTION_UP:
					Log.d(TAG, "Stop seeking Snapps");
					mIsSeekingSnapps = false;
					break;
			}
		}

		// Returns false so the gallery still handles the touch itself.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		Log.d(TAG, "onClick()");

		if (v == mBtnPlay)
		{
			Log.d(TAG, "[BUTTON] Play");

			playAudio();
		}
		else if (v == mBtnNext)
		{
			Log.d(TAG, "[BUTTON] Next");

			// While paused, the fullscreen image moves ahead of the gallery, clamped to the last
			// snapp: with 5 snapps and item 4 selected, 5 becomes 4.
			if (mPlaybackService != null && !mPlaybackService.isPlaying())
			{
				int position = mGallery.getSelectedItemPosition() + 1;

				updateFullscreenSnapp(position < mSnapps.size() ? position : mSnapps.size() - 1);
			}

			// A D-pad key event makes the gallery step one item, which then reports the new
			// selection through onItemSelected.
			mGallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		else if (v == mBtnPrev)
		{
			Log.d(TAG, "[BUTTON] Previous");

			if (mPlaybackService != null && !mPlaybackService.isPlaying())
			{
				int position = mGallery.getSelectedItemPosition() - 1;

				// Clamped at 0: with item 0 selected, -1 becomes 0.
				updateFullscreenSnapp(position > -1 ? position : 0);
			}

			mGallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		}
		else if (v == mFullSnapp)
		{
			Log.d(TAG, "[CLICK] Fullscreen Snapp");

			// Tapping the image takes over from any pending auto-hide.
			if (mControlVisibilityTimer != null)
				mControlVisibilityTimer.cancel();

			// Passing mControlsHidden shows hidden controls and hides shown ones; with no snapps
			// the tap does nothing further.
			if (mSnapps != null && mSnapps.size() > 0)
				toggleControls(mControlsHidden);
		}
	}

	@Override
	public void onElapsed(long elapsed)
	{
		// Skipped while the thumb is dragged so playback does not pull it back; setProgress then
		// reaches onProgressChanged with fromUser false.
		if (!mIsSeekingAudio)
		{
			mTvElapsed.setText(TimeSpan.fromMilliseconds(elapsed).toString());
			mSeekBar.setProgress((int) (elapsed / 1000L));
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.d(TAG, "onCompletion()");

		// Playback ended: the play icon returns, auto-hide is cancelled, hidden controls are shown
		// with animation and the screen may sleep again.
		showPlayButton(true);

		stopControlVisibilityTimeout();

		if (mControlsHidden)
			toggleControls(true);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Log.d(TAG, "onSeekComplete()");
	}

	/**
	 * Maps a time in milliseconds to the first snapp in the same whole second, e.g. 42700 ms
	 * matches a snapp at 42100 ms since both are second 42. Returns -1 when none matches or before
	 * snapps and service are available, and 0 for a time of exactly 0.
	 */
	private int getSnappIndex(long timestamp)
	{
		int index = -1;

		if (mSnapps != null && mPlaybackService != null)
		{
			if (timestamp == 0)
			{
				return 0;
			}
			else
			{
				int currentElapsed = (int)(timestamp / 1000L);

				for (int i = 0; i < mSnapps.size(); i++)
				{
					Snapp snapp = mSnapps.get(i);
					int snappSec = (int)(snapp.getTimestamp() / 1000L);

					if (snappSec == currentElapsed)
					{
						Log.d(TAG, "getSnappIndex(): " + timestamp);

						index = i;

						break;
					}
				}
			}
		}

		return index;
	}

	private void updateThumbnailSnapp(int position)
	{
		// Ignores out-of-range positions and the current selection, so repeated progress ticks do
		// not reselect the same item.
		if (mSnapps != null && position < mSnapps.size() && position >= 0 &&
				position != mGallery.getSelectedItemPosition())
		{
			Log.d(TAG, "updateThumbnailSnapp(): " + position);

			mGallery.setSelection(position);
		}
	}

	private void updateFullscreenSnapp(int position)
	{
		// Loads when the index changes, or for the same index when the view's tag is not a
		// BitmapTask.
		if (mSnapps != null && position < mSnapps.size() && position >= 0 &&
				(position != mFullscreenSnappIndex || !(mFullSnapp.getTag() instanceof BitmapTask)))
		{
			Log.d(TAG, "updateFullscreenSnapp(): " + position);

			// The index is recorded before the asynchronous load, so the next progress tick does
			// not ask for the same snapp.
			mFullscreenSnappIndex = position;

			new BitmapTask(mSnapps.get(position).getPath(), mFullSnapp,
					mDeviceDimen.x < mDeviceDimen.y ? mDeviceDimen.x : mDeviceDimen.y,
					0, false, true, true).execute();
		}
	}

	private void playAudio()
	{
		Log.d(TAG, "playAudio()");

		if (mPlaybackService != null)
		{
			// Toggles: a playing service is paused, otherwise playback starts; both branches reset
			// the auto-hide timer.
			if (mPlaybackService.isPlaying())
			{
				Log.d(TAG, "Pausing playback");

				mPlaybackService.pause();

				showPlayButton(true);

				stopControlVisibilityTimeout();

				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				Log.d(TAG, "Starting playback");

				boolean keepScreenOn = PreferenceManager.getDefaultSharedPreferences(PlaybackActivity.this)
						.getBoolean(getString(R.string.key_keep_screen_on), true);

				if (keepScreenOn)
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				mPlaybackService.play();

				showPlayButton(false);

				// Stopping first restarts the countdown from the full three seconds; it runs only
				// when there are snapps to show.
				stopControlVisibilityTimeout();

				if (mSnapps != null && mSnapps.size() > 0)
					startControlVisibilityTimeout();
			}
		}
	}

	private void toggleControls(boolean visible)
	{
		toggleControls(visible, true);
	}

	/**
	 * visible=true slides the toolbar down from one toolbar height above and fades the controls
	 * in; false does the reverse. Controls become visible when a show starts and invisible when a
	 * hide ends, so they are on screen during both animations. A duration of 0 applies the end
	 * state at once.
	 */
	private void toggleControls(final boolean visible, boolean animated)
	{
		Animation toolbarAni, controlsAni;

		if (visible)
		{
			toolbarAni = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation
				.ABSOLUTE, 0f, Animation.ABSOLUTE, -mToolbar.getHeight(), Animation.ABSOLUTE, 0f);
			controlsAni = new AlphaAnimation(0.0f, 1.0f);
		}
		else
		{
			toolbarAni = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation
				.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -mToolbar.getHeight());
			controlsAni = new AlphaAnimation(1.0f, 0.0f);
		}

		controlsAni.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if (visible)
					hideControls(false);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (!visible)
					hideControls(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		// setFillAfter keeps the end position and alpha after the animation instead of snapping
		// back.
		toolbarAni.setFillAfter(true);
		controlsAni.setFillAfter(true);

		toolbarAni.setInterpolator(getApplicationContext(), android.R.interpolator.decelerate_quad);
		controlsAni.setInterpolator(getApplicationContext(), android.R.interpolator.decelerate_quad);

		toolbarAni.setDuration(animated ? 300 : 0);
		controlsAni.setDuration(animated ? 300 : 0);

		mToolbar.startAnimation(toolbarAni);

		// The gallery container is animated only when shown, since it stays GONE for zero or one
		// snapp.
		if (mGalleryContainer.getVisibility() == View.VISIBLE)
			mGalleryContainer.startAnimation(controlsAni);

		mSeekBar.startAnimation(controlsAni);
		mPlaybackControls.startAnimation(controlsAni);

		// Set at once, before the animation ends, so a tap during a hide already counts as hidden.
		mControlsHidden = !visible;
	}

	/**
	 * Hidden controls are also disabled so invisible views do not react to input.
	 */
	private void hideControls(boolean hide)
	{
		if (hide)
		{
			mGallery.setVisibility(View.INVISIBLE);
			mSeekBar.setVisibility(View.INVISIBLE);
			mBtnPrev.setVisibility(View.INVISIBLE);
			mBtnNext.setVisibility(View.INVISIBLE);
			mBtnPlay.setVisibility(View.INVISIBLE);
			mToolbar.setVisibility(View.INVISIBLE);
		}
		else
		{
			mGallery.setVisibility(View.VISIBLE);
			mSeekBar.setVisibility(View.VISIBLE);
			mBtnPrev.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.VISIBLE);
			mBtnPlay.setVisibility(View.VISIBLE);
			mToolbar.setVisibility(View.VISIBLE);
		}

		mGallery.setEnabled(!hide);
		mSeekBar.setEnabled(!hide);
		mBtnPrev.setEnabled(!hide);
		mBtnNext.setEnabled(!hide);
		mBtnPlay.setEnabled(!hide);
		mToolbar.setEnabled(!hide);
	}

	/**
	 * The TimerTask runs on the timer's own thread, so the UI change is posted to the main thread;
	 * it is skipped while the user drags the seek bar or touches the gallery.
	 */
	private void startControlVisibilityTimeout()
	{
		if (mControlVisibilityTimer == null)
		{
			Log.d(TAG, "startControlVisibilityTimeout()");

			mControlVisibilityTimer = new Timer();
			mControlVisibilityTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					PlaybackActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!mIsSeekingAudio && !mIsSeekingSnapps)
								toggleControls(false);
						}
					});
				}
			}, CONTROL_VISIBILITY_TIMEOUT);
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so the field is nulled and the next start creates a
	 * fresh one.
	 */
	private void stopControlVisibilityTimeout()
	{
		if (mControlVisibilityTimer != null)
		{
			Log.d(TAG, "stopControlVisibilityTimeout()");

			mControlVisibilityTimer.cancel();
			mControlVisibilityTimer.purge();
			mControlVisibilityTimer = null;
		}
	}

	private void removeServiceListeners()
	{
		Log.d(TAG, "removeServiceListeners()");

		if (mPlaybackService != null)
		{
			// Only clears a listener still owned by this activity, so one set by another client
			// stays in place.
			if (mPlaybackService.getOnCompletionListener() == this)
				mPlaybackService.setOnCompletionListener(null);

			if (mPlaybackService.getOnSeekCompleteListener() == this)
				mPlaybackService.setOnSeekCompleteListener(null);

			mPlaybackService.removeOnElapsedListener(this);
		}
	}

	private void showPlayButton(boolean play)
	{
		if (play)
			mBtnPlay.setImageResource(R.drawable.ic_play_circle_fill_white_48dp);
		else
			mBtnPlay.setImageResource(R.drawable.ic_pause_circle_fill_white_48dp);
	}

	/**
	 * Asks for a fresh list; the result arrives in onSnappsLoaded, which rebuilds the gallery and
	 * fullscreen image.
	 */
	public void reloadSnapps()
	{
		if (mSnappcording != null)
			mSnappcording.getSnappsAsync(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Instead of filling the menu, a long-pressed thumbnail opens SnappEditDialog for that
		// snapp and the menu stays empty.
		Snapp s = null;

		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
		{
			AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

			s = (Snapp)mGallery.getAdapter().getItem(cmi.position);
		}

		if (s != null)
		{
			SnappEditDialog dialog = new SnappEditDialog();

			dialog.setSnapp(s);
			dialog.show(getFragmentManager(), TAG);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d(TAG, "onCreateOptionsMenu()");

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_playback, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Log.d(TAG, "onOptionsItemSelected()");

		switch (menuItem.getItemId())
		{
			case R.id.action_sc_rename:
				rename();
				break;

			case R.id.action_sc_delete:
				ConfirmDialog dialog = new ConfirmDialog();

				// The action code in the arguments is what onConfirmResult reads to route the
				// answer.
				dialog.setMessage(getString(R.string.toast_sc_delete_confirm));
				dialog.setPositiveText(getString(R.string.action_sc_delete));

				Bundle args = new Bundle();
				args.putInt(DialogConstants.EXTRA_DIALOG_ACTION, DialogConstants.DIALOG_ACTION_SC_DELETE);

				dialog.setArguments(args);

				dialog.show(getFragmentManager(), TAG);

				break;
		}

		return false;
	}

	/**
	 * The entered name comes back through onFinishTextInputDialog.
	 */
	private void rename()
	{
		TextInputDialog renameDialog = new TextInputDialog();

		renameDialog.setPositiveText(getString(R.string.action_sc_rename));
		renameDialog.setNegativeText(getString(R.string.text_cancel));
		renameDialog.setInitialText(mSnappcording.getTitle());
		renameDialog.show(getFragmentManager(), TAG);
	}

	private void delete()
	{
		// The service lets go of the recording before the delete is attempted.
		if (mPlaybackService != null)
			mPlaybackService.setSnappcording(null);

		if (mSnappcording.delete())
		{
			Toast.makeText(PlaybackActivity.this,
					getString(R.string.toast_format_deleted) + mSnappcording.getTitle(),
					Toast.LENGTH_SHORT).show();

			// After a successful delete the screen closes, as nothing is left to play.
			finish();
		}
		else
		{
			// The recording stays, so the service gets it back.
			if (mPlaybackService != null)
				mPlaybackService.setSnappcording(mSnappcording);

			Toast.makeText(PlaybackActivity.this, R.string.toast_something_went_wrong,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFinishTextInputDialog(DialogFragment dialog, String inputText)
	{
		if (mPlaybackService != null)
		{
			// Playing state and position are captured before the service drops the recording, so a
			// one-shot prepared listener can restore them: playing at 65000 ms resumes playing at
			// 65000 ms.
			final boolean wasPlaying = mPlaybackService.isPlaying();
			final long elapsed = mPlaybackService.getElapsed();

			ImageUtils.enableImageButton(mBtnPlay, false);
			mPlaybackService.setSnappcording(null);

			mPlaybackService.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					if (mPlaybackService != null)
					{
						if (elapsed > 0)
							mPlaybackService.seekTo((int) elapsed);

						if (wasPlaying)
							mPlaybackService.play();

						if (mPlaybackService.isPlaying())
							showPlayButton(false);
						else
							showPlayButton(true);
					}

					setTitle(mSnappcording.getTitle());

					ImageUtils.enableImageButton(mBtnPlay, true);

					// Removes itself so later prepares do not repeat the seek and play.
					mPlaybackService.setOnPreparedListener(null);
				}
			});
		}

		// The rename happens while the service holds no recording; it is then handed back and the
		// snapps reloaded.
		mSnappcording.rename(inputText);

		if (mPlaybackService != null)
		{
			mPlaybackService.setSnappcording(mSnappcording);

			reloadSnapps();
		}
	}

	@Override
	public void onConfirmResult(DialogFragment dialog, int result)
	{
		// Dialogs without an action argument give -1 and are ignored.
		int action = dialog.getArguments()
				.getInt(DialogConstants.EXTRA_DIALOG_ACTION, -1);

		if (action != -1)
		{
			switch (action)
			{
				case DialogConstants.DIALOG_ACTION_SNAPP_DELETE:
					if (result == ConfirmDialog.RESULT_POSITIVE)
					{
						long timestamp = dialog.getArguments()
								.getLong(EXTRA_SNAPP_TIMESTAMP, -1);

						if (timestamp >= 0 && mSnapps != null)
						{
							// Deletes the first snapp with exactly this timestamp; the list is
							// reloaded whether or not the delete worked.
							for (Snapp s : mSnapps)
							{
								if (s.getTimestamp() == timestamp)
								{
									if (s.delete())
									{
										Log.d(TAG, "Deleted " + s.getPath());

										Toast.makeText(PlaybackActivity.this, getString(R.string.toast_snapp_deleted) +
												TimeSpan.fromMilliseconds(timestamp), Toast.LENGTH_SHORT).show();
									}
									else
									{
										Log.e(TAG, "Unable to delete snapp: " + s.getPath());

										Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
									}

									break;
								}
							}

							reloadSnapps();
						}
					}

					break;

				case DialogConstants.DIALOG_ACTION_SC_DELETE:
					if (result == ConfirmDialog.RESULT_POSITIVE)
						delete();

					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Pausing before leaving matches the toolbar's up navigation.
		if (mPlaybackService != null)
			mPlaybackService.pause();

		super.onBackPressed();
	}
}
