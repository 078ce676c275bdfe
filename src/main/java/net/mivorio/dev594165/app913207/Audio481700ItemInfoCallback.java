/*
 * The callback for one track's item info. It writes the item's title and description, and the
 * info's artist, album and year, into the Audio481679 screen's public track fields, then opens
 * dialog 2. Each call overwrites every field, so nothing from the previous track survives.
 */
package net.mivorio.dev594165.app913207;

final class Audio481700ItemInfoCallback
  implements ItemInfoCallback
{

    final Audio481679 activity;
    private final AudioItem item;
    
    Audio481700ItemInfoCallback(final Audio481679 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onItemInfo(final ItemInfo itemInfo) {
        // Closes dialog 3 and the progress indicator before the track dialog opens.
        this.activity.removeDialog(3);
        // clearTrackInfo runs before any field is written, so nothing it does can overwrite the
        // values set below.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null info gives empty strings, so the track fields are never null.
        if (itemInfo != null) {
            this.activity.trackInfoArtist = itemInfo.artist;
            this.activity.trackInfoAlbum = itemInfo.album;
            this.activity.trackInfoYear = itemInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, even when info is present.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.populateTrackInfo();
        // Set after populateTrackInfo() so the dialog reset and showDialog(2) see complete data.
        this.activity.showingTrackInfo = true;
        this.activity.dismissTrackInfoProgress();
        this.activity.showDialog(2);
    }
}
