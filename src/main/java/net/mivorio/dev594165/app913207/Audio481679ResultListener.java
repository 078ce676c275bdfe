/*
 * Takes the outcome of a track info load for the item given at construction. A result opens the
 * screen's track info dialog for that item. An error only keeps its message in the screen's
 * lastBadHtml.
 */
package net.mivorio.dev594165.app913207;

import android.content.DialogInterface;

final class Audio481679ResultListener
    implements ResultLoader.ResultListener
{

    final Audio481679 outer;
    final AudioItem item;

    @Override
    public final void onError(String message, int code)
    {
        // Only the neutral and positive buttons keep the message in lastBadHtml. Every other
        // code is ignored.
        if (code == DialogInterface.BUTTON_NEUTRAL || code == DialogInterface.BUTTON_POSITIVE)
        {
            // A later error with one of these codes replaces the stored message.
            outer.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // Shows the track info dialog for the item captured at construction.
        outer.showTrackInfoDialog(item, result);
    }

    Audio481679ResultListener(Audio481679 audio481679, AudioItem audioItem)
    {
        outer = audio481679;
        item = audioItem;
    }
}
