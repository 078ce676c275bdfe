package net.mivorio.dev594165.app913207;

// Referenced classes of package net.mivorio.dev594165.app913207:
//            ItemInfoCallback, ItemInfo, Audio481679, AudioItem

final class Audio481679$17
    implements ItemInfoCallback
{

    final Audio481679 outer;
    final AudioItem item;

    @Override
    public final void onItemInfo(ItemInfo iteminfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (iteminfo != null)
        {
            outer.trackInfoArtist = iteminfo.artist;
            outer.trackInfoAlbum = iteminfo.album;
            outer.trackInfoYear = iteminfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        // Set before showDialog, so dialog creation sees the track info as showing.
        outer.showingTrackInfo = true;
        outer.dismissTrackInfoProgress();
        outer.showDialog(2);
    }

    Audio481679$17(Audio481679 audio481679, AudioItem audioitem)
    {
        super();
        outer = audio481679;
        item = audioitem;
    }
}
