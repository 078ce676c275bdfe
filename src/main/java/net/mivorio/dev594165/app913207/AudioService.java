package net.mivorio.dev594165.app913207;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum PlayState { Preparing, Stopped, Playing, Paused }

    /** The running service, which the playlist managers' hooks reach. */
    private static volatile AudioService instance;

    private Playlist playlist;

    /**
     * A manager loaded a playlist: a service that plays the same list takes the new copy.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.adopt(playlist);
        }
    }

    /**
     * A manager expanded the given playlist: a service that plays it takes the expanded copy.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.adopt(playlist);
        }
    }

    private synchronized void adopt(final Playlist newPlaylist) {
        if (newPlaylist != null && newPlaylist.isSameAs(playlist) && newPlaylist != playlist) {
            final AudioItem current = playlist.getCurrentItem();
            if (current != null) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOf(current));
            }
            playlist = newPlaylist;
        }
    }

    public synchronized Playlist getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
