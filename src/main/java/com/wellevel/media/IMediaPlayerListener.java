package com.wellevel.media;

/**
 * Told by an IMediaPlayer of every change of its public state.
 */
public interface IMediaPlayerListener {

    /**
     * Called once per change, with the IMediaPlayer.STATE_ constants before and after it.
     */
    void onMediaPlayerStateChanged(int oldState, int newState);
}
