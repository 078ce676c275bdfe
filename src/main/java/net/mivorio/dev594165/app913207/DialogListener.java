/*
 * Adapts TrackInfoLoader.Listener to one abstract method and drops the loader argument.
 */
package net.mivorio.dev594165.app913207;

/**
 * A track-info listener that only wants the result: a finished load calls onTrackInfoLoaded, with
 * null when the load failed. A cancelled load calls nothing.
 */
public abstract class DialogListener implements TrackInfoLoader.Listener {

    public abstract void onTrackInfoLoaded(LoadResult result);

    @Override
    public void onLoadFinished(final TrackInfoLoader loader, final LoadResult result) {
        onTrackInfoLoaded(result);
    }

    @Override
    public void onLoadCanceled(final TrackInfoLoader loader) {
    }
}
