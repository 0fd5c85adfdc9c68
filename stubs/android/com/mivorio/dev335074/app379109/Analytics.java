package com.mivorio.dev335074.app379109;

/**
 * STAND-IN for the analytics service, which is not part of this project: it sends nothing.
 */
public class Analytics {

    /** Would send an event such as ("Radio", "Play", screen); sends nothing. */
    public static void trackEvent(String category, String action, String label) {
    }
}
