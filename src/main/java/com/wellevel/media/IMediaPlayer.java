/*
 * Defines the playback contract and the shared state machine for a player. A factory builds the
 * concrete player, subclasses drive it through setState, and setState tells each registered
 * listener the old and new state whenever the value actually changes. The state starts as Stopped
 * and the error code as unknown, and getErrorCode hides that code unless the state is Error.
 * Static helpers step the music stream volume, check whether a move between two states is allowed,
 * and name a state for logging.
 */
package com.wellevel.media;

import android.content.Context;
import android.media.AudioManager;

import java.util.Iterator;
import java.util.Vector;

public abstract class IMediaPlayer {

    private static final String LOG_TAG = "IMediaPlayer";
    public static final boolean LOG_ENABLED = false;

    // possible sound formats
    public static final int SOUND_FORMAT_MP3 = 0;
    public static final int SOUND_FORMAT_AAC = 1;

    public static final int STATE_BUFFERING = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_RELEASED = 3;
    public static final int STATE_STOPPED = 4;

    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_SERVER_DIED = 2;
    public static final int ERROR_FILE_NOT_FOUND = 3;
    public static final int ERROR_DECODER_ERROR = 4;

    /**
     * Subclasses set this when an error occurs; it is read only through getErrorCode, which masks
     * it outside the Error state.
     */
    protected int mErrorCode = ERROR_UNKNOWN;

    private int mState = STATE_STOPPED;

    /**
     * The subclass release() sets this to null, after which addListener and removeListener do
     * nothing.
     */
    protected Vector<IMediaPlayerListener> mListeners = new Vector<>();

    protected IMediaPlayer() {
    }

    /**
     * Defaults to the AAC format, but the overload below builds the same player whatever format is
     * passed.
     */
    public static IMediaPlayer createPlayer() {
        return createPlayer(SOUND_FORMAT_AAC);
    }

    /**
     * Raises the music stream by one step; flags of 0 ask for no volume panel and no sound.
     */
    public static void ajustVolumeUp(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
    }

    public static void ajustVolumeDown(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
    }

    /**
     * preferedFormat is not read, and every call returns a new MediaPlayerGeneric.
     */
    public static IMediaPlayer createPlayer(int preferedFormat) {
        return new MediaPlayerGeneric();
    }

    /**
     * Releases on garbage collection unless a subclass overrides this, as MediaPlayerGeneric does
     * with an empty body.
     */
    @Override
    protected void finalize() {
        release();
    }

    /**
     * Example: with mErrorCode at ERROR_SERVER_DIED and the state Playing, this returns
     * ERROR_NO_ERROR.
     */
    public int getErrorCode() {
        // return error code only if player is in the error state,
        // otherwise return ERROR_NO_ERROR
        return ((mState == STATE_ERROR) ? mErrorCode : ERROR_NO_ERROR);
    }

    public abstract void setDataSource(String url);

    public abstract void release();

    /**
     * Start playing
     */
    public abstract void start();

    /**
     * Stop playing
     */
    public abstract void stop();

    public final int getState() {
        return mState;
    }

    /**
     * Duplicates, judged by equals(), are ignored, so each listener is called once per change.
     * After release() the list is gone and nothing is added.
     */
    public final void addListener(IMediaPlayerListener listener) {
        if (mListeners != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public final void removeListener(IMediaPlayerListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Does nothing when newState equals the current state, so listeners never see a change from a
     * state to itself; the move is not checked against isStateTransitionValid.
     */
    protected final void setState(int newState) {
        if (mState != newState) {
            final int oldState = mState;
            mState = newState;

            notifyListeners(oldState, newState);
        }
    }

    /**
     * Listeners are called synchronously, in the order they were added, on whatever thread called
     * setState.
     */
    protected void notifyListeners(final int oldState, final int newState) {
        Iterator<IMediaPlayerListener> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onMediaPlayerStateChanged(oldState, newState);
        }
    }

    /**
     * Works as a pure table lookup: Released allows no move, and an unknown old state falls to the
     * default and returns false. Example: (STATE_PLAYING, STATE_BUFFERING) returns false, because
     * Playing may only go to Stopped or Error.
     */
    public static final boolean isStateTransitionValid(int oldState, int newState) {
        boolean isValid = false;
        switch (oldState) {
            case STATE_RELEASED: // can't process after release
                isValid = false;
                break;
            case STATE_ERROR: // can go from error back to buffering/released/stopped
                isValid = (newState == STATE_BUFFERING) ||
                        (newState == STATE_RELEASED) ||
                        (newState == STATE_STOPPED);
                break;
            case STATE_BUFFERING: // can go from buffering to playing, stopped or error
                isValid = (newState == STATE_PLAYING) ||
                        (newState == STATE_STOPPED) ||
                        (newState == STATE_ERROR);
                break;
            case STATE_PLAYING: // can go from playing to stopped or error
                isValid = (newState == STATE_STOPPED) ||
                        (newState == STATE_ERROR);
                break;
            case STATE_STOPPED:  // can go from stopped to released, buffering or error
                isValid = (newState == STATE_RELEASED) ||
                        (newState == STATE_BUFFERING) ||
                        (newState == STATE_ERROR);
                break;
            default:
                break;
        }
        return isValid;
    }

    /**
     * Any value outside the five states gives "Unknown".
     */
    protected static final String stateToString(final int state) {
        String stateStr;
        switch (state) {
            case STATE_ERROR:
                stateStr = "Error";
                break;
            case STATE_BUFFERING:
                stateStr = "Buffering";
                break;
            case STATE_PLAYING:
                stateStr = "Playing";
                break;
            case STATE_STOPPED:
                stateStr = "Stopped";
                break;
            case STATE_RELEASED:
                stateStr = "Released";
                break;
            default:
                stateStr = "Unknown";
        }
        return stateStr;
    }
}
