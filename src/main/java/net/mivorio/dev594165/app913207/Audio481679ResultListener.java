package net.mivorio.dev594165.app913207;

import android.content.DialogInterface;

final class Audio481679ResultListener
    implements ResultLoader.ResultListener
{

    final Audio481679 outer;
    final AudioItem item;

    @Override
    public final void onError(String message, int result)
    {
        // Only the neutral and positive buttons keep the message in lastBadHtml. Every other
        // result is ignored.
        if (result == DialogInterface.BUTTON_NEUTRAL || result == DialogInterface.BUTTON_POSITIVE)
        {
            outer.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // Shows the track info dialog for the item captured at construction.
        outer.showTrackInfoDialog(item, result);
    }

    Audio481679ResultListener(Audio481679 audio481679, AudioItem audioitem)
    {
        outer = audio481679;
        item = audioitem;
    }
}
