/*
 * A Runnable given the Audio481679 screen that, when run, closes dialog 3 and shows a long toast
 * saying the track info could not be fetched.
 */
package net.mivorio.dev594165.app913207;

import android.widget.Toast;

final class Audio481700ErrorTask
  implements Runnable
{

    /**
     * The screen is both the owner of the dialog and the context for the toast.
     */
    final Audio481679 activity;
    
    Audio481700ErrorTask(final Audio481679 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows only a toast. No track dialog opens and the track fields are
        // left as they were.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
