package com.bradator.reiknewsongs;

import android.widget.Toast;

final class Audio268823$19 implements Runnable {
   final Audio268823 this$0;

   Audio268823$19(Audio268823 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
