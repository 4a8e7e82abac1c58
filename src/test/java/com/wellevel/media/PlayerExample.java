/*
 * Walks one listening session through the library on Robolectric: it plays one stream, switches to
 * a second, steps the music volume up and down, then releases the player. A listener prints every
 * state change, and time moves only when the main looper is idled. The idle lengths therefore
 * decide which preparation and end-of-stream events are printed.
 */
package com.wellevel.media;

import android.content.Context;
import android.media.AudioManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Example of the library in use. Robolectric is the Android host here: ShadowMediaPlayer stands
 * in for the two streams and the audio device. Run it with: mvn -B -q test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() {
        // the host's part: two streams of 3 s and 2 s, each prepared 500 ms after it is asked
        String first = "http://localhost/first.aac";
        String second = "http://localhost/second.aac";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new MediaInfo(3000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new MediaInfo(2000, 500));

        IMediaPlayer player = IMediaPlayer.createPlayer();
        player.addListener((oldState, newState) -> System.out.println(
                IMediaPlayer.stateToString(oldState) + " > " + IMediaPlayer.stateToString(newState)));

        System.out.println("play " + first);
        player.setDataSource(first);
        player.start();
        // Preparation ends at 500 ms, so the first stream has played 1000 of its 3000 ms and is
        // still Playing at the switch.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        System.out.println("switch to " + second);
        // The first stream is stopped before the new source is set, the order that
        // stopThenStartPlaysTheUrlSetLast relies on.
        player.stop();
        player.setDataSource(second);
        player.start();
        // 3000 ms covers 500 ms of preparation plus 2000 ms of playback, so the second stream ends
        // and "Playing > Stopped" is printed.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);

        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts from 5, so the prints show 6 and then 5.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        IMediaPlayer.ajustVolumeUp(context);
        System.out.println("volume up: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        IMediaPlayer.ajustVolumeDown(context);
        System.out.println("volume down: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Release tells no listener, so the final state is printed here directly.
        player.release();
        System.out.println("released: " + IMediaPlayer.stateToString(player.getState()));
    }
}
