/*
 * Hides whatever ad layout a screen passes in and keeps no state, so screens can call
 * loadContentAd on every creation, and reset at any time.
 */
package net.mivorio.dev594165.app913207;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ad and keeps the
 * screens' ad space out of sight.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
        // A null layout is skipped, so a screen with no ad area can call this without checking
        // first.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
