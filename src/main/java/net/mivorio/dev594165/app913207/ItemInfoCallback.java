/*
 * Single-method interface that hands a track's tags back to a caller.
 */
package net.mivorio.dev594165.app913207;

/**
 * Told of a track's tags, or of null when there are none.
 */
public interface ItemInfoCallback {
    void onItemInfo(ItemInfo info);
}
