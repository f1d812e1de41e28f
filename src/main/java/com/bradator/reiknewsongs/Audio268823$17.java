package com.bradator.reiknewsongs;

/**
 * Shows the track-info dialog for one item once the lookup finishes, whether or not it returned
 * data.
 */
final class Audio268823$17 implements TrackInfoCallback {
   final Audio268823 this$0;
   final AudioItem val$a;

   Audio268823$17(Audio268823 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audio268823.dismissTrackInfoProgress(this.this$0);
      this.this$0.trackInfoTitle = this.val$a.title;
      // A null result still opens the dialog, with artist, album and year blanked so values from
      // an earlier track never show.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      Audio268823.populateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio268823.prepareTrackInfoDialog(this.this$0);
      this.this$0.showDialog(2);
   }
}
