package com.mivorio.dev335074.app379109;

import java.util.Locale;

/**
 * A playback position as m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormat {

    public static String format(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
