/*
 * Holds a stream's listener counts, bitrate and current song title. The public counters are filled
 * in after construction, while the title is fixed when the object is created.
 */
package com.evlanex.kicaumasterburungmantenan;

/**
 * A live stream's status, as its SHOUTcast status page reports it.
 */
public class PlaylistContent {

    /**
     * Single shared instance with an empty title, so an identity check against empty() tells it
     * apart from a real status whose title happens to be empty.
     */
    private static final PlaylistContent EMPTY = new PlaylistContent("");

    /** 1 when the stream is up, 0 when it is offline */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbps */
    public int bitrate;

    private final String songTitle;

    public PlaylistContent(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The sentinel for "no status known"; callers compare with ==.
     */
    public static PlaylistContent empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
