/*
 * A Runnable that shows track info dialog 2 for an item without loaded info. It first closes
 * dialog 3 and the progress indicator, then fills only the title and description from the item.
 */
package net.mivorio.dev594165.app913207;

final class Audio481700ShowInfoTask
  implements Runnable
{

    final Audio481679 activity;
    private final AudioItem item;
    
    Audio481700ShowInfoTask(final Audio481679 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        // Used when no item info is available. The dialog is reset before the fields are filled,
        // and the title and description come from the item itself.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.dismissTrackInfoProgress();
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings rather than null, matching the no-info case in the item-info callback.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // populateTrackInfo runs after every field is set, so it sees the complete set for this
        // item.
        this.activity.populateTrackInfo();
        // The flag is set before showDialog(2), so dialog creation sees the info as showing.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
