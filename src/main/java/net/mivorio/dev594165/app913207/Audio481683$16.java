package net.mivorio.dev594165.app913207;

final class Audio481683$16
  implements ResultLoader.ResultListener
{
  final Audio481679 audio;
  final AudioItem item;

  Audio481683$16(Audio481679 paramAudio481683, AudioItem paramAudioItem)
  {
    this.audio = paramAudio481683;
    this.item = paramAudioItem;
  }

  /**
   * Only results -1 and -3 store the returned string in lastBadHtml; -2 and any other value leave
   * it unchanged.
   */
  @Override
  public final void onError(String paramString, int paramInt)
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
  public final void onResult(LoadResult paramLoadResult)
  {
    this.audio.showTrackInfoDialog(this.item, paramLoadResult);
  }
}
