/*
 * Bound service that plays one Snappcording at a time through a single MediaPlayer, with audio
 * focus, elapsed-time ticks and notifications. Clients bind and get the service from
 * PlaybackBinder, then call setSnappcording, play, pause and seekTo. Preparation is asynchronous,
 * so a play() made before onPrepared is stored as a request and carried out in onPrepared. While
 * playing, a Timer ticks once a second onto the main-thread handler, which refreshes the
 * notification and posts the position to each OnElapsedListener. Playback shows foreground
 * notification 1 and pausing shows a dismissable notification 2. reset tears down the timer, the
 * notifications, the player and the current recording.
 */
package com.welbedex.snappcorder.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.broadcastreceivers.NotificationDismissedReceiver;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.ui.activities.PlaybackActivity;
import com.welbedex.snappcorder.util.TimeSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackService extends Service
        implements OnCompletionListener, OnSeekCompleteListener, OnPreparedListener, OnErrorListener, OnAudioFocusChangeListener {

    public static final String TAG = PlaybackService.class.getSimpleName();

    public static final String EXTRA_STOP_PLAYBACK = "stop_playback";

    private MediaPlayer mMediaPlayer;

    private PlaybackBinder mBinder;
    /**
     * Tied to the main looper so that Timer-thread ticks and listener callbacks all run on the
     * main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Iteration over a synchronized list still needs its lock held by hand, which onElapsed does.
     */
    List<OnElapsedListener> onElapsedListeners = Collections.synchronizedList(new ArrayList<OnElapsedListener>());

    private Snappcording mSnappcording;
    OnCompletionListener onCompletionListener;
    OnPreparedListener onPreparedListener;
    OnSeekCompleteListener onSeekCompleteListener;
    AudioManager mAudioManager;
    NotificationManager mNotificationManager;
    private Timer mTimer;
    public static final int ID_NOTIFICATION_PLAYBACK = 1;
    public static final int ID_NOTIFICATION_PAUSED = 2;
    private Runnable mElapsedRunnable;

    /**
     * mPlayRequested records a play() made before preparation finished; mIsPrepared is set in
     * onPrepared and cleared in releaseMediaPlayer.
     */
    private boolean mPlayRequested, mIsPrepared;

    public PlaybackService(){

        // One binder per service instance; onBind returns this same object to every client.
        mBinder = new PlaybackBinder(this);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() started");
        super.onCreate();

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // mSnappcording is still null here, so this only creates and configures the player, with
        // no data source.
        initMediaPlayer(mSnappcording);

        mElapsedRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null)
                    onElapsed(mMediaPlayer.getCurrentPosition());
            }
        };

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(TAG, "onCreate() ended");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand(): " + intent);

        // A start intent carrying this extra tears playback down and stops the service;
        // START_NOT_STICKY means the system does not restart it after a kill.
        if (intent.getBooleanExtra(EXTRA_STOP_PLAYBACK, false)) {
            reset();
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, "onBind(): " + intent);
        return mBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved(): " + rootIntent);
        reset();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() started");
        reset();
        super.onDestroy();
        Log.d(TAG, "onDestroy() ended");
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory(): " + level);
        super.onTrimMemory(level);
    }

    private void reset(){ reset(true); }

    /**
     * Every call in this class goes through reset(), so the paused notification is removed as
     * well.
     */
    private void reset(boolean removePausedNoti){

        cancelTimer();
        stopForeground(true);

        if (removePausedNoti)
            mNotificationManager.cancel(ID_NOTIFICATION_PAUSED);

        releaseMediaPlayer();
        mSnappcording = null;
    }

    /**
     * Creates and wires the player once, then for a non-null recording resets it and starts an
     * async prepare. Returns false only when setDataSource throws IOException; a null recording
     * returns true.
     */
    private boolean initMediaPlayer(Snappcording snappcording){

        Log.d(TAG, "initMediaPlayer()");
        boolean result = true;

        try {
            if (mMediaPlayer == null) {

                mMediaPlayer = new MediaPlayer();

                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnSeekCompleteListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnPreparedListener(this);

                mMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            if (snappcording != null) {

                // reset() returns the player to idle, which setDataSource requires even after
                // earlier playback.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(snappcording.getPath());
                mMediaPlayer.prepareAsync();
            }
        } catch (IOException ex) {
            Log.d(TAG, ex.getMessage());
            result = false;
        }

        return result;
    }

    private void releaseMediaPlayer(){

        if (mMediaPlayer != null) {

            Log.d(TAG, "releaseMediaPlayer()");
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;

            // Cleared so the next play() sees an unprepared player and prepares again.
            mIsPrepared = false;
        }
    }

    /* Public properties/methods */
    public Snappcording getSnappcording(){
        return mSnappcording;
    }

    public void setSnappcording(Snappcording snappcording){

        // Reloads only when either side is null or the id or path differs, so passing the loaded
        // recording again keeps the player and its position. Passing null resets, and
        // initMediaPlayer(null) returns true, which leaves mSnappcording null.
        if (mSnappcording == null || snappcording == null || mSnappcording.getId() != snappcording.getId() || !mSnappcording.getPath().equals(snappcording.getPath())) {

            Log.d(TAG, "setSnappcording(): " + snappcording);
            reset();

            if (initMediaPlayer(snappcording))
                mSnappcording = snappcording;
            else {

                Log.d(TAG, "unable to set Snappcording");
                Toast.makeText(this, R.string.toast_failed_to_init_play, Toast.LENGTH_SHORT).show();
                mSnappcording = null;
            }
        }
    }

    public void play(){

        if (mSnappcording != null) {

            Log.d(TAG, "play()");

            // A prepared player plays only once audio focus is granted; an unprepared one is
            // prepared again and play is queued.
            if (mIsPrepared) {

                int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    // Restores full volume after a possible duck to 0.5 in onAudioFocusChange.
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    mMediaPlayer.start();

                    startTimer();
                    updateNotification();
                } else {

                    Log.d(TAG, "Unable to gain audio focus");
                    Toast.makeText(this, R.string.toast_no_audio_focus, Toast.LENGTH_SHORT).show();
                }
            } else {

                // initMediaPlayer resets the player and restarts prepareAsync, and the flag makes
                // onPrepared call play() again.
                if (initMediaPlayer(mSnappcording)) {

                    mPlayRequested = true;
                    Log.d(TAG, "Not prepared yet; play requested");
                } else {

                    Log.d(TAG, "player init failed");
                    Toast.makeText(this, R.string.toast_failed_to_init_play, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void pause(){

        if (mSnappcording != null && (mMediaPlayer.isPlaying() || isPlayQueued())) {

            Log.d(TAG, "pause()");

            // A queued play on an unprepared player is cancelled by clearing the flag, with no
            // player, timer or focus calls.
            if (!mIsPrepared && mPlayRequested) {
                Log.d(TAG, "Cancelling play request");
                mPlayRequested = false;
                // Nothing plays or shows yet, and the player is still preparing.
                return;
            }

            mMediaPlayer.pause();
            cancelTimer();
            updateNotification();
            mAudioManager.abandonAudioFocus(this);
        }
    }

    public void seekTo(int msec){
        seekTo(msec, false);
    }

    /**
     * silent skips onElapsed, so neither the notification nor the listeners hear of the seek.
     * Targets beyond the duration are ignored.
     */
    public void seekTo(int msec, boolean silent){

        if (mIsPrepared) {

            Log.d(TAG, "seekTo(): " + msec);

            try {

                if (mMediaPlayer != null && msec <= mMediaPlayer.getDuration()){

                    mMediaPlayer.seekTo(msec);

                    if (!silent) {
                        onElapsed(msec);
                    }
                }
            }
            catch (IllegalStateException ex){

                Log.d(TAG, "Can not seek: " + ex.getMessage());
                Toast.makeText(this, R.string.toast_seek_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /* Audio focus callback */
    @Override
    public void onAudioFocusChange(int focusChange) {

        Log.d(TAG, "onAudioFocusChange(): " + focusChange);
        switch (focusChange){

            // A full or transient loss pauses, ducking halves the volume, and a gain calls play(),
            // which asks for focus again.
            case AudioManager.AUDIOFOCUS_LOSS:

                if (isPlaying())
                    pause();

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                if (isPlaying())
                    pause();

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                if (isPlaying())
                    mMediaPlayer.setVolume(0.5f, 0.5f);

                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                play();
                break;
        }
    }

    /* Interface callbacks */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        Log.e(TAG, String.format("Playback error: %d, %d", what, extra));
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.d(TAG, "onPrepared()");

        try {
            // The length is saved only when the stored value differs from the player's duration;
            // any exception here, including a null recording, is logged and reported through Mint,
            // and preparation still completes.
            if (mSnappcording.getLength() != mp.getDuration()) {
                mSnappcording.setLength(mp.getDuration());
                mSnappcording.save();
            }
        }
        catch(Exception ex){

            Log.e(TAG, "Unable to update length: " + ex.getMessage());
            Mint.logException(ex);
        }

        // Set before the client listener and the queued play(), so play() takes its prepared
        // branch; play() does not set mPlayRequested in that branch, so clearing it afterwards is
        // safe.
        mIsPrepared = true;

        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
        }

        if (mPlayRequested) {
            Log.d(TAG, "Delivering play request...");
            play();
            mPlayRequested = false;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        Log.d(TAG, "onSeekComplete() started");

        if (onSeekCompleteListener != null) {
            onSeekCompleteListener.onSeekComplete(mp);
        }

        Log.d(TAG, "onSeekComplete() ended");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        Log.d(TAG, "onCompletion() started");
        // The timer is stopped first so no tick arrives after the final position. Listeners then
        // receive the duration, and seekTo(0) below, being non-silent, sends 0 and refreshes the
        // now-paused notification.
        cancelTimer();
        onElapsed(mp.getDuration());

        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(mp);
        }

        seekTo(0);
        mAudioManager.abandonAudioFocus(this);
        Log.d(TAG, "onCompletion() ended");
    }

    /* Timer & notification */
    private void startTimer(){

        // play() calls this every time; the null check keeps a single timer.
        if (mTimer == null) {

            Log.d(TAG, "startTimer()");
            TimerTask elapsedTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the work is handed to the
                    // main-thread handler.
                    mHandler.post(mElapsedRunnable);
                }
            };

            // Align ticks with whole seconds of playback position
            mTimer = new Timer();
            // The first delay lands on the next whole second of position; at 2,300 ms it fires
            // after 700 ms, then every 1000 ms.
            mTimer.scheduleAtFixedRate(elapsedTask, 1000 - (mMediaPlayer.getCurrentPosition() % 1000), 1000);
        }
    }

    private void cancelTimer(){

        if (mTimer != null) {

            Log.d(TAG, "cancelTimer()");
            // A cancelled Timer cannot be scheduled again, so it is dropped and startTimer builds
            // a new one.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    private NotificationCompat.Builder createNotification() {

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this);

        // Needs both mSnappcording and mMediaPlayer to be non-null.
        noti.setContentTitle(mSnappcording.getTitle());

        if (mMediaPlayer.isPlaying())
            noti.setSmallIcon(R.drawable.ic_play_circle_fill_white_24dp);
        else
            noti.setSmallIcon(R.drawable.ic_pause_circle_fill_white_24dp);

        Intent playbackActivity = new Intent(getApplicationContext(), PlaybackActivity.class);
        playbackActivity.putExtra(PlaybackActivity.EXTRA_SNAPPCORDING_ID, mSnappcording.getId());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PlaybackActivity.class);
        stackBuilder.addNextIntent(playbackActivity);
        PendingIntent notiIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        noti.setContentIntent(notiIntent);

        String contentText = String.format("%s / %s", TimeSpan.fromMilliseconds(mMediaPlayer.getCurrentPosition()).toString(), TimeSpan.fromMilliseconds(mMediaPlayer.getDuration()));
        noti.setContentText(contentText);

        return noti;
    }

    private void updateNotification(){

        // While playing, notification 2 is removed and notification 1 is made foreground.
        // Otherwise the service leaves foreground, which removes notification 1, and posts
        // notification 2. Its delete intent tells NotificationDismissedReceiver, tagged with this
        // class, when it is swiped away.
        if (mMediaPlayer.isPlaying()) {
            mNotificationManager.cancel(ID_NOTIFICATION_PAUSED);
            startForeground(ID_NOTIFICATION_PLAYBACK, createNotification().build());
        }
        else {

            stopForeground(true);

            NotificationCompat.Builder noti = createNotification();

            Intent notiDismissedRec = new Intent(getApplicationContext(), NotificationDismissedReceiver.class);
            notiDismissedRec.putExtra(NotificationDismissedReceiver.EXTRA_SOURCE_TAG, TAG);
            noti.setDeleteIntent(PendingIntent.getBroadcast(this, 0, notiDismissedRec, 0));

            mNotificationManager.notify(ID_NOTIFICATION_PAUSED, noti.build());
        }
    }

    /* Readonly properties */
    public MediaPlayer.OnPreparedListener getOnPreparedListener(){
        return onPreparedListener;
    }

    public MediaPlayer.OnSeekCompleteListener getOnSeekCompleteListener() {
        return onSeekCompleteListener;
    }

    public MediaPlayer.OnCompletionListener getOnCompletionListener(){
        return onCompletionListener;
    }

    public long getElapsed(){
        // Reports 0 when there is no player, for example after reset.
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public boolean isPlaying(){
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public boolean isPlayQueued(){
        return mPlayRequested;
    }

    /* Mutable properties */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener){
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener){
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        this.onSeekCompleteListener = onSeekCompleteListener;
    }

    public void addOnElapsedListener(OnElapsedListener onElapsedListener){
        onElapsedListeners.add(onElapsedListener);
    }

    public void removeOnElapsedListener(OnElapsedListener onElapsedListener){
        onElapsedListeners.remove(onElapsedListener);
    }

    /**
     * Refreshes the notification on every tick, then posts one Runnable per listener with the same
     * value; listeners run later on the main thread, outside the lock.
     */
    private void onElapsed(final long elapsedMillis) {

        updateNotification();

        synchronized (onElapsedListeners) {
            for (final OnElapsedListener listener : onElapsedListeners)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onElapsed(elapsedMillis);
                    }
                });
        }
    }

    /* Listeners */
    public interface OnElapsedListener{
        public void onElapsed(long milliseconds);
    }

    /* Binder */
    public static class PlaybackBinder extends Binder {

        /**
         * Gives bound clients direct access to the service object through getService().
         */
        private PlaybackService mService;
        public PlaybackBinder(PlaybackService service){
            mService = service;
        }

        public PlaybackService getService(){
            return mService;
        }
    }
}
