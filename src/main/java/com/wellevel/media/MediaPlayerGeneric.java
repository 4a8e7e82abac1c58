/*
 * Wraps the platform MediaPlayer and mirrors its lifecycle in a private enum, turning each change
 * of that enum into one of the base class's external states. start() takes the platform player
 * from idle through setting the source and asynchronous preparation, and the onPrepared callback
 * then starts playback. stop() either resets at once or, during preparation, sets a flag that
 * onPrepared acts on. Completion and errors also end in a reset to idle, so the next start() sets
 * the source again. After release(), start() and stop() only log an error.
 */
package com.wellevel.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * The constructor registers this object as its own platform listener for errors, completion and
 * preparation.
 */
public class MediaPlayerGeneric extends IMediaPlayer implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private static final String LOG_TAG = "MediaPlayerGeneric";
    private static final boolean DEBUG_ENABLED = false;

    public static final boolean supportsAAC() {
        return false;
    }

    /**
     * This is null after release(); the END state then keeps start() and stop() from touching it.
     */
    private MediaPlayer mAndroidPlayer;
    /**
     * Read only when start() begins from IDLE, so a new URL takes effect at the next start after a
     * stop, completion or error.
     */
    protected String mUrl;
    /**
     * Changed only through onAndroidMediaPlayerStateChanged, which keeps the external state in
     * step with it.
     */
    private AndroidPlayerState mAndroidPlayerState = AndroidPlayerState.IDLE;
    /**
     * Set when stop() arrives while prepareAsync is running, and consumed in onPrepared; a later
     * start() or an error clears it.
     */
    private boolean mStopRequestedOnPrepared = false;

    /**
     * Enumeration of the states of the media player.
     * For details, see : http://developer.android.com/reference/android/media/MediaPlayer.html
     */

    private enum AndroidPlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PLAYBACKCOMPLETED,
        ERROR,
        END;
    }

    /**
     * Routes output to the music stream and registers the callbacks before any source is set.
     */
    protected MediaPlayerGeneric() {
        mAndroidPlayer = new MediaPlayer();
        mAndroidPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mAndroidPlayer.setOnCompletionListener(this);
        mAndroidPlayer.setOnErrorListener(this);
        mAndroidPlayer.setOnPreparedListener(this);
    }

    @Override
    protected void finalize() {
        // overridden so that finalization does not call release()
    }

    /**
     * Only stores the URL; the platform player gets it at the next start() from IDLE, so a call
     * during playback leaves the current stream running.
     */
    @Override
    public void setDataSource(String url) {
        if (mUrl == null || (mUrl.compareTo(url) != 0)) {
            mUrl = url;
        }
    }

    @Override
    public void start() {
        doStart();
    }

    /**
     * From IDLE this sets the source and starts async preparation, and onPrepared then starts
     * playback; a source that cannot be set is reported through onError. Calls while preparing
     * only cancel a pending stop; calls while prepared or started have no effect.
     */
    private void doStart() {
        switch (mAndroidPlayerState) {
            case IDLE:
                mediaPlayerSetDataSource(mUrl);
                // setDataSource reports failure through onError, which resets to IDLE, so
                // preparation runs only when the state did reach INITIALIZED.
                if (mAndroidPlayerState == AndroidPlayerState.INITIALIZED) {
                    internalPrepareAsync();
                }
                break;

            case INITIALIZED:
                internalPrepareAsync();
                break;

            case PREPARING:
                // already in preparation phase: only a stop asked meanwhile is called off
                mStopRequestedOnPrepared = false;
                break;

            case PREPARED:
            case STARTED:
                // the mediaplayer is prepared or already started!
                break;

            // Stop, completion and error each reset straight to IDLE, so of these states only END
            // lasts between calls, after release(); the call is only logged.
            case STOPPED:
            case PLAYBACKCOMPLETED:
            case ERROR:
            case END:
            default:
                assertFailWrongState("play()", mAndroidPlayerState);
                break;
        }
    }

    /**
     * On IOException the error path runs synchronously and leaves the state at IDLE rather than
     * INITIALIZED.
     */
    private void mediaPlayerSetDataSource(String url) {
        try {
            mAndroidPlayer.setDataSource(url);
            onAndroidMediaPlayerStateChanged(AndroidPlayerState.INITIALIZED);
        } catch (IOException e) {
            Log.e(LOG_TAG, "setDataSource() exception : " + e);
            e.printStackTrace();
            onError(mAndroidPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * The external state is already Buffering from INITIALIZED, so moving to PREPARING sends
     * listeners nothing; the prepared or error callback later moves the state on.
     */
    private void internalPrepareAsync() {
        mAndroidPlayer.prepareAsync();
        onAndroidMediaPlayerStateChanged(AndroidPlayerState.PREPARING);
    }

    /**
     * Returns the platform player to idle, which is needed before a source can be set again;
     * externally this shows as Stopped.
     */
    private void doReset() {
        mAndroidPlayer.reset();
        onAndroidMediaPlayerStateChanged(AndroidPlayerState.IDLE);
    }

    /**
     * Every stop is followed by a reset, so STOPPED never lasts and the next start() sets the
     * source again from IDLE. Listeners see Stopped once, because the IDLE step maps to the same
     * external state and is not reported.
     */
    private void internalStop() {
        mAndroidPlayer.stop();
        onAndroidMediaPlayerStateChanged(AndroidPlayerState.STOPPED);
        doReset();
    }

    private void internalStart() {
        mAndroidPlayer.start();
        onAndroidMediaPlayerStateChanged(AndroidPlayerState.STARTED);
    }

    /**
     * IDLE and INITIALIZED have nothing playing, so a reset is enough; during PREPARING the
     * platform player is left to finish, and onPrepared performs the stop.
     */
    @Override
    public void stop() {
        switch (mAndroidPlayerState) {
            case IDLE:
            case INITIALIZED:
                doReset();
                break;

            case PREPARING:
                // set a flag for asking stop in onPrepared Event
                mStopRequestedOnPrepared = true;
                break;

            case PREPARED:
            case STARTED:
            case STOPPED:
            case PLAYBACKCOMPLETED:
                internalStop();
                break;

            case ERROR:
            case END:
            default:
                assertFailWrongState("stop()", mAndroidPlayerState);
                break;
        }
    }

    /**
     * PLAYBACKCOMPLETED has no external mapping, so listeners see Playing go straight to Stopped
     * through internalStop.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onAndroidMediaPlayerStateChanged(AndroidPlayerState.PLAYBACKCOMPLETED);
        internalStop();
    }

    /**
     * Example: start(), then stop() before preparation ends, leaves the flag true here, so the
     * player is stopped and reset instead of started, and listeners see Buffering then Stopped.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        onAndroidMediaPlayerStateChanged(AndroidPlayerState.PREPARED);
        if (mStopRequestedOnPrepared) {
            internalStop();
            mStopRequestedOnPrepared = false;
        } else {
            internalStart();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG_TAG, "onError: " + what + " extra: " + extra);

        mErrorCode = RawToStdError(what);
        // a stop asked during a preparation that failed must not stop the next one
        mStopRequestedOnPrepared = false;
        // instead of stopping, we enter an error state in which we can still release the media player
        onAndroidMediaPlayerStateChanged(AndroidPlayerState.ERROR);
        // Resetting right after ERROR means listeners see Error and then Stopped, and getErrorCode
        // returns the mapped code only while they handle the Error change.
        doReset();
        return true;
    }

    /**
     * Example: a failed setDataSource passes MEDIA_ERROR_UNKNOWN, which falls through to
     * ERROR_UNKNOWN; the extra code is not used.
     */
    int RawToStdError(int rawErrorCode) {
        // Only a server-died error is mapped; every other code is reported as unknown
        switch (rawErrorCode) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return IMediaPlayer.ERROR_SERVER_DIED;

            default:
                break;
        }

        // We don't know the error
        return IMediaPlayer.ERROR_UNKNOWN;
    }

    /**
     * mListeners also marks whether release has run, so a second call does nothing. Listeners are
     * cleared first, so the final Stopped and Released changes reach no one, and the reset comes
     * before the platform release.
     */
    @Override
    public void release() {
        if (mListeners != null) {
            mListeners.clear();
            doReset();
            mAndroidPlayer.release();
            onAndroidMediaPlayerStateChanged(AndroidPlayerState.END);
            mListeners = null;
            mAndroidPlayer = null;
            mUrl = null;
        }
    }

    /**
     * Ignores a repeat of the current internal state, then maps the new one to an external state.
     * setState also drops repeats, so INITIALIZED, PREPARING and PREPARED together give a single
     * Buffering notification.
     */
    private void onAndroidMediaPlayerStateChanged(AndroidPlayerState newState) {
        if (mAndroidPlayerState != newState) {
            mAndroidPlayerState = newState;

            switch (mAndroidPlayerState) {
                case IDLE:
                    setState(IMediaPlayer.STATE_STOPPED);
                    break;

                case STOPPED:
                    setState(IMediaPlayer.STATE_STOPPED);
                    break;

                case INITIALIZED:
                    setState(IMediaPlayer.STATE_BUFFERING);
                    break;

                case PREPARING:
                case PREPARED:
                    setState(IMediaPlayer.STATE_BUFFERING);
                    break;

                case STARTED:
                    setState(IMediaPlayer.STATE_PLAYING);
                    break;

                case ERROR:
                    setState(IMediaPlayer.STATE_ERROR);
                    break;

                case END:
                    setState(IMediaPlayer.STATE_RELEASED);
                    break;

                // Leaves the external state as it was, which is Playing on the completion path.
                case PLAYBACKCOMPLETED:
                default:
                    break;
            }
        }
    }

    /**
     * Private, and used only to build the wrong-state log message.
     */
    private final static String androidMediaPlayerStateToString(AndroidPlayerState state) {
        String stateStr;
        switch (state) {
            case IDLE:
                stateStr = "Idle";
                break;
            case INITIALIZED:
                stateStr = "Initialized";
                break;
            case PREPARING:
                stateStr = "Preparing";
                break;
            case PREPARED:
                stateStr = "Prepared";
                break;
            case STARTED:
                stateStr = "Started";
                break;
            case STOPPED:
                stateStr = "Stopped";
                break;
            case PLAYBACKCOMPLETED:
                stateStr = "PlaybackCompleted";
                break;
            case ERROR:
                stateStr = "Error";
                break;
            case END:
                stateStr = "End";
                break;
            default:
                stateStr = "Unknown";
        }
        return stateStr;
    }


    /**
     * Logs the call and the state and throws nothing, so the caller just returns without acting.
     */
    private final static void assertFailWrongState(String callStateStr, AndroidPlayerState state) {
        Log.e(LOG_TAG, callStateStr + " called in wrong state: "
                + androidMediaPlayerStateToString(state));
    }
}
