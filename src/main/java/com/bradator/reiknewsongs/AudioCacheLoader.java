/*
 * Background service that turns a cache file into a registered map and announces the outcome with
 * a local broadcast.
 */
package com.bradator.reiknewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new map and registers it with AudioCacheService.
 * The answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
        String result;
        try {
            // The map is registered only when the whole file was read, so a missing or broken file
            // leaves any registered map untouched.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            FileDownloader.broadcastIntent("com.bradator.reiknewsongs.AudioCacheLoader.broadcast." + result, intent));
    }
}
