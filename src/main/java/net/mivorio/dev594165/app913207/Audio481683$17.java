package net.mivorio.dev594165.app913207;

final class Audio481683$17
  implements ItemInfoCallback
{
  final Audio481679 audio;
  final AudioItem item;

  Audio481683$17(Audio481679 paramAudio481683, AudioItem paramAudioItem)
  {
    this.audio = paramAudio481683;
    this.item = paramAudioItem;
  }

  /**
   * Title and description always come from the item; with null info, artist, album and year are
   * cleared so values from an earlier track are not shown. All fields are set before
   * showDialog(2).
   */
  @Override
  public final void onItemInfo(ItemInfo paramItemInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (paramItemInfo != null)
    {
      this.audio.trackInfoArtist = paramItemInfo.artist;
      this.audio.trackInfoAlbum = paramItemInfo.album;
      this.audio.trackInfoYear = paramItemInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.populateTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.dismissTrackInfoProgress();
    this.audio.showDialog(2);
  }
}
