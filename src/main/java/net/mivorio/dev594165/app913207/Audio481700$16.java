package net.mivorio.dev594165.app913207;

final class Audio481700$16
  implements ResultLoader.ResultListener
{

    final Audio481679 activity;
    private final AudioItem item;
    
    Audio481700$16(final Audio481679 audio481700, final AudioItem audioItem) {
        super();
        this.activity = audio481700;
        this.item = audioItem;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep their message in the activity. All other codes are ignored.
        switch (n) {
            case -3:
            case -1:
            this.activity.lastBadHtml = s;
            break;
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        // The item given at construction is passed on with the result.
        this.activity.showTrackInfoDialog(this.item, loadResult);
    }
}
