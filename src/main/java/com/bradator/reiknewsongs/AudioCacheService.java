/*
 * Keeps an in-memory map of cached audio items for the current cache file and coordinates helper
 * services over local broadcasts. FileDownloader fetches items, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater is handed downloads that
 * finish for a cache file other than the current one. Requests arrive as start-command actions or
 * as direct calls from bound clients. Each helper's result broadcast comes back to one of four
 * receivers registered in onCreate, which update the map, rebroadcast an AudioCache event and
 * adjust shared state. That state covers the current map, the names of cache files being saved and
 * loaded, the item keys being downloaded with their count, and two timestamps that decide whether
 * a save is needed. While any counted download runs, the service stays in the foreground with a
 * progress notification; when the count reaches zero it saves the current map and leaves the
 * foreground.
 */
package com.bradator.reiknewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works in two ways: started with actions handled by onStartCommand, or bound through onBind,
 * after which clients call the public methods directly. Those methods act on whichever map is
 * current at the moment of the call.
 */
public class AudioCacheService extends Service implements CacheListener {
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast into and out of this service goes through this process-local manager.
        // The receivers registered below only hear broadcasts sent through the same manager inside
        // the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This channel is low importance, with
        // lights, vibration, badge and lock screen display all off, so repeated progress updates
        // stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map, or the shared EMPTY instance, is replaced with a fresh map so the listeners
        // below have a real map to attach to. Any other existing map is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // The statusListener field is initialized after cacheMap's initializer, so it was still
        // null when the first map was built and has to be attached here. From now on each state
        // change on the map refreshes lastActivityTime and is rebroadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so this instance never
        // registers the same kind twice. onDestroy unregisters each one and sets its field back to
        // null.
        if (downloaderReceiver == null) {
            // FileDownloader reports start, completion, progress, cancellation and failure. All
            // five actions go to one receiver, which tells them apart by action.
            IntentFilter intentFilter = new IntentFilter("com.bradator.reiknewsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bradator.reiknewsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bradator.reiknewsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bradator.reiknewsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradator.reiknewsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.bradator.reiknewsongs.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.bradator.reiknewsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.bradator.reiknewsongs.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);

                // No save is in flight yet. The saver receiver acts only on results whose filename
                // equals savingFilename, so an empty value makes it ignore every result.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.bradator.reiknewsongs.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.bradator.reiknewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.bradator.reiknewsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.bradator.reiknewsongs.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);

                // No load is in flight yet. loadFile refuses to start a second load of the name
                // held here until a result clears it.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // These are the outcomes of the SET_DOWNLOADED requests that the downloader receiver
            // sends to AudioCacheUpdater.
            IntentFilter updaterIntentFilter = new IntentFilter("com.bradator.reiknewsongs.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.bradator.reiknewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.bradator.reiknewsongs.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action name. START only brings the service up, so onCreate registers
        // the receivers; SET_ITEM does nothing here.
        String action = intent.getAction();
        if (action.equals("com.bradator.reiknewsongs.AudioCache.action.START")) {
            /* nothing to do */
        } else if (action.equals("com.bradator.reiknewsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the current cache file. If both are
            // empty, the request goes nowhere, because startSave needs a non-empty name.
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {

                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only if there was activity after the last
            // confirmed save. For example, lastActivityTime 5000 and lastSaveTime 4000 saves,
            // while equal times skip the save.
            boolean changedOnly = intent.getBooleanExtra("com.bradator.reiknewsongs.extra.ONLY_IF_CHANGED",false);
            if (!changedOnly || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.bradator.reiknewsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // Loading does not change currentFilename. The loaded map becomes current only when a
            // plain LOADED result names the current file, so loading any other name has no visible
            // effect without a merge.
            loadFile(filename);
        } else if (action.equals("com.bradator.reiknewsongs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bradator.reiknewsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bradator.reiknewsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bradator.reiknewsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bradator.reiknewsongs.extra.AUTOPLAY", false);
            // download forwards this PendingIntent to FileDownloader in the AUTOPLAY_INTENT extra.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradator.reiknewsongs.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bradator.reiknewsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bradator.reiknewsongs.extra.FROM_URI");

            // The return value of deleteItem is dropped here. Any outcome reaches the app only
            // through DELETED or ERROR broadcasts.
            deleteItem(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after the process is
        // killed until a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Low memory and task removal change nothing here. The maps, receivers and running downloads
     * stay as they are.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result can reach the map during teardown. The
        // saver's result for the final save below then reaches no receiver of this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run before cacheMap is cleared, because saveCurrent reads both the
        // map and currentFilename.
        saveCurrent();

        // The map may still be held in the static table after this instance is gone. Its listeners
        // are cleared so it no longer calls back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Cache maps keyed by cache file name. The table is static, so it is shared by every instance
     * in the process and survives onDestroy. It is created on the first put, and getCacheMap
     * returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores or replaces the map for a name. A null cache removes the entry instead, and a null or
     * empty name is ignored. ConcurrentHashMap rejects null keys and values, and these checks keep
     * both out.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been stored, or when the name has
     * no entry. selectFile treats null as a map that still has to be loaded.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Prefix for preference flags. For a cache file named songs, the key is notfound_songs.
     */
    private static final String PREFIX_NOTFOUND = "notfound_";

    /**
     * Reports whether markNotFound has flagged a cache file. The filename must not be null,
     * because length() is called on it first; an empty name returns false without reading
     * preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREFIX_NOTFOUND + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the flag for good, since nothing in this class clears it. apply() writes to disk in the
     * background, but later reads through the same preferences see the value at once. A null or
     * empty name is skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    //***********
    // broadcasts
    //***********

    LocalBroadcastManager broadcastManager;

    /**
     * FROM_URI here carries an item key, not a cache file name, and TO_PATH carries the path of
     * the removed file.
     */
    void broadcastDeleted(String filename, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FROM_URI", filename);
        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String filename, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FROM_URI", filename);
        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED and CANCELLED name a cache file in FILENAME, unlike the item-level broadcasts above,
     * which use FROM_URI.
     */
    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used for failed saves and
     * loads, and for download errors that carry no message.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same ERROR action as broadcastError, but with ERROR_MESSAGE set and FILE naming the item or
     * file involved.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //*************
    // cache state
    //*************

    String currentFilename = "";
    /**
     * The cache file whose save is in flight, or empty. startSave refuses a second save of that
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;

    /**
     * The cache file whose load is in flight, or empty. It is cleared by LOADED for the current
     * file, and by CANCELLED, FILE_NOT_FOUND or ERROR results of a plain load.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to end. Every saver outcome (success, cancel or error)
     * starts it and clears it, and loadFile clears it when it starts that same name directly.
     */
    private String pendingLoadFilename = "";
    /**
     * Time of the last status change or merge, compared with lastSaveTime to decide whether the
     * map needs saving.
     */
    private long lastActivityTime;
    /**
     * Time the saver confirmed a save with SAVED. Both timestamps start at zero, so nothing counts
     * as changed until some activity happens.
     */
    private long lastSaveTime;

    /**
     * Both times come from currentTimeMillis, so activity and a confirmation in the same
     * millisecond compare equal and count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * An optional extra receiver of status changes. When it is non-null, statusListener passes
     * each change on to it after broadcasting.
     */
    private StatusListener listener;

    /**
     * Turns a map's delete report into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be removed. It is attached to every map this service
     * makes current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String itemKey, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(itemKey, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(itemKey,
                    getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This field is declared after deleteListener. Java runs instance initializers in textual
     * order, so deleteListener is already set when this map is built.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each state change on the current map marks activity, so the next saveCurrent or
     * ONLY_IF_CHANGED save writes it. The change is also rebroadcast as STATUS_CHANGE, carrying
     * the state's enum name.
     */
    private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(final String itemKey, final CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FILE", itemKey);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(itemKey, state);
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and then reused, so progress updates only change the text and the bar.
     * setOnlyAlertOnce keeps repeats silent, and setOngoing keeps the user from dismissing it
     * while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Item keys with a download in flight. The field is null whenever the set would be empty,
     * which isDownloading treats as nothing downloading.
     */
    private Set<String> downloadingNames;
    /**
     * Adding the same key twice leaves a single entry. Each remover sets the field back to null
     * once the last key is gone.
     */
    private void addDownloading(String itemKey) {
        if (downloadingNames == null) {
            downloadingNames = new ArraySet<String>();
        }
        downloadingNames.add(itemKey);
    }

    /**
     * Returns false for a null key or while no set exists, so callers need no null checks of their
     * own.
     */
    boolean isDownloading(String itemKey) {
        return downloadingNames != null && itemKey != null && downloadingNames.contains(itemKey);
    }

    //******************
    // loader interface
    //******************

    // Makes the named cache current; if it is not in memory yet,
    // a new map is used and the cache file is loaded asynchronously.
    void selectFile(String filename, boolean isDelayed) {
        // A map already in the static table, for example from an earlier selection or save, is
        // reused instead of reading the file again.
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);

        // With no stored map, an empty map becomes current at once and is registered under the
        // name, so item calls made before the load finishes land in it. When LOADED arrives for
        // the current file, selectFile runs again with isDelayed true, and this interim map is
        // merged into whatever map is then stored, if that is a different one.
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCache(filename, cacheMap);

            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // isDelayed marks the call from a finished load. Only then is the current map's state
            // copied into the stored map before the stored map replaces it; an immediate selection
            // just swaps maps and drops the old one's state.
            if (isDelayed) {
                if (cacheMap != null && cache != cacheMap) {
                    // Merge earlier state (downloading files, etc)
                    cache.mergeFrom(cacheMap);
                }
            }
            cacheMap = cache;
        }

        // currentFilename changes last, in both branches. Downloads started after this carry the
        // new name, so their results count as own.
        currentFilename = filename;
    }

    //**************
    // saver stuff
    //**************

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.reiknewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
                // Only the result for the save in flight is handled. If startSave has since moved
                // on to another name, a result for the earlier save is ignored and lastSaveTime
                // stays unchanged.
                if (filename != null && filename.equals(savingFilename)) {
                    // The confirmation time is recorded on arrival, so changes made while the save
                    // was running also count as saved. For example, activity at 5200 and
                    // confirmation at 5300 leave hasChangedSinceSave false.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // A load deferred behind this save starts here, and the same deferred-load
                    // step follows the cancel and error outcomes below.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.bradator.reiknewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.bradator.reiknewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Saves the current map under currentFilename only if there was activity after the last
     * confirmed save. It is called from onDestroy and each time the active download count drops to
     * zero.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    // Starts an asynchronous task to save item information.
    void saveCache(String filename) {
        // Saves even if nothing changed. The ONLY_IF_CHANGED check is done by onStartCommand
        // before calling this.
        startSave(filename, cacheMap);
    }

    /**
     * A null or empty name, a null map, or a second request for the name already being saved is
     * ignored. A request for a different name replaces savingFilename, so the earlier save's
     * result is then ignored.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // The intent carries only the filename. The map itself is placed in the static
                    // table under that name before the saver is started.
                    AudioCacheService.putCache(filename, cache);
                    intent.putExtra("com.bradator.reiknewsongs.extra.FILENAME", filename);

                    savingFilename = filename;

                    // ContextCompat calls startForegroundService on Android O and later, and plain
                    // startService on earlier versions.
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    //**************
    // loader stuff
    //**************

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.reiknewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, a loaded file other than the current one is combined
                    // into the current data and then removed. Without it, only a load of the
                    // current file is applied.
                    boolean merge = intent.getBooleanExtra("com.bradator.reiknewsongs.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        File file = null;
                        boolean delete = false;
                        // A merge result that names the current file itself is ignored: nothing is
                        // merged, deleted or broadcast.
                        if (!filename.equals(currentFilename)) {
                            // Not current file; merge and delete cache
                            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                            // Nothing happens unless a map for the merged file's name is in the
                            // static table.
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                // The current map's state is copied into the loaded map, which
                                // then becomes current and is stored under the current file's
                                // name. For example, with current file A and merged file B, the
                                // table afterwards holds the combined map under A, and B's entry
                                // is removed further down.
                                if (cache != cacheMap) {
                                    if (cacheMap != null) {
                                        // Merge earlier state (downloading files, etc)
                                        cache.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = cache;
                                AudioCacheService.putCache(currentFilename, cacheMap);
                                // getFileStreamPath gives the path of that name inside the app's
                                // private files directory.
                                file = getFileStreamPath(filename);
                                delete = true;
                            }
                        }
                        if (delete) {
                            String path = "";
                            if (file != null) {
                                path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The old file is removed in the background, and the outcome
                                    // is not checked. The not-found flag below is set whether or
                                    // not the file existed.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean succeeded) {
                                        }
                                    });
                                    task.execute(path);
                                }
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null) {
                                caches.remove(filename);
                            }

                            // Marking activity makes hasChangedSinceSave true, so the next
                            // saveCurrent writes the combined map to the current file.
                            lastActivityTime = System.currentTimeMillis();

                            // This LOADED broadcast names the merged file, not the current one.
                            // loadingFilename is left as it is on this path.
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // A plain load result for the current file. selectFile with isDelayed true
                        // swaps in the stored map and merges the interim state; a plain result for
                        // any other file is dropped.
                        selectFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Clearing loadingFilename lets a later loadFile for the same name start
                        // again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.bradator.reiknewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.bradator.reiknewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.bradator.reiknewsongs.extra.MERGE_AND_DELETE", false);
                // In a merge, a missing file is only flagged in preferences, with no error
                // broadcast. In a plain load, only the load in flight produces an error.
                // markNotFound skips a null name.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.bradator.reiknewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.bradator.reiknewsongs.extra.MERGE_AND_DELETE", false);
                // Failures of merge loads are ignored entirely, and only the load in flight
                // reports an error.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts AudioCacheLoader with plain startService, not as a foreground service. A null or
     * empty name, or the name already loading, is ignored.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // do not start if already loading same file
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.bradator.reiknewsongs.extra.FILENAME", filename);

                loadingFilename = filename;

                startService(intent);

                // Once the deferred name has started here, its pending entry is cleared, so the
                // saver receiver does not start it a second time.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    // Updater

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.reiknewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String itemKey = intent.getStringExtra("com.bradator.reiknewsongs.extra.KEY");
                if (itemKey != null && itemKey.length() > 0) {
                    String path = intent.getStringExtra("com.bradator.reiknewsongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bradator.reiknewsongs.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is read from the updater's result. A
                    // PendingIntent that has been cancelled is ignored without any report.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradator.reiknewsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a key still tracked as downloading counts toward activeCount. This
                    // happens when DOWNLOADED arrived for another cache file whose item the
                    // current map did not hold as downloaded, so the downloader receiver left the
                    // decrement for this point. An untracked key only gets its DOWNLOADED
                    // broadcast.
                    if (AudioCacheService.this.isDownloading(itemKey)) {
                        AudioCacheService.this.downloadingNames.remove(itemKey);
                        if (AudioCacheService.this.downloadingNames.isEmpty()) {
                            AudioCacheService.this.downloadingNames = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(itemKey, path);
                        activeCount--;
                        // At zero, the current map is saved if it changed and the foreground
                        // notification is removed. The clamp keeps extra results from pushing the
                        // count below zero.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(itemKey, path);
                    }
                }
                return;
            }
            // A cancelled or failed update releases a tracked download's slot just like a
            // successful one, but it broadcasts nothing.
            if ("com.bradator.reiknewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String itemKey = intent.getStringExtra("com.bradator.reiknewsongs.extra.KEY");
                if (itemKey != null && itemKey.length() > 0) {
                    if (AudioCacheService.this.isDownloading(itemKey)) {
                        if (AudioCacheService.this.downloadingNames != null) {
                            AudioCacheService.this.downloadingNames.remove(itemKey);
                            if (AudioCacheService.this.downloadingNames.isEmpty()) {
                                AudioCacheService.this.downloadingNames = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.bradator.reiknewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String itemKey = intent.getStringExtra("com.bradator.reiknewsongs.extra.KEY");
                if (itemKey != null && itemKey.length() > 0) {
                    if (AudioCacheService.this.isDownloading(itemKey)) {
                        if (AudioCacheService.this.downloadingNames != null) {
                            AudioCacheService.this.downloadingNames.remove(itemKey);
                            if (AudioCacheService.this.downloadingNames.isEmpty()) {
                                AudioCacheService.this.downloadingNames = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Downloader

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Number of downloads started by download() whose end has not been counted yet. Each start
     * adds one and each counted end subtracts one. For example, two starts and one finish leave 1,
     * so the notification stays up.
     */
    private int activeCount;

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // download() stamps AUDIO_CACHE_FILENAME with the cache file that was current at the
            // time. ownFilename is true when that same file is still current, so the result
            // belongs to the map in memory.
            String filename = intent.getStringExtra("com.bradator.reiknewsongs.extra.AUDIO_CACHE_FILENAME");
            boolean ownFilename = (filename != null) && filename.equals(AudioCacheService.this.currentFilename);

            if ("com.bradator.reiknewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.reiknewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A result for another cache file is still applied here when the current map
                    // reports the item as downloaded.
                    if (ownFilename || cacheMap.isDownloaded(fromUri)) {
                        String path = intent.getStringExtra("com.bradator.reiknewsongs.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addDownloading(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.bradator.reiknewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.reiknewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean broadcast = ownFilename || cacheMap.isDownloaded(fromUri);
                    if (broadcast) {
                        String path = intent.getStringExtra("com.bradator.reiknewsongs.extra.TO_PATH");
                        // The item is flagged and marked DOWNLOADED in the current map before
                        // anyone hears of it.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bradator.reiknewsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradator.reiknewsongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // This is recomputed before the key leaves downloadingNames, because
                        // isDownloading would be false afterwards. True means this result takes
                        // the activeCount decrement.
                        broadcast = ownFilename || isDownloading(fromUri);
                        if (downloadingNames != null) {
                            downloadingNames.remove(fromUri);
                            if (downloadingNames.isEmpty()) {
                                downloadingNames = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not this download was counted.
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        if (broadcast) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                AudioCacheService.this.saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is handed to AudioCacheUpdater with
                    // SET_DOWNLOADED, even when it was also applied above; its result comes back
                    // through AudioCacheUpdaterReceiver. Nothing is sent if the file name, item
                    // key or path is empty.
                    if (!ownFilename) {
                        String path = intent.getStringExtra("com.bradator.reiknewsongs.extra.TO_PATH");
                        // update downloaded storage info
                        if (filename != null && !filename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && path != null && !path.isEmpty()) {

                            // putExtras copies every downloader extra first, so the three extras
                            // set after it override any values of the same name.
                            Intent updaterIntent = new Intent("com.bradator.reiknewsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.bradator.reiknewsongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.bradator.reiknewsongs.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.bradator.reiknewsongs.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.bradator.reiknewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.reiknewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean broadcast = ownFilename || cacheMap.isDownloaded(fromUri);
                    if (broadcast) {
                        long bytesRead = intent.getLongExtra("com.bradator.reiknewsongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.bradator.reiknewsongs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.bradator.reiknewsongs.extra.TO_PATH");
                        // Shows only the last path segment: for /data/cache/song.mp3 the text is
                        // song.mp3. A path with no slash or backslash is shown whole.
                        String name = "";
                        if (path != null) {
                            name = path;
                            int slash = name.lastIndexOf('/');
                            if (slash < 0) {
                                slash = name.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = name.substring(slash + 1);
                            }
                        }
                        // Uses the same notification id as startForeground, so the foreground
                        // notification itself shows the progress. The int casts keep only the low
                        // 32 bits of each byte count.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)bytesRead, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.bradator.reiknewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.reiknewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean broadcast = ownFilename || cacheMap.isDownloaded(fromUri);
                    if (broadcast) {
                        // The item shows CANCELLED in the current map. Its slot is released only
                        // if it was counted, which is decided before the key is removed.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        broadcast = ownFilename || isDownloading(fromUri);
                        if (broadcast) {
                            if (downloadingNames != null) {
                                downloadingNames.remove(fromUri);
                                if (downloadingNames.isEmpty()) {
                                    downloadingNames = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                AudioCacheService.this.saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.bradator.reiknewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.reiknewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean broadcast = ownFilename || cacheMap.isDownloaded(fromUri);
                    if (broadcast) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is forwarded in the FILE extra of the
                        // ERROR broadcast. Without one, the generic error with an empty FILE is
                        // sent.
                        String message = intent.getStringExtra("com.bradator.reiknewsongs.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FILE", message);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        broadcast = ownFilename || isDownloading(fromUri);
                        if (broadcast) {
                            if (downloadingNames != null) {
                                downloadingNames.remove(fromUri);
                                if (downloadingNames.isEmpty()) {
                                    downloadingNames = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                AudioCacheService.this.saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Downloads with no overwrite, no autoplay and no PendingIntent, and returns whatever download
     * returns.
     */
    public final boolean enqueueDownload(String itemKey) {
        return download(itemKey, false, false, null);
    }

    /**
     * Returns true if a download is already running for the key, if the file is already cached, or
     * if a new download starts. Returns false for a null map, a null or empty key, or caching
     * turned off.
     */
    public final boolean download(String itemKey, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // only download if not already downloading
        if (isDownloading(itemKey)) {
            return true;
        }

        if (cacheMap != null && itemKey != null && itemKey.length() > 0) {
            // overwrite only skips this cached-file check. An entry whose file is missing from
            // disk falls through to a new download.
            if (!overwrite && cacheMap.exists(itemKey)) {
                String path = cacheMap.getPath(itemKey);
                File file = new File(path);
                if (file.exists()) {
                    // tell the app that the file is available
                    cacheMap.setState(itemKey, CacheItem.CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bradator.reiknewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.FROM_URI", itemKey);
                    broadcastIntent.putExtra("com.bradator.reiknewsongs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }

            // CacheSettings.isEnabled gates only new downloads. An already cached file is still
            // reported above even when caching is off.
            if (CacheSettings.isEnabled()) {
                cacheMap.setState(itemKey, CacheItem.CacheState.QUEUED);

                // mkdirs creates the cache directory and any missing parents. It does nothing when
                // the directory already exists, and its result is not checked.
                File dir = new File(cacheMap.directoryPath());
                dir.mkdirs();

                // A fresh path is recorded in the map before starting, and the downloader is sent
                // the path the map now holds.
                String path = cacheMap.newPath(itemKey);
                cacheMap.setPath(itemKey, path);

                Intent fileIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                fileIntent.putExtra("com.bradator.reiknewsongs.extra.FROM_URI", itemKey);
                fileIntent.putExtra("com.bradator.reiknewsongs.extra.TO_PATH", cacheMap.getPath(itemKey));
                fileIntent.putExtra("com.bradator.reiknewsongs.extra.ACCEPT_HEADER", "audio/*");
                fileIntent.putExtra("com.bradator.reiknewsongs.extra.AUTOPLAY", autoplay);
                // Stamped with the current cache file name, which the receiver later compares with
                // the file current when the result arrives.
                fileIntent.putExtra("com.bradator.reiknewsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                fileIntent.putExtra("com.bradator.reiknewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    fileIntent.putExtra("com.bradator.reiknewsongs.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // was.
                fileIntent.putExtra("com.bradator.reiknewsongs.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                fileIntent.putStringArrayListExtra("com.bradator.reiknewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The count rises and the service goes foreground only for a download that starts.
                activeCount++;

                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // startForeground runs for every started download, resetting the notification text
                // to empty until progress arrives.
                startForeground(R.id.audio_download_notification, notification);

                startService(fileIntent);

                // The key is tracked only after the downloader has been started. A repeat request
                // for the same key then returns true at the top without starting anything.
                addDownloading(itemKey);

                return true;
            }
        }

        return false;
    }

    /**
     * This setter and the two below pass straight through to the current map and do nothing when
     * there is no map.
     */
    public final void setProgress(String itemKey, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(itemKey, progress);
        }
    }

    public final void setItemStatus(String filename, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(filename, state);
        }
    }

    // Sets extra flag
    public final void setItemFlag(String itemKey, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(itemKey, value);
        }
    }

    /**
     * Returns true whenever caching is on and the current map has the item, even if the path is
     * empty or the file is already gone; otherwise returns false.
     */
    public final boolean deleteItem(final String itemKey) {
        boolean started = false;
        if (cacheMap != null && itemKey != null && itemKey.length() > 0) {
            if (CacheSettings.isEnabled() && cacheMap.exists(itemKey)) {
                started = true;

                final String path = cacheMap.getPath(itemKey);
                // An empty path leaves the entry untouched, yet the call still reports started.
                if (path != null && path.length() > 0) {
                    // delete on a background task
                    File file = new File(path);
                    if (file.exists()) {
                        final String filename = itemKey;
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean succeeded) {
                                // Unmark asset file
                                if (succeeded) {
                                    // Runs after the background delete on the map the file was
                                    // deleted from, even if the current file changed or the
                                    // service was destroyed meanwhile.
                                    map.setFlag(filename, false);
                                    map.setState(filename, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(filename, path);
                                } else {
                                    // On failure, the entry keeps its flag and state, and an ERROR
                                    // broadcast with a message names the path.
                                    AudioCacheService.this.broadcastErrorMessage(filename,
                                        getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // A file already missing from disk is unmarked at once, and no DELETED
                        // broadcast is sent.
                        cacheMap.setFlag(itemKey, false);
                        cacheMap.setState(itemKey, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return started;
    }

    /**
     * The query methods below answer from the current map. With no map they fall back to false, an
     * empty path or CacheItem.empty().
     */
    public final boolean isDownloaded(String itemKey) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(itemKey);
        }
        return false;
    }

    public final boolean exists(String itemKey) {
        if (cacheMap != null) {
            return cacheMap.exists(itemKey);
        }
        return false;
    }

    /**
     * Returns whatever path the map holds for the key; the empty string is returned only when no
     * map is set.
     */
    public final String getItemPath(String filename) {
        String path = "";
        if (cacheMap != null) {
            return cacheMap.getPath(filename);
        }
        return path;
    }

    public final CacheItem getItem(String itemKey) {
        if (cacheMap != null) {
            return cacheMap.getItem(itemKey);
        }
        return CacheItem.empty();
    }

    /**
     * Used both by the channel created in onCreate and by the builder in getNotificationBuilder.
     * On Android O and later the two must match for the notification to be posted.
     */
    final static String CHANNEL_ID = "audio_cache";
}
