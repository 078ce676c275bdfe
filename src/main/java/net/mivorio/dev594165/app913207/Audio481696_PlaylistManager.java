/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. It reports each outcome to in-process receivers through local broadcasts and keeps the
 * latest PlaylistStatus both in a field and in private SharedPreferences, so activities can query
 * it with getStatus without binding. The static currentPlaylist holds the playlist between service
 * instances: a successful load or expand replaces it, and expand and save both read it, so one of
 * them must come after a load or setCurrentPlaylist. A cancel request is handled on the main
 * thread in onStartCommand by flagging the loader, the expander and the cancelled field, which the
 * worker checks after each step.
 */
package net.mivorio.dev594165.app913207;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481696_PlaylistManager extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio481696_PlaylistManager() {
        super("Audio481696_PlaylistManager");
    }

    /**
     * ACTION_CANCEL is handled in onStartCommand. onHandleIntent has branches for the load, expand
     * and save actions only.
     */
    static final String ACTION_LOAD = "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE = "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL = "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.action.CANCEL";

    /**
     * These four extras hold resource ids of string arrays read during an expand. Each defaults to
     * 0 when absent.
     */
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_FILENAME = "net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME";

    /**
     * A value of 0 or less accepts a file of any age. When the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECS (one day) applies.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev594165.app913207.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev594165.app913207.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS = "net.mivorio.dev594165.app913207.PlaylistManager.extra.STATUS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR= "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.broadcast.ERROR";

    /**
     * The status is stored under PREFS_KEY_STATUS as the enum constant's name, which getStatus
     * maps back with valueOf.
     */
    static final String PREFS_NAME = "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager";

    public static final String PREFS_KEY_STATUS = "STATUS";

    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * This is set in onCreate, which the framework calls before any intent reaches onStartCommand
     * or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.Loader loader;

    /**
     * This is static so the playlist outlives each service instance, since an IntentService stops
     * once its queue is empty.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * This mirrors the last setStatus call. broadcastError and the not-loaded broadcast send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * onStartCommand sets this on a cancel request. Nothing resets it, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent sendIntent = new Intent(
            Audio481696_PlaylistManager.ACTION_LOAD,null,context,Audio481696_PlaylistManager.class);
        sendIntent.putExtra(Audio481696_PlaylistManager.EXTRA_FILENAME,filename);
        // A maximum age of 0L makes loadPlaylist accept the file however old it is.
        sendIntent.putExtra(Audio481696_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
        return sendIntent;
    }

    /**
     * Prefix shared by the action names of this manager
     */
    public static String getPrefix() {
        return "net.mivorio.dev594165.app913207.Audio481696.PlaylistManager.";
    }

    /**
     * This reads the persisted value rather than the field, so it works without a service instance
     * and returns UNKNOWN before the first setStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper activity) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper activity) {
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If this service is killed while a loading or saving operation is in progress then update the state
     *
     */
    @Override
    public void onDestroy() {
        // A running loader is flagged CANCELLED unless the current status is SAVING, in which case
        // it is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // If still loading or saving then flag cancel by setting state
            loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // The load, expand and save branches each end by setting a status and sending one of the
        // broadcasts. A save after an expand sends a second one.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked before the result. The expander test can match one
                    // left over from an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,null);
                    } else if (loadedPlaylist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);                   }

                    // Make the loaded playlist current and tell listeners
                    else if (loadedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is made current before sending, so a receiver calling
                        // getCurrentPlaylist sees the new one.
                        currentPlaylist = loadedPlaylist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static is read once into a local, so a concurrent setCurrentPlaylist can't
                // swap it partway through the expand.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // If the filename extra is missing, "".equals(null) is false, so the flag
                    // alone decides. With the flag true, savePlaylist then reports ERROR_SAVING
                    // for the null name.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are handed to expand in the order file names,
                                // titles, descriptions, types.
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);

                                // The album-level metadata is copied onto the expander, so the
                                // built playlist keeps it.
                                expander.artist = playlist.artist;
                                expander.image = playlist.image;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;

                                newPlaylist = expander.expand(fileNames, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Expander cancellation takes priority. A playlist built before the cancel is
                    // then discarded and does not become current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before currentPlaylist
                        // changes.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Tell listeners the playlist has been expanded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs on this same worker thread and sends its own SAVED or
                        // error broadcast after the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing is current, savePlaylist receives null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * A cancel request is handled here at once instead of waiting for the worker thread
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel can act while the
        // worker is busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // If still loading or saving then flag cancel by setting the loader state
                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which flags any loader or expander that
                // is still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued. onHandleIntent matches
        // no branch for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Method to update the status of the PlaylistManager and store it in the shared preferences
     *
     * @param newStatus Details of the new status
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first, so broadcastError, which reads it, reports this status even if
        // writing the preference fails.
        this.status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editToStatus = prefs.edit();
            if (editToStatus != null) {
                editToStatus.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so a getStatus call straight afterwards, from any
                // component, reads the new value.
                editToStatus.commit();
            }
        }
    }

    /**
     * Method to broadcast an error together with the current status
     *
     */

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure kinds apart by this status name, since every error uses the same
        // action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Method to load a Playlist from a file
     * It may be long running so it runs on the worker thread
     *
     * @param fileName Details of the playlist file to be loaded.
     * @param maxAgeMilliSecs Maximum age of the file, 0 or less for any age.
     * @return Playlist read in from file. null if not found, too old, cancelled or unreadable.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        // Assigning the field lets onStartCommand and onDestroy reach this loader to cancel it.
        loader = new Playlist.Loader();

        if (loader != null)
            try {
                // The time is taken before the load, so the time spent reading does not add to the
                // file's measured age.
                final long nowMilli = System.currentTimeMillis();

                loader.load(this,fileName);

                // When the load is cancelled, the status is left as it was and null is returned.
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled()) {
                    // Check whether file is too old for continued use
                    long fileAgeMilli = nowMilli - loader.lastModified;
                    // Example with the default one day of 86,400,000 ms: a file modified two hours
                    // ago has an age of 7,200,000, which passes and gives FRESH. One modified 25
                    // hours ago gives STALE. A modified time in the future makes the age negative,
                    // which also gives STALE unless the maximum is 0 or less.
                    if (maxAgeMilliSecs <= 0 || (fileAgeMilli >= 0 && fileAgeMilli <= maxAgeMilliSecs)) {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return loadedPlaylist;
    }

    /**
     * Saves the playlist to the named file and ends with either SAVED and a
     * BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING and an error broadcast. A null playlist, or a null
     * or empty name, fails at once without touching the loader field.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else  {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced with one that wraps the playlist, so a later cancel or
            // onDestroy acts on this save, not on an earlier load.
            loader = new Playlist.Loader(playlist);
            if (loader != null)
                try {
                    loader.save(this,fileName);

                    // SAVED is set only after save returns without throwing. Any IOException falls
                    // through to the catch below.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the result to the UI
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
        }
    }

}
