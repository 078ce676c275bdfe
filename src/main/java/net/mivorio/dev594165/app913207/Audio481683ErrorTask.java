/*
 * A Runnable holding the Audio481679 screen that, when run, replaces dialog 3 with a long toast
 * reporting that the track info could not be fetched.
 */
package net.mivorio.dev594165.app913207;

import android.widget.Toast;

final class Audio481683ErrorTask
  implements Runnable
{
  final Audio481679 audio;

  Audio481683ErrorTask(Audio481679 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before the long toast reporting that track info could not be fetched.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
