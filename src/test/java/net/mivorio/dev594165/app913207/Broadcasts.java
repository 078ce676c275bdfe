/*
 * Collects, in arrival order, every local broadcast matching its actions for the length of a test.
 * Reading through all() or last() first drains the main looper, because LocalBroadcastManager
 * delivers on the main thread.
 */
package net.mivorio.dev594165.app913207;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, as the screens receive them.
 */
final class Broadcasts extends BroadcastReceiver {

    private final List<Intent> received = new ArrayList<>();

    Broadcasts(final Context context, final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents that carry the default category still match; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
    }

    /** The broadcasts received so far, once the main looper has delivered the pending ones. */
    List<Intent> all() {
        shadowOf(Looper.getMainLooper()).idle();
        // The live list is returned, so it keeps growing as later broadcasts arrive.
        return received;
    }

    /** The last broadcast with the given action, or null. */
    Intent last(final String action) {
        // Scans the whole list and keeps the last match, so an action sent several times yields
        // its most recent intent.
        Intent found = null;
        for (Intent intent : all()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
