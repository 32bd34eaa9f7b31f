/*
 * Callback interface that receives a source uri and its new cache state.
 */
package com.evlanex.kicaumasterburungmantenan;

/**
 * Told of every state change of a cache item.
 */
public interface CacheListener {
    void onStateChanged(String from_uri, CacheItem.CacheItemState state);
}
