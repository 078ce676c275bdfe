/*
 * Plain, mutable record of one track's cache state; a new one has status NONE and nothing cached.
 */
package net.mivorio.dev594165.app913207;

/**
 * What the offline cache knows of one track: its status, whether its file is cached, where the
 * file is, and the playing position kept for it.
 */
public class CacheItem {

    public enum ItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public ItemStatus status = ItemStatus.NONE;
    public boolean cached;
    /** The file's bare name in the cache directory. */
    public String fileName = "";
    String path;
    int progress;

    public static CacheItem empty() {
        // A fresh object on every call, so callers may change it freely.
        return new CacheItem();
    }
}
