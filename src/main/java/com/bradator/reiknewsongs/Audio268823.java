/*
 * Shows the current playlist's song titles as a list and offers, for a tapped song, to queue its
 * file with the cache service, delete it from there, or look up its track info. On creation it
 * listens for the playlist manager's local broadcasts, starts and binds the cache service, and
 * either asks for the saved playlist file to be loaded or shows the playlist already held. A
 * NOT_LOADED broadcast leads to the base playlist being expanded from resources instead. A
 * track-info lookup runs on a background thread and comes back through helper classes that fill
 * the track-info fields, build the view and open dialog 2 on the main thread.
 */
package com.bradator.reiknewsongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of new songs. Dialog 3 holds a song's options, dialog 2 its track info.
 */
public class Audio268823 extends ListActivity {
   static final String PLAYLIST_FILE = "new_songs.playlist";
   static final String CACHE_FILE = "new_songs.cache";
   private static final String MANAGER_EXTRA = "com.bradator.reiknewsongs.PlaylistManager.extra.";

   /**
    * Body of the last lookup answer reported with code -1 or -3; set by
    * Audio268823_TrackInfoListener.
    */
   String lastBadHtml;
   /**
    * Text for the track-info view; the callback and failure paths set all six before
    * populateTrackInfoViews reads them.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   boolean showingTrackInfo;
   /**
    * Built by populateTrackInfoViews and captured by dialog 2 at the moment that dialog is
    * created.
    */
   private View trackInfoView;
   private ProgressDialog trackInfoProgress;
   /**
    * The song last tapped; the options dialog reads it at click time, so a reused dialog still
    * acts on the newest tap.
    */
   private AudioItem selectedItem;
   /**
    * Null until the binding connects and again after it drops; onSongOption checks it before each
    * cache call.
    */
   AudioCacheService cacheService;

   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // NOT_LOADED starts the expansion of the base playlist; LOADED and EXPANDED both rebuild
         // the list from the manager's current playlist.
         if((Audio268823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            expandBasePlaylist();
         } else {
            showPlaylist();
         }
      }
   };

   private final ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The file is selected right after the reference is stored, on the main thread, so no
         // song option can reach the service before that call.
         cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
         cacheService.selectFile(CACHE_FILE, false);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheService = null;
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      String prefix = Audio268823_PlaylistManager.getActionPrefix();
      // The filter lists the default category because an intent matches only if every one of its
      // categories is in the filter.
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

      // Starting the service as well as binding it keeps it running after this activity unbinds in
      // onDestroy.
      startService(new Intent("com.bradator.reiknewsongs.AudioCache.action.START", null, this, AudioCacheService.class));
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

      // A playlist already held from an earlier load is shown at once; otherwise the load's
      // broadcast later calls showPlaylist or expandBasePlaylist.
      if(Audio268823_PlaylistManager.getCurrentPlaylist() == null) {
         startService(Audio268823_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
      } else {
         showPlaylist();
      }
   }

   @Override
   protected void onDestroy() {
      // A load still running is cancelled, since its broadcast would find no receiver once this
      // activity unregisters.
      if(Audio268823_PlaylistManager.isLoading(this)) {
         startService(new Intent(Audio268823_PlaylistManager.getActionPrefix() + "action.CANCEL", null, this, Audio268823_PlaylistManager.class));
      }

      LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
      unbindService(cacheConnection);
      // Closes a progress dialog left open by an unfinished lookup so it doesn't outlive the
      // activity.
      dismissTrackInfoProgress(this);
      super.onDestroy();
   }

   private void showPlaylist() {
      List<String> titles = new ArrayList<String>();
      // Titles are added in playlist order, so list position i is items.get(i) when
      // onListItemClick looks it up.
      for(AudioItem item : Audio268823_PlaylistManager.getCurrentPlaylist().items) {
         titles.add(item.title);
      }

      setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
   }

   /**
    * With no saved playlist, the songs of arrays.xml are expanded into a new one and saved.
    */
   private void expandBasePlaylist() {
      // The new store holds no playlist, so base starts with no items and carries only the id and
      // title set next.
      Playlist base = new Playlist(new Playlist.PlaylistStore(), this);
      base.id = "new_songs";
      base.title = getString(R.string.new_songs);
      Audio268823_PlaylistManager.setCurrentPlaylist(base);
      Intent intent = new Intent(Audio268823_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio268823_PlaylistManager.class);
      intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.song_files);
      intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.song_titles);
      intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions);
      intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types);
      intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
      intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
      startService(intent);
   }

   @Override
   protected void onListItemClick(ListView list, View view, int position, long id) {
      selectedItem = Audio268823_PlaylistManager.getCurrentPlaylist().items.get(position);
      showDialog(3);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Dialog 2 captures trackInfoView as it is when built; a later change to the field reaches
      // the screen only through a rebuild.
      if(id == 2) {
         return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
      }

      if(id == 3) {
         // The tapped index in R.array.song_options goes to onSongOption: 0 downloads, 2 looks up
         // track info, any other index deletes.
         return new AlertDialog.Builder(this).setItems(R.array.song_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               onSongOption(which, selectedItem);
            }
         }).create();
      }

      return super.onCreateDialog(id);
   }

   private void onSongOption(int which, AudioItem item) {
      // Track info needs no cache service; the other options are dropped silently while the
      // service is unbound.
      if(which == 2) {
         requestTrackInfo(item);
      } else if(cacheService != null) {
         if(which == 0) {
            cacheService.enqueueDownload(item.file);
         } else {
            cacheService.deleteItem(item.file);
         }
      }
   }

   private void requestTrackInfo(final AudioItem item) {
      // A null or empty title gives no search term, so a toast replaces the lookup and no thread
      // is started.
      if(item.title == null || item.title.length() == 0) {
         new Audio268823_NoTrackInfo(this).run();
         return;
      }

      // The indeterminate progress dialog stays up until a result path calls
      // dismissTrackInfoProgress on the main thread.
      trackInfoProgress = ProgressDialog.show(this, null, getString(R.string.getting_track_info), true);
      // Uri.encode escapes the title for the URL, e.g. "Hey Jude" becomes "Hey%20Jude".
      final String url = getString(R.string.track_info_url) + Uri.encode(item.title);
      new Thread(new Runnable() {
         @Override
         public void run() {
            // A false result follows onError, which only records the body, so the failure dialog
            // is posted here; on success the listener has already posted the callback.
            if(!Downloader.download(url, new Audio268823_TrackInfoListener(Audio268823.this, item))) {
               runOnUiThread(new Audio268823_TrackInfoFailure(Audio268823.this, item));
            }
         }
      }).start();
   }

   /**
    * Runs on the lookup's thread; the callback runs on the main thread, with null when the answer
    * holds no track info.
    */
   static void showTrackInfo(final Audio268823 activity, AudioItem item, DownloadResult result) {
      TrackInfo parsed = null;
      try {
         JSONObject json = new JSONObject(result.text);
         // JSON with none of artist, album or year counts as no track info, e.g. {"error":"x"}
         // leaves parsed null.
         if(json.has("artist") || json.has("album") || json.has("year")) {
            parsed = new TrackInfo(json);
         }
      } catch (JSONException e) {
         // not track info: the dialog opens blank
      }

      final TrackInfo info = parsed;
      final TrackInfoCallback callback = new Audio268823_TrackInfoCallback(activity, item);
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            callback.onTrackInfo(info);
         }
      });
   }

   static void dismissTrackInfoProgress(Audio268823 activity) {
      // Called by both result paths and by onDestroy; after the first call the field is null and
      // later calls do nothing.
      if(activity.trackInfoProgress != null) {
         activity.trackInfoProgress.dismiss();
         activity.trackInfoProgress = null;
      }
   }

   static void populateTrackInfoViews(Audio268823 activity) {
      // A fresh view is inflated for every lookup with no parent, so the view held by an older
      // dialog is left as it was.
      View view = activity.getLayoutInflater().inflate(R.layout.track_info, null);
      ((TextView)view.findViewById(R.id.track_info_title)).setText(activity.trackInfoTitle);
      ((TextView)view.findViewById(R.id.track_info_artist)).setText(activity.trackInfoArtist);
      ((TextView)view.findViewById(R.id.track_info_album)).setText(activity.trackInfoAlbum);
      ((TextView)view.findViewById(R.id.track_info_year)).setText(activity.trackInfoYear);
      ((TextView)view.findViewById(R.id.track_info_shoutcast)).setText(activity.trackInfoShoutcast);
      ((TextView)view.findViewById(R.id.track_info_description)).setText(activity.trackInfoDescription);
      activity.trackInfoView = view;
   }

   /**
    * Drops the dialog built around the last song's view, so showDialog(2) builds one around the
    * new view.
    */
   static void prepareTrackInfoDialog(Audio268823 activity) {
      activity.removeDialog(2);
   }
}
