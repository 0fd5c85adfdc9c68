package com.mivorio.dev335074.app379109;

import android.content.Context;

/**
 * How the listener wants tracks played.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
