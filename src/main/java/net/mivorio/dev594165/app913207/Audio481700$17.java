package net.mivorio.dev594165.app913207;

final class Audio481700$17
  implements ItemInfoCallback
{

    final Audio481700 activity;
    private final AudioItem item;
    
    Audio481700$17(final Audio481700 audio481700, final AudioItem audioItem) {
        super();
        this.activity = audio481700;
        this.item = audioItem;
    }
    
    @Override
    public final void onItemInfo(final ItemInfo itemInfo) {
        // Closes dialog 3 and the progress indicator before the track dialog opens.
        this.activity.removeDialog(3);
        Audio481700.hideProgress(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null info gives empty strings, so the track fields are never null.
        if (itemInfo != null) {
            this.activity.trackArtist = itemInfo.artist;
            this.activity.trackAlbum = itemInfo.album;
            this.activity.trackGenre = itemInfo.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audio481700.updateTrackInfo(this.activity);
        // Set after updateTrackInfo() so the dialog reset and showDialog(2) see complete data.
        this.activity.trackInfoReady = true;
        Audio481700.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
