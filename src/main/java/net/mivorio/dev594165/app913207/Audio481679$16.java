package net.mivorio.dev594165.app913207;

// Referenced classes of package net.mivorio.dev594165.app913207:
//            ResultLoader, LoadResult, Audio481679, AudioItem

final class Audio481679$16
    implements ResultLoader.ResultListener
{

    final Audio481679 outer;
    final AudioItem item;

    @Override
    public final void onError(String message, int result)
    {
        // Only results -3 and -1 keep the message in lastBadHtml. Every other result is ignored.
        if (result != -3 && result != -1)
        {
            return;
        } else
        {
            outer.lastBadHtml = message;
            return;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        final Audio481679 outer = this.outer;
        // Shows the track info dialog for the item captured at construction.
        outer.showTrackInfoDialog(item, result);
    }

    Audio481679$16(Audio481679 audio481679, AudioItem audioitem)
    {
        super();
        outer = audio481679;
        item = audioitem;
    }
}
