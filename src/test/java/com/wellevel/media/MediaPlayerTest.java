/*
 * Exercises the player from IMediaPlayer.createPlayer() against Robolectric's ShadowMediaPlayer,
 * where time passes only when the main looper is idled, so preparation, end of stream and
 * scheduled errors fire at known offsets. setUp registers two 1000 ms sources that finish
 * preparing 100 ms after prepareAsync, keeps the shadow of the framework player that is created,
 * and attaches mRecorder. Each test drives the player and compares the recorded "Old>New" sequence
 * in mChanges with the expected one. The last tests check the static helpers: the volume steps,
 * the transition table and the state names.
 */
package com.wellevel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the library, each through IMediaPlayer.createPlayer() and Robolectric's
 * ShadowMediaPlayer, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    private static final String URL_A = "http://localhost/a.aac";
    private static final String URL_B = "http://localhost/b.aac";

    /** Each change heard, as "Old>New". */
    private final List<String> mChanges = new ArrayList<>();
    /**
     * Added in setUp before any test body runs, so it hears every change from the first start
     * onward unless a test removes it.
     */
    private final IMediaPlayerListener mRecorder = (oldState, newState) -> mChanges.add(
            IMediaPlayer.stateToString(oldState) + ">" + IMediaPlayer.stateToString(newState));
    private ShadowMediaPlayer mShadow;
    private IMediaPlayer mPlayer;

    @Before
    public void setUp() {
        // 1 s of stream, prepared 100 ms after prepareAsync
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_A), new MediaInfo(1000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_B), new MediaInfo(1000, 100));
        // Must be installed before createPlayer on the next line, or mShadow stays null and the
        // shadow state assertions fail.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mShadow = shadow);
        mPlayer = IMediaPlayer.createPlayer();
        mPlayer.addListener(mRecorder);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void play(String url) {
        mPlayer.setDataSource(url);
        mPlayer.start();
        // 100 ms matches the preparation delay given in setUp, so after play() the player has
        // reached Playing.
        idle(100);
    }

    private void assertChanges(String... changes) {
        assertEquals(List.of(changes), mChanges);
    }

    @Test
    public void createPlayerGivesStoppedGenericPlayerWhateverTheFormat() {
        for (IMediaPlayer player : new IMediaPlayer[] {mPlayer,
                IMediaPlayer.createPlayer(IMediaPlayer.SOUND_FORMAT_MP3)}) {
            assertTrue(player instanceof MediaPlayerGeneric);
            assertEquals(IMediaPlayer.STATE_STOPPED, player.getState());
            assertEquals(IMediaPlayer.ERROR_NO_ERROR, player.getErrorCode());
        }
    }

    @Test
    public void startBuffersThenPlaysOncePreparedAndAgainChangesNothing() {
        mPlayer.setDataSource(URL_A);
        mPlayer.start();
        // A second start while still Buffering adds no change, as the assertion below shows.
        mPlayer.start();
        assertChanges("Stopped>Buffering");
        idle(100);
        // Once Playing, start again changes nothing; the list keeps just the two entries.
        mPlayer.start();
        assertChanges("Stopped>Buffering", "Buffering>Playing");
        assertEquals(IMediaPlayer.STATE_PLAYING, mPlayer.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, mShadow.getState());
    }

    @Test
    public void stopThenStartPlaysTheUrlSetLast() {
        play(URL_A);
        mPlayer.stop();
        assertEquals(IMediaPlayer.STATE_STOPPED, mPlayer.getState());
        play(URL_B);
        assertChanges("Stopped>Buffering", "Buffering>Playing", "Playing>Stopped",
                "Stopped>Buffering", "Buffering>Playing");
        assertEquals(DataSource.toDataSource(URL_B), mShadow.getDataSource());
    }

    @Test
    public void stopWhileBufferingEndsStoppedWithoutPlaying() {
        mPlayer.setDataSource(URL_A);
        mPlayer.start();
        mPlayer.stop();
        // A stop during preparation leaves the state Buffering until preparation completes at 100
        // ms; then the player goes to Stopped without ever reporting Playing.
        assertEquals(IMediaPlayer.STATE_BUFFERING, mPlayer.getState());
        idle(100);
        assertChanges("Stopped>Buffering", "Buffering>Stopped");
        play(URL_A);
        assertEquals(IMediaPlayer.STATE_PLAYING, mPlayer.getState());
    }

    @Test
    public void stopWhenStoppedChangesNothing() {
        mPlayer.stop();
        assertChanges();
        assertEquals(IMediaPlayer.STATE_STOPPED, mPlayer.getState());
    }

    @Test
    public void endOfStreamGoesBackToStopped() {
        play(URL_A);
        // Playback starts at 100 ms and the stream lasts 1000 ms, so idling 1000 more reaches its
        // end at 1100 ms.
        idle(1000);
        assertChanges("Stopped>Buffering", "Buffering>Playing", "Playing>Stopped");
    }

    @Test
    public void errorIsToldWithPublicCodeThenStoppedAndPlaysAgain() {
        List<Integer> codes = new ArrayList<>();
        mPlayer.addListener((oldState, newState) -> {
            if (newState == IMediaPlayer.STATE_ERROR) {
                codes.add(mPlayer.getErrorCode());
            }
        });
        // Each framework code gets its own source, and URL_B plus the code keeps them apart; the
        // assertion after the loop shows SERVER_DIED maps to ERROR_SERVER_DIED and IO to
        // ERROR_UNKNOWN.
        for (int what : new int[] {MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO}) {
            MediaInfo info = new MediaInfo(1000, 100);
            // The error fires 200 ms into playback; play() has already idled the 100 ms of
            // preparation, and idle(200) then reaches it.
            info.scheduleErrorAtOffset(200, what, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_B + what), info);
            mChanges.clear();
            play(URL_B + what);
            idle(200);
            assertChanges("Stopped>Buffering", "Buffering>Playing", "Playing>Error",
                    "Error>Stopped");
            // Once the player is back in Stopped the error code reads NO_ERROR again, which is why
            // the listener at 145 reads the code during the Error callback.
            assertEquals(IMediaPlayer.ERROR_NO_ERROR, mPlayer.getErrorCode());
        }
        // a source that cannot be set is told as an error too, and the player can play again
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL_B), new IOException("missing"));
        mChanges.clear();
        play(URL_B);
        assertChanges("Stopped>Error", "Error>Stopped");
        assertEquals(List.of(IMediaPlayer.ERROR_SERVER_DIED, IMediaPlayer.ERROR_UNKNOWN,
                IMediaPlayer.ERROR_UNKNOWN), codes);
        play(URL_A);
        assertEquals(IMediaPlayer.STATE_PLAYING, mPlayer.getState());
    }

    @Test
    public void releaseTellsNobodyAndLaterCallsOnlyLog() {
        play(URL_A);
        mChanges.clear();
        // Release tells no listener; mChanges was cleared just before and is still empty at 183.
        mPlayer.release();
        assertEquals(IMediaPlayer.STATE_RELEASED, mPlayer.getState());
        assertEquals(ShadowMediaPlayer.State.END, mShadow.getState());
        // Release, start and stop after release leave the state Released. Start and stop each log
        // one line naming the shadow's End state, and the second release logs nothing.
        mPlayer.release();
        mPlayer.start();
        mPlayer.stop();
        assertEquals(IMediaPlayer.STATE_RELEASED, mPlayer.getState());
        assertChanges();
        List<String> logs = new ArrayList<>();
        ShadowLog.getLogsForTag("MediaPlayerGeneric").forEach(log -> logs.add(log.msg));
        assertEquals(List.of("play() called in wrong state: End",
                "stop() called in wrong state: End"), logs);
    }

    @Test
    public void listenersAreToldEachChangeOnceInOrderOfAdding() {
        List<String> heard = new ArrayList<>();
        // Reads getState inside the callback and sees Buffering, so the new state is in place
        // before listeners are told.
        IMediaPlayerListener second = (oldState, newState) ->
                heard.add("second saw " + IMediaPlayer.stateToString(mPlayer.getState()));
        mPlayer.addListener(second);
        // mRecorder was already added in setUp; adding it again still yields a single
        // "Stopped>Buffering" record.
        mPlayer.addListener(mRecorder);
        mPlayer.addListener((oldState, newState) -> heard.add("third"));
        mPlayer.setDataSource(URL_A);
        mPlayer.start();
        assertChanges("Stopped>Buffering");
        assertEquals(List.of("second saw Buffering", "third"), heard);
    }

    @Test
    public void removedListenerHearsNothing() {
        mPlayer.removeListener(mRecorder);
        play(URL_A);
        assertChanges();
    }

    @Test
    public void volumeHelpersStepTheMusicStream() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5, one step up gives 6 and two steps down give 4, so each call moves the
        // music stream by one.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        IMediaPlayer.ajustVolumeUp(context);
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        IMediaPlayer.ajustVolumeDown(context);
        IMediaPlayer.ajustVolumeDown(context);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void transitionTableAsWritten() {
        // Ordered by name rather than by constant value; the rows and columns of valid below
        // follow this order.
        int[] states = {IMediaPlayer.STATE_BUFFERING, IMediaPlayer.STATE_ERROR,
                IMediaPlayer.STATE_PLAYING, IMediaPlayer.STATE_RELEASED, IMediaPlayer.STATE_STOPPED};
        // valid[old][new], both in the order of the constants above
        String[] valid = {
                ".xx.x", // Buffering: to Error, Playing, Stopped (x marks valid)
                "x..xx", // Error: to Buffering, Released, Stopped
                ".x..x", // Playing: to Error, Stopped
                ".....", // Released: nowhere
                "xx.x.", // Stopped: to Buffering, Error, Released
        };
        for (int o = 0; o < states.length; o++) {
            for (int n = 0; n < states.length; n++) {
                // For example, Stopped (o=4) to Playing (n=2) is '.', so it must be invalid; no
                // state may move to itself, because every diagonal character is '.'.
                assertEquals(o + ">" + n, valid[o].charAt(n) == 'x',
                        IMediaPlayer.isStateTransitionValid(states[o], states[n]));
            }
            // An unknown old state such as -1 is never a valid start, whatever the target.
            assertFalse(IMediaPlayer.isStateTransitionValid(-1, states[o]));
        }
    }

    @Test
    public void stateNamesAndUnknown() {
        assertEquals("Buffering", IMediaPlayer.stateToString(IMediaPlayer.STATE_BUFFERING));
        assertEquals("Error", IMediaPlayer.stateToString(IMediaPlayer.STATE_ERROR));
        assertEquals("Playing", IMediaPlayer.stateToString(IMediaPlayer.STATE_PLAYING));
        assertEquals("Released", IMediaPlayer.stateToString(IMediaPlayer.STATE_RELEASED));
        assertEquals("Stopped", IMediaPlayer.stateToString(IMediaPlayer.STATE_STOPPED));
        // Any value outside the five constants, here 42, is named "Unknown".
        assertEquals("Unknown", IMediaPlayer.stateToString(42));
    }
}
