package net.mivorio.dev594165.app913207;

final class Audio481683$18
  implements Runnable
{
  final Audio481683 audio;
  final AudioItem item;

  Audio481683$18(Audio481683 paramAudio481683, AudioItem paramAudioItem)
  {
    this.audio = paramAudio481683;
    this.item = paramAudioItem;
  }

  /**
   * Same display path as when info arrives, but with none: every field except title and
   * description is cleared before dialog 2 is shown.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio481683.access$5400(this.audio);
    Audio481683.access$5600(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio481683.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
