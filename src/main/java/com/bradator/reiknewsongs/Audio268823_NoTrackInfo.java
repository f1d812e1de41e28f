/*
 * Drops the options dialog and shows a long toast saying track info couldn't be got, used for a
 * song without a title.
 */
package com.bradator.reiknewsongs;

import android.widget.Toast;

final class Audio268823_NoTrackInfo implements Runnable {
   final Audio268823 activity;

   Audio268823_NoTrackInfo(Audio268823 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
