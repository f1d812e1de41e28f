/*
 * Runs on the main thread, posted by Audio268823.showTrackInfo, and turns a lookup result into the
 * track-info dialog by writing the activity's fields, building the view and reopening dialog 2.
 */
package com.bradator.reiknewsongs;

/**
 * Shows the track-info dialog for one item once the lookup finishes, whether or not it returned
 * data.
 */
final class Audio268823_TrackInfoCallback implements TrackInfoCallback {
   final Audio268823 activity;
   final AudioItem item;

   Audio268823_TrackInfoCallback(Audio268823 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Both the options dialog and the progress dialog close before the info dialog opens.
      this.activity.removeDialog(3);
      Audio268823.dismissTrackInfoProgress(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year blanked so values from
      // an earlier track never show.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Shoutcast and description never come from the lookup: the first is blanked, the second is
      // the item's own text.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio268823.populateTrackInfoViews(this.activity);
      // View first, then removal of the old dialog 2, then showDialog, so the rebuilt dialog wraps
      // the new view.
      this.activity.showingTrackInfo = true;
      Audio268823.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
