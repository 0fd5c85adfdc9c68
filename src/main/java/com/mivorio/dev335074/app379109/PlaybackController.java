package com.mivorio.dev335074.app379109;

import android.media.MediaPlayer;

/**
 * What can be done to the track the audio service has loaded: a live stream can't be sought.
 */
public class PlaybackController {

    public enum Action { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackController(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean isActionSupported(Action action) {
        return action == Action.SEEK_TO && seekable;
    }

    public void seekTo(int positionMs) {
        player.seekTo(positionMs);
    }
}
