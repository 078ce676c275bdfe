/*
 * A foreground service that records a finished download in a given cache file. For the
 * SET_DOWNLOADED action it uses the map AudioCacheService has registered under that name, or else
 * reads the map from the file, or else starts an empty one. It then sets the track's path, pins
 * it, marks it DOWNLOADED and writes the file. A local broadcast reports SAVED, with the path and
 * autoplay extras passed back, or ERROR.
 */
package net.mivorio.dev594165.app913207;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: the
 * file's map (registered, or read from the file) marks the track downloaded at its path, and the
 * file is saved. Runs in the foreground and reports back by local broadcast.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "net.mivorio.dev594165.app913207.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // The broadcast is built before the try block, so both outcomes carry the key.
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        try {
            // A registered map is used in preference to the file's contents.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setPinned(key, true);
            // The status is set last, so a service callback fired by setStatus finds the path and
            // pin already recorded.
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            // If the write fails, the map in memory has already been changed, but ERROR is
            // broadcast.
            map.write(this, filename);
            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The cast selects the Parcelable overload of putExtra. A missing extra is put as
            // null.
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
