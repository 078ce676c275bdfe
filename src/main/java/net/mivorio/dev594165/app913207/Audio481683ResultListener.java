/*
 * Routes the outcome of a track info load to the Audio481679 screen. A result shows the track
 * dialog for the item fixed at construction. An error may keep its message in lastBadHtml.
 */
package net.mivorio.dev594165.app913207;

import android.content.DialogInterface;

final class Audio481683ResultListener
  implements ResultLoader.ResultListener
{
  final Audio481679 audio;
  final AudioItem item;

  Audio481683ResultListener(Audio481679 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Only the positive and neutral buttons store the returned string in lastBadHtml; the negative
   * button and any other value leave it unchanged.
   */
  @Override
  public final void onError(String message, int code)
  {
    if (code == DialogInterface.BUTTON_NEUTRAL || code == DialogInterface.BUTTON_POSITIVE)
    {
      this.audio.lastBadHtml = message;
    }
  }

  @Override
  public final void onResult(LoadResult result)
  {
    // The result is passed on unchanged, together with the item captured when the load began.
    this.audio.showTrackInfoDialog(this.item, result);
  }
}
