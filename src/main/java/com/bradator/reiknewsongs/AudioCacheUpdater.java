/*
 * Handles SET_DOWNLOADED requests one at a time on a worker thread: it finds the map for the named
 * file, marks the key downloaded at the given path, saves the map, and broadcasts SAVED or ERROR
 * with the start extras.
 */
package com.bradator.reiknewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records KEY at PATH as downloaded in the cache file AUDIO_CACHE_FILENAME, which is no longer
 * the current one, and saves that file. The map registered for it is updated in place, so a later
 * save of it keeps the download.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.bradator.reiknewsongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without a broadcast.
        if (intent == null || !"com.bradator.reiknewsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String itemKey = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // The lookup falls back from the registered map to the file on disk, and from there to
            // a new empty map, so the first download recorded for a file creates it.
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setPath(itemKey, intent.getStringExtra(EXTRA + "PATH"));
            // Only path and flag change and the item's state is left alone, but a later load reads
            // the flag back as DOWNLOADED.
            cache.setFlag(itemKey, true);
            cache.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            FileDownloader.broadcastIntent("com.bradator.reiknewsongs.AudioCacheUpdater.broadcast." + result, intent));
    }
}
