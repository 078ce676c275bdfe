/*
 * Runs playlist work on an intent service's worker thread, one intent at a time: loading a saved
 * playlist, expanding the current one from resource string arrays, and saving it. The current
 * playlist is kept in a static field, so it outlives each service instance and is visible to other
 * classes in the package. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, which the static getStatus helpers read. Each outcome is reported by a local
 * broadcast: loaded, not loaded, expanded, saved or error. Cancel is handled in onStartCommand on
 * the main thread, which flags the loader or expander that the worker thread is using.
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

public class Audio481683_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the last status under STATUS_PREFS_KEY.
     * setStatus writes it and getStatus reads it, so the status outlives any one service instance.
     */
    public static final String PLAYLIST_MANAGER_PREFS_KEY = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager";
    public static final String STATUS_PREFS_KEY = "STATUS";    
    public static final String ACTION_LOAD = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev594165.app913207.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev594165.app913207.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev594165.app913207.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev594165.app913207.PlaylistManager.extra.STATUS";
    /**
     * Default freshness limit of 24 hours (1000 * 60 * 60 * 24 = 86,400,000 ms). It applies when a
     * load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.Loader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Static, so the playlist outlives this service instance and getCurrentPlaylist can read it
	 * without a service reference.
	 */
	private static volatile Playlist sPlaylist;
	/**
	 * Set to true only by a cancel intent; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast sent by this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
    public Audio481683_PlaylistManager() {
        super("Audio481683_PlaylistManager");
    }

    /**
     * Builds a load intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a readable file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filePath) {
    	Intent intent = new Intent(Audio481683_PlaylistManager.ACTION_LOAD, null, context, Audio481683_PlaylistManager.class);
    	intent.putExtra(Audio481683_PlaylistManager.EXTRA_FILENAME, filePath);
    	intent.putExtra(Audio481683_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ACTION_ strings. The EXTRA_ keys use
     * a different prefix and do not start with it.
     */
    public static String getActionPrefix() {
    	return "net.mivorio.dev594165.app913207.Audio481683.PlaylistManager.";
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio481683_PlaylistManager.ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
             	final String filename = intent.getStringExtra(Audio481683_PlaylistManager.EXTRA_FILENAME);
            	// If the extra is missing, the 24-hour default applies; an explicit 0 turns off
            	// the age check.
            	final long maxAge = intent.getLongExtra(Audio481683_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
            	// A null or empty name fails before any loader is created, so the error broadcast
            	// carries no filename extra.
            	if (filename == null || "".equals(filename)) {
                	// invalid filename
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                	return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAge);
            	// Checked after loadPlaylist returns, because a cancel from the main thread can
            	// arrive during the load. mExpander may be left over from an earlier expand on
            	// this same instance.
            	if (cancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
                	// cancelled
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                	return;
            	}
                if (playlist != null) {
                    // tell anyone who's interested that we've loaded a fresh playlist
                    final Intent i = new Intent();
                    i.setAction(Audio481683_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on a successful load, and before the
                    // broadcast, so receivers that call getCurrentPlaylist see the new one.
                    Audio481683_PlaylistManager.sPlaylist = playlist;
                    i.putExtra(Audio481683_PlaylistManager.EXTRA_FILENAME, filename);
                    i.putExtra(Audio481683_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    // not loaded for some reason (error/doesn't exist/too old)
                    final Intent i = new Intent();
                    i.setAction(Audio481683_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Normally STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist, so
                    // receivers can tell why nothing was loaded.
                    i.putExtra(Audio481683_PlaylistManager.EXTRA_STATUS, status.name());
                    i.putExtra(Audio481683_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } 
            else if (Audio481683_PlaylistManager.ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
            	// Expansion works from the static current playlist. If none was loaded or set, it
            	// fails with ERROR_EXPANDING and sends neither a filename nor an id.
            	final Playlist original = Audio481683_PlaylistManager.getCurrentPlaylist();
            	if (original == null) {
            		// nothing to expand
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String originalPlaylistId = original.id;
            	// Each resource id defaults to 0 when absent and is passed unchanged to
            	// getStringArray.
            	final int filesResId = intent.getIntExtra(Audio481683_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(Audio481683_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            	final int descsResId = intent.getIntExtra(Audio481683_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int typesResId = intent.getIntExtra(Audio481683_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String newFilename = intent.getStringExtra(Audio481683_PlaylistManager.EXTRA_FILENAME);
            	// Saving needs both the flag and a non-empty name. A null name still passes this
            	// test, and savePlaylist then rejects it with ERROR_SAVING.
            	final boolean saveAfterExpanding = (!"".equals(newFilename) &&
            			intent.getBooleanExtra(Audio481683_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
            	// A cancel that arrived before expansion started ends here, with
            	// CANCELLED_EXPANDING and the original playlist id.
            	if (cancelled) {
            		// cancelled
            		playlist = null;
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
            	}
            	else {
            		if (original != null) {
	                	final Resources resources = this.getResources();
	                	if (resources != null) {
	                		// The expander starts from the original's id and name, and below it
	                		// takes over the original's title, author, description and image URL.
	                		mExpander = new Playlist.PlaylistExpander(original.id, original.name);
	                		if (mExpander != null) {
		                		final String[] files = resources.getStringArray(filesResId); 
		                		final String[] titles = resources.getStringArray(titlesResId);
		                		final String[] descriptions = resources.getStringArray(descsResId);
		                		final String[] trackTypes = resources.getStringArray(typesResId);
		                		mExpander.title = original.title;
		                		mExpander.author = original.author;
		                		mExpander.description = original.description;
		                		mExpander.imageUrl = original.imageUrl;
		                		playlist = mExpander.expand(files, titles, descriptions, trackTypes).build();
	                		}
	                	}
            		}
            	}
            	// A cancel during expansion is caught here even if a playlist was built; that
            	// playlist is dropped and the static one is left unchanged.
            	if (mExpander != null && mExpander.isCancelled()) {
                   	// cancelled
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
            	}
            	if (playlist != null) {
                	// expanded ok
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the static playlist is replaced and the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    // tell anyone who's interested that we've expanded a playlist
                    final Intent i = new Intent();
                    i.setAction(Audio481683_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio481683_PlaylistManager.sPlaylist = playlist;
                    i.putExtra(Audio481683_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                    // Saving happens only after the expanded playlist has been published. If the
                    // save then fails, the broadcast is ERROR with the new filename, and the
                    // expanded playlist stays current.
                    if (saveAfterExpanding) {
	                    // no errors - can save playlist now 
	                    savePlaylist(playlist, newFilename);
                    }
                }
                else {
                	// didn't expand
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// The original id goes with the error, so receivers know which playlist failed
                	// to expand.
                	broadcastError(null, originalPlaylistId);
                }
            }
            else if (Audio481683_PlaylistManager.ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current. A null playlist or a null or empty name ends
            	// in ERROR_SAVING.
            	final Playlist original = Audio481683_PlaylistManager.getCurrentPlaylist();
            	final String filename = intent.getStringExtra(Audio481683_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(original, filename);
            }            
            else if (Audio481683_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so receivers learn the cause from EXTRA_STATUS. A
     * null argument leaves its extra out.
     */
    private void broadcastError(final String filename, final String originalPlaylistId) {
        final Intent i = new Intent();
        i.setAction(Audio481683_PlaylistManager.BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio481683_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	i.putExtra(Audio481683_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
        	i.putExtra(Audio481683_PlaylistManager.EXTRA_PLAYLIST_ID, originalPlaylistId);
        }        
        broadcastManager.sendBroadcast(i);
    }

    private void savePlaylist(Playlist playlist, final String filename) {
    	// Any failed precondition skips the save and falls through to the error path below.
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.Loader(playlist);
            if (mLoader == null) {
            	return;
            }            
            try {
                // On success it broadcasts SAVED and returns. An IOException falls through to
                // ERROR_SAVING and an error broadcast.
                mLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                // tell anyone who's interested that we've saved a playlist
                final Intent i = new Intent();
                i.setAction(Audio481683_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Audio481683_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
    	}
    	// error save
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);    		
    }
    
    /**
     * Updates the field and commits to preferences synchronously, so getStatus called from
     * elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
    	final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(Audio481683_PlaylistManager.STATUS_PREFS_KEY, newStatus.name());
        		editor.commit();
        	}
        }
    }

    /**
     * Returns null when the load is cancelled or aborted, stale, not found, unreadable or fails
     * with IOException. On cancel or abort the status is left as LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
        mLoader = new Playlist.Loader();
        if (mLoader == null) {
        	return playlist;
        }
        try {
        	// The time is taken before loading, so the load's own duration does not count toward
        	// the age.
        	final long now = System.currentTimeMillis();
        	mLoader.load(this, filename);
            if (mLoader.isCancelled() || mLoader.hasError()) {
            	// cancelled by user or forced exit, or an unreadable file
            	if (mLoader.hasError()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	return playlist;
            }
            // Age is now minus the loader's lastModified. For example, with maxAge 86,400,000 and
            // a file last modified 25 hours ago, the age is 90,000,000, so the playlist is STALE.
            // A negative age, meaning a timestamp in the future, is stale too.
            final long loadedAt = mLoader.lastModified;
            final long playlistAge = now - loadedAt;
            if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
            	// playlist is too old
            	setStatus(PlaylistStatus.STALE);
            	return null;
            }            
            // Only this path sets FRESH and notifies AudioService; the caller then publishes the
            // playlist and broadcasts it.
            playlist = mLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
    		AudioService.onPlaylistLoaded(playlist);
        } 
        catch (FileNotFoundException e) { 
        	setStatus(PlaylistStatus.NOT_FOUND);
        } 
        catch (IOException e) { 
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return Audio481683_PlaylistManager.sPlaylist;
    }
    
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		// Returns UNKNOWN when no status has ever been stored; otherwise the stored string is
		// mapped back with valueOf.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio481683_PlaylistManager.STATUS_PREFS_KEY)) {
			final String statusStr = prefs.getString(Audio481683_PlaylistManager.STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(statusStr);
		}
		return retVal;
	}
	
	/**
	 * LOADING or EXPANDING means work on this service's worker thread has started but has not
	 * finished.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Replaces the playlist that the next expand or save will use, without any broadcast or status
	 * change.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio481683_PlaylistManager.sPlaylist = playlist;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	// Local broadcasts stay inside this app's process.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the worker queue reaches it, so a
        // cancel takes effect while a load or expand is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// abort loading or expanding the playlist
            	this.cancelled = true;
            	if (mLoader != null) {
            		mLoader.state = Playlist.Loader.LoaderState.CANCELLED;
            	}
            	if (mExpander != null) {
            		mExpander.cancel();
            	}
            	// With no start id, stopSelf stops the service even if other intents are queued,
            	// and those queued intents are not handled.
            	this.stopSelf();
            }
        }
        // The superclass call queues every intent, including cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy() {
		// force playlist loader or playlist expander thread to exit
		if (this.status != PlaylistStatus.SAVING && this.mLoader != null && (this.mLoader.isLoading() || this.mLoader.isSaving())) {
			this.mLoader.state = Playlist.Loader.LoaderState.CANCELLED;
		}
		// Only a pending or running expander is cancelled; a finished one is left as it is.
		if (this.mExpander != null && (this.mExpander.isPending() || this.mExpander.isRunning())) {
			this.mExpander.cancel();
		}
		super.onDestroy();
	}
}
