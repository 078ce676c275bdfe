/*
 * A background service that reads one cache file per intent on its worker thread. It registers the
 * resulting AudioCacheMap with AudioCacheService under the file's name and reports the outcome by
 * local broadcast. The broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR, and carries back
 * the file name and the merge-and-delete flag from the request.
 */
package net.mivorio.dev594165.app913207;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into an AudioCacheMap, registers the map with AudioCacheService under the
 * file's name and reports back by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "net.mivorio.dev594165.app913207.";
    private static final String BROADCAST = PREFIX + "AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The result stays LOADED only if both read and registerCacheMap return.
        // FileNotFoundException is caught before its superclass IOException, so a missing file is
        // told apart from other failures.
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is passed through unchanged, false when absent. This service does not act on
        // it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
