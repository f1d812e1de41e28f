/*
 * Tests Audio268823_PlaylistManager by calling onHandleIntent directly on the test thread and
 * collecting its local broadcasts after idling the main looper. Every action intent names
 * test.playlist unless a test overrides FILENAME. The current playlist is static and is cleared
 * before each test, while the status is read back through getStatus, so both carry over from one
 * handled intent to the next within a test.
 */
package com.bradator.reiknewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from the manager's own prefix, as PREFIX + "action.X"
     * and PREFIX + "broadcast.X".
     */
    private static final String PREFIX = Audio268823_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.bradator.reiknewsongs.PlaylistManager.extra.";
    private static final String FILE = "test.playlist";

    private Audio268823_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startManager() {
        Audio268823_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio268823_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Returns the last broadcast the intent produced; if the handler sent none, the get throws and
     * the test fails there.
     */
    private Intent handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * The explicit class makes the intent target this service, as the intents the manager builds
     * itself would.
     */
    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, manager, Audio268823_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    private static String name(Intent broadcast) {
        // Strips the prefix and "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return broadcast.getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    /**
     * Sets a base playlist with only an id and title, then expands it from the four resource
     * arrays and, through SAVE_AFTER_EXPANDING, saves it to test.playlist in the same handled
     * intent.
     */
    private Playlist expandAndSave() {
        Playlist base = new Playlist(new Playlist.PlaylistStore(), manager);
        base.id = "new_songs";
        base.title = "New songs";
        Audio268823_PlaylistManager.setCurrentPlaylist(base);
        handle(action("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.song_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        return base;
    }

    @Test
    public void expandBuildsTheSongsFromTheArraysAndSavesThem() {
        Playlist base = expandAndSave();

        // Within one handled intent, PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED.
        assertEquals("PLAYLIST_EXPANDED", name(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED", name(broadcasts.get(1)));
        Playlist expanded = Audio268823_PlaylistManager.getCurrentPlaylist();
        assertEquals("new_songs", expanded.id);
        assertEquals("New songs", expanded.title);
        assertEquals(4, expanded.items.size());
        AudioItem second = expanded.items.get(1);
        assertEquals("http://localhost:8765/songs/midnight_ferry.mp3", second.file);
        assertEquals("Midnight Ferry", second.title);
        assertEquals("From the new album", second.description);
        // The expansion must leave the very base object as the one AudioService plays, not a copy.
        assertSame(base, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, Audio268823_PlaylistManager.getStatus(manager));
        // Once saving is done the status rests at SAVED, and neither the saving nor the expanding
        // flag stays set.
        assertFalse(Audio268823_PlaylistManager.isSavingOrExpanding(manager));
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() {
        expandAndSave();
        // Clearing the current playlist means the title and items checked below can only come from
        // the saved file.
        Audio268823_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(Audio268823_PlaylistManager.createLoadIntent(manager, FILE));

        assertEquals("PLAYLIST_LOADED", name(loaded));
        assertEquals("new_songs", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio268823_PlaylistManager.getCurrentPlaylist();
        assertEquals("New songs", playlist.title);
        assertEquals("Glacier Road", playlist.items.get(2).title);
        assertEquals("mp3", playlist.items.get(2).trackType);
        // A load also hands the loaded playlist to AudioService.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audio268823_PlaylistManager.getStatus(manager));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        Playlist playlist = new Playlist(new Playlist.PlaylistStore(), manager);
        playlist.id = "saved";
        playlist.items.add(new AudioItem("http://localhost:8765/songs/a.mp3", "A", "", "mp3"));
        Audio268823_PlaylistManager.setCurrentPlaylist(playlist);

        assertEquals("PLAYLIST_SAVED", name(handle(action("SAVE"))));

        Audio268823_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio268823_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals("A", Audio268823_PlaylistManager.getCurrentPlaylist().items.get(0).title);
    }

    @Test
    public void loadThatFindsNoFreshPlaylistSaysWhy() throws Exception {
        // With no file of that name the load reports NOT_FOUND in the STATUS extra.
        Intent missing = handle(Audio268823_PlaylistManager.createLoadIntent(manager, "missing.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED", name(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // The file is at least 20 ms old, older than the 10 ms the load accepts, so it is reported
        // STALE.
        Thread.sleep(20);
        Intent stale = handle(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist leaves the store FAILED and the status at LOADING.
        try (FileOutputStream out = manager.openFileOutput("other.playlist", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent failed = handle(Audio268823_PlaylistManager.createLoadIntent(manager, "other.playlist"));
        assertEquals("PLAYLIST_NOT_LOADED", name(failed));
        assertEquals("LOADING", failed.getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audio268823_PlaylistManager.isLoading(manager));
        assertFalse(Audio268823_PlaylistManager.isExpanding(manager));
    }

    @Test
    public void saveWithoutPlaylistOrFileNameIsAnError() {
        // The current playlist was cleared in setup, so there is nothing to save.
        Intent noPlaylist = handle(action("SAVE"));
        assertEquals("ERROR", name(noPlaylist));
        assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(EXTRA + "STATUS"));

        Audio268823_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistStore(), manager));
        // An empty file name fails the save even with a playlist present, and the status becomes
        // ERROR_SAVING.
        Intent noFileName = handle(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR", name(noFileName));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio268823_PlaylistManager.getStatus(manager));
    }

    @Test
    public void cancelEndsALoad() {
        expandAndSave();
        // CANCEL goes through onStartCommand rather than the handler, so it takes effect before
        // the next handled intent; that load then ends as ERROR with CANCELLED_LOADING and clears
        // the loading flag.
        manager.onStartCommand(action("CANCEL"), 0, 1);

        Intent cancelled = handle(Audio268823_PlaylistManager.createLoadIntent(manager, FILE));

        assertEquals("ERROR", name(cancelled));
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio268823_PlaylistManager.isLoading(manager));
    }
}
