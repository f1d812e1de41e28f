/*
 * Uses the same setup as the screen tests: clear the current playlist, start the host, build the
 * screen and run its services.
 */
package com.bradator.reiknewsongs;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the app's screen under Robolectric, with the song server running, and prints the
 * songs it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void launchesAndListsTheSongs() throws Exception {
        Audio268823_PlaylistManager.setCurrentPlaylist(null);
        Host.start();
        Audio268823 screen = Robolectric.buildActivity(Audio268823.class).setup().get();
        // Without running the services the list stays empty.
        Host.runServices();

        ListAdapter list = screen.getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItem(i));
        }
        // The checks fail if the songs did not reach the list, so the example also serves as a
        // quick check that startup works.
        assertEquals(4, list.getCount());
        assertEquals("Harbour Lights", list.getItem(0));
    }
}
