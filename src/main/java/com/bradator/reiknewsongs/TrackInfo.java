/*
 * Copies artist, album and year out of a JSON object; a key that is absent leaves its field an
 * empty string rather than null.
 */
package com.bradator.reiknewsongs;

import org.json.JSONObject;

/**
 * A song's track info from the lookup's JSON answer.
 */
final class TrackInfo {
   final String artist;
   final String album;
   final String year;

   TrackInfo(JSONObject json) {
      this.artist = json.optString("artist");
      this.album = json.optString("album");
      this.year = json.optString("year");
   }
}
