/*
 * The listener for a track info load tied to one item. A result goes to the Audio481679 screen's
 * showTrackInfoDialog together with that item. An error message is kept in lastBadHtml only for
 * the neutral and positive button codes.
 */
package net.mivorio.dev594165.app913207;

import android.content.DialogInterface;

final class Audio481700ResultListener
  implements ResultLoader.ResultListener
{

    final Audio481679 activity;
    private final AudioItem item;
    
    Audio481700ResultListener(final Audio481679 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only the neutral and positive buttons keep their message in the activity. All other
        // codes are ignored.
        if (code == DialogInterface.BUTTON_NEUTRAL || code == DialogInterface.BUTTON_POSITIVE) {
            // A later error with one of these codes replaces the message stored earlier.
            this.activity.lastBadHtml = message;
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        // The item given at construction is passed on with the result.
        this.activity.showTrackInfoDialog(this.item, loadResult);
    }
}
