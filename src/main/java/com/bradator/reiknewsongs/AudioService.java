/*
 * Static holder of the most recent playlist; volatile makes an assignment on one thread visible to
 * readers on others.
 */
package com.bradator.reiknewsongs;

/**
 * Hears of each playlist the playlist manager loads or expands, and keeps the last one.
 */
final class AudioService {
   static volatile Playlist playlist;

   private AudioService() {
   }

   static void onPlaylistLoaded(Playlist loaded) {
      playlist = loaded;
   }

   static void onPlaylistExpanded(Playlist expanded) {
      playlist = expanded;
   }
}
