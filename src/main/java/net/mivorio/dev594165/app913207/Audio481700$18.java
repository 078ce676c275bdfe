package net.mivorio.dev594165.app913207;

final class Audio481700$18
  implements Runnable
{

    final Audio481700 activity;
    private final AudioItem item;
    
    Audio481700$18(final Audio481700 audio481700, final AudioItem audioItem) {
        super();
        this.activity = audio481700;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        // Used when no item info is available. The dialog is reset before the fields are filled,
        // and the title and URL come from the item itself.
        this.activity.removeDialog(3);
        Audio481700.hideProgress(this.activity);
        Audio481700.resetTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        // Empty strings rather than null, matching the no-info case in the item-info callback.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audio481700.updateTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
