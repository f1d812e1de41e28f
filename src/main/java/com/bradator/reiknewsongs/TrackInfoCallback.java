/*
 * Receives the outcome of one song's track-info lookup.
 */
package com.bradator.reiknewsongs;

interface TrackInfoCallback {
   /**
    * info is null when the lookup held no track info.
    */
   void onTrackInfo(TrackInfo info);
}
