/*
 * A Runnable that opens the track info dialog from the item alone, for when no info was loaded. It
 * closes dialog 3 and the progress indicator, takes the title and description from the item,
 * blanks every other field, then shows dialog 2.
 */
package net.mivorio.dev594165.app913207;

final class Audio481679ShowInfoTask
    implements Runnable
{

    final Audio481679 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the track info dialog with only the item's title and description. All other fields
        // are blanked.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here the progress indicator is dismissed before the fields are filled, not just before
        // the dialog as on the item-info path.
        outer.dismissTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        // Set before showDialog, as on the loaded-info path.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio481679ShowInfoTask(Audio481679 audio481679, AudioItem audioItem)
    {
        outer = audio481679;
        item = audioItem;
    }
}
