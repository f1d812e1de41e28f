package com.bradator.reiknewsongs;

/**
 * Receives the result of a track-info download for one item and hands it to the activity.
 */
final class Audio268823$16 implements Downloader.DownloadListener {
   final Audio268823 this$0;
   final AudioItem val$a;

   Audio268823$16(Audio268823 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void onError(String html, int code) {
      // Only error codes -3 and -1 keep the returned html; other errors leave lastBadHtml as it
      // was.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }

   @Override
   public final void onSuccess(DownloadResult result) {
      Audio268823.showTrackInfo(this.this$0, this.val$a, result);
   }
}
