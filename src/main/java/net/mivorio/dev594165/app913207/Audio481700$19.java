package net.mivorio.dev594165.app913207;

import android.widget.Toast;

final class Audio481700$19
  implements Runnable
{

    final Audio481679 activity;
    
    Audio481700$19(final Audio481679 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows only a toast. No track dialog opens and the track fields are
        // left as they were.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
