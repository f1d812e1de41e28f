/*
 * Robolectric tests that drive the Audio268823 screen by hand: each starts with no current
 * playlist, starts the host, builds the activity and runs the services it starts, so the list is
 * filled before any test clicks it. Songs are picked by list position, and actions by their index
 * in the dialog that the click opens. Results that come from background work, such as the
 * track-info lookup or a delete, are polled for through Host before they are asserted.
 */
package com.bradator.reiknewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio268823Test {
    private ActivityController<Audio268823> controller;
    private Audio268823 screen;

    @Before
    public void launch() throws Exception {
        // The current playlist is static, so without this a playlist left by an earlier test would
        // be listed instead of one this screen loads or builds.
        Audio268823_PlaylistManager.setCurrentPlaylist(null);
        Host.start();
        controller = Robolectric.buildActivity(Audio268823.class).setup();
        screen = controller.get();
        // The screen only asks for services to start; the list holds no songs until they run here.
        Host.runServices();
    }

    /**
     * In these tests option 0 downloads the song, 1 deletes it and 2 opens its track info.
     */
    private void choose(int song, int option) {
        shadowOf(screen.getListView()).performItemClick(song);
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(option);
    }

    private String trackInfoText(int id) throws Exception {
        // The lookup answers on another thread, so this waits up to five seconds for the dialog
        // flag; if it never appears, the assertion below fails.
        Host.idleUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startedAgainListsTheSavedPlaylist() throws Exception {
        // Destroying the screen and clearing the static playlist leaves only the file saved during
        // setup, so FRESH shows that this start loaded that file.
        controller.destroy();
        Audio268823_PlaylistManager.setCurrentPlaylist(null);
        screen = Robolectric.buildActivity(Audio268823.class).setup().get();
        Host.runServices();

        assertEquals(PlaylistStatus.FRESH, Audio268823_PlaylistManager.getStatus(screen));
        assertEquals(4, screen.getListAdapter().getCount());
        assertEquals("Basalt Dreams", screen.getListAdapter().getItem(3));
    }

    @Test
    public void trackInfoOfAKnownSongShowsItsArtistAlbumAndYear() throws Exception {
        choose(1, 2);

        assertEquals("Lena Holt", trackInfoText(R.id.track_info_artist));
        assertEquals("Night Crossings", trackInfoText(R.id.track_info_album));
        assertEquals("2025", trackInfoText(R.id.track_info_year));
        assertEquals("Midnight Ferry", trackInfoText(R.id.track_info_title));
        assertEquals("From the new album", trackInfoText(R.id.track_info_description));
    }

    @Test
    public void trackInfoOfAnUnknownSongKeepsTheHtmlAndOpensBlank() throws Exception {
        // The server answers a title missing from its catalogue with a 404 html page, which the
        // screen is expected to keep in lastBadHtml while it still opens the dialog with a blank
        // artist.
        choose(3, 2);

        assertEquals("", trackInfoText(R.id.track_info_artist));
        assertEquals("Basalt Dreams", trackInfoText(R.id.track_info_title));
        assertTrue(screen.lastBadHtml.contains("Not found"));
    }

    @Test
    public void trackInfoOfASongWithoutTitleShowsTheToast() throws Exception {
        // The playlist is put in place before the screen is built and no services are run, so the
        // screen lists this single item with an empty title.
        Playlist untitled = new Playlist(new Playlist.PlaylistStore(), screen);
        untitled.items.add(new AudioItem("http://localhost:8765/songs/harbour_lights.mp3", "", "", "mp3"));
        Audio268823_PlaylistManager.setCurrentPlaylist(untitled);
        screen = Robolectric.buildActivity(Audio268823.class).setup().get();

        choose(0, 2);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndDeleteOfASong() throws Exception {
        String song = "http://localhost:8765/songs/glacier_road.mp3";
        choose(2, 0);
        // Running the services carries out the download that option 0 asked for, so the file
        // exists before the checks below.
        Host.runServices();

        File file = new File(screen.cacheService.getItemPath(song));
        assertTrue(file.isFile());
        assertTrue(screen.cacheService.isDownloaded(song));

        choose(2, 1);
        // The delete finishes in the background, so this polls until both the file and the cache
        // entry are gone.
        Host.idleUntil(() -> !file.exists() && !screen.cacheService.isDownloaded(song));
        assertTrue(!file.exists() && !screen.cacheService.isDownloaded(song));
    }
}
