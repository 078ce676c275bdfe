/*
 * Plain holder with no logic; each field stays null until set.
 */
package net.mivorio.dev594165.app913207;

/**
 * A track's tags, as the track-info dialog shows them.
 */
public class ItemInfo {
    public String artist;
    public String album;
    public String year;
}
