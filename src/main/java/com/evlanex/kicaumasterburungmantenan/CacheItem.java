/*
 * Holds one cache entry's mutable fields; empty() returns one shared instance for every unknown
 * uri, so its fields must stay untouched, and copy() gives a separate item with the same values.
 */
package com.evlanex.kicaumasterburungmantenan;

/**
 * One entry of the audio cache: where the file of a uri is kept and what happens to it.
 */
public class CacheItem {

    public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public boolean cached;
    public CacheItemState state = CacheItemState.NONE;
    public int size;
    public int progress;

    /**
     * The neutral item handed out for unknown uris.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * All five fields are strings, enums or numbers, so a field-by-field copy shares nothing
     * changeable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.cached = cached;
        item.state = state;
        item.size = size;
        item.progress = progress;
        return item;
    }
}
