/*
 * Keeps an in-memory table of cache items per song URL and writes it to or reads it from a private
 * file. Setters create an item on first use through item(), while reads go through getItem, which
 * hands back a detached empty item for unknown keys so lookups never grow the table. Only setState
 * tells the status listener. A saved file carries just key, path and flag per song; on load the
 * state is rebuilt from the flag and progress starts at zero.
 */
package com.bradator.reiknewsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached songs of one cache file, keyed by each song's URL. Only path and flag are saved;
 * a loaded item is DOWNLOADED when flagged, else READY.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String itemKey, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheListener.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * ConcurrentHashMap allows access from several threads but rejects null keys, so every itemKey
     * must be non-null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String itemKey) {
        CacheItem item = items.get(itemKey);
        if (item == null) {
            item = CacheItem.empty();
            items.put(itemKey, item);
        }
        return item;
    }

    CacheItem getItem(String itemKey) {
        CacheItem item = items.get(itemKey);
        return item != null ? item : CacheItem.empty();
    }

    boolean isDownloaded(String itemKey) {
        return getItem(itemKey).flag;
    }

    boolean exists(String itemKey) {
        // A new or unknown item has path "", so exists is false until setPath gives it one.
        return getItem(itemKey).path.length() > 0;
    }

    String getPath(String itemKey) {
        return getItem(itemKey).path;
    }

    void setPath(String itemKey, String path) {
        item(itemKey).path = path;
    }

    void setState(String itemKey, CacheItem.CacheState state) {
        item(itemKey).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(itemKey, state);
        }
    }

    void setFlag(String itemKey, boolean value) {
        item(itemKey).flag = value;
    }

    void setProgress(String itemKey, int progress) {
        item(itemKey).progress = progress;
    }

    String directoryPath() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * The hash of the key keeps songs with the same file name apart: "http://host/a1.mp3" gives
     * "<hash>_a1.mp3".
     */
    String newPath(String itemKey) {
        return new File(directoryPath(),
            Integer.toHexString(itemKey.hashCode()) + "_" + Uri.parse(itemKey).getLastPathSegment()).getPath();
    }

    /**
     * The other map holds the newer state, so its items replace these.
     */
    void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects for the
        // merged keys; keys found only here are kept.
        items.putAll(other.items);
    }

    /**
     * Throws FileNotFoundException when there is no such private file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // File layout: an int count, then per song the key and path as UTF strings and the flag as
        // a boolean.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of zero or less reads nothing and gives an empty map; a key seen twice
            // reuses its item, so the later record wins.
            for (int count = in.readInt(); count > 0; count--) {
                String itemKey = in.readUTF();
                CacheItem item = map.item(itemKey);
                item.path = in.readUTF();
                item.flag = in.readBoolean();
                item.state = item.flag ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY;
            }
        } finally {
            in.close();
        }
        return map;
    }

    void save(Context context, String filename) throws IOException {
        // Copying first fixes the set of entries, so the count written matches the records that
        // follow even if the live map changes meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().flag);
            }
        } finally {
            out.close();
        }
    }
}
