/*
 * Background service that loads a playlist from an app-private file, expands the current playlist
 * with track data from string-array resources, and saves it back, handling one request at a time
 * on the IntentService worker thread. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so the static is* helpers can report progress to other components, and each
 * request ends by sending a local broadcast: loaded, not loaded, expanded, saved or error. The
 * static currentPlaylist carries the result of a load or expand into later EXPAND and SAVE
 * requests, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it marks the active store and expander cancelled and
 * then stops the service.
 */
package com.bradator.reiknewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268823_PlaylistManager extends IntentService {
   /**
    * Static, so it is shared by all instances and outlives the service; written by a successful
    * LOAD or EXPAND and by setCurrentPlaylist, read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * The store and expander of the request in progress; volatile because onStartCommand and
    * onDestroy touch them on the main thread while onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistStore store;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * In-memory copy of the value setStatus persists; broadcasts read it for their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent and stays true for the rest of this instance, so any LOAD or
    * EXPAND this instance still handles ends as cancelled.
    */
   private volatile boolean cancelled;

   public Audio268823_PlaylistManager() {
      super("Audio268823_PlaylistManager");
   }

   /**
    * Builds a LOAD intent for the given file; starting it queues it behind any request this
    * service is already running.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.bradator.reiknewsongs.Audio268823.PlaylistManager.action.LOAD", null, context, Audio268823_PlaylistManager.class);
      intent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.FILENAME", fileName);
      // A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets
      // 24 hours instead.
      intent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Reads fileName through a fresh PlaylistStore and, if it is not cancelled, failed or stale,
    * wraps it in a Playlist, marks it FRESH and hands it to AudioService. Returns null on every
    * other path: on cancellation or store failure the status stays at what the caller set, while a
    * missing file, a stale file or an IOException sets NOT_FOUND, STALE or ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.store = new Playlist.PlaylistStore();
      try {
         // The time is taken before the read, so age is measured from when the request started,
         // not from after a slow load.
         long now = System.currentTimeMillis();
         this.store.load(this, fileName);
         if(this.store.isCancelled() || (this.store.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED)) {
            return playlist;
         }

         // A positive max age rejects playlists older than it or dated in the future.
         if(maxAgeMillis > 0L) {
            // Example with the default 24 hours (86,400,000 ms): a file modified 25 hours before
            // now has age 90,000,000, which exceeds the limit, so the status becomes STALE and
            // null is returned.
            long age = now - this.store.lastModified;
            if(age < 0L || age > maxAgeMillis) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }
         }

         playlist = new Playlist(this.store, this);
         this.setStatus(PlaylistStatus.FRESH);
         AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
         this.setStatus(PlaylistStatus.NOT_FOUND);
         return playlist;
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
         return playlist;
      }

      return playlist;
   }

   /**
    * Reads the status persisted by setStatus from this service's private preferences, so any
    * component holding a ContextWrapper can poll progress without binding; gives UNKNOWN when
    * nothing has been stored yet.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.bradator.reiknewsongs.Audio268823.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Every action and broadcast name in this class is this prefix followed by action. or
    * broadcast. and a name, such as action.LOAD.
    */
   public static String getActionPrefix() {
      return "com.bradator.reiknewsongs.Audio268823.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Writes playlist to the private file fileName through a new PlaylistStore and reports SAVED
    * with a PLAYLIST_SAVED broadcast. A null playlist, a null or empty name, or an IOException
    * from opening, writing, flushing or closing ends at ERROR_SAVING and an ERROR broadcast, which
    * carries the file name when there is one.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.store = new Playlist.PlaylistStore(playlist);
         try {
            Playlist.PlaylistStore savingStore = this.store;
            // The store goes RUNNING, then FINISHED or FAILED; onDestroy leaves it alone while the
            // status is SAVING.
            savingStore.state = Playlist.PlaylistStore.PlaylistStoreState.RUNNING;
            DataOutputStream stream = null;
            try {
               // MODE_PRIVATE replaces any existing file.
               stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
               savingStore.write(stream);
               savingStore.state = Playlist.PlaylistStore.PlaylistStoreState.FINISHED;
            } catch (IOException e) {
               savingStore.state = Playlist.PlaylistStore.PlaylistStoreState.FAILED;
               throw e;
            } finally {
               // An IOException from flush or close also reaches the outer catch. One thrown here
               // replaces an exception from write. The stream is closed even if flush fails.
               if(stream != null) {
                  try {
                     stream.flush();
                  } finally {
                     stream.close();
                  }
               }
            }

            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.bradator.reiknewsongs.Audio268823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.FILENAME", fileName);
            this.localBroadcastManager.sendBroadcast(intent);
            // Returning here skips the error reporting below, which every failed path reaches.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Updates the field and persists the name under STATUS. commit writes synchronously before
    * returning, so a getStatus call made afterwards sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.bradator.reiknewsongs.Audio268823.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Sends ERROR carrying the current status, so callers must call setStatus first; the file name
    * and playlist id extras are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.bradator.reiknewsongs.Audio268823.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as loading, so callers treat expansion as part of a load.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Broadcasts go through the local manager, so only receivers in this process get them.
      // onHandleIntent runs only after onCreate, so the manager is set before any broadcast.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A load or expansion still pending or running is marked cancelled as the service stops; the
      // store is left alone while the status is SAVING.
      if(this.status != PlaylistStatus.SAVING && this.store != null && (this.store.state == Playlist.PlaylistStore.PlaylistStoreState.PENDING || this.store.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING)) {
         this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
      }

      if(this.expander != null && (this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING)) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.bradator.reiknewsongs.Audio268823.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.bradator.reiknewsongs.PlaylistManager.extra.FILENAME");
            // Falls back to DateUtils.DAY_IN_MILLIS when the extra is absent; createLoadIntent
            // always sends 0.
            long maxAgeMillis = intent.getLongExtra("com.bradator.reiknewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation wins over a result, so a playlist loaded just before a CANCEL is not
               // published. Otherwise a null result becomes PLAYLIST_NOT_LOADED, whose STATUS
               // extra gives the reason, such as NOT_FOUND or STALE.
               if(this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else if(loaded != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.bradator.reiknewsongs.Audio268823.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  // Set before the broadcast so receivers calling getCurrentPlaylist find the new
                  // playlist.
                  currentPlaylist = loaded;
                  loadedIntent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.FILENAME", fileName);
                  loadedIntent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                  this.localBroadcastManager.sendBroadcast(loadedIntent);
               } else {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.bradator.reiknewsongs.Audio268823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  notLoadedIntent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.FILENAME", fileName);
                  this.localBroadcastManager.sendBroadcast(notLoadedIntent);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.bradator.reiknewsongs.Audio268823.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               // An absent extra gives resource id 0.
               int filesResId = intent.getIntExtra("com.bradator.reiknewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.bradator.reiknewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.bradator.reiknewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.bradator.reiknewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.bradator.reiknewsongs.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // An empty file name turns saving off. A missing one leaves the extra in charge,
               // and savePlaylist then rejects the null name with ERROR_SAVING.
               if(!"".equals(fileName)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.bradator.reiknewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               } else {
                  saveAfterExpanding = false;
               }

               Resources resources;
               Playlist expanded;
               // Checked before an expander is created, so a cancel that arrived earlier skips
               // the work and is reported once.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if((resources = this.getResources()) != null) {
                  // The expander starts from the source's id and context and copies its source,
                  // description, title and track type before expanding with the four arrays.
                  this.expander = new Playlist.PlaylistExpander(source.id, source.context);
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander currentExpander = this.expander;
                  currentExpander.source = source.source;
                  currentExpander.description = source.description;
                  currentExpander.title = source.title;
                  currentExpander.trackType = source.trackType;
                  expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
               } else {
                  expanded = null;
               }

               // Checked after expand, so a CANCEL that arrived during expansion discards the
               // result even when build returned a playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(source);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.bradator.reiknewsongs.Audio268823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  // The expanded playlist replaces the source as current, so a later SAVE writes
                  // the expanded one.
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.bradator.reiknewsongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.localBroadcastManager.sendBroadcast(expandedIntent);

                  // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                  // ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.bradator.reiknewsongs.Audio268823.PlaylistManager.action.SAVE".equals(action)) {
            // Set before savePlaylist's own checks, so the status shows SAVING briefly even when
            // savePlaylist goes straight to ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra("com.bradator.reiknewsongs.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, fileName);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.bradator.reiknewsongs.Audio268823.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.store != null) {
            this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stopping leads to onDestroy, which repeats the cancel checks on the store and expander.
         this.stopSelf();
      }

      // Passing the intent on queues it for onHandleIntent, CANCEL included, where it is ignored.
      return super.onStartCommand(intent, flags, startId);
   }
}
