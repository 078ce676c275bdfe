/*
 * Receives the item info for the one track given at construction. It fills the Audio481679
 * screen's track fields from that info and from the item, then swaps dialog 3 for the track info
 * dialog 2.
 */
package net.mivorio.dev594165.app913207;

final class Audio481679ItemInfoCallback
    implements ItemInfoCallback
{

    final Audio481679 outer;
    final AudioItem item;

    @Override
    public final void onItemInfo(ItemInfo itemInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings, so they never hold null or an
        // earlier track's values.
        if (itemInfo != null)
        {
            outer.trackInfoArtist = itemInfo.artist;
            outer.trackInfoAlbum = itemInfo.album;
            outer.trackInfoYear = itemInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on every call, whatever the info holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        // Set before showDialog, so dialog creation sees the track info as showing.
        outer.showingTrackInfo = true;
        // The progress indicator is dismissed only after every field is set, right before dialog 2
        // opens.
        outer.dismissTrackInfoProgress();
        outer.showDialog(2);
    }

    Audio481679ItemInfoCallback(Audio481679 audio481679, AudioItem audioItem)
    {
        outer = audio481679;
        item = audioItem;
    }
}
