package com.mivorio.dev335074.app379109;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
