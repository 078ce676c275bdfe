/*
 * RecyclerView that drops its adapter when it leaves the window, so the adapter and the views it
 * holds are let go once the list is detached.
 */
package net.mivorio.dev594165.app913207;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true also recycles the views currently shown
        // instead of keeping them for a later adapter.
        swapAdapter(null, true);
    }
}
