package net.mivorio.dev594165.app913207;

final class Audio481683$16
  implements DialogListener.ResultListener
{
  final Audio481683 audio;
  final AudioItem item;

  Audio481683$16(Audio481683 paramAudio481683, AudioItem paramAudioItem)
  {
    this.audio = paramAudio481683;
    this.item = paramAudioItem;
  }

  /**
   * Only results -1 and -3 store the returned string in lastBadHtml; -2 and any other value leave
   * it unchanged.
   */
  @Override
  public final void onResult(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = paramString;
  }

  @Override
  public final void onTrackData(LoadResult paramLoadResult)
  {
    Audio481683.access$3300(this.audio, this.item, paramLoadResult);
  }
}
