/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with entries from string-array resources, and saving it to
 * a file. Each step writes a status both to a field and to shared preferences, and reports its
 * outcome through a local broadcast. The static loadedPlaylist is the hand-off point: a successful
 * load or expand replaces it, and expand and save read whatever it holds, so a load or
 * setLoadedPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread, which sets flags that the worker checks after loading or expanding.
 */
package net.mivorio.dev594165.app913207;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481668_PlaylistManager extends IntentService {

    /**
     * Holds the same text as ACTION_PREFIX, and getActionPrefix returns it to callers outside the
     * class.
     */
    public static final String PLAYLIST_MANAGER = "net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.";
    private static final String ACTION_PREFIX = "net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = "net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX = "net.mivorio.dev594165.app913207.PlaylistManager.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy run on the main thread and change them while the worker thread may be using them.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the last loaded or expanded playlist outlives any single service instance and is
     * shared with the package's other classes through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static volatile Playlist loadedPlaylist;

    public Audio481668_PlaylistManager() {
        super("Audio481668_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * however old it is. An intent without the extra falls back to the 24-hour default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio481668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER;
    }

    /**
     * Loads the playlist from a file unless it is older than the given maximum age.
     *
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {

        // Stored in the field rather than a local, so a cancel from onStartCommand or onDestroy
        // can mark this loader as cancelled while load runs.
        loader = new Playlist.Loader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from the moment
                // the request began.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // On cancel this returns null without changing status. The caller checks for
                // cancellation afterwards.
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled()) {

                    final long age = now - loader.lastModified;

                    // With the default of 86,400,000 ms (24 hours), a file last changed 25 hours
                    // earlier gives an age of 90,000,000, which is over the limit, so the result
                    // is STALE and null is returned. A negative age, meaning a modification time
                    // later than now, also counts as stale. A max age of 0 or less skips the
                    // check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the new playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Returns null for stale, not found, error and cancelled loads. onHandleIntent tells these
        // cases apart by the status and the cancel flags.
        return playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param fileName where to save the playlist file
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        // A null playlist, a null file name or an empty file name skips straight to the
        // ERROR_SAVING path below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel that arrives during the save reaches this
            // saving loader.
            loader = new Playlist.Loader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio481668_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio481668_PlaylistManager.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here skips the error status and broadcast at the end, which are
                    // reached only on invalid input or an IOException.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastError(final String fileName, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(Audio481668_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status field. Callers set a specific failure
        // status just before calling, and that status tells receivers which step failed.
        intent.putExtra(Audio481668_PlaylistManager.EXTRA_STATUS, status.name());
        // The file name and playlist id extras are left out when they are null, so receivers
        // should check for them before use.
        if (fileName != null) {
            intent.putExtra(Audio481668_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio481668_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // This preferences name must match the one in readStatus, or other components will only
        // ever read UNKNOWN.
        final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status can be read through readStatus as
                // soon as this method returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {

        final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager", MODE_PRIVATE);
        // No stored status yet gives UNKNOWN.
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return PlaylistStatus.UNKNOWN;
        }
        // Enum valueOf throws IllegalArgumentException if the stored text does not name a
        // PlaylistStatus constant.
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the status field, so they can be called
     * from any component without a reference to the service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every handler path ends in a broadcast through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still in progress is marked cancelled when the service is destroyed, but not
        // while the status is SAVING, so a save that is under way is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whether it is running or has not yet started.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent does nothing, and no status is written.
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio481668_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audio481668_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent, the maximum age is 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                final long maxAgeMillisecs = intent.getLongExtra(Audio481668_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist playlist = null;

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING and is not published even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Reached when no playlist was produced and nothing was cancelled: STALE,
                // NOT_FOUND or ERROR_LOADING. The status extra tells receivers which one.
                Intent broadcast = new Intent();
                broadcast.setAction(Audio481668_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio481668_PlaylistManager.EXTRA_STATUS, status.name());
                broadcast.putExtra(Audio481668_PlaylistManager.EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);

            } else if (Audio481668_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static field, which broadcastPlaylistExpanded replaces.
                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    final String id = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int files = intent.getIntExtra(Audio481668_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(Audio481668_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptions = intent.getIntExtra(Audio481668_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types = intent.getIntExtra(Audio481668_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Audio481668_PlaylistManager.EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a file name that is not
                    // empty. A null name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra(Audio481668_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // the expansion while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] fileEntries = resources.getStringArray(files);
                                final String[] titleEntries = resources.getStringArray(titles);
                                final String[] descriptionEntries = resources.getStringArray(descriptions);
                                final String[] typeEntries = resources.getStringArray(types);
                                // The playlist's current entries are handed over first, and
                                // expand then adds the resource entries.
                                expander.tracks.addAll(playlist.tracks);
                                expandedPlaylist = expander.expand(fileEntries, titleEntries, descriptionEntries, typeEntries)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is dropped and never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then broadcastPlaylistExpanded replaces
                        // loadedPlaylist and notifies receivers.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // The save runs only after the expanded broadcast, so receivers get
                        // EXPANDED first and then either SAVED or an error.
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }

                } else {
                    // Nothing has been loaded yet, so there is no playlist id to put in the error
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (Audio481668_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared loadedPlaylist, which is the result of the last successful load
                // or expand, or whatever setLoadedPlaylist last stored.
                savePlaylist(loadedPlaylist, intent.getStringExtra(Audio481668_PlaylistManager.EXTRA_FILENAME));

            } else if (Audio481668_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued for the worker. That
        // lets a cancel reach a job already running, instead of waiting in the queue behind it.
        if (intent != null && Audio481668_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop once its queue is done. The flags set above make the
            // running job finish as cancelled.
            stopSelf();
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast the fact that a playlist has been successfully loaded.
     */
    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(Audio481668_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is updated before the broadcast is sent, so receivers that call
            // getLoadedPlaylist get the new playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra(Audio481668_PlaylistManager.EXTRA_FILENAME, fileName);
            broadcast.putExtra(Audio481668_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Broadcast the fact that a playlist has been successfully expanded.
     */
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {

        if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(Audio481668_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one before receivers are notified, so
            // later expand and save requests work on the expanded version.
            loadedPlaylist = expandedPlaylist;
            broadcast.putExtra(Audio481668_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
}
