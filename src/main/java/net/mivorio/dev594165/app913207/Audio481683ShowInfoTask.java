/*
 * A Runnable that opens track info dialog 2 for an item with no loaded info. It replaces dialog 3
 * and the progress indicator and shows only the item's title and description.
 */
package net.mivorio.dev594165.app913207;

final class Audio481683ShowInfoTask
  implements Runnable
{
  final Audio481679 audio;
  final AudioItem item;

  Audio481683ShowInfoTask(Audio481679 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Same display path as when info arrives, but with none: every field except title and
   * description is cleared before dialog 2 is shown.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    // The progress indicator is dismissed before the fields are filled, earlier than on the
    // item-info path.
    this.audio.dismissTrackInfoProgress();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.populateTrackInfo();
    // The flag is set before showDialog(2), as on the item-info path, so dialog creation sees the
    // info as showing.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
