/*
 * Holds only the nested StatusListener, which AudioCacheMap.setState calls on each change.
 */
package com.bradator.reiknewsongs;

/**
 * Implemented by the audio cache; StatusListener hears each state change of a cached item.
 */
interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String itemKey, CacheItem.CacheState state);
    }
}
