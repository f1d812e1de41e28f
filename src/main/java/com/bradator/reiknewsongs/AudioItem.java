/*
 * Holds one song's four strings, each fixed at construction; PlaylistStore writes them in this
 * same order.
 */
package com.bradator.reiknewsongs;

/**
 * One song of a playlist; file is the URL its audio is downloaded from.
 */
final class AudioItem {
   final String file;
   final String title;
   final String description;
   final String trackType;

   AudioItem(String file, String title, String description, String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
   }
}
