/*
 * A Runnable that, when run, closes dialog 3 of the Audio481679 screen and shows a long toast
 * saying that the track info could not be fetched.
 */
package net.mivorio.dev594165.app913207;

import android.widget.Toast;

final class Audio481679ErrorTask
    implements Runnable
{

    final Audio481679 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio481679ErrorTask(Audio481679 audio481679)
    {
        outer = audio481679;
    }
}
