/*
 * Declares the audio cache's operations, each keyed by a source uri string: reads of an item, its
 * state, its paths and whether it is cached, writes of its progress, size, state, path and cached
 * flag, and the listener.
 */
package com.evlanex.kicaumasterburungmantenan;

import com.evlanex.kicaumasterburungmantenan.CacheItem.CacheItemState;

/**
 * What the audio cache offers: AudioCacheMap holds it, AudioCacheService hands it on.
 */
public interface CacheClient {
    CacheItem getItem(String key);
    CacheItemState getState(String key);
    String getPath(String from_uri);
    String getTempPath(String from_uri);
    String newPath(String from_uri);
    boolean contains(String uri);
    boolean isCached(String uri);
    String getCacheFolder();
    void setListener(CacheListener listener);
    void setProgress(String from_uri, int progress);
    void updateItem(String from_uri, int size, CacheItemState state);
    void setState(String from_uri, CacheItemState state);
    void setPath(String from_uri, String to_path);
    void setCached(String from_uri, boolean cached);
}
