/*
 * Background service that saves the registered cache map for a file name and broadcasts SAVED or
 * ERROR with the start extras echoed back.
 */
package com.bradator.reiknewsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds for FILENAME into that private file.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Saver and updater are started as foreground services, so each shows this while it runs.
     */
    static Notification foregroundNotification(Context context) {
        // The builder names AudioCacheService.CHANNEL_ID, so that channel must exist for the
        // notification to appear.
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Shares its notification id with AudioCacheUpdater, so while both run they post into the
        // same notification slot.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no registered map nothing is written and the file on disk stays as it was; the
        // broadcast then says ERROR.
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            FileDownloader.broadcastIntent("com.bradator.reiknewsongs.AudioCacheSaver.broadcast." + result, intent));
    }
}
