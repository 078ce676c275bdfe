package net.mivorio.dev594165.app913207;

import android.widget.Toast;

// Referenced classes of package net.mivorio.dev594165.app913207:
//            Audio481679

final class Audio481679$19
    implements Runnable
{

    final Audio481679 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio481679$19(Audio481679 audio481679)
    {
        super();
        outer = audio481679;
    }
}
