/*
 * Mutable holder filled by a track-info loader; every number starts at 0 and the title at "", and
 * empty() hands out one shared instance.
 */
package net.mivorio.dev594165.app913207;

/**
 * What a track-info loader found out about a track: a live stream's status, listeners and song
 * title, or a file's title and bitrate.
 */
public class LoadResult {

    /**
     * Shared by every caller of empty(), so a change to its fields would reach them all.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kilobits per second. */
    public int bitrate;
    String songTitle = "";

    /** The one result that carries nothing; compare with it by identity. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getTitle() {
        return songTitle;
    }
}
