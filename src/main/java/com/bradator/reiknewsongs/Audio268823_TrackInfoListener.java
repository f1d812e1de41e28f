/*
 * Bridges Downloader's callbacks for one lookup to the activity; both callbacks run on the
 * lookup's thread.
 */
package com.bradator.reiknewsongs;

/**
 * Receives the result of a track-info download for one item and hands it to the activity.
 */
final class Audio268823_TrackInfoListener implements Downloader.DownloadListener {
   final Audio268823 activity;
   final AudioItem item;

   Audio268823_TrackInfoListener(Audio268823 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Nothing is shown here: download then returns false and requestTrackInfo posts the failure
    * dialog.
    */
   @Override
   public final void onError(String html, int code) {
      // Only error codes -3 and -1 keep the returned html; other errors leave lastBadHtml as it
      // was.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }

   /**
    * Parsing happens on this thread; only the dialog work is posted to the main thread.
    */
   @Override
   public final void onSuccess(DownloadResult result) {
      Audio268823.showTrackInfo(this.activity, this.item, result);
   }
}
