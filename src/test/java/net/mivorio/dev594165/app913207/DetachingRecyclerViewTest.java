/*
 * Checks that the Audio481668 screen's RecyclerView loses its adapter once the screen is
 * destroyed. Both services are provided before the activity is built, so its binds reach them, and
 * the looper is drained so the adapter is in place before the first assertion.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenTheScreenGoesAway() {
        Host.provide(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        Host.provide(AudioCacheService.class);
        final ActivityController<Audio481668> controller = Robolectric.buildActivity(Audio481668.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());

        // The view reference outlives the activity; getAdapter() must return null only after
        // pause, stop, destroy and the services' onDestroy.
        controller.pause().stop().destroy();
        Host.stopServices();

        assertNull(recycler.getAdapter());
    }
}
