/*
 * Declares what a bound client can ask of the offline cache: merging or switching cache files and
 * downloading, cancelling, deleting, querying and updating single items, each addressed by its
 * key, with a callback for status changes.
 */
package net.mivorio.dev594165.app913207;

import android.app.PendingIntent;

/**
 * What the offline cache offers its bound clients.
 */
public interface ServiceCallbacks {

    /**
     * Told of every status change of a cached item.
     */
    interface ServiceCallback {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    void mergeCache(String filename);

    void switchCache(String filename);

    boolean download(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

    void cancelDownload(String key);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getPath(String key);

    void setStatus(String key, CacheItem.ItemStatus status);

    void setProgress(String key, int progress);

    void setPinned(String key, boolean pinned);
}
