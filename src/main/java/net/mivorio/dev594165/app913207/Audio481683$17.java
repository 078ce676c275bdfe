package net.mivorio.dev594165.app913207;

final class Audio481683$17
  implements ItemInfoCallback
{
  final Audio481683 audio;
  final AudioItem item;

  Audio481683$17(Audio481683 paramAudio481683, AudioItem paramAudioItem)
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
  public final void onInfoReceived(ItemInfo paramItemInfo)
  {
    this.audio.removeDialog(3);
    Audio481683.access$5400(this.audio);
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
    Audio481683.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio481683.access$5600(this.audio);
    this.audio.showDialog(2);
  }
}
