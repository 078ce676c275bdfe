/*
 * Base for one-shot background loads of track details. A subclass supplies load, AsyncTask runs it
 * on a worker thread, and the outcome reaches the Listener on the main thread.
 */
package net.mivorio.dev594165.app913207;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Loads what can be known about a track off the main thread and tells its listener on the main
 * thread: a LoadResult, null when it could not be loaded, or that it was cancelled.
 *
 * @param <P> what the loader is executed with: the track's address or its file descriptor.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, LoadResult> {

    public interface Listener {
        /** @param result the loaded result, or null when the load failed. */
        void onLoadFinished(TrackInfoLoader loader, LoadResult result);

        void onLoadCanceled(TrackInfoLoader loader);
    }

    private static final String TAG = "TrackInfoLoader";

    private final Listener listener;

    protected TrackInfoLoader(final Listener listener) {
        this.listener = listener;
    }

    protected abstract LoadResult load(P source) throws IOException;

    @SafeVarargs
    @Override
    protected final LoadResult doInBackground(final P... sources) {
        try {
            // Only the first argument is used; executing with none throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into null.
            return load(sources[0]);
        } catch (IOException | RuntimeException e) {
            // Any IOException or unchecked failure from load is logged and becomes a null result,
            // so the listener learns of it through onLoadFinished.
            Log.w(TAG, "Unable to load track info", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(final LoadResult result) {
        listener.onLoadFinished(this, result);
    }

    /**
     * After cancel, AsyncTask calls this instead of onPostExecute, so the listener gets one
     * callback or the other and any result is dropped.
     */
    @Override
    protected void onCancelled(final LoadResult result) {
        listener.onLoadCanceled(this);
    }
}
