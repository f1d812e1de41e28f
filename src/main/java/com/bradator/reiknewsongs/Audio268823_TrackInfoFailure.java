/*
 * Runs on the main thread after a failed lookup and shows the track-info dialog with only the
 * song's title and description, the looked-up fields blank.
 */
package com.bradator.reiknewsongs;

final class Audio268823_TrackInfoFailure implements Runnable {
   final Audio268823 activity;
   final AudioItem item;

   Audio268823_TrackInfoFailure(Audio268823 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Closing the options and progress dialogs first leaves only the info dialog on screen.
      this.activity.removeDialog(3);
      Audio268823.dismissTrackInfoProgress(this.activity);
      // Here the dialog is prepared before the fields are set, while the callback path prepares it
      // after populating them.
      Audio268823.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // removeDialog only drops the old dialog; showDialog builds the new one after this view
      // exists, so it still shows the fresh text.
      Audio268823.populateTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
