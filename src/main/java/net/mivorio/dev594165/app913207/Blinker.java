/*
 * Repeats a Runnable on the main thread every 500 ms: start() posts the loop, which runs the tick
 * and posts itself again until stop() removes it.
 */
package net.mivorio.dev594165.app913207;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick twice a second on the main thread until stopped, to make a view blink.
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(final Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Any loop already posted is removed first, so a second start does not double the rate;
        // the first tick runs at once.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
