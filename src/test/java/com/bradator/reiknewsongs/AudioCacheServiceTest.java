/*
 * Tests AudioCacheService by handing intents straight to onStartCommand and running whatever
 * services they start, while a local receiver records the last part of each broadcast name in
 * order. Each test selects a cache file of its own name, so files saved by one test do not change
 * what another test loads. Persistence is checked by reading the cache file back with
 * AudioCacheMap.load or by selecting it from a new service.
 */
package com.bradator.reiknewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String SONG = "http://localhost:8765/songs/harbour_lights.mp3";
    /**
     * These prefixes must match the strings the service uses, or the intents below reach no
     * handler and the receiver hears nothing.
     */
    private static final String ACTION = "com.bradator.reiknewsongs.AudioCache.action.";
    private static final String BROADCAST = "com.bradator.reiknewsongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.bradator.reiknewsongs.extra.";

    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void startCache() throws Exception {
        Host.start();
        cache = Host.cacheService;
        // PROGRESS is sent under the FileDownloader name, not the AudioCache one, so it gets its
        // own action in the filter.
        IntentFilter filter = new IntentFilter("com.bradator.reiknewsongs.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(cache).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "...AudioCache.broadcast.SAVED" is
                // recorded as "SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                received.add(intent);
            }
        }, filter);
    }

    /**
     * The broadcasts from selecting the file, such as LOADED or ERROR, are cleared so they cannot
     * satisfy a later assertion.
     */
    private void select(String filename) throws Exception {
        cache.selectFile(filename, false);
        Host.runServices();
        broadcasts.clear();
    }

    /**
     * Clearing first leaves the list holding only what this intent and the services it starts
     * send.
     */
    private void start(Intent intent) throws Exception {
        broadcasts.clear();
        cache.onStartCommand(intent, 0, 1);
        Host.runServices();
    }

    private static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    @Test
    public void downloadCachesTheSongAndSavesTheCacheFile() throws Exception {
        select("download.cache");
        // The pending intent fires a plain broadcast, which the assertion below finds as the first
        // broadcast the application sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(cache, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", SONG).putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        File file = new File(cache.getItemPath(SONG));
        assertTrue(file.isFile());
        assertTrue(cache.isDownloaded(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(broadcasts.contains("PROGRESS"));
        // DOWNLOADED must be recorded before SAVED, so the cache file is written after the song's
        // state changes.
        assertTrue(broadcasts.indexOf("DOWNLOADED") < broadcasts.indexOf("SAVED"));
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // Reading the file back from storage shows that the save reached disk and did not only
        // update memory.
        assertTrue(AudioCacheMap.load(cache, "download.cache").isDownloaded(SONG));

        // A second download of a song already cached must report ALREADY_IN_CACHE, start no
        // download and leave the service out of the foreground.
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", SONG));
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertFalse(broadcasts.contains("DOWNLOADING"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        select("html.cache");
        String page = "http://localhost:8765/songs/index.html";

        // An html page in answer to a song request counts as a failed download, so no file is kept
        // and the item's state becomes ERROR.
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", page));

        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isDownloaded(page));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        select("delete.cache");
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", SONG));
        File file = new File(cache.getItemPath(SONG));

        // The item goes back to READY rather than disappearing, as the assertion at the end of
        // this test shows.
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", SONG));
        // The delete completes in the background, so this waits for DELETED before checking the
        // file.
        Host.idleUntil(() -> broadcasts.contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(SONG));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(SONG).state);
    }

    @Test
    public void selectingASavedCacheFileLoadsIt() throws Exception {
        select("load.cache");
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", SONG));
        // The app starts again: a new service, with nothing of the file in memory.
        cache.onDestroy();
        // Dropping the in-memory copy for this name forces the new service to read the file from
        // disk when it is selected.
        AudioCacheService.putCache("load.cache", null);
        startCache();

        cache.selectFile("load.cache", false);
        Host.runServices();

        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(cache.isDownloaded(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);

        // A cache file that does not exist makes ERROR the first broadcast that LOAD_CACHE sends.
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        assertEquals("ERROR", broadcasts.get(0));
    }

    @Test
    public void saveOnlyIfChangedWaitsForAChange() throws Exception {
        select("save.cache");
        Intent saveIfChanged = action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);

        // Nothing has changed since the file was loaded, so ONLY_IF_CHANGED writes nothing.
        start(saveIfChanged);
        assertFalse(broadcasts.contains("SAVED"));

        cache.setItemStatus(SONG, CacheItem.CacheState.QUEUED);
        // Local broadcasts are delivered through the main looper, so idling is needed before
        // STATUS_CHANGE is recorded; the STATUS extra names the new state.
        Host.idle();
        assertEquals("STATUS_CHANGE", broadcasts.get(0));
        assertEquals("QUEUED", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
        start(saveIfChanged);
        assertTrue(broadcasts.contains("SAVED"));

        // The save just made clears the change, so a third request saves nothing again.
        start(saveIfChanged);
        assertFalse(broadcasts.contains("SAVED"));
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsWrittenIntoThatFile() throws Exception {
        select("old.cache");
        // The download is queued while old.cache is selected and only runs after the switch to
        // new.cache; it must still be recorded in old.cache and not in the file now current.
        cache.download(SONG, false, false, null);
        cache.selectFile("new.cache", false);

        Host.runServices();

        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(AudioCacheMap.load(cache, "old.cache").isDownloaded(SONG));
        assertFalse(cache.isDownloaded(SONG));
    }
}
