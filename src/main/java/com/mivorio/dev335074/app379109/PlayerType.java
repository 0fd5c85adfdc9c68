package com.mivorio.dev335074.app379109;

/**
 * How the app plays its tracks.
 */
public enum PlayerType {
    STREAM
}
