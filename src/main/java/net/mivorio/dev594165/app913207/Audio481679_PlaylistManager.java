/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The last playlist loaded or expanded sits in a
 * static field shared across service instances. EXPAND and SAVE take their input from that field,
 * so a LOAD or setCurrentPlaylist must come first. Progress goes into a volatile field and into
 * shared preferences, so other components can poll it through the static status helpers. CANCEL is
 * caught on the main thread in onStartCommand, which sets flags the worker checks after its long
 * steps.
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

public class Audio481679_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME = "net.mivorio.dev594165.app913207";
	public static final String ACTION_PREFIX = "net.mivorio.dev594165.app913207.Audio481679" + ".PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";    
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The broadcast actions are private, so outside receivers can rebuild them from
     * getActionPrefix() plus the suffix, for example prefix + "broadcast.ERROR".
     */
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";    
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";    
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR"; 

    // Parameters for action LOAD and SAVE
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

    // Parameters for action LOAD
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Parameters for action EXPAND
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Parameters for any action broadcast which results from an error loading or expanding or saving
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    
    // Parameters for broadcast intents PLAYLIST_LOADED or PLAYLIST_EXPANDED
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file that holds only the STATUS key, written by setStatus and read by
     * readStatus.
     */
    public static final String	PREFS_NAME = PACKAGE_NAME + ".Audio481679.PlaylistManager";

    // Key of the persisted status in the shared preferences
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Static so the last result outlives each short-lived service instance; it is replaced only by
     * setCurrentPlaylist or by the loaded and expanded broadcasts.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * each new instance starts with false.
     */
    private volatile boolean cancelled;  // used when action CANCEL is received
    /**
     * Mirrors the persisted status and supplies EXTRA_STATUS in the not-loaded and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current loader and expander are kept in fields so onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.Loader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    
	public Audio481679_PlaylistManager() {
		super("Audio481679_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check, because isStale needs maxAgeMillis > 0; an
     * intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio481679_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    

    /**
     * Returns a playlist only if loading ends without error, is not cancelled and is not stale; in
     * every other case it returns null and the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
        	try {
				// The clock is read before the load starts, so the age is measured from when the
				// request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					long ageMillis = now - loader.lastModified; 
					// Example: with maxAgeMillis 3600000 and a file modified 7200000 ms before
					// now, ageMillis exceeds the limit and the result is STALE. A negative age,
					// meaning a modification time later than now, also counts as stale.
					boolean isStale = (maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis);
					if (isStale) {
						setStatus(PlaylistStatus.STALE);                        				    
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);                        				            	
		            	// The audio service gets the playlist before onHandleIntent sends the
		            	// loaded broadcast.
		            	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the
				// not-loaded broadcast passes this on through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);                        			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);                        				
			}
        }
        return playlist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save under way is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
            	loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is caught here because onHandleIntent handles queued intents one by one, so
        // there a CANCEL would be seen only after the running task had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;  // observed during long running tasks in the handler
        	if (loader != null) {
        		loader.state = Playlist.Loader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();      
        }

        // The intent, CANCEL included, still goes on the worker queue; CANCEL does nothing when it
        // reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	Playlist playlist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before any work, so isLoading reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			86400000L);  // default 1 day          
            	// A null or empty filename fails at once; a null name is left out of the error
            	// broadcast.
            	if (filename == null || "".equals(filename)) {
                  	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);	     
            	} else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded during a
                    // cancelled run is reported as CANCELLED_LOADING and not as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	// aborted
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (playlist != null)  {
                    	// loaded and not stale
                		sendPlaylistLoadedNotification(playlist, filename);
                    } else {
                    	// Error
                        sendPlaylistNotLoadedNotification(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	boolean saveAfterExpanding = false;
            	// A local snapshot keeps the same source for the whole run even if
            	// setCurrentPlaylist is called meanwhile.
            	final Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String sourcePlaylistId = sourcePlaylist.id;           	
	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // An empty filename turns off saving whatever the extra says.
	            if (!"".equals(filename)) {
		            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	}
                playlist = null;
            	// A cancel that arrived before expansion starts ends the request before any
            	// resources are read.
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, sourcePlaylist.id);
	                return;
            	} else {
            		final Resources resources = this.getResources();
            		if (resources != null) { 
            			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name); 
            			if (expander != null) {           			
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);  
		            		// Only the id and name go through the constructor, so the other
		            		// metadata is copied across to keep it on the expanded playlist.
		            		expander.author = sourcePlaylist.author;
		            		expander.title = sourcePlaylist.title;
		            		expander.website = sourcePlaylist.website;
		            		expander.description = sourcePlaylist.description;
		            		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            			}
	            	}
            	}
            	// Cancellation wins over a playlist that was built anyway.
            	if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// Order: the audio service is told first, then the broadcast also makes the
                	// playlist current, then the optional save, so EXPANDED is broadcast before
                	// SAVED.
                	AudioService.onPlaylistExpanded(playlist);
                	if (playlist != null) {
                		sendPlaylistExpandedNotification(playlist);
                	}
                	if (saveAfterExpanding) {
                		savePlaylist(playlist, filename);
                	}
                } else {
                  	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, sourcePlaylistId);
                }                	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever playlist is current; if there is none, savePlaylist reports
            	// ERROR_SAVING.
            	final Playlist playlistToSave = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
	}

	/**
	 * These helpers read the persisted status, so any component can call them without the service
	 * running; the stored value stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expansion counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c); 
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c); 
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
  
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * The field is set first so the broadcasts sent next carry this status; commit writes
	 * synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());	        		
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * saved becomes false only on bad input or an IOException; failure sends an ERROR broadcast
	 * with status ERROR_SAVING and success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		boolean saved = true;
		if (p == null || filename == null || "".equals(filename)) {
			saved = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a CANCEL or onDestroy during the save targets
            // this loader.
            loader = new Playlist.Loader(p);
			if (loader != null) {
            	try {
                    loader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedNotification(filename);
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}                    	
            }
		}
		if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);                        				
			broadcastError(filename, null);
		}
    }

    private void sendPlaylistLoadedNotification(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before the broadcast goes out, so receivers calling
        // getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoadedNotification(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS says why the load failed, for example NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedNotification(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistSavedNotification(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when not null; receivers tell which operation
     * failed from EXTRA_STATUS.
     */
    private void broadcastError(final String filename, final String sourcePlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);	
        }
        if (sourcePlaylistId != null) {
        	 intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        } 
        broadcaster.sendBroadcast(intent);
    }
}
