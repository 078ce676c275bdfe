/*
 * Keeps an in-memory map of cached audio tracks for one current cache file. It starts downloads,
 * saves and loads by sending intents to separate downloader, updater, saver and loader services,
 * and it hears their results through local broadcasts. Four inner receivers, registered in
 * onCreate, turn those results into map status changes, counter updates and re-broadcasts to the
 * rest of the app. The service tracks the current file name, one in-flight save and one in-flight
 * load, a queued next file, and a pending-download set with an active counter that keeps it in the
 * foreground while downloads run. A static registry of maps by file name lets this service and its
 * helper services hand maps to each other. A change timestamp newer than the save timestamp marks
 * unsaved work, which is saved when the last counted download ends and on destroy.
 */
package net.mivorio.dev594165.app913207;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ServiceCallbacks, so bound clients can reach every overridden cache operation below.
 * The same operations also arrive as started-service actions in onStartCommand.
 */
public class AudioCacheService extends Service implements ServiceCallbacks {

    /**
     * Static registry of maps by cache file name, shared with any component that calls
     * getCacheMap. It stays null until the first registration with a non-empty name.
     * ConcurrentHashMap rejects null keys and values, and registerCacheMap screens both out before
     * calling put.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Name of the file that cacheMap belongs to. An empty string means there is none yet. Outgoing
     * download intents carry this name, and the downloader receiver compares it to decide whether
     * a broadcast belongs to this map.
     */
    private String currentFilename = "";
    /**
     * File to load once the save in flight finishes. The saver receiver loads it on every save
     * outcome and then clears it.
     */
    private String nextFilename = "";
    /**
     * File whose save is in flight. startSaver will not start a second save under this name, and
     * saver broadcasts that name any other file are ignored.
     */
    private String savingFilename;
    /**
     * File whose load is in flight. loadFile will not start it twice, and loader cancel and error
     * broadcasts for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * Set in onCreate. Every broadcast helper sends through it, so none of them can run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time of the last successful save. hasChanges compares it with lastChangeTime. Both start at
     * 0, so nothing counts as changed until a status change, a load or a merge stamps
     * lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Keys of downloads this service started or saw begin. The set is kept null rather than empty:
     * every removal path sets it back to null once it empties, and addPending creates it again.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads still holding the foreground notification. download() raises it by one.
     * Each finished, cancelled or failed download that was pending lowers it. On reaching zero it
     * is clamped to 0, unsaved changes are saved and the foreground is dropped.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private ServiceCallbacks.ServiceCallback externalCallback;
    /**
     * Stores a map under a file name, or removes the entry when the map is null. A null or empty
     * name does nothing at all, so registerCacheMap("", m) neither creates the registry nor stores
     * m.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);

                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            cacheMap = cacheMaps.get(filename);
        }

        return cacheMap;
    }

    /**
     * The cached file of a track, from any registered cache map, or null when there is none.
     */
    public static String getCachedFile(String key) {
        // Checks every registered map, not only the current one. It returns the first path that a
        // map reports as cached and that still exists on disk. ConcurrentHashMap gives no
        // iteration order, so if several maps hold the key, any of their existing paths may be
        // returned.
        if ((key != null) && (cacheMaps != null)) {
            for (AudioCacheMap cacheMap : cacheMaps.values()) {
                String path = cacheMap.isCached(key) ? cacheMap.getPath(key) : null;
                if ((path != null) && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    private void saveIfChanged() {
        // Saves only the current file. startSaver ignores the call when currentFilename is empty
        // or when that file's save is already in flight.
        if (hasChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Called by the map after it tries to delete a file. true sends a DELETED broadcast. false
     * sends an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.CacheMapListener cacheListener = (url, path, value) -> {
        if (value) {
            broadcastDeleted(url, path);
            return;
        } else {
            broadcastError(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current file's map. It is replaced when switching or merging and set to null in
     * onDestroy, which is why the accessors further down check it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Sets a "notfound_<name>" flag in the service's private preferences. mergeCache reads this
     * flag and will never again try to merge that file. apply() writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the five downloader actions: DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR.
     * A broadcast counts for this map when its cache file name equals currentFilename, or when the
     * current map already tracks the key. Otherwise only the DOWNLOADED forward to the updater can
     * run.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.AUDIO_CACHE_FILENAME");
            // A null or missing file name is never current, so such a broadcast is handled only if
            // the key is tracked.
            boolean isCurrent = (filename != null) && (filename.equals(currentFilename));
            if ("net.mivorio.dev594165.app913207.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FROM_URI");
                // Marks the key as downloading and records it as pending. A key that download()
                // already added stays a single entry in the set.
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.isTracked(key))) {
                    String path = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("net.mivorio.dev594165.app913207.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.isTracked(key))) {
                    String path = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.TO_PATH");
                    // The file is pinned before its status changes. Any status listener therefore
                    // already sees it pinned.
                    cacheMap.setPinned(key, true);
                    cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // Computed before the key is removed below, because once it is removed
                    // isPending would return false and the counter would never go down.
                    boolean wasPending = isCurrent || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Example: two downloads have started, so the counter is 2. The first
                    // DOWNLOADED brings it to 1 and the notification stays. The second brings it
                    // to 0, which saves any changes and removes the foreground notification.
                    if (wasPending) {
                        activeDownloads--;
                        // The clamp covers a current-file broadcast for a key that was never
                        // counted, which could otherwise push the counter below zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs whether or not the tracked branch above ran. A download tagged with another
                // cache file is handed to AudioCacheUpdater, but only when file name, key and path
                // are all non-empty.
                if (!isCurrent) {
                    String path = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.TO_PATH");
                    if ((filename != null) && (!filename.isEmpty()) && (key != null) && (!key.isEmpty()) && (path != null) && (!path.isEmpty())) {
                        // the download belongs to another cache file; let AudioCacheUpdater record it there
                        Intent updaterIntent = new Intent("net.mivorio.dev594165.app913207.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies the downloader's extras first, so that fields such as
                            // autoplay travel along. The three explicit extras then overwrite any
                            // of the same name.
                            updaterIntent.putExtras(intent.getExtras());
                        }

                        updaterIntent.putExtra("net.mivorio.dev594165.app913207.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("net.mivorio.dev594165.app913207.extra.KEY", key);
                        updaterIntent.putExtra("net.mivorio.dev594165.app913207.extra.PATH", path);

                        // Started as a foreground service. From Android 8 on, that requires the
                        // updater to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // Progress only updates the notification. The map and the pending state are left
            // untouched.
            if ("net.mivorio.dev594165.app913207.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.isTracked(key))) {
                    long bytesDownloaded = intent.getLongExtra("net.mivorio.dev594165.app913207.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("net.mivorio.dev594165.app913207.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Takes the last path segment as the label. Example: "/data/x/track.mp3"
                        // gives "track.mp3". It falls back to a backslash separator, and a path
                        // with neither separator is used whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }

                        if (pos < 0) {
                            fileName = path;
                        } else {
                            fileName = path.substring(pos + 1);
                        }
                    }

                    // Both byte counts default to 0 and are narrowed to int for the progress bar.
                    // When both are missing, setProgress(0, 0, false) shows no bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                    // Uses the same id that download() passes to startForeground, so this replaces
                    // the foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the key as cancelled. When the key was counted, it also releases the pending
            // entry and one count.
            if ("net.mivorio.dev594165.app913207.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.isTracked(key))) {
                    cacheMap.setStatus(key, CacheItem.ItemStatus.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the key with an error status and reports the failure to the app before
            // releasing the count.
            if ("net.mivorio.dev594165.app913207.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.isTracked(key))) {
                    cacheMap.setStatus(key, CacheItem.ItemStatus.ERROR);
                    String error = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.ERROR_MESSAGE");
                    // The downloader's message goes out with the key. Without a message, a
                    // generic error with an empty FILE is sent.
                    if ((error != null) && (error.length() > 0)) {
                        broadcastError(key, error);
                    } else
                        broadcastError();
                    // The same release as in the CANCELLED branch. It applies only to the current
                    // file or to a pending key.
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Receives results from AudioCacheUpdater for downloads forwarded there. These broadcasts
     * carry no cache file name, so matching is done by key alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved update always re-broadcasts DOWNLOADED to the app. Only a key still pending
            // here also releases its pending entry and one count.
            if ("net.mivorio.dev594165.app913207.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.KEY");
                if ((key != null) && (key.length() > 0) ) {
                    String path = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancelled and failed updates are not re-broadcast. They only release a pending key
            // and its count.
            if ("net.mivorio.dev594165.app913207.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("net.mivorio.dev594165.app913207.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Built once and reused by every download and progress notification. Settings from an earlier
     * caller, such as the last progress values, stay on the shared builder until a later caller
     * overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel that onCreate creates on Android 8 and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            // The notification is ongoing and alerts only once, so repeated progress updates stay
            // silent.
            builder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
                    
            notificationBuilder = builder;
        }

        return notificationBuilder;
    }

    /**
     * Handles save results, but only for the file named in savingFilename. Every outcome clears
     * that name and then starts the queued load of nextFilename, if one is queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev594165.app913207.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Stamping the save time makes hasChanges false until a later change stamps
                    // lastChangeTime again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // loadFile already clears nextFilename when the names match. The assignment
                    // that follows covers a load that loadFile skipped because that name was
                    // already loading.
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("net.mivorio.dev594165.app913207.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("net.mivorio.dev594165.app913207.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. Merge mode
     * absorbs another file into the current map and deletes that file. Normal mode installs the
     * freshly loaded map as the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev594165.app913207.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("net.mivorio.dev594165.app913207.extra.MERGE_AND_DELETE", false)) {
                        boolean loadedNewCache = false;
                        // A merge of the current file itself is ignored. The loader is expected to
                        // have registered the loaded map under this name, and nothing happens if
                        // it did not.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                // Rewires the loaded map so that its deletions and status changes
                                // reach this service.
                                cacheMap.listener = cacheListener;
                                cacheMap.serviceCallback = callback;
                                // The loaded map absorbs the entries of the current map and then
                                // takes its place.
                                if ((cacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // Re-registers the merged map under the current name before the
                                // source name is removed below. An empty currentFilename makes
                                // this registration do nothing.
                                registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);

                                loadedNewCache = true;
                                // The source file is deleted in the background, and the listener
                                // ignores the result.
                                File file = getFileStreamPath(filename); // only file names, not actual paths
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onFinished(boolean deleted) {
                                            // the merged file's removal is not reported
                                        }
                                    });
                                    task.execute(file.getAbsolutePath());
                                }

                                // Flags the source name so that mergeCache never requests this
                                // file again.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        // Stamps a change so the merged map counts as unsaved.
                        if (loadedNewCache) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Normal mode acts only if the loaded file is still the current one.
                        // Results for a file switched away from are dropped, and loadingFilename
                        // then keeps that name.
                        if (filename.equals(currentFilename)) {
                            // Picks up the map the loader registered and merges the in-memory map
                            // into it. If nothing was registered, switchCurrent installs an empty
                            // map instead. Its loadFile call is skipped, because loadingFilename
                            // still names this file until the line below clears it.
                            switchCurrent(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Cancelled loads matter only for the file currently loading.
            if ("net.mivorio.dev594165.app913207.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // In merge mode a missing file is flagged so it is never requested again. In normal
            // mode it is reported as a generic error.
            if ("net.mivorio.dev594165.app913207.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FILENAME");
                if (intent.getBooleanExtra("net.mivorio.dev594165.app913207.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors from merge-mode loads are dropped without notice. Only a failed normal load
            // of the current loading file is reported.
            if ("net.mivorio.dev594165.app913207.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FILENAME");
                if (!intent.getBooleanExtra("net.mivorio.dev594165.app913207.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Example: lastSaveTime 1000 and lastChangeTime 1500 give true. A save stamped at 2000 makes
     * it false again.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void startSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map under the file name before starting the saver, so the saver can fetch it
     * with getCacheMap. A new name replaces savingFilename, so results from a save already running
     * under another name are ignored from then on.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // register the cache map so the saver can look it up by file name
            AudioCacheService.registerCacheMap(filename, cacheMap);
            intent.putExtra("net.mivorio.dev594165.app913207.extra.FILENAME", filename);
            savingFilename = filename;
            // From Android 8 on, the saver must call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts at most one load per name at a time, as a plain started service. It also clears
     * nextFilename when that is the file now being loaded.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev594165.app913207.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * Each bind gets a new binder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver or broadcast helper runs. Both the receivers and the
        // helpers send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The download notification needs this channel on Android 8 and later. It is created here,
        // before download() can post the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // low-importance channel for the download notification
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hides the notification on the lock screen and turns off the badge, lights and
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already supplies a map. Only a null map or the shared EMPTY map is
        // replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        // Routes the map's status changes through callback, which stamps lastChangeTime and
        // broadcasts them.
        cacheMap.serviceCallback = callback;

        // Each receiver is created and registered only once. Each filter lists its source's
        // actions plus the default category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app913207.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev594165.app913207.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev594165.app913207.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev594165.app913207.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev594165.app913207.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app913207.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev594165.app913207.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev594165.app913207.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a freshly registered receiver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app913207.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev594165.app913207.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev594165.app913207.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev594165.app913207.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load can be in flight for a freshly registered receiver.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app913207.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev594165.app913207.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev594165.app913207.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so no broadcast can change state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves any unsaved work. The saver receiver is already gone, so this instance never hears
        // the save's result.
        saveIfChanged();
        // Detaches the map, which the static registry may still hold, so that it cannot call back
        // into the destroyed service.
        if (cacheMap != null) {
            cacheMap.serviceCallback = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches the started-service actions. SET_ITEM and any unknown action do nothing.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        String action = i.getAction();

        if (action.equals("net.mivorio.dev594165.app913207.AudioCache.action.START")) {
            // nothing to do; starting the service is enough
        } else if (action.equals("net.mivorio.dev594165.app913207.AudioCache.action.SAVE_CACHE")) {
            String filename = i.getStringExtra("net.mivorio.dev594165.app913207.extra.FILENAME");
            // A missing or empty file name falls back to the current file. If both are empty,
            // startSave ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true. Without it,
            // the save always runs.
            if (!i.getBooleanExtra("net.mivorio.dev594165.app913207.extra.ONLY_IF_CHANGED", false) || (hasChanges())) {
                startSave(filename);
            }
        } else if (action.equals("net.mivorio.dev594165.app913207.AudioCache.action.LOAD_CACHE")) {
            String filename = i.getStringExtra("net.mivorio.dev594165.app913207.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("net.mivorio.dev594165.app913207.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("net.mivorio.dev594165.app913207.AudioCache.action.DOWNLOAD")) {
            // Reads the same extras that download() takes, with overwrite and autoplay defaulting
            // to false.
            String key = i.getStringExtra("net.mivorio.dev594165.app913207.extra.FROM_URI");
            boolean overwrite = i.getBooleanExtra("net.mivorio.dev594165.app913207.extra.OVERWRITE", false);
            boolean autoPlay = i.getBooleanExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = i.getParcelableExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("net.mivorio.dev594165.app913207.AudioCache.action.DELETE")) {
            String key = i.getStringExtra("net.mivorio.dev594165.app913207.extra.FROM_URI");
            delete(key);
        }
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true means a later bind is delivered to onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The helpers below each send one local broadcast with the default category. Receivers read
     * the FILENAME, FROM_URI, TO_PATH, FILE or ERROR_MESSAGE extras.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev594165.app913207.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev594165.app913207.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev594165.app913207.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The generic error carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev594165.app913207.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * FILE carries the track key here, not a cache file name.
     */
    final void broadcastError(String key, String message) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev594165.app913207.extra.ERROR_MESSAGE", message);
        i.putExtra("net.mivorio.dev594165.app913207.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used by both the map listener and delete(), so either kind of deletion reaches the app in
     * the same form.
     */
    final void broadcastDeleted(String key, String path) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", key);
        i.putExtra("net.mivorio.dev594165.app913207.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String key, String path) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", key);
        i.putExtra("net.mivorio.dev594165.app913207.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", key);
        i.putExtra("net.mivorio.dev594165.app913207.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Creates the set on demand. Adding a key that is already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False when no downloads are pending, because the set is then null.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * Asks the loader to read another cache file for merging. The loader receiver's merge branch
     * handles the result. Files flagged as not found and the current file are skipped.
     */
    @Override
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!markedNotFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("net.mivorio.dev594165.app913207.extra.FILENAME", filename);
                    intent.putExtra("net.mivorio.dev594165.app913207.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Has three cases. The same file does nothing. With no current file, the in-memory map is
     * merged into the target. With a different current file, that file is saved first and the
     * switch does not merge, so its entries stay in the old file. If there is no map at all, it
     * switches with merging on, but there is nothing to merge.
     */
    @Override
    public void switchCache(String filename) {
        if (filename.length() > 0) {
            boolean renamed = false;
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    // no current cache file; merge the in-memory map into the new one

                } else {
                    // save the current cache before switching

                    registerCacheMap(currentFilename, cacheMap);
                    startSave(currentFilename);
                    renamed = true;
                }
            }
            switchCurrent(filename, !renamed);
        }
    }

    /**
     * If no map is registered for the name, a fresh empty map is registered and a load is started.
     * Otherwise the registered map is reused and rewired, and when asked and distinct, it absorbs
     * the old map. currentFilename changes only after the map is in place.
     */
    private void switchCurrent(String filename, boolean loadAndMerge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.serviceCallback = callback;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.listener = cacheListener;
            newCache.serviceCallback = callback;
            if ((loadAndMerge) && (cacheMap != null) && (newCache != cacheMap)) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Shorthand with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public boolean download(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast later
     * updates the status and releases the count, so nothing changes here right away.
     */
    @Override
    public void cancelDownload(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.ItemStatus status = cacheMap.getStatus(key);
            if ((status == CacheItem.ItemStatus.QUEUED)
                    || (status == CacheItem.ItemStatus.DOWNLOADING)) {
                Intent intent = new Intent("net.mivorio.dev594165.app913207.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", key);
                intent.putExtra("net.mivorio.dev594165.app913207.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev594165.app913207.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached and the device is connected, and false otherwise. An
     * existing file is deleted in the background, and the result arrives as DELETED or ERROR. A
     * missing file is unpinned and reset to NONE at once. An empty path returns true with no
     * change.
     */
    @Override
    public boolean delete(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (ConnectivityUtil.isConnected()) {
                if (cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if ((path != null) && (path.length() > 0)) {
                        if (new File(path).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onFinished(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setPinned(key, false);
                                        cacheMap.setStatus(key, CacheItem.ItemStatus.NONE);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        } else {
                            cacheMap.setPinned(key, false);
                            cacheMap.setStatus(key, CacheItem.ItemStatus.NONE);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the shared empty item when there is no map, so callers never get null from this
     * path.
     */
    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * The full path of a file in the cache directory, from its bare name.
     */
    public String getCacheFilePath(String fileName) {
        // Requires a current map, because cacheMap is dereferenced without a check.
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * This and the delegators below answer false, an empty path, or do nothing when cacheMap is
     * null, as it is after onDestroy.
     */
    @Override
    public boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }

        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }

        return false;
    }

    @Override
    public String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }

        return "";
    }

    @Override
    public void setStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    /**
     * Every status change from the map stamps lastChangeTime, so hasChanges becomes true. It then
     * broadcasts STATUS_CHANGE and forwards the change to externalCallback.
     */
    private ServiceCallback callback = new ServiceCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalCallback != null) {
                externalCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returns true without a new request when the key is already pending. Unless overwrite is set,
     * a cached file that still exists is announced as ALREADY_IN_CACHE and triggers autoplay.
     * Otherwise, when online, it queues the key, assigns a path and starts the downloader. It
     * returns false with no map, an empty key, or no connectivity.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        if (isPending(key)) {
            return true;
        }

        if ((cacheMap!= null) && (key != null) && (key.length() > 0)) {
            if (!overwrite) {
                if (cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        // The status is reset to NONE, and the existing path is reported back
                        // unchanged.
                        cacheMap.setStatus(key, CacheItem.ItemStatus.NONE);
                        Intent i = new Intent();
                        i.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", key);
                        i.putExtra("net.mivorio.dev594165.app913207.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                        if (autoPlay && pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                        return true;
                    }
                }
            }

            if (ConnectivityUtil.isConnected()) {
                // Marked QUEUED before the downloader starts, so that cancelDownload can act on it
                // at once.
                cacheMap.setStatus(key, CacheItem.ItemStatus.QUEUED);

                File f = new File(cacheMap.getDirectory());
                // Creates the cache directory if it is missing. If it already exists, mkdirs
                // returns false and nothing else changes.
                f.mkdirs();

                // The map assigns the target path, and the downloader is given that same path back
                // through getPath.
                String path = cacheMap.generatePath(key);
                cacheMap.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", key);
                intent.putExtra("net.mivorio.dev594165.app913207.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("net.mivorio.dev594165.app913207.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY", autoPlay);
                // Tags the request with the current file, which lets the receivers tell whether
                // the results belong here or must be forwarded to the updater.
                intent.putExtra("net.mivorio.dev594165.app913207.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("net.mivorio.dev594165.app913207.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // reject HTML responses instead of caching them as audio
                intent.putExtra("net.mivorio.dev594165.app913207.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev594165.app913207.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each counted download is matched by one decrement in the receivers once its
                // pending key finishes. The same notification id is later updated with progress.
                activeDownloads++;
                // Each call re-posts the same notification id. The first counted download puts the
                // service in the foreground, and later ones keep it there.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);
                // Recorded as pending so that a repeat request returns early and the receivers
                // release the count when the download ends.
                addPending(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends the status as its enum name in STATUS and the key in FILE.
     */
    private void broadcastStatusChange(String key, CacheItem.ItemStatus status) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev594165.app913207.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev594165.app913207.extra.STATUS", status.name());
        i.putExtra("net.mivorio.dev594165.app913207.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }
}
