/*
 * Checks whether shared storage is mounted; AudioCacheMap puts its audio directory on that
 * storage.
 */
package com.bradator.reiknewsongs;

import android.os.Environment;

/**
 * The audio cache lives on the device's shared storage.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * The cache can be written only while that storage is mounted.
     */
    static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
