/*
 * Shows one fixed audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download and play status. The
 * playlist is either built straight from resource arrays or, when it is expandable, requested from
 * Audio481668_PlaylistManager. The manager hands the playlist back through its static
 * loaded-playlist slot and announces it with local broadcasts, which PlaylistManagerReceiver turns
 * into adapter and service updates. onStart binds both services and registers the three local
 * receivers, and onStop saves, cancels the cache sync, unbinds and unregisters, so the two must
 * stay paired. Player broadcasts change the seek bar, title and buttons only while the service is
 * playing this activity's playlist, and the shuffle and repeat modes are read from and written to
 * a shared preferences file.
 */
package net.mivorio.dev594165.app913207;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-button click listener and both adapter callbacks itself. A row tap plays
 * that row, and a long press builds the row's context menu, whose selections come back to
 * onContextItemSelected with the row position as the item id.
 */
public class Audio481668 extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
	// Saved Instance State Constants
	private static final String SAVED_PLAYLIST_LIST_INDEX = "listIndex";

	private static boolean initialized = true;
	/**
	 * Static, so one reachability helper is shared by every instance; isParentReachable asks it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /**
     * Dialog ids for the managed showDialog and removeDialog calls. DIALOG_PROGRESS is shown first
     * and its onPrepareDialog starts the info loader; the loader result leads to showTrackInfo,
     * which opens DIALOG_TRACK_NOTES.
     */
    private static final int DIALOG_TRACK_NOTES = 2;
    private static final int DIALOG_PROGRESS = 3;

	/**
	 * Keys written by savePlaylistState next to the list index; they hold the playlist's player
	 * state name and its current track index.
	 */
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_CURRENT_TRACK = "currentTrack";
	/**
	 * The file the playlist manager loads from, saves to and saves into after expanding.
	 * createLoadIntent gets the same name, so every path uses one file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio481668_playlist.json";

    /**
     * Bundle key for the track whose info was being fetched. Finding it on restore makes onCreate
     * treat the info dialog as showing.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Only used as MILLISECS_PER_MINUTE * 24 * 60, which is 86,400,000 ms: the one-day maximum age
	 * passed to loadPlaylist.
	 */
	private static final long MILLISECS_PER_MINUTE = 60 * 1000;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Context menu group ids. Each entry's group says which action it is, and its item id is the
	 * row position. Groups 1 to 3 also serve as the pending ringtone type and as the runtime
	 * permission request code, so onRequestPermissionsResult can tell which sound was asked for.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_DOWNLOADING = 11;
	private static final int MENU_GROUP_SAVE_FOR_OFFLINE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_DELETE_PART_DOWNLOAD = 18;
	private static final int MENU_GROUP_REMOVE_FROM_OFFLINE = 19;

    /**
     * Set by onToolbarSwatchReady only when it receives a colour other than -1; it is then used as
     * the background of the music controls.
     */
    private int toolbarColor; // Color for toolbar/status bar
    /**
     * -1 means no colour has been chosen yet. onCreate then substitutes AppInfo.getDefaultColor,
     * and the share fallbacks pass this value when asking for the app name.
     */
    int themeColor = -1;

	/**
	 * Action of the intent used to bind AudioService in onStart.
	 */
	private static final String ACTION_START_SERVER = "net.mivorio.dev594165.app913207.audio.action.START";
	/**
	 * Action of the play intent used for play-when-downloaded. The intent is wrapped in a
	 * PendingIntent and given to the cache service with the download request.
	 */
	private static final String ACTION_PLAY = "net.mivorio.dev594165.app913207.audio.action.PLAY";

	/**
	 * Null until playerConnection reports the service, and set back to null in onDestroy. Nearly
	 * every player action checks it, and isPlayingCurrentPlaylist is false while it is null.
	 */
	private AudioService audioService;

	/**
	 * The sound request that waits on a permission: the menu code (1 to 3) and the row index, with
	 * -1 meaning none. Both are set before any dialog or permission request so the results can
	 * resume the request, and they are cleared on decline, cancel or completion.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Kept so that showToast reuses one Toast object and replaces its text when the shuffle or
     * repeat buttons are pressed repeatedly.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons and text. applyToolbarTheme replaces both. The indicators use
     * primaryTint when their mode is active and secondaryTint when it is not.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

	/**
	 * serviceBound is set by the connection callback, and serviceBinding is set as soon as a bind
	 * is requested. This stops onStart from binding a second time while the first bind is still
	 * pending. onStop clears both flags, but only when the service was bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Mirrors whether cacheConnection is connected; the rest of the code checks cacheService
	 * itself.
	 */
	private boolean cacheBound;
    /**
     * All five flags start true. The first four decide which context menu entries appear and
     * whether their handlers act. shareButtonEnabled decides whether the share action is pinned in
     * the options menu or removed from it.
     */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Flipped by the blinker runnable on each run, so the current time alternates between shown
	 * and hidden while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Runnables posted to it from loader callbacks
	 * therefore run on the UI thread, where dialogs can be removed and shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row to start once both the playlist and the service exist, taken from the launching intent's
	 * AutoPlayTrack extra; -1 means none. It is consumed once, by whichever of onServiceConnected
	 * and refreshPlaylistAdapter sees both first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to start from row 0 when no specific row was given. onCreate resets it to false, and
	 * both consumers clear it after use.
	 */
	private boolean autoStartPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the track arrays call for the playlist manager. It chooses between loading and
	 * building in onCreate, gates saving in onStop and reloading in onRestart, and survives
	 * recreation in the bundle.
	 */
	private boolean playlistExpandable;

	// The layout manager is responsible for measuring and positioning item views within a RecyclerView
	// as well as determining the policy for when to recycle item views that are no longer visible to the user.
	protected LinearLayoutManager layoutManager;
	// The RecyclerView is a flexible view for providing a limited window into a large data set.
	protected RecyclerView recyclerView;
	/**
	 * The activity's playlist. It can become the very object the service holds, when
	 * onServiceConnected adopts an equal service playlist, and changes to its current index or
	 * modes then affect the service too.
	 */
	private Playlist playlist;
	/**
	 * Each receiver is non-null exactly while it is registered with localBroadcastManager. onStart
	 * registers every one that is null, and onStop unregisters and nulls it.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The refresh action item. It is set only in onCreateOptionsMenu and is null when the menu has
	 * not been created or the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh spinner requested before refreshItem existed, so that
	 * onCreateOptionsMenu can start it; it is saved in the bundle.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; it is true for an expandable playlist.
	 */
	private boolean needRefreshAction;

    /**
     * Texts that the track info dialog shows. showTrackInfo fills them and the bundle restores
     * them; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, from choosing Track info until showTrackInfo runs;
     * DIALOG_PROGRESS reads it in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * True while the track notes dialog is meant to be visible; its OK button and cancelling it
     * both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it, and onPrepareDialog
     * applies it again after the description is set.
     */
    int trackInfoScrollY;
    /**
     * A stream URI equal to this value makes isNewHtml false, and the dialog then shows the item
     * without fetching stream metadata.
     */
    volatile String lastBadHtml;
    /**
     * Root view of the track notes dialog. onCreateDialog inflates it once, and onPrepareDialog
     * and onSaveInstanceState read it.
     */
    private View trackInfoView;

	// The ServiceConnection is an interface for monitoring the providing service's state.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
        // Runs when the bind from onStart or playTrack completes. The binder is cast to
        // LocalBinder, so the service must return one, and the service object comes from its
        // serviceReference.
        @Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
            final LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Redraws the controls from the service's current state before the playlist hand-over
            // below.
            refreshPlayerUi();

			// A service that is paused on this playlist makes the current time blink, as the
			// Paused broadcast would have done had it arrived while unbound.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

            // Playlist hand-over. An empty service gets this playlist without auto play. A service
            // holding an equal playlist is kept, and its object is adopted here and in the adapter
            // so both sides share one current index. A service holding another playlist is left
            // alone.
            if (playlist != null && audioService != null)
            {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // retryCount is reset to 0 every time this activity gives the service a
                    // playlist.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // A pending start is consumed here only when both the playlist and the service
                // exist. Otherwise refreshPlaylistAdapter consumes it once the playlist arrives. A
                // specific track wins over the generic start at index 0. As there, it never
                // interrupts playback of this playlist.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
			// The indicators come from the stored modes, not from either playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// The cache sync needs both services. It is started from both connection callbacks, so
			// it runs once the second service arrives.
			startCacheSync();
		} // onServiceConnected

        @Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * True only when both the service and the playlist exist and Playlist.isSameAs counts the
	 * service's playlist as the same as this one.
	 */
	private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	} // isPlayingCurrentPlaylist

	/**
	 * Before Android 6.0 (API 23) the WRITE_SETTINGS permission is granted at install time, so
	 * there is nothing to ask for.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		return Settings.System.canWrite(this);
	} // canWriteSettings

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE makes this false,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // hasTelephony

    /**
     * Asks the user to allow system-settings writes before a sound is set. The pending type and
     * row are stored first. OK opens the system write-settings screen for this package, and its
     * return reaches onActivityResult with request code 50. Cancel, or dismissing the dialog,
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI to open the screen for
                        // a single app.
                        intent.setData(Uri.parse("package:net.mivorio.dev594165.app913207"));
                        // onActivityResult matches request code 50 to resume the sound request.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showRationaleDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	} // requestWriteSettingsPermission

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays. A bare playlist
	 * with this activity's fixed id, modes and owner class goes into the manager's static slot,
	 * and the EXPAND intent names the arrays. The manager answers with PLAYLIST_EXPANDED or ERROR,
	 * and both of those stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio481668_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.id = "Audio481668/playlist_913207_594165_481668";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();

		// Must come before startService, because the manager expands the playlist it finds in this
		// slot.
		Audio481668_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481668_track_files);
		intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481668_track_titles);
		intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481668_track_descriptions);
		intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481668_track_types);
		intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the expanded playlist itself, which is why the EXPANDED handler does
		// not call savePlaylist.
		intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

		startRefreshing();
	} // expandPlaylist

	/**
	 * Saves the current playlist by putting it in the manager's static slot and sending SAVE. The
	 * slot holds one playlist at a time, so the save uses whatever the slot holds when the manager
	 * reads it.
	 */
	private void savePlaylist()
    {
        final Intent intent = new Intent("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.action.SAVE", null, this, Audio481668_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio481668_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    } // savePlaylist

	/**
	 * Asks the manager for a saved playlist no older than maxAgeMillisecs. The answer is either
	 * PLAYLIST_LOADED, handled by adopting the loaded list, or PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist. onCreate passes 0 here while track info was showing.
	 */
	private void loadPlaylist(final long maxAgeMillisecs)
	{
		// Ask the playlist manager to load the saved playlist
		final Intent loadIntent = new Intent("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.action.LOAD", null, this, Audio481668_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
	}

	/**
	 * Both buttons share one listener and are told apart by the which argument; back, or touching
	 * outside, triggers the cancel listener instead.
	 */
	private void showRationaleDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
	}

	/**
	 * Shows the refresh progress layout in place of the refresh action. Before the options menu
	 * exists there is no item, so the request is kept in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshing()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			// Start once the refresh action is available
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any pending start, so a spinner requested earlier is not
	 * started later.
	 */
	private void stopRefreshing()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Puts the playlist into the list and handles a pending auto start. The adapter is created
	 * once and afterwards only given the new playlist. The list then scrolls to the index that
	 * savePlaylistState stored. Finally, a pending track, or a start from row 0, is played only if
	 * the service is stopped or is paused on another playlist.
	 */
	private void refreshPlaylistAdapter()
	{
		// Until onCreate has found the recycler view there is nothing to show the playlist in.
		if (recyclerView == null)
			return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio481668));
        }
		else
		{
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Read the list index data from the shared preferences
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // With no stored index the value is 0, the top of the list.
            final int index = prefs.getInt(SAVED_PLAYLIST_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto play if requested.
        if (playlist != null && audioService != null)
        {
            // A specific track wins over the start from row 0. Example: AutoPlayTrack 4 with the
            // service stopped plays row 4. With the service playing any playlist, nothing is
            // played, but the request is still consumed.
            if (autoPlayTrack >= 0)
            {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
			    {
				    playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
            }
            else if (autoStartPending)
            {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
			    {
				    playTrack(0);
				}
            }
            else
            {
                // Nothing is pending, so autoStartPending is left as it is.
                return;
            }
            // Reached after either pending branch, so a request is used once whether or not it
            // played.
            autoStartPending = false;
        }
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
	 * looked up again each time because onStop drops it. With the service on this playlist the bar
	 * is enabled and filled from the duration and position; otherwise every control returns to
	 * 0:00 and the no-track title.
	 */
	private void refreshPlayerUi()
    {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				// Without a loaded track the bar stays enabled at 0, and the time labels are not
				// touched.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is only replaced when nothing or the no-track text is shown, so an
					// error message or a newer status text stays in place.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

                    final int currentPos = audioService.getCurrentPosition();
					String posText;
				    // The service reports -1 when the position is unknown; the bar then sits at 0
				    // and the label reads 0:00.
				    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        posText = TimeFormatter.format(currentPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }

					setCurrentTimeText(posText);

					final int totalTime = audioService.getDuration();
				    // A duration of -1 shows 0:00, the same as an unknown position.
				    if (totalTime != -1)
                    {
                        posText = TimeFormatter.format(totalTime);
                    }
					else
                    {
                        posText = "0:00";
                    }

					setTotalTimeText(posText);

					// Starts the once-a-second progressUpdater chain, which re-posts itself only
					// while the service plays.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
                    @Override
					public final void onStopTrackingTouch(final SeekBar seekBar)
					{
					}

                    @Override
					public final void onStartTrackingTouch(final SeekBar seekBar)
					{
					} // onStartTrackingTouch

                    @Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
					{
						// setProgress calls made by the code also reach onProgressChanged;
						// fromUser keeps those calls from being sent back to the service as seeks.
						if (fromUser && audioService != null)
						{
						    // Dragging while another playlist plays only moves the label and never
						    // seeks that playlist's playback.
						    if (isPlayingCurrentPlaylist())
							    audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// There is no service, or the service is on another playlist: the controls show
				// the idle state and the blinking stops.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
                // The rows are redrawn so they reflect the idle player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	} // refreshPlayerUi

	/**
	 * Zeroes the bar and the label, looking the bar up first if onStop dropped it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Receives the player broadcasts registered in onStart. Every broadcast is ignored while the
	 * service is on another playlist, so playback of another playlist never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("net.mivorio.dev594165.app913207.broadcast.STATE_CHANGED".equals(action))
			{
                final String playerStateString = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.STATE");
				// The STATE extra must be the exact name of a PlayState constant, because valueOf
				// accepts nothing else.
				final AudioService.PlayState nextState = AudioService.PlayState.valueOf(playerStateString);

				switch (nextState)
				{
					// Preparing already shows the pause button and the new track's text, and it
					// restarts the position at zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped blanks the title, except that the no-track text is kept.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playing redraws everything from the service, which also restarts the
					// progress updater.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused keeps the position on screen and lets the blinker flash it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}

                // Every state change redraws the rows, so the per-track state follows the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev594165.app913207.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio481668.this.seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int position = intent.getIntExtra("net.mivorio.dev594165.app913207.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev594165.app913207.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track text. A non-empty text that arrives while the
                // player is stopped is blanked when a title is already shown, as in the Stopped
                // case above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlayState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("net.mivorio.dev594165.app913207.broadcast.TRACK_CHANGED".equals(action))
            {
                // Can safely ignore this action.
            }
            else if ("net.mivorio.dev594165.app913207.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                final String errorMessage = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED take the playlist from the
	 * manager's static slot, apply the stored modes, merge it with the service and show it.
	 * NOT_LOADED starts an expansion, and ERROR stops the spinner after a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced. It is true when the service
				// has no playlist or holds one that counts as the same as the old one, and in that
				// case the service is given the new object below.
				final boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes win over whatever the loaded file contained.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio481668_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and play state into the loaded list
					// before the adapter sees it.
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list back, with the modes and merged state just applied.
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlayerUi();

					// As in onServiceConnected, a service paused on this playlist resumes the
					// blinking.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
            }
			else if ("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist if it was not loaded.
				expandPlaylist();
            }
			else if ("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same steps as PLAYLIST_LOADED, with two differences. Nothing is saved,
				// because the expand intent asked the manager to save, and the spinner stops even
				// when the slot is empty.
				final boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio481668_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
            	}

				stopRefreshing();
            }
			else if ("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
            }
			else if ("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.ERROR".equals(action))
			{
                // Only ERROR_EXPANDING has an effect, which is to stop the spinner. Load and save
                // errors leave the screen unchanged, and a broadcast without a status does
                // nothing.
                final String statusString = intent.getStringExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
                    // The STATUS extra must name a PlaylistStatus constant exactly.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							return;
					}
				}
            }
		} // onReceive
	}

	/**
	 * Receives SetRingtoneService's result broadcasts. Both actions are accepted and leave the
	 * screen as it is.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev594165.app913207.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev594165.app913207.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Each run copies the service position into the bar and the label. It posts itself again
		// after 1000 ms only while the service plays, so the chain ends by itself on pause or
		// stop, and also once onStop has dropped the seek bar.
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
                final int playPos = audioService.getCurrentPosition();
				String text;

				if (playPos != -1)
				{
					seekBar.setProgress(playPos);
					text = TimeFormatter.format(playPos);
				}
				else
				{
					// ProgressBar keeps progress within its range, so -1 shows as 0.
					seekBar.setProgress(playPos);
					text = "0:00";
				}
				setCurrentTimeText(text);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Turns a menu code (1 ringtone, 2 notification, 3 alarm) into a sound request. Without the
	 * storage permission it asks for it, first showing a rationale when Android says one is due,
	 * and passes the menu code as the request code so that onRequestPermissionsResult can finish
	 * the job. With the permission already granted it calls setAsRingtone at once and clears the
	 * pending request.
	 */
	private void setItemAsSound(final int ringtoneType, final int itemIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK requests the permission with the pending code; any other answer drops the
                // request.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds ringtoneType here, and it is the
                                // code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio481668.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showRationaleDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Permission has already been granted
			// ringtoneType here is this class's menu code (1, 2 or 3), not a RingtoneManager
			// constant. Codes 1 and 2 equal TYPE_RINGTONE and TYPE_NOTIFICATION, but code 3 must
			// become TYPE_ALARM (4), so the mapping cannot be skipped.
			switch (ringtoneType)
            {
				case MENU_GROUP_RINGTONE:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_GROUP_ALARM_SOUND:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

				default:
					break;
            }

            // Cleared after the direct path. On the permission paths the request is cleared in
            // onRequestPermissionsResult, or when the dialog is declined.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    } // setItemAsSound

	/**
	 * Takes a RingtoneManager type, not a menu code. It refuses with a toast when external storage
	 * is not mounted, when the row has no item, when the item is a live stream, or when a ringtone
	 * is asked for on a device without telephony. Otherwise it hands the item, the playlist's
	 * asset folder and the type to SetRingtoneService.
	 */
	private void setAsRingtone(final int itemIndex, final int ringtoneType)
	{
		// Checked before the playlist, so without mounted storage even a missing playlist produces
		// the storage message.
		final boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!storageReady)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		    return;
        }

		AudioItem audioItem = null;

		if (playlist != null)
		{
			// An out-of-range index leaves audioItem null and ends in the could-not-get-item
			// toast.
			if (playlist.isValidIndex(itemIndex))
			{
				audioItem = playlist.getItem(itemIndex);
			}

			if (audioItem != null)
			{
				if (audioItem.source.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev594165.app913207.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("net.mivorio.dev594165.app913207.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                intent.putExtra("net.mivorio.dev594165.app913207.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            }
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Names a RingtoneManager type for the toasts. It accepts only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM and throws for any other value, so a menu code must be
	 * mapped before it gets here.
	 */
	private String getSoundTypeName(final int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Request code 50 comes back from the write-settings screen. Its result code is not consulted;
	 * canWriteSettings is read again instead. If writes are now allowed, the pending request
	 * restarts through setItemAsSound, which may still ask for the storage permission.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both parts must be set; a request that was cleared in the meantime is not
                // resumed.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                    setItemAsSound(pendingRingtoneType, pendingItemIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The request code is the menu code passed by setItemAsSound, and each case maps it to its
	 * RingtoneManager type. An empty grantResults, as when the request is interrupted, counts as a
	 * refusal. The pending request is cleared afterwards in every case, including codes handed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Shows exactly one of play and pause. A playing flag only counts while the service is on this
	 * playlist, so playback of another playlist shows play here. The buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Stops the blinker and leaves the time visible, so a pause that ended mid-blink does not
	 * leave the time hidden. Nothing happens until the time view has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run flips the current time view between visible and invisible; blinker.start and
	 * stopBlinking decide when runs happen.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Colours the controls. With -1 the primary tint comes from the toolbar theme's primary text
	 * colour, and stays as it was if no toolbar theme is set; any other value is used directly.
	 * The secondary tint is derived from the theme with the primary as its base, or equals the
	 * primary when there is no theme. Primary goes to the buttons, title and times, secondary to
	 * the shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(final int color)
	{
		if (color == -1)
        {
            final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else
        {
            primaryTint = color;
        }

        // Without a toolbar theme both tints end up equal, so active and inactive indicators look
        // alike.
        secondaryTint = primaryTint;

        final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryTint);
        }

		ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
		{
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
		{
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
		{
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
		{
			textView.setTextColor(primaryTint);
		}
	} // applyToolbarTheme

    /**
     * Found lazily and kept; unlike the title view, onStop does not drop it.
     */
    private TextView currentTimeView;
	private void setCurrentTimeText(final String text)
	{
        if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

        if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

    private TextView totalTimeView;
	private void setTotalTimeText(final String text)
	{
        if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

        if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view is missing, because other code compares it with the
	 * no-track text and it is saved in the bundle.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * An active SHUFFLE keeps the current icon and takes the primary tint. SEQUENTIAL, and any
	 * other value, sets the plain shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
		{
		    switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * OFF shows the repeat icon in the secondary tint, ONE_TRACK shows the repeat-one icon in the
	 * primary tint, and ALL_TRACKS shows the repeat icon in the primary tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
		{
		    switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set here is replaced by the next call, so the icon ends up tinted
                    // with primaryTint.
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Applies a shuffle mode to both playlists, redraws the indicator, stores the mode and shows
	 * any non-empty message. The activity's list is reshuffled on SHUFFLE. The service's list is
	 * reshuffled only when the activity has no playlist, or when hasSameOrder says the two orders
	 * differ.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

        final SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                // commit writes synchronously, so a getShuffleMode call right afterwards reads the
                // new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The same pattern for repeat: the service first, then the activity's playlist, the indicator,
     * the stored value and the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

        final SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode. getString falls back to SEQUENTIAL's name, so mode is never null
     * after it, and the playlist and service fallbacks below only run if getPrefs returns null. A
     * stored string that is not a constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            final String s = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

		return mode;
	}

	/**
	 * The same rules as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
        Playlist.RepeatMode mode = null;
        final SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            final String s = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

		return mode;
	}

	/**
	 * A named file for the modes. It is separate from getPreferences, which is private to this
	 * activity class and holds the list index.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev594165.app913207.AudioActivity", Context.MODE_PRIVATE);
	}

	// The serviceConnection is an interface for monitoring the providing service's state.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
        // Keeps the cache service reference and calls mergeCache with the shared audio_cache.dat
        // before switching to this activity's own cache file. It then starts the sync, which runs
        // only if the player is already connected.
        @Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
            final LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.mergeCache("audio_cache.dat");
			cacheService.switchCache("Audio481668_cache.dat");
			startCacheSync();
		} // onServiceConnected

        @Override
		public final void onServiceDisconnected(final ComponentName arg0)
		{
			// cacheService is left as it is here; onStop is where it is nulled.
			cacheBound = false;
			cacheRecord = null;
		}
	};

	/**
	 * Once both services are bound, the cache records of this playlist's tracks are brought up to
	 * date.
	 */
	private void startCacheSync()
	{
		// Each call starts a new task and keeps it in cacheTask, which onStop cancels.
		if (audioService != null && cacheService != null)
		{
			cacheTask = new CacheSyncTask();
			// doInBackground reads everything through owner, so owner must be set before execute.
			cacheTask.owner = this;
			cacheTask.execute();
		}
	}

	private AudioCacheService cacheService;
	private ServiceCallbacks cacheRecord;
	private CacheSyncTask cacheTask;

	private ImageButton pauseButton;
	private ImageButton playButton;

	private SeekBar seekBar;
	private TextView trackTitleView;

	private String statusText;

	/**
	 * Builds the screen and gets the playlist under way. It finds the controls, restores the track
	 * info and refresh state, and reads AutoPlayTrack. Then, unless the manager is already busy,
	 * it either asks the manager to load the playlist or builds the playlist straight from the
	 * resource arrays.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched here because onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the name of the activity
        setToolbarTitle(R.string.Audio481668_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout instead of taking
			// one from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			// The inflated controls replace the stub in the layout, which lets the buttons below
			// be found.
			View musicControlsView = musicControlsStub.inflate();
			if (null == musicControlsView)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Setup buttons
		if (playButton == null)
        {
			playButton = (ImageButton) findViewById(R.id.play);
        }
		// Every control is routed to onClick, which tells them apart by view id.
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// get a reference to the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// the layout content changes do not change the size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// layout manager is responsible for measuring and positioning item views
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Falls back to the app's default colour when none was set.
		if (themeColor == -1)
		{
		    themeColor = AppInfo.getDefaultColor(this);
		}

		boolean wasShowingTrackInfo = false;
		// Restores the info dialog state. A pending info item counts as showing, so the load below
		// asks for a fresh playlist with a maximum age of 0.
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
            {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Shows the saved title at once, before the service reports.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

		final Intent intent = getIntent();
        if (intent != null)
		{
			// A missing extra gives -1, which means no auto play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoStartPending = false;
		// When the manager is already loading or expanding, no new request is started, and the
		// broadcast of the running request is awaited instead.
		if (!Audio481668_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio481668_track_types, R.array.Audio481668_track_files);

            if (playlistExpandable)
            {
	            needRefreshAction = true;
	            // The maximum age is 0 while track info was shown, and one day (86,400,000 ms)
	            // otherwise.
	            loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : MILLISECS_PER_MINUTE * 24 * 60);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, without the manager.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.id = "Audio481668/playlist_913207_594165_481668";
				final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio481668_track_files, R.array.Audio481668_track_titles,
						R.array.Audio481668_track_descriptions, R.array.Audio481668_track_types);
				resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
            }
        }
		else
		{
			// On a fresh start during a running request the flags are worked out again; on
			// recreation they came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio481668_track_types, R.array.Audio481668_track_files);
				needRefreshAction = playlistExpandable;
            }

			// Shows the spinner while an expansion that started earlier is still running.
			if (Audio481668_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
        }
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

		// -1 lets applyToolbarTheme take the tint from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio481668_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the static helper that is shared by all instances.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
        // Sets the audio_main layout, which holds the views that onCreate looks up.
        setContentView(R.layout.audio_main);
	}

	/**
	 * Binds the player service, starts and binds the cache service, registers the three local
	 * receivers and redraws the controls. The controls show the idle state until the player
	 * connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// A bind that is still in progress is not repeated.
		if (!serviceBound && !serviceBinding)
		{
            serviceBinding = true;
            Intent serviceIntent = new Intent(ACTION_START_SERVER, null, this, AudioService.class);
            // Player type 0 is sent with the bind request.
            serviceIntent.putExtra("net.mivorio.dev594165.app913207.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

		// The cache service is started, so that downloads outlive this screen, and bound.
		if (cacheService == null)
		{
			startService(new Intent("net.mivorio.dev594165.app913207.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The filters list the action strings that each receiver's onReceive compares against; an
		// action left out of a filter never reaches its branch.
		if (audioServiceReceiver == null)
		{
			// Specify the intentFilter that the receiver service filters for
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app913207.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev594165.app913207.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev594165.app913207.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev594165.app913207.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev594165.app913207.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
        }

        if (setRingtoneReceiver == null)
		{
			// Specify the intentFilter that the receiver service filters for
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app913207.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev594165.app913207.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
        }

        if (playlistManagerReceiver == null)
		{
			// Specify the intentFilter that the receiver service filters for
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service connects, so the controls show the idle state first.
		refreshPlayerUi();
	}

	@Override
	protected void onResume()
	{
		// The activity has become visible (it is now "resumed").
		super.onResume();
	}

	@Override
    protected void onRestoreInstanceState(final Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

    /**
     * Saves the info dialog's state and the refresh flags. While the dialog is showing, its scroll
     * offset is read live from its scroll view.
     */
    @Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Without a visible dialog the scroll offset is not written, and it restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Saves the list position and player state each time the screen is left.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

        savePlaylistState();
        retainingInstance = false;
	} // onPause

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
	 * the view references and stops the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio481668_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
        }

		if (cacheTask != null)
		{
			// true interrupts the background thread, and doInBackground also checks isCancelled
			// between items.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheService != null)
		{
			unbindService(cacheConnection);
			cacheService = null;
			cacheBound = false;
		}

		if (serviceBound)
		{
            unbindService(playerConnection);
            serviceBound = false;
			// Both flags are reset so the next onStart binds again.
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so that a stopped activity holds no views; both are looked up again on their
		// next use.
		trackTitleView = null; // don't hold on to it.
		seekBar = null;

		stopRefreshing();
	}

	/**
	 * Cancels a running info loader and drops the service reference before destruction.
	 */
	@Override
	protected void onDestroy()
	{
		// The activity is about to be destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the control buttons. Play hands this playlist to the service and plays its current
	 * index, or row 0 when there is no playlist. Previous and next go to the service while it
	 * plays this playlist. Otherwise they only move this playlist's current index and redraw the
	 * rows, without starting playback.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}

		final int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always claims the service for this playlist, even when another playlist was
				// playing.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int trackIndex;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                else
                {
                    trackIndex = 0;
                }
                intent.putExtra("net.mivorio.dev594165.app913207.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev594165.app913207.extra.PLAYER_TYPE", 0);
                startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
                final Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
                final Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
			else if (playlist != null)
			{
				playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
                final Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceType.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles the mode: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL,
			// each with a toast.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            //noinspection EnumSwitchStatementWhichMissesCases
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
	} // onClick

	/**
	 * Stores the first fully visible row, together with the playlist's player state and current
	 * index, in the activity's own preferences; refreshPlaylistAdapter scrolls back to that row.
	 */
	private void savePlaylistState()
	{
		// Write the current list index to the shared preferences only if there is a layout manager
		if (layoutManager == null)
			return;

		// The result is -1 when no row is fully visible, for example with an empty list, so 0 is
		// stored instead.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
            index = 0;

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
                editor.putInt(SAVED_PLAYLIST_LIST_INDEX, index);

				if (playlist != null)
				{
					editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance()
	{
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /*
	 * Interaction between cache service and activity
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist and services the task reads; it is set before execute.
		 */
		Audio481668 owner;

        /**
         * Runs off the UI thread and brings each tracked item's cache record in line with the
         * files and the player. A cached item whose file check fails is unpinned. A DOWNLOADED
         * item is pinned when its file is there and reset to NONE otherwise. With downloads
         * allowed, QUEUED items resume. PLAYING or STREAMING on any item other than the current
         * one becomes STOPPED. The current item of this playlist gets STREAMING, PLAYING or PAUSED
         * from the service. The result says whether anything changed.
         */
        @Override
		protected final Boolean doInBackground(final Void... params)
		{
            final Playlist ownerPlaylist = owner.playlist;
            boolean refresh = false;

            if (ownerPlaylist != null && owner.cacheService != null)
            {
                boolean connected = ConnectivityUtil.isConnected();
                boolean fetchNew = ConnectivityUtil.isDownloadAllowed();
                // Without the player only the file checks run, in the else branch.
                if (owner.audioService != null) {
                    boolean playingThisList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // isCurrent below only matters when playingThisList is true.
                    AudioItem current = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    // isCancelled is checked before each item, so the cancel from onStop ends the
                    // loop between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromURI = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        if (owner.cacheService.isTracked(fromURI)) {
                            CacheItem cacheItem = owner.cacheService.getItem(fromURI);
                            if (cacheItem.cached) {
                                // The file counts as present only with a connection, a non-empty
                                // file name, and a file at the cache path.
                                boolean exists = connected && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    owner.cacheService.setPinned(fromURI, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                boolean exists = connected && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    owner.cacheService.setPinned(fromURI, true);
                                } else {
                                    owner.cacheService.setStatus(fromURI, CacheItem.ItemStatus.NONE);
                                }
                                refresh = true;
                            }

                            CacheItem.ItemStatus status = cacheItem.status;

                            // Live streams are never downloaded here, even when they are queued.
                            if (fetchNew && status == CacheItem.ItemStatus.QUEUED) {
                                // Continue any pending downloads
                                boolean downloadable = item.isDownloadable();
                                if (downloadable) {
                                    if (!item.source.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                            } else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                // Example: row 2 was left PLAYING while the service now plays row
                                // 5, so row 2 becomes STOPPED.
                                if (!playingThisList || !isCurrent) {
                                    owner.cacheService.setStatus(fromURI, CacheItem.ItemStatus.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // The current item's status is set from the service last, after the checks
                        // above.
                        if (playingThisList) {
                            if (isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(fromURI, CacheItem.ItemStatus.STREAMING);
                                        refresh = true;
                                    } else {
                                        owner.cacheService.setStatus(fromURI, CacheItem.ItemStatus.PLAYING);
                                        refresh = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(fromURI, CacheItem.ItemStatus.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // The same file checks as above, without the statuses that come from the
                    // player.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromURI = item.uri;
                        if (owner.cacheService.isTracked(fromURI)) {
                            CacheItem cacheItem = owner.cacheService.getItem(fromURI);
                            if (cacheItem.cached) {
                                boolean exists = connected && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    owner.cacheService.setPinned(fromURI, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                boolean exists = connected && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    owner.cacheService.setPinned(fromURI, true);
                                } else {
                                    owner.cacheService.setStatus(fromURI, CacheItem.ItemStatus.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }

            return refresh;
        }

        @Override
		protected final void onCancelled()
        {
		}

		@Override
        protected final void onPostExecute(final Boolean changed)
		{
			// A cancelled task, or one with no changes, leaves the list alone; otherwise the rows
			// are redrawn with the updated records.
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void showToast(final String message)
	{
        // Null or empty messages are ignored, and one Toast is reused for every message.
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
	}

    /**
     * Builds the share text. For example, title "T", artist "A" and album "B" give "T (A, B)", and
     * title "T" with album "B" gives "T (B)". A web URI is appended after a space. With no title
     * the URI alone is used. A result is wrapped in the listening_to string, and with neither it
     * is empty, so the callers fall back to the app name.
     */
    private String formatNowPlaying(final AudioItem audioItem)
    {
        // Starts empty, so an item with neither a title nor a URI gives an empty result.
        String nowPlaying = "";

        if (audioItem != null)
        {
            final String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                final String itemArtist = audioItem.artist;
                final String itemAlbum = audioItem.album;
                final String itemYear = audioItem.year;

                final boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                final boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                final boolean haveYear = itemYear != null && itemYear.length() > 0;

                nowPlaying = itemTitle;

                // Further examples before wrapping: title T with artist A and year Y gives T (A,
                // Y); title T with only year Y gives T (Y); title T alone stays T.
                if (haveArtist || haveAlbum || haveYear)
                {
                    nowPlaying += " (";
                    if (haveArtist)
                    {
                        nowPlaying += itemArtist;
                        if (haveAlbum)
                        {
                            nowPlaying += ", ";
                            nowPlaying += itemAlbum;
                        }
                        if (haveYear)
                        {
                            nowPlaying += ", " + itemYear;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            nowPlaying += itemAlbum;
                            if (haveYear)
                            {
                                nowPlaying += ", " + itemYear;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                nowPlaying += itemYear;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                // URL
                if (audioItem.hasWebUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    // The web URI is only added here, when a title is present.
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                // No title, use URL as title
                final String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // An empty result stays empty, so the callers can fall back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    } // formatNowPlaying

	/**
	 * Hands an incoming playlist to the service without losing what the service plays. With no
	 * service playlist, the incoming one is simply installed. If the service list matches the
	 * activity's playlist, only the play state is copied. If it does not match but is the same
	 * playlist as the incoming one, the playing track is also located in the incoming list. If it
	 * is neither, the method returns and the service keeps its own list.
	 */
	private void mergePlaylist(final Playlist incomingPlaylist)
	{
		if (audioService == null || incomingPlaylist == null)
			return;

		final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
		{
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(incomingPlaylist))
				{
					return;
				}

				// Keeps the service's index when the item there is still the one playing.
				// Otherwise the playing item is looked up in the incoming list, first as an item
				// and then by URI. Example: the service is at index 3 but plays the item now found
				// at index 5, so the incoming list's current index becomes 5.
				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					// The current service track is not at the same position; look it up in the incoming playlist
					final AudioItem serviceItem = audioService.getCurrentItem();
	                if (serviceItem != null)
					{
						trackIndex = incomingPlaylist.indexOf(serviceItem);
	                    if (trackIndex == -1)
							trackIndex = incomingPlaylist.indexOfUri(serviceItem.uri);
					}
					else
					{
						trackIndex = -1;
					}
				}

				// An index that was not found (-1) is not applied, and the incoming list keeps its
				// own current index.
				if (incomingPlaylist.isValidIndex(trackIndex))
					incomingPlaylist.setCurrentIndex(trackIndex);
			}
			// The service's play state is copied whenever the service has a playlist, including
			// when the lists matched.
			incomingPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(incomingPlaylist);
		audioService.retryCount = 0;
	} // mergePlaylist

	/**
	 * When the screen of an expandable playlist comes back, the stored manager status decides what
	 * happens. EXPANDED expands again, SAVED loads the file if it is no older than one day, and
	 * any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// See if we need to refresh the playlist.
		if (!playlistExpandable)
		{
			return;
        }

		// In this class ads are reset only here, after the expandable check.
		AdManager.reset();

        final PlaylistStatus status = Audio481668_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
        }
		else if (status == PlaylistStatus.SAVED)
		{
			// Let the PlaylistManager decide whether or not to load it from the network
			loadPlaylist(MILLISECS_PER_MINUTE * 24 * 60);
        }
	} // onRestart

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor)
	{
		// -1 for toolbarColor leaves the controls' background unchanged. iconColor goes to
		// applyToolbarTheme, where -1 means a theme-derived tint.
		if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            final LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
		applyToolbarTheme(iconColor);
	}

	/**
	 * Inflates the options menu. The share action is either pinned with its icon or removed. The
	 * refresh item is kept and remembered when it is needed, and a spinner requested before the
	 * menu existed starts now.
	 */
	@Override
    public boolean onCreateOptionsMenu(final Menu menu)
	{
        final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		}
		else
		{
            menu.removeItem(R.id.share );
        }

        if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady)
	        {
				startRefreshing();
			}
        }
        else
        {
			refreshItem = null;
	        menu.removeItem(R.id.refresh );
        }

        // The three-argument form is the superclass's own menu hook, and false is passed as its
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout after a delayed ad load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Share builds its text from the service's now-playing text and web URI when a track is
     * loaded. Otherwise it uses the playlist's current item through formatNowPlaying, and it falls
     * back to the app name. The shuffle entries mark themselves unhandled so the superclass also
     * sees them, and the repeat entries only act when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.share:
				String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
				{
					String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0)
					{
                        // The no-track placeholder is not shared as a title.
                        if (!text.equals(getString(R.string.no_track)))
						{
							nowPlaying = getString(R.string.listening_to, text);
                        }
                    }

					final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri())
					{
                        if (nowPlaying.length() > 0)
						{
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
				else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
					{
                        // Without a loaded track, the selected item in this playlist is shared
                        // instead.
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
				}

                if (nowPlaying.length() == 0)
				{
                    // Even with nothing else to share, the message names the app.
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

				final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;

			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
				else
				{
					handled = false;
				}
				break;

            case R.id.repeat_mode_single:
                if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

            case R.id.repeat_mode_all:
                if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
				break;

			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt, so that
				// refreshPlaylistAdapter can scroll back to it.
				savePlaylistState();
				expandPlaylist();
                break;

			case R.id.goto_current_track:
				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				handled = false;
				break;
        }

		// Unhandled items go to the superclass, and its answer is returned.
		if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
			return false;
        }
		return true;
    }

    /**
     * Runs the row actions added in onCreateItemContextMenu, where each item id is the row
     * position and the group is the action. The sound entries need the settings-write permission
     * first. Share builds its text with formatNowPlaying, and track info starts the progress
     * dialog. The cache entries use the bound cache service or, without it, an intent to
     * AudioCacheService. The player entries only act on the current row of this playlist.
     */
    @Override
	public boolean onContextItemSelected(final MenuItem item)
	{
        final int itemIndex = item.getItemId();
        // -1 means no row, so the item goes to the superclass.
        if (itemIndex == -1)
		{
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

		switch (groupId)
		{
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						// The menu groups of ringtone, notification and alarm are also the codes
						// that setItemAsSound maps to RingtoneManager types.
						setItemAsSound(MENU_GROUP_RINGTONE, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemIndex);
					}
                }
                // Each handled entry returns true, even when a disabled flag or missing data meant
                // nothing happened.
                return true;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setItemAsSound(MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
					}
                }
                return true;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setItemAsSound(MENU_GROUP_ALARM_SOUND, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, itemIndex);
					}
                }
                return true;

            case MENU_GROUP_SHARE:
                if (shareContextEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String nowPlaying = formatNowPlaying(audioItem);

							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
                }
                return true;

			case MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						// The item is kept for onPrepareDialog, which starts the loader when the
						// progress dialog opens.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
                }
                return true;

            // Plays a row once it has been downloaded. A play intent for AudioService carries the
            // row, the playlist id, the manager's action prefix, the title and a PendingIntent to
            // reload the playlist file. That intent is wrapped in a PendingIntent and handed to
            // the cache service together with the download request.
            case MENU_GROUP_PLAY_DOWNLOADING:
            {
                if (playlist == null)
					return true;

                final AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream())
					return true;

				// Two separate codes from RequestCodes.next keep the two PendingIntents apart from
				// each other and from earlier ones. PendingIntents whose intents differ only in
				// their extras are told apart by their request code.
				int requestCode = RequestCodes.next();

				Playlist savedPlaylist = playlist;
				String title = audioItem.title;

                final Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
				playIntent.putExtra("net.mivorio.dev594165.app913207.extra.TRACK_INDEX", itemIndex);
				playIntent.putExtra("net.mivorio.dev594165.app913207.extra.PLAYER_TYPE", 0);

				if (savedPlaylist != null)
				{
					playIntent.putExtra("net.mivorio.dev594165.app913207.extra.PLAYLIST_ID", savedPlaylist.id);
                }

				playIntent.putExtra("net.mivorio.dev594165.app913207.extra.PLAYLIST_MANAGER_PREFIX", Audio481668_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty())
				{
					playIntent.putExtra("net.mivorio.dev594165.app913207.extra.TITLE", title);
                }

                final Intent loadIntent = Audio481668_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
				playIntent.putExtra("net.mivorio.dev594165.app913207.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

    			PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoPlayIntent != null)
				{
					// With no bound cache service, the same request goes out as a DOWNLOAD intent
					// with AUTOPLAY set.
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                    }
                    else
					{
						final Intent cacheIntent = new Intent("net.mivorio.dev594165.app913207.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY", true);
						cacheIntent.putExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY_INTENT", autoPlayIntent);

						startService(cacheIntent);
					}

					return true;
                }

                // Reached only if getService returned null.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
            }

			// Queues a download without auto play; live streams and non-downloadable items are
			// skipped.
			case MENU_GROUP_SAVE_FOR_OFFLINE:
			{
				if (playlist == null)
					return true;

				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream())
					return true;

				if (cacheService != null)
				{
					cacheService.download(audioItem.uri);
				}
				else
				{
					final Intent cacheIntent = new Intent("net.mivorio.dev594165.app913207.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY", false);

					startService(cacheIntent);
				}
				return true;
			}

            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Needs the bound cache service; without it the entry does nothing.
                if (playlist == null || cacheService == null)
					return true;

                final AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem == null)
					return true;

				cacheService.cancelDownload(audioItem.uri);
				return true;
            }

            case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_STREAM:
				// Both play entries take the same path; the stream entry differs only in when the
				// menu offers it.
				playTrack(itemIndex);
				return true;

			case MENU_GROUP_PAUSE:
			{
                if (audioService == null || playlist == null)
					return true;

                // Pause reaches the service only for the current row of this playlist; other rows
                // ignore it.
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (currentPlaylist && playlist.isCurrentIndex(itemIndex))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
                }
				return true;
			}

			case MENU_GROUP_STOP:
			{
                if (audioService == null || playlist == null)
					return true;

                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
				if (isCurrent)
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			// Forgets the saved position. For the current row the player is also sought to 0. The
			// cached progress is reset to 0 whenever the cache service is bound. The rows are
			// redrawn when either of these happened.
			case MENU_GROUP_DELETE_PART_DOWNLOAD:
			    if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
						changed = true;
                    }
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemIndex), 0);
						changed = true;
					}
					if (changed)
					{
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

            // Deletes the offline copy, through the bound service, or through a DELETE intent when
            // the service is not bound.
            case MENU_GROUP_REMOVE_FROM_OFFLINE:
            {
                if (playlist == null)
                    return true;
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem == null)
                    return true;
                if (cacheService != null)
                {
                    cacheService.delete(audioItem.uri);
                    return true;
                }
                final Intent cacheIntent = new Intent("net.mivorio.dev594165.app913207.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
                return true;
            }

            default:
				return super.onContextItemSelected(item);
        }
	} // onContextItemSelected

    /**
     * Creates each of the two managed dialogs once; Android keeps them for later showDialog calls
     * until removeDialog. The notes dialog's view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Cancelling the progress dialog cancels the loader and removes the
     * dialog, so the next request builds a fresh one.
     */
    @Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
            case DIALOG_TRACK_NOTES:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
                        @Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							// Both ways of closing clear the flag, so onSaveInstanceState no
							// longer reports the dialog as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
                        @Override
						public void onCancel(final DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();

            case DIALOG_PROGRESS:
				final ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
                    @Override
					public final void onCancel(final DialogInterface dialog)
					{
						// A cancel after the loader has finished changes nothing here, because
						// showTrackInfo has already nulled the task.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
    					}
                	}
				});

				return progressDialog;
        }
        return super.onCreateDialog(id);
    }

	/**
	 * For the notes dialog, fills the fields from the trackInfo values and hides each optional
	 * section whose text is empty. For the progress dialog, starts the loader for
	 * pendingTrackInfoItem. A live stream whose URI differs from lastBadHtml gets stream metadata,
	 * an asset gets metadata read through a file descriptor from the app assets, and any other
	 * item gets remote metadata. Each loader ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_NOTES)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // There will always be a title.
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the no-title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream metadata and description sections all follow one
                // rule: heading, line and text are shown together when there is text, and are all
                // hidden when there is none.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.album_heading);
                View line = trackInfoView.findViewById(R.id.album_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so that the saved offset is applied after the new text has
                            // been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null)
            {
				// Live streams never go to the asset or remote file loaders.
				if (item.source.isLiveStream())
				{
					// A URI equal to lastBadHtml skips the fetch and shows the item with
					// LoadResult.empty().
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						final DialogListener streamListener = new DialogListener()
						{
							@Override
							public void onTrackInfoLoaded(final LoadResult result)
							{
								showTrackInfo(item, result);
							}
						};
						final StreamInfoLoader streamTask = new StreamInfoLoader(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}

					// Show the track without stream metadata
					showTrackInfo(item, LoadResult.empty());
					return;
				}

				pendingTrackInfoItem = item;
				final DialogListener listener = new DialogListener()
				{
					@Override
					public void onTrackInfoLoaded(final LoadResult result)
					{
						showTrackInfo(item, result);
					}
				};

				if (item.isAsset())
				{
					final AssetTrackInfoLoader assetTask = new AssetTrackInfoLoader(listener);
					trackInfoTask = assetTask;

					try
					{
						final String fileName = item.uri;
						final String assetFolder = playlist.assetFolder;

						// Example: folder sounds and URI a.mp3 give sounds/a.mp3, while a null or
						// empty folder uses the URI alone.
						final String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;

						// openFd throws IOException when the asset is missing or stored
						// compressed, which leads to the catch below.
						assetTask.execute(getAssets().openFd(assetPath));
						return;
                    }
					catch (IOException e)
					{
						e.printStackTrace();
		                // The dialog still opens with the item's own text, through a post that
		                // calls showTrackInfo with LoadResult.empty().
		                trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
	                        {
	                            @Override
								public final void run()
								{
									showTrackInfo(item, LoadResult.empty());
								}
							});
						}
						return;
                	}
                }

				final RemoteTrackInfoLoader fileTask = new RemoteTrackInfoLoader(listener);
				trackInfoTask = fileTask;
				fileTask.execute(item.uri);
				return;
            }

			// Without an item there is nothing to load. The progress dialog is removed on a later
			// turn of the UI loop rather than during its own prepare call.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
               		@Override
					public final void run()
					{
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
        }
	}

    /**
     * Clears the loader state at once and posts the rest to the UI thread. There the progress
     * dialog is removed, the title and stream metadata are built, artist, album and year are
     * blanked, and the item's description is set to show from the top. Then the notes dialog
     * opens.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result)
    {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String metadata = "";
                    if (result != null && result != LoadResult.empty())
                    {
                        final String separator = System.getProperty("line.separator");
						// Example: item title A and stream title B give A, then an empty line,
						// then B; an empty stream title leaves A alone.
						if (result.getTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + result.getTitle();
						else
                            trackInfoTitle = item.title;

						// One line each for online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, joined with
						// the platform line separator.
						metadata = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + separator
							+ getString(R.string.metadata_bitrate, result.bitrate);
                    }
					else
					{
                        trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadata;
					// Artist, album and year are blanked every time, so those sections stay hidden
					// in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio481668.this.showDialog(DIALOG_TRACK_NOTES);
                }
            });
        }
	} // showTrackInfo

    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Returns false for null, so a null URI never starts a stream fetch.
	 */
	private boolean isNewHtml(final String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored modes, so the
	 * checks follow changes made with the buttons as well as with the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
		{
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
			{
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int selectedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
				R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				final MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null)
				{
					selectedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
		{
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
			{
                final Playlist.RepeatMode repeatMode = getRepeatMode();

				int selectedItemId = R.id.repeat_mode_off;

				// Any value other than ONE_TRACK and ALL_TRACKS checks the off entry.
				switch (repeatMode)
				{
					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single;
						break;

                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem selectedMenuItem = subMenu.findItem(selectedItemId);
                if (selectedMenuItem != null)
                {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu

	/**
	 * Makes a row current and plays it. The index is set on the playlist first and the item is
	 * read through the adapter. Only when there is both an item and a service is the playlist
	 * handed over and the play intent sent. A service that is not yet bound is bound with the same
	 * intent; otherwise the controls are redrawn.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(index);

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("net.mivorio.dev594165.app913207.extra.TRACK_INDEX", index);
            startService(intent);

			// Dropped so that setTrackTitle finds the title view again.
			trackTitleView = null; // don't hold onto the reference

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
        }

    } // playTrack

    @Override
	public final void onItemClick(final int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);
	}

	/**
	 * Builds one row's context menu, and every entry uses the row position as its item id. The
	 * title and Track info need an item, and the ringtone entry also needs telephony. The cache
	 * entries depend on the record: cancel while the track is queued or downloading, remove when
	 * it is cached, and otherwise play when downloaded plus save for offline. The player entries
	 * are pause, stop and forget position for the current row while a non-stopped service plays
	 * this playlist. Otherwise a web item that is not cached gets play stream, and any other item
	 * gets plain play.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position)
	{
		// Rows out of range get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

        final AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony())
		{
			contextMenu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

		if (notificationMenuEnabled)
		{
			contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

		if (alarmMenuEnabled)
		{
			contextMenu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled)
		{
			contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

		// The offline and player actions that the row allows, as their handlers check them.
		if (audioItem != null)
		{
			// Without a bound cache service, every row is judged by the status and cached flag of
			// CacheItem.empty().
			final CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
			if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
			{
				if (cacheItem.status == CacheItem.ItemStatus.QUEUED || cacheItem.status == CacheItem.ItemStatus.DOWNLOADING)
				{
					contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (cacheItem.cached)
				{
					contextMenu.add(MENU_GROUP_REMOVE_FROM_OFFLINE, position, 0, R.string.audio_context_menu_remove_from_offline);
				}
				else
				{
					contextMenu.add(MENU_GROUP_PLAY_DOWNLOADING, position, 0, R.string.audio_context_menu_play_when_downloaded);
					contextMenu.add(MENU_GROUP_SAVE_FOR_OFFLINE, position, 0, R.string.audio_context_menu_save_for_offline);
				}
			}
			if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped())
			{
				contextMenu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				contextMenu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
				contextMenu.add(MENU_GROUP_DELETE_PART_DOWNLOAD, position, 0, R.string.audio_context_menu_forget_position);
			}
			else if (audioItem.hasWebUri() && !cacheItem.cached)
			{
				contextMenu.add(MENU_GROUP_PLAY_STREAM, position, 0, R.string.audio_context_menu_play_stream);
			}
			else
			{
				contextMenu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
			}
		}
	} // onCreateItemContextMenu

}
