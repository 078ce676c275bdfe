/*
 * Keeps the offline cache's per-track records in insertion order, keyed by track address, and
 * saves them to a private JSON file. Record reads and writes lock on the map, so several threads
 * can share one instance. setStatus and mergeFrom release the lock before calling out to their
 * listeners. Looking up an unknown key returns a default and adds no record, while every setter
 * creates the record first.
 */
package net.mivorio.dev594165.app913207;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's records, by track address (the key). One map is kept per cache file; the
 * service, the loader, the saver and the updater share them by file name.
 */
public class AudioCacheMap {

    /**
     * Told when the map deleted a cached file of its own: a file that a merge replaced.
     */
    public interface CacheMapListener {
        /**
         * deleted is the result of File.delete, so false means the replaced file is still on disk.
         */
        void onFileDeleted(String url, String path, boolean deleted);
    }

    /** A map with no records, which the service replaces with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * mergeFrom copies this into a local before the null check, so a change between the check and
     * the call cannot lead to calling null.
     */
    public CacheMapListener listener;
    /**
     * setStatus copies this into a local in the same way, and only calls it after the lock is
     * released.
     */
    public ServiceCallbacks.ServiceCallback serviceCallback;
    /**
     * A LinkedHashMap keeps records in the order they were first added, which is the order toJson
     * writes them in.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * This default directory lies under external storage. fromJson replaces it with the saved
     * directory when one is present.
     */
    private String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();

    public AudioCacheMap(final CacheMapListener listener) {
        this.listener = listener;
    }

    /**
     * A get-or-create with no lock of its own. Callers hold the map's lock, except fromJson, whose
     * map is not yet shared.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() rather than null and adds no record, so a lookup
        // never grows the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemStatus getStatus(final String key) {
        return getItem(key).status;
    }

    public void setStatus(final String key, final CacheItem.ItemStatus status) {
        synchronized (this) {
            final CacheItem item = item(key);
            // An unchanged status returns early, so the callback only hears about real changes and
            // records are still created for new keys.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The callback runs after the lock is released, never while holding the map's lock.
        final ServiceCallbacks.ServiceCallback callback = serviceCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized void setPinned(final String key, final boolean pinned) {
        // Pinning is stored in the cached flag, which isCached reads back.
        item(key).cached = pinned;
    }

    /** Keeps the playing position of a track, in milliseconds. */
    public synchronized void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    public synchronized String getPath(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : null;
    }

    public synchronized void setPath(final String key, final String path) {
        final CacheItem item = item(key);
        item.path = path;
        // fileName is kept as the last path segment, for example "/a/audio_cache/x_song.mp3" gives
        // "x_song.mp3". path must be non-null, since new File(null) throws NullPointerException.
        item.fileName = new File(path).getName();
    }

    /** A file in the cache directory for the key, named after its address. */
    public synchronized String generatePath(final String key) {
        final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * Takes in the other map's records. Where both have a file for a track, the other map's file
     * wins and this map's file is deleted.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> incoming;
        synchronized (other) {
            // The other map's records are copied under its own lock. Each put then happens under
            // this map's lock, and the two locks are never held together, so two maps merging into
            // each other cannot deadlock.
            incoming = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
            final CacheItem replaced;
            synchronized (this) {
                // The other map's CacheItem objects go in as they are, so after a merge both maps
                // hold the same record objects.
                replaced = items.put(entry.getKey(), entry.getValue());
            }
            // A file is deleted only when the replaced record had a path, the new record's path
            // differs and the file exists. If both records name the same path, the file is kept.
            if (replaced != null && replaced.path != null && !replaced.path.equals(entry.getValue().path)
                    && new File(replaced.path).exists()) {
                final boolean deleted = new File(replaced.path).delete();
                final CacheMapListener mapListener = listener;
                if (mapListener != null) {
                    mapListener.onFileDeleted(entry.getKey(), replaced.path, deleted);
                }
            }
        }
    }

    /**
     * Writes the map as JSON into the app's private file of that name.
     */
    void write(final Context context, final String filename) throws IOException {
        final byte[] data;
        try {
            // The JSON is encoded as UTF-8. A JSONException is wrapped in IOException, so callers
            // handle a single failure type.
            data = toJson().toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE overwrites the file's content rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /**
     * Reads a map written by {@link #write}.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory in 8192-byte chunks before it is parsed.
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            // The bytes are decoded as UTF-8, matching write.
            return fromJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized JSONObject toJson() throws JSONException {
        final JSONObject records = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // org.json drops a key whose value is null, so a record with no path is written
            // without "path". fromJson checks for that with has.
            records.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("cached", item.cached)
                    .put("path", item.path)
                    .put("progress", item.progress));
        }
        // The layout is {"directory": ..., "items": {address: {status, cached, path, progress}}}.
        return new JSONObject().put("directory", directory).put("items", records);
    }

    private static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap(null);
        // A missing directory keeps the default set by the constructor.
        map.directory = json.optString("directory", map.directory);
        // "items" is required. If it is absent, getJSONObject throws, and read turns that into an
        // IOException.
        final JSONObject records = json.getJSONObject("items");
        for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final JSONObject record = records.getJSONObject(key);
            final CacheItem item = map.item(key);
            // status is required and must name an ItemStatus constant, otherwise valueOf throws
            // IllegalArgumentException, which is not wrapped as an IOException.
            item.status = CacheItem.ItemStatus.valueOf(record.getString("status"));
            // A missing cached flag reads as false and a missing progress as 0.
            item.cached = record.optBoolean("cached");
            item.progress = record.optInt("progress");
            if (record.has("path")) {
                // The path goes through setPath, so fileName is rebuilt from it.
                map.setPath(key, record.getString("path"));
            }
        }
        return map;
    }
}
