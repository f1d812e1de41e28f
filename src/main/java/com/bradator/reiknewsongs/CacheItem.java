/*
 * Mutable per-song record held by AudioCacheMap; an empty path means no file, and only path and
 * flag survive a save.
 */
package com.bradator.reiknewsongs;

/**
 * One cached song: where its file is, its download state, whether it is downloaded (flag) and
 * its progress.
 */
public final class CacheItem {
    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String path = "";
    CacheState state = CacheState.READY;
    boolean flag;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
