package com.bradator.reiknewsongs;

final class Audio268823$18 implements Runnable {
   final Audio268823 this$0;
   final AudioItem val$a;

   Audio268823$18(Audio268823 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio268823.dismissTrackInfoProgress(this.this$0);
      // Here the dialog is prepared before the fields are set, while the callback path prepares it
      // after populating them.
      Audio268823.prepareTrackInfoDialog(this.this$0);
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      Audio268823.populateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
