/*
 * Fills the Audio481679 screen's track fields for the item given at construction. Artist, album
 * and year come from the item info when it arrives. Dialog 3 is then replaced by the track info
 * dialog 2.
 */
package net.mivorio.dev594165.app913207;

final class Audio481683ItemInfoCallback
  implements ItemInfoCallback
{
  final Audio481679 audio;
  final AudioItem item;

  Audio481683ItemInfoCallback(Audio481679 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Title and description always come from the item; with null info, artist, album and year are
   * cleared so values from an earlier track are not shown. All fields are set before
   * showDialog(2).
   */
  @Override
  public final void onItemInfo(ItemInfo itemInfo)
  {
    // Dialog 3 is removed first, so it is gone before dialog 2 opens.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (itemInfo != null)
    {
      this.audio.trackInfoArtist = itemInfo.artist;
      this.audio.trackInfoAlbum = itemInfo.album;
      this.audio.trackInfoYear = itemInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Shoutcast is blanked on every call, whatever the info holds.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.populateTrackInfo();
    // The flag is set before showDialog(2), so dialog creation sees the info as showing.
    this.audio.showingTrackInfo = true;
    this.audio.dismissTrackInfoProgress();
    this.audio.showDialog(2);
  }
}
