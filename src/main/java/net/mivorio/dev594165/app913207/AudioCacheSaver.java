/*
 * A foreground service that saves one registered cache map per intent. It looks up the
 * AudioCacheMap that AudioCacheService holds under the intent's file name and writes it, on the
 * worker thread, to the app's private file of that name. It then broadcasts SAVED or ERROR locally
 * with the file name. AudioCacheUpdater shares startInForeground.
 */
package net.mivorio.dev594165.app913207;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name into that file,
 * in the foreground, and reports back by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "net.mivorio.dev594165.app913207.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that writes a cache file in the foreground, as a start in the foreground
     * requires.
     */
    static void startInForeground(final Service service) {
        // On systems with notification channels, the "audio_cache" channel has to exist for this
        // notification to show.
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .build());
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on every start command, before the base class queues the intent for
        // onHandleIntent, so the service is in the foreground before any write begins.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is also sent when no map is registered under the name, and nothing is written in
        // that case.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
