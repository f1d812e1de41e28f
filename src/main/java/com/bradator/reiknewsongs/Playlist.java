/*
 * Models a playlist and two ways to produce one. PlaylistStore reads a private binary file field
 * by field, checking for a cancel between songs, and writes the same layout to a caller's stream;
 * PlaylistExpander zips four parallel string arrays into songs, and build turns them into a
 * Playlist. Both keep a volatile state enum, so another thread can watch or cancel the work. The
 * Playlist constructor takes its fields from whatever a store holds, so building one from a store
 * after load gives a copy of the loaded playlist.
 */
package com.bradator.reiknewsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of songs with its metadata. PlaylistStore reads and writes it in a private file;
 * PlaylistExpander builds one from string arrays.
 */
final class Playlist {
   String id;
   String title;
   String source;
   String description;
   String trackType;
   Context context;
   final List<AudioItem> items = new ArrayList<AudioItem>();

   /**
    * Copies what the store holds: the playlist it was made with or the one it loaded. A store
    * that holds none gives an empty playlist.
    */
   Playlist(PlaylistStore store, Context context) {
      Playlist stored = store.playlist;
      if(stored != null) {
         this.id = stored.id;
         this.title = stored.title;
         this.source = stored.source;
         this.description = stored.description;
         this.trackType = stored.trackType;
         // addAll copies the list but shares the AudioItem objects, whose fields are final.
         this.items.addAll(stored.items);
      }

      // The context is always the one passed here, never the stored playlist's.
      this.context = context;
   }

   static final class PlaylistStore {
      enum PlaylistStoreState {
         PENDING,
         RUNNING,
         FINISHED,
         FAILED,
         CANCELLED
      }

      /**
       * The first int of every playlist file; a file without it is not read as a playlist.
       */
      private static final int MAGIC = 0x504c5354;

      /**
       * volatile, so a CANCELLED written by another thread is seen by the checks inside load.
       */
      volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
      /**
       * The time the loaded playlist was written.
       */
      long lastModified;
      /**
       * Set by the second constructor or by a finished read; write needs it non-null.
       */
      private Playlist playlist;

      PlaylistStore() {
      }

      PlaylistStore(Playlist playlist) {
         this.playlist = playlist;
      }

      boolean isCancelled() {
         return this.state == PlaylistStoreState.CANCELLED;
      }

      /**
       * Throws FileNotFoundException when there is no such private file. A file that ends early
       * or does not start with MAGIC leaves the store FAILED; a cancel stops the reading.
       */
      void load(Context context, String fileName) throws IOException {
         // State turns RUNNING before the file opens, so a FileNotFoundException leaves it
         // RUNNING.
         this.state = PlaylistStoreState.RUNNING;
         DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
         try {
            // A first int other than MAGIC stops at once with FAILED; nothing else is read.
            if(in.readInt() != MAGIC) {
               this.state = PlaylistStoreState.FAILED;
               return;
            }

            this.lastModified = in.readLong();
            // Read order must mirror write: time, five header strings, song count, then four
            // strings per song.
            Playlist loaded = new Playlist(new PlaylistStore(), context);
            loaded.id = in.readUTF();
            loaded.title = in.readUTF();
            loaded.source = in.readUTF();
            loaded.description = in.readUTF();
            loaded.trackType = in.readUTF();
            for(int count = in.readInt(); count > 0; count--) {
               // A cancel between songs returns without storing loaded, so the songs read so far
               // are dropped and state stays CANCELLED.
               if(this.isCancelled()) {
                  return;
               }

               loaded.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
            }

            // A cancel that lands after the last song still stores the playlist but keeps state
            // CANCELLED.
            this.playlist = loaded;
            if(!this.isCancelled()) {
               this.state = PlaylistStoreState.FINISHED;
            }
         } catch (EOFException e) {
            this.state = PlaylistStoreState.FAILED;
         } finally {
            in.close();
         }
      }

      /**
       * Does not flush or close out; the caller owns the stream.
       */
      void write(DataOutputStream out) throws IOException {
         out.writeInt(MAGIC);
         // The save time is written here and comes back as lastModified on load.
         out.writeLong(System.currentTimeMillis());
         writeString(out, this.playlist.id);
         writeString(out, this.playlist.title);
         writeString(out, this.playlist.source);
         writeString(out, this.playlist.description);
         writeString(out, this.playlist.trackType);
         out.writeInt(this.playlist.items.size());
         for(AudioItem item : this.playlist.items) {
            writeString(out, item.file);
            writeString(out, item.title);
            writeString(out, item.description);
            writeString(out, item.trackType);
         }
      }

      private static void writeString(DataOutputStream out, String value) throws IOException {
         // Null strings are stored as "", so a null description reads back as an empty string,
         // never null.
         out.writeUTF(value != null ? value : "");
      }
   }

   /**
    * Builds a playlist with the given id and the metadata set on its fields, song i taken from
    * index i of each array.
    */
   static final class PlaylistExpander {
      enum PlaylistExpanderState {
         PENDING,
         RUNNING,
         FINISHED,
         CANCELLED
      }

      volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
      String source;
      String description;
      String title;
      String trackType;
      private final String id;
      private final Context context;
      private final List<AudioItem> items = new ArrayList<AudioItem>();

      PlaylistExpander(String id, Context context) {
         this.id = id;
         this.context = context;
      }

      void cancel() {
         this.state = PlaylistExpanderState.CANCELLED;
      }

      boolean isCancelled() {
         return this.state == PlaylistExpanderState.CANCELLED;
      }

      PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
         // Only PENDING moves to RUNNING; after a cancel before expand the state stays CANCELLED
         // and the loop adds nothing.
         if(this.state == PlaylistExpanderState.PENDING) {
            this.state = PlaylistExpanderState.RUNNING;
         }

         // files sets the count, so each other array needs at least files.length entries; with 3
         // files and 2 titles, i = 2 throws ArrayIndexOutOfBoundsException.
         for(int i = 0; i < files.length && !this.isCancelled(); i++) {
            // A second call appends after the first call's songs.
            this.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
         }

         if(!this.isCancelled()) {
            this.state = PlaylistExpanderState.FINISHED;
         }

         return this;
      }

      Playlist build() {
         // build ignores state, so after a cancel it returns the songs added so far.
         Playlist playlist = new Playlist(new PlaylistStore(), this.context);
         playlist.id = this.id;
         playlist.title = this.title;
         playlist.source = this.source;
         playlist.description = this.description;
         playlist.trackType = this.trackType;
         playlist.items.addAll(this.items);
         return playlist;
      }
   }
}
