package net.mivorio.dev594165.app913207;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 *	PlaylistManager Service.
 *
 *	Contains methods for loading/expanding/saving playlists asynchronously.
 *	Use intents to call methods in this Service.
 *
 *	If the caller wants to know when a playlist operation is complete, or
 *	wants to be informed of the status of the operation, the caller should
 *	register a local broadcast receiver.
 */
public class Audio481700_PlaylistManager extends IntentService {
	public Audio481700_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio481700_PlaylistManager");
	}

	// The most recently processed playlist.
	private static volatile Playlist currentPlaylist;

	// Loader object.
	private volatile Playlist.Loader loader;

	// Expander object.
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	private volatile boolean cancelled;

	/**
	 *	Create an intent to queue a playlist load operation.
	 *
	 *<p> The playlist is loaded regardless of its age.
	 *
	 * @param context is the context to use.
	 * @param filename name of the file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.action.LOAD", null,
			context, Audio481700_PlaylistManager.class);

		result.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", filename);
		// Zero means no age limit. Without this extra, onHandleIntent would apply its one-day
		// default.
		result.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return result;
	}

	/**
	 * Get the prefix used for all action and broadcast names.
	 *
	 * @return the action prefix
	 */
	public static String getActionPrefix() {return "net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.";}

	// Load the specified playlist.
	// Do not attempt to load files older than maxAge milliseconds, if maxAge is > 0.
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus errorStatus;
		Playlist result = null;
		
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				long loadStartMillis = System.currentTimeMillis();
				
				loader.load(this, filename);

				// If load was canceled or failed, return null.
				if (loader.isCancelled() || loader.hasError()) {
					// A cancel leaves the status the caller set.
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// If selected file is too old, return now.
				long age = loadStartMillis - loader.lastModified;
				// Age is measured from when the load started. A negative age means the file's
				// lastModified lies in the future, and that is also treated as stale. Example:
				// start 10,000, lastModified 4,000 gives age 6,000, so maxAge 5,000 yields STALE
				// and a null result.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			}
			catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two exception paths reach here; the result is still null.
			setStatus(errorStatus);
		}
		return result;
	}
	
	// Read the STATUS message from our SharedPreferences area, and return it to the caller.
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(
			"net.mivorio.dev594165.app913207.Audio481700.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf needs the stored string to name an existing constant. Values come from
			// setStatus via name(), so renaming a constant breaks status values stored earlier.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// Broadcast an error message indicating that a load/expand/save failed or was canceled.
	private void broadcastError(String filename, String playlistId) {
		Intent i;

		i = new Intent();
		i.setAction("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status field, so callers must call setStatus before
		// broadcastError.
		i.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	// Set the most recently processed playlist.
	static void setCurrentPlaylist(Playlist pl) {
		// The field is static, so the playlist outlives this service instance and is shared with
		// static callers.
		currentPlaylist = pl;
	}
		
	// Save the specified current playlist under the specified name.
	private void savePlaylist(Playlist pl, String filename) {
		Intent i;

		// A null or empty filename is rejected before any file access.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Loader(pl);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		i = new Intent();
		i.setAction("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The status goes both to the field, which broadcasts read, and to shared preferences, which
	 * the static readStatus reads. commit() writes synchronously, so readStatus sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs =
			getSharedPreferences(
				"net.mivorio.dev594165.app913207.Audio481700.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 *	Get the most recently loaded playlist.
	 *
	 * @return Playlist object, or null if no playlist has been loaded.
	 */
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	/**
	 * Indicate whether a playlist is being expanded.
	 *
	 * @param context the context to use.
	 * @return true if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {return (readStatus(context) == PlaylistStatus.EXPANDING);}

	/**
	 * Indicate whether a playlist is being loaded or expanded.
	 *
	 * @param context the context to use.
	 * @return true if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicate whether a playlist is being saved or expanded.
	 *
	 * @param context is the context to use.
	 * @return true if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Called when the Service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService runs onCreate before any onHandleIntent, so the broadcast manager is
		// always set when broadcasts are sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed.
	 *
	 * <p>Cancel any playlist load (unless saving) or expand going on.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running so that the file is written completely.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.Loader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle an incoming intent.
	 *
	 * <p>The user must call Context.startService() with an intent that requests
	 * one of the supported actions as follows.
	 *
	 * <p><b>Load Playlist</b><br>
	 * <ul>
	 * <li>Intent must name the Service class (use setClass()).
	 * <li>Intent action must be as follows:
	 *     <p><i>prefix</i>action.LOAD
	 * <li>Intent must contain these extras:
	 *     <ul>
	 *     <li>FILENAME [String]
	 *         <p>Contains the name of the playlist to be loaded.
	 *     <li>MAX_AGE_MILLISECS [long] (optional)
	 *         <p>Maximum age of the playlist; 0 means no limit.
	 *     </ul>
	 * </ul>
	 *
	 * <p><b>Expand Playlist</b><br>
	 * <ul>
	 * <li>Intent action must be as follows:
	 *     <p><i>prefix</i>action.EXPAND
	 * <li>Intent must contain these extras:
	 *     <ul>
	 *     <li>FILES_RES_ID [int]
	 *         <p>Contains the resource id of the playlist's Files string array.
	 *     <li>TITLES_RES_ID [int]
	 *         <p>Contains the resource id of the playlist's Titles string array.
	 *     <li>DESCRIPTIONS_RES_ID [int]
	 *         <p>Contains the resource id of the playlist's Descriptions string array.
	 *     <li>TRACK_TYPES_RES_ID [int]
	 *         <p>Contains the resource id of the playlist's TrackTypes string array.
	 *     <li>SAVE_AFTER_EXPANDING [boolean]
	 *         <p>If true, the current playlist will be expanded, then saved using the specified
	 *         file name.
	 *     <li>FILENAME [String]
	 *         <p>Contains the file name under which the playlist will be saved.
	 *     </ul>
	 * </ul>
	 *
	 * <p><b>Save Playlist</b><br>
	 * <ul>
	 * <li>Intent action must be as follows:
	 *     <p><i>prefix</i>action.SAVE
	 * <li>Intent must contain this extra:
	 *     <ul>
	 *     <li>FILENAME [String]
	 *         <p>Contains the file name under which the playlist will be saved.
	 *     </ul>
	 * </ul>
	 *
	 * <p>In order to track the status of an operation, the caller should register a
	 * local broadcast receiver.  Whenever the operation has finished, this method
	 * sends one of these local broadcasts:
	 * <ul>
	 * <li><i>prefix</i>broadcast.PLAYLIST_LOADED
	 * <li><i>prefix</i>broadcast.PLAYLIST_NOT_LOADED
	 * <li><i>prefix</i>broadcast.PLAYLIST_EXPANDED
	 * <li><i>prefix</i>broadcast.PLAYLIST_SAVED
	 * <li><i>prefix</i>broadcast.ERROR
	 * </ul>
	 *
	 * @param intent service intent to handle.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename = "";
			Playlist playlist = null;
			
			if ("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME");
				// This default applies only when the extra is absent: 86,400,000 ms is 24 hours.
				// createLoadIntent always sends 0, which disables the age check.
				long maxAge = intent.getLongExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					
					// If load was canceled, return now.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent i;
						// Playlist could not be loaded.
						i = new Intent();
						i.setAction("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					} else {
						Intent i;
						
						i = new Intent();
						i.setAction("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a successful load. Failed or
						// stale loads keep the previous one.
						currentPlaylist = playlist;
						i.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Resources res;
					// The source id is captured before expanding so that cancel and error
					// broadcasts still identify the playlist.
					String sourcePlaylistId = source.id;
					int filesResId = intent.getIntExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameSavedAs = intent.getStringExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME");
					// A missing FILENAME (null) still passes this test. savePlaylist then rejects
					// it with ERROR_SAVING and an ERROR broadcast.
					boolean saveAfterExpanding = !"".equals(filenameSavedAs) &&
						intent.getBooleanExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if ((res = getResources()) != null &&
						(expander = new Playlist.PlaylistExpander(source.id, source.name)) !=
						null) {
						// All four resource ids must be supplied. A missing id arrives as 0, which
						// getStringArray rejects with Resources.NotFoundException.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The volatile field is read once so the whole build uses a single
						// expander even if the field changes.
						Playlist.PlaylistExpander currentExpander = expander;

						currentExpander.path = source.path;
						currentExpander.tracks = source.tracks;
						currentExpander.version = source.version;
						currentExpander.flags = source.flags;
						playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
					}

					// The expander can be cancelled from onStartCommand on the main thread while
					// it builds on this worker thread.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						Intent i;

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						i = new Intent();
						i.setAction("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is updated before the broadcast is sent, so
						// receivers calling getCurrentPlaylist get the expanded one.
						currentPlaylist = playlist;
						i.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
						// The save runs only after PLAYLIST_EXPANDED is sent. Receivers thus see
						// EXPANDED first, then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filenameSavedAs);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if ("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist replaces SAVING with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
					intent.getStringExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME"));
			} else if ("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing for us to do here; Cancelation is handled by onStartCommand().
			}
		}
	}

	/**
	 * Handle service requests, and cancel previous requests.
	 *
	 * <p>This method performs the following operations:
	 *	<ul>
	 *	<li>If the Intent action is CANCEL, cancel any running load or expand and call stopSelf().
	 *	<li>In every case, call IntentService::onStartCommand().
	 *	</ul>
	 * <p>Processing of other intents occurs asynchronously in onHandleIntent().
	 *
	 * @param intent the service request
	 * @param flags additional data about the request
	 * @param startId unique id of this request
	 * @return the result of IntentService::onStartCommand()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("net.mivorio.dev594165.app913207.Audio481700.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this flag
				// and the cancel calls reach an operation already running in onHandleIntent.
				// Nothing shown resets the flag, so later LOAD or EXPAND intents handled by this
				// instance also report cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still queued below; onHandleIntent ignores it.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, must pass through here to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
