/*
 * Runs a track-list screen that plays audio through a bound AudioService and keeps offline copies
 * through a bound AudioCacheService. The list is either built from resources at once or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio481679_PlaylistManager, whose
 * results arrive as local broadcasts handled by PlaylistManagerReceiver. Playback state comes back
 * through AudioServiceReceiver and the progressUpdater runnable into the seek bar, time labels,
 * title and play or pause buttons, while CacheSyncTask reconciles cache records in the background.
 * The playlist field, the two service references and the pending ringtone fields are shared by all
 * of these paths. onCreate builds the views and asks for the list, onStart binds the services and
 * registers the receivers, and onStop saves, cancels, unbinds and unregisters.
 */
package net.mivorio.dev594165.app913207;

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
import android.text.format.DateUtils;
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
 * The activity is both listeners the adapter needs: refreshPlaylistAdapter passes this for the
 * item click and item context-menu callbacks, and onCreate registers it as the click listener of
 * the transport, shuffle and repeat buttons, so onClick tells them apart by view id.
 */
public class Audio481679 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    /**
     * Background reconciliation of the cache records of this screen's tracks. doInBackground walks
     * the playlist and uses the cache service, the player service and connectivity to correct
     * pinned flags and statuses. It returns true when at least one record was written, and
     * onPostExecute then redraws the list once instead of once per change. The activity field must
     * be assigned before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Nothing needs undoing on cancel: AsyncTask calls onCancelled instead of onPostExecute
         * for a cancelled task, so no redraw happens after onStop cancels it.
         */
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, and false
            // comes back so no redraw follows.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean connected = ConnectivityUtil.isConnected();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                // With the player bound, the loop also copies the playing state of the current
                // track into its cache record. The else branch below only checks files when the
                // player is not bound.
                if (activity.audioService != null) {
                    // inPlaylist is false when the service is on a different list. currentItem is
                    // then AudioItem.empty(), so the comparison below is made against that empty
                    // item instead of a track from another list.
                    boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancel(true) from onStop ends
                    // the walk early and the rest of the items are skipped.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only tracked items have a record to correct. An untracked item skips
                            // straight to the playing-state step further down.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached loses that flag when the device is
                                    // offline or its file is gone. This keeps the
                                    // list from offering playback of a file that no longer exists.
                                    if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status used here was read when cacheItem was fetched above,
                                // before this pass wrote anything for the item.
                                CacheItem.ItemStatus itemStatus = cacheItem.status;
                                // A QUEUED item starts downloading only while ConnectivityUtil
                                // allows downloads, and only if it is downloadable and not a live
                                // stream, the same test the context menu uses before offering
                                // offline actions.
                                if (downloadAllowed && itemStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.ItemStatus.PLAYING || itemStatus == CacheItem.ItemStatus.STREAMING) && (!inPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current track the record follows the service:
                            // playing and streaming gives STREAMING, playing from a file gives
                            // PLAYING, paused gives PAUSED. In any other state, such as stopped,
                            // continue leaves the record alone and changed is not set.
                            if (inPlaylist && isCurrentItem) {
                                CacheItem.ItemStatus playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Player not bound: only the file checks run. A cached item whose file exists
                    // while online is left as it is and unpinned otherwise; a DOWNLOADED item is
                    // pinned or reset to NONE; every other status is skipped with continue.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                // Reached only after a write, because the two unchanged cases
                                // above leave the iteration with continue.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread. The list is redrawn only when the task was not cancelled,
            // something changed and the RecyclerView exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Back reference used for every field access in doInBackground. startCacheSync assigns it
         * before execute; an unassigned task would fail on its first access.
         */
        Audio481679 activity;
    }

    /**
     * Both buttons share one click listener, which tells OK from Cancel by its which argument.
     * Dismissing by back or by touching outside goes to cancelListener instead, so callers reset
     * their pending fields in both places.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the player's local broadcasts, registered in onStart and unregistered in onStop.
     * Every broadcast is ignored while the service plays a different list, so playback started
     * from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev594165.app913207.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.STATE");
                // The STATE extra must hold the exact name of a PlayState constant; Enum.valueOf
                // throws for any other string and for null.
                switch (AudioService.PlayState.valueOf(stateName)) {
                    // Playing: updatePlaybackControls reloads duration and position and schedules
                    // progressUpdater, the pause button replaces the play button, and the time
                    // label stops blinking.
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button returns and blinkTimer starts flashing the current
                    // time label until stopBlinking is called.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped: seekBar may have been set to null by onStop, so it is looked up
                    // again. Position and time go back to zero, and the title is cleared unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Preparing: the title comes from the service, and
                    // updatePlayPauseButtons(true) shows the pause button while the track is still
                    // loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so that row highlights and icons match the
                // new state. recyclerView was set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev594165.app913207.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar maximum, which
                // updatePlaybackControls takes from getDuration. A missing extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev594165.app913207.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev594165.app913207.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track label instead of a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Keep the title empty while the service is stopped after a manual track switch
                    if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("net.mivorio.dev594165.app913207.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev594165.app913207.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED adopts the list and writes it back,
     * NOT_LOADED falls back to expansion from resources, EXPANDED adopts the list, and ERROR only
     * matters when expansion failed because only expansion starts the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list this screen had before the load. A service with no list
                // counts as the same.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The saved shuffle and repeat modes overwrite whatever the loaded list carries,
                // so the last choice on this screen wins over the stored file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio481679_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // playlist is assigned before syncServicePlaylist, whose matches test reads
                    // the field and therefore compares the service's list with the new list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list, with the modes just applied, goes back to the manager to be
                    // written to its file.
                    savePlaylist();

                    // When the service was on this list or had none, it gets the new instance and
                    // a retry count of zero.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackControls();
                    // updatePlaybackControls has just redrawn the controls; a paused player gets
                    // its blinking time label back.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is expanded from the resources instead. That request
                // ends in PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio481679_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved.
            } else if ("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion changes the screen: it stops the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev594165.app913207.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev594165.app913207.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * The metadata loader currently running for the progress dialog. onPrepareDialog sets it, and
     * cancelling the progress dialog or onDestroy cancels it; clearTrackInfo forgets it once
     * results arrive.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * The most recent sync task; each startCacheSync replaces the reference, and onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Once both services are bound, the cache records of this playlist's tracks are brought up to
     * date.
     */
    private void startCacheSync() {
        // Called from both service connections. Whichever service connects second finds both
        // references set and starts the sync.
        if (audioService != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Last real color from onToolbarSwatchReady, used as the music controls background; -1 from
     * that callback leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * True when the list goes through the playlist manager. Set from Playlist.isExpandable or
     * restored from the bundle, and it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistAdapter or the player connection starts track 0 and clears the
     * flag. onCreate sets it to false.
     */
    private boolean playFirstTrack;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Local broadcasts only: the three receivers are registered on this manager in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action found in onCreateOptionsMenu; null before the menu exists and whenever
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for while refreshMenuItem was null. It is saved
     * in the bundle, so a spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for lists the manager
     * can expand and saved in the bundle.
     */
    private boolean needRefreshAction;

    private static boolean isFirstLaunch = true;

    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * instance, so that both sides then work on one object.
     */
    private Playlist playlist;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one before.
     */
    private Toast toast = null;

    /**
     * True while the track-info dialog is open; saved in the bundle and cleared by its OK button
     * or cancel.
     */
    boolean showingTrackInfo;
    /**
     * A live-stream URI for which no loader is started; isDifferentFromLastHtml compares against
     * it. volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose information is being loaded behind the progress dialog. It is saved in the
     * bundle, and onCreate uses its presence to load the list with a max age of zero.
     */
    AudioItem trackInfoItem;
    /**
     * Texts shown by the info dialog. showTrackInfoDialog fills them, populateTrackInfo reads
     * them, and the bundle keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the info dialog's layout, kept so populateTrackInfo and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, restored by populateTrackInfo; it is reset
     * to 0 for each new info result.
     */
    int trackInfoScrollY;

    private ServiceCallbacks serviceCallbacks;

    /**
     * Set by playerConnection and dropped in onDestroy, so it can outlive an unbind in onStop.
     * Most code checks it for null before use.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * True from the bindService call until onStop, so onStart does not issue a second bind while
     * one is pending.
     */
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection and set back to null in onStop after unbinding; onStart binds again
     * whenever it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Tint for normal controls and for the shuffle and repeat indicators. applyThemeColors
     * replaces these defaults from the toolbar theme or the swatch color.
     */
    private int normalIconColor = 0xDFFFFFFF;
    private int accentIconColor = 0xDFFFFFFF;
    /**
     * Visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from loader
     * callbacks change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Views looked up lazily and cached. onStop sets seekBar and trackTitleView to null, so they
     * are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last title text set through setTrackTitleText, saved in the bundle. Several places compare
     * it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Switches for the context-menu and share options; all are true here, and the menu and its
     * handler check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, either
     * when the adapter is refreshed or when the player connects.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so every instance shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
    /**
     * Starts at -1 and is filled from AppInfo.getDefaultColor in onCreate; it is passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int themeColor = -1; // -1 means unknown
    /**
     * Ringtone type code 1, 2 or 3 and list position waiting across permission prompts; -1 means
     * nothing is pending. Every outcome of the prompts resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws, so callers
     * must pass one of the three constants.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks, in this order, mounted external storage, a list, a valid position, not a live
     * stream, and a phone for the ringtone type, with a toast for each failure. Only then does
     * SetRingtoneService receive the item, the asset folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            // An invalid index leaves item null and ends in the error toast, so a pendingItemIndex
            // of -1 arriving here does nothing more.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev594165.app913207.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev594165.app913207.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                intent.putExtra("net.mivorio.dev594165.app913207.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons still see the latest title.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time labels follow the same lazy lookup; when the layout lacks the view, the text is
     * simply not shown.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Wraps the title with its non-empty artist, album and year. For example "Song", artist "A"
     * and year "1999" give "Song (A, 1999)". A remote item also gets its URI after a space. With
     * no title the URI alone is used. A result is formatted through listening_to, and with neither
     * it is empty, so the callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the present parts are joined with a comma and a space, in the order artist,
                // album, year. Album "B" and year "2001" without an artist give "Song (B, 2001)";
                // with none of the three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                if (audioItem.hasWebUri()) {
                    // For a web item the URI follows the title after one space; a local item shows
                    // only the title.
                    nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }
        // listening_to receives the built text as its format argument, so the string resource
        // decides the wording around it.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481679_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The shared static checker decides reachability, with "material" as its second argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A toolbar color of -1 keeps the current controls background, while the icon colors are
     * applied in every case. An iconColor of -1 makes applyThemeColors read them from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481679_activity_title);

        // The stub is swapped for music_controls. setInflatedId(View.NO_ID) lets the inflated root
        // keep its own id from that layout, which is how onToolbarSwatchReady later finds it by
        // R.id.music_controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need the listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in many places below, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1, so the first onCreate always fills it from AppInfo.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultColor(this);
        }

        boolean loadingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; every key must match the one used there.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = state.getParcelable("GettingTrackInfo");
            // A non-null item means a track-info load was running when the state was saved.
            loadingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // The restored title goes straight to the view so it shows before the services
            // connect.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstTrack = false;

        // Unless the manager is already loading or expanding: a list that can be expanded is loaded
        // asynchronously through the manager, and the result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. A list that cannot be expanded is built right away from the track
        // resources.
        if (!Audio481679_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio481679_track_types, R.array.Audio481679_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The list is loaded with a max age of 0 while track info is open or loading, and
                // with DateUtils.DAY_IN_MILLIS, 86,400,000 ms, otherwise.
                long maxAge = (showingTrackInfo || loadingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAge);
            } else {
                // The synchronous path: the list is built from the four resource arrays with the
                // saved modes, and the adapter is created at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio481679/playlist_913207_594165_481679";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio481679_track_files, R.array.Audio481679_track_titles, R.array.Audio481679_track_descriptions, R.array.Audio481679_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                // The class name is the playlist's owner. isSameAs comparisons with the service's list
                // depend on the id above, so it must match the id used in expandPlaylist.
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, and its broadcast brings the list. On a
            // fresh start the expandable flag is worked out again. After recreation it was restored
            // from the bundle.
            if (state == null) {
                // The chained assignment gives needRefreshAction the same value as
                // playlistExpandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio481679_track_types, R.array.Audio481679_track_files);
            }
            // startRefreshAnimation defers itself through startProgressWhenReady until the options
            // menu exists.
            if (Audio481679_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the toolbar theme colors to the playback controls.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use and later only swaps its list. It then scrolls to the
     * "listIndex" row saved by savePlaybackState and, when both a list and the player exist,
     * starts a pending auto-play once. Without the player the request stays pending for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481679));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to the saved list position
        int savedScrollPosition = 0;
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            savedScrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedScrollPosition);
            }
        }
        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // list, so playback of this list is never restarted. With autoPlayTrack 4 and the
            // service paused on this list, nothing plays, yet the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request is pending, so playFirstTrack has nothing to clear.
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, plus the player state and
     * current index of the list. commit() writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleTrackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrackPosition == RecyclerView.NO_POSITION) {
                firstVisibleTrackPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleTrackPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, separate from the per-activity
     * file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev594165.app913207.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Enum.valueOf never returns null and throws on an unknown name, so the fallbacks
            // below are reached only when no preferences object was returned.
            savedShuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedShuffleMode = audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    /**
     * Same scheme as getSavedShuffleMode, with OFF as the default name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            savedRepeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists are refreshed on return: EXPANDED leads to another expansion,
        // SAVED to a load with a one-day max age, and any other status to nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio481679_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The scroll position and playback state are written each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Write-settings is a runtime permission only from Android 6.0 (API 23); on older versions the
     * check is skipped and true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means
     * no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step for setting a sound: the type and position are parked, the rationale is shown,
     * and OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles. Cancel, back or touching outside clear the pending values.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev594165.app913207"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Step two: storage permission. The ringtone type code 1, 2 or 3 doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound to set. The list position
     * waits in pendingItemIndex.
     */
    private void requestStoragePermissionThenSetRingtone(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;
        // When storage permission is missing, the answer comes through onRequestPermissionsResult,
        // either after the rationale or straight from the system prompt.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still equals ringtoneType here
                                        // because it was set just above.
                                        ActivityCompat.requestPermissions(Audio481679.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted: the code is mapped to its RingtoneManager type at once,
            // for example 2 gives TYPE_NOTIFICATION, and the pending values are cleared.
            switch (ringtoneType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes back from the write-settings screen. resultCode is not consulted;
        // canWriteSettings reads the actual permission, and step two runs only while both pending
        // values are set.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        requestStoragePermissionThenSetRingtone(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 match the ringtone type codes used above. The position comes
        // from pendingItemIndex, which must still hold the value parked before the prompt.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every permission result, including codes handed to super, so a later result
        // cannot reuse an old position.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Each entry stores the list position as its item id and its action as the group id,
     * Menu.FIRST plus an offset, which onContextItemSelected decodes. Invalid positions or a
     * missing list give no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, the same condition setRingtone enforces.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
        // The offline and player actions that the row allows, as their handlers check them.
        if (audioItem != null) {
            // When the cache service is not bound, CacheItem.empty() supplies the status and
            // cached flag checked below.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
            if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                // Exactly one offline group is offered: cancel while queued or downloading, remove
                // once cached, otherwise play-when-downloaded and save-for-offline.
                if (cacheItem.status == CacheItem.ItemStatus.QUEUED || cacheItem.status == CacheItem.ItemStatus.DOWNLOADING) {
                    menu.add(Menu.FIRST + 12, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(Menu.FIRST + 18, position, 0, R.string.audio_context_menu_remove_from_offline);
                } else {
                    menu.add(Menu.FIRST + 10, position, 0, R.string.audio_context_menu_play_when_downloaded);
                    menu.add(Menu.FIRST + 11, position, 0, R.string.audio_context_menu_save_for_offline);
                }
            }
            // The service's current track on this list, unless stopped, gets pause, stop and
            // forget-position. Any other row gets play-stream when it has a web URI and no cached
            // copy, and plain play otherwise. isPlayingCurrentPlaylist guarantees audioService is
            // not null here.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
                menu.add(Menu.FIRST + 15, position, 0, R.string.audio_context_menu_pause);
                menu.add(Menu.FIRST + 16, position, 0, R.string.audio_context_menu_stop);
                menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_forget_position);
            } else if (audioItem.hasWebUri() && !cacheItem.cached) {
                menu.add(Menu.FIRST + 14, position, 0, R.string.audio_context_menu_play_stream);
            } else {
                menu.add(Menu.FIRST + 13, position, 0, R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the list position as each item's id, and the group id
        // chooses the action. NO_POSITION (-1) is passed to super.
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case Menu.FIRST:
                // Each sound action asks for write-settings first when it is missing, otherwise
                // goes straight to the storage step, with type codes 1, 2 and 3.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case Menu.FIRST + 3:
                if (shareContextEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The text comes from buildNowPlayingText and falls back to the app
                            // name in listening_to when that result is empty.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is parked and the progress dialog is shown; onPrepareDialog
                        // starts the loader for it.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case Menu.FIRST + 10:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // The same downloadable, non-live test as the menu. The PLAY intent carries
                    // the index, the PLAYER_TYPE extra, the playlist id, the manager's action
                    // prefix, an optional title and a PendingIntent to reload the list from its
                    // file, so the service can rebuild the list when the download finishes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent launch = new Intent("net.mivorio.dev594165.app913207.audio.action.PLAY", null, this, AudioService.class)
                                .putExtra("net.mivorio.dev594165.app913207.extra.TRACK_INDEX", position)
                                .putExtra("net.mivorio.dev594165.app913207.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            launch.putExtra("net.mivorio.dev594165.app913207.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        launch.putExtra("net.mivorio.dev594165.app913207.extra.PLAYLIST_MANAGER_PREFIX", Audio481679_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            launch.putExtra("net.mivorio.dev594165.app913207.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio481679_PlaylistManager.createLoadIntent(this, "Audio481679_playlist.json");
                        // Both PendingIntents use flags 0. A fresh request code from
                        // RequestCodes stops either one from matching an existing
                        // PendingIntent, which would be returned with its old extras.
                        launch.putExtra("net.mivorio.dev594165.app913207.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, launch, 0);
                        if (autoPlayIntent != null) {
                            // Download the item and play it once it is cached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev594165.app913207.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case Menu.FIRST + 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Plain download without autoplay, through the bound service or a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev594165.app913207.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev594165.app913207.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case Menu.FIRST + 12:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                playTrack(position);
                break;
            case Menu.FIRST + 15: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isNowPlayingFile = false;
                    // Only the service's current track on this list is paused. The retry count is
                    // reset and autoplay turned off before the pause action is sent.
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        isNowPlayingFile = true;
                    }
                    if (isNowPlayingFile) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio481679.this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                }
                break;
            }
            case Menu.FIRST + 16: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isNowPlayingFile = false;
                    // Same test as pause, followed by the service's stop action.
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        isNowPlayingFile = true;
                    }
                    if (isNowPlayingFile) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio481679.this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                }
                break;
            }
            case Menu.FIRST + 17: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isNowPlayingFile = false;
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        isNowPlayingFile = true;
                    }
                    boolean changed = false;
                    // For the current track, playback seeks to 0 and the stored progress is reset.
                    // For any other row only the stored progress is reset, and only when the cache
                    // service is bound; the list is redrawn whenever something changed.
                    if (isNowPlayingFile) {
                        changed = true;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 18: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The offline copy is deleted through the bound service, or by starting it
                        // with a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev594165.app913207.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called by the loader listeners, possibly off the main thread. The loader references are
     * dropped first, then on the main thread the progress dialog is removed, the title and stream
     * statistics are built, and dialog 2 is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult loadResult) {
        clearTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast;
                    // A null result or the empty result, compared by identity, gives the bare
                    // title and no statistics section.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A result title is appended after a blank line: item "Jazz" and result
                        // title "Now: X" give "Jazz", an empty line, then "Now: X".
                        trackInfoTitle = (loadResult.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + loadResult.getTitle() : item.title);
                        // A non-zero status reads as online, followed by current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        shoutcast = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always blank here, so populateTrackInfo hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * False for a null value; true for any other string that differs from lastBadHtml, including
     * when lastBadHtml is null.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Managed dialogs: id 3 is the progress dialog shown while loading, id 2 the info dialog.
     * removeDialog discards an instance, so the next showDialog creates it again and
     * onPrepareDialog runs for it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts when a loader is running; it stops it, forgets the
                        // item and discards the dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the saved state no longer
                                // reopens the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the open track-info dialog's views from the trackInfo fields.
     */
    void populateTrackInfo() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView) (trackInfoView.findViewById(R.id.title_text));
            if (titleTextView != null) {
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) (trackInfoView.findViewById(R.id.artist_text));
            // Each section, whether artist, album, year, stream statistics or description, shows
            // its heading, divider and text only when its text is non-empty, and hides all three
            // with GONE otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) (trackInfoView.findViewById(R.id.album_text));
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) (trackInfoView.findViewById(R.id.year_text));
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) (trackInfoView.findViewById(R.id.description_text));
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out;
                    // trackInfoScrollY comes from the bundle or is 0 after a fresh result.
                    final ScrollView scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Forgets the pending track-info load and its item.
     */
    void clearTrackInfo() {
        trackInfoLoader = null;
        trackInfoItem = null;
    }

    /**
     * Resets the track-info dialog's scroll and closes a progress dialog that is still open.
     */
    void dismissTrackInfoProgress() {
        trackInfoScrollY = 0;
        removeDialog(3);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is about to show. For dialog 2 the views are filled; for
        // dialog 3 a loader is chosen for the parked item.
        switch (id) {
            case 2: {
                populateTrackInfo();
                break;
            }

            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams use StreamInfoLoader, except for a URI equal to lastBadHtml,
                    // which shows the dialog at once with an empty result.
                    if (item.source.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                                @Override
                                public final void onLoadFinished(TrackInfoLoader loader, final LoadResult loadResult) {
                                    showTrackInfoDialog(item, loadResult);
                                }

                                @Override
                                public final void onLoadCanceled(TrackInfoLoader loader) {
                                    removeDialog(3);
                                    showingTrackInfo = false;
                                    trackInfoItem = null;
                                    trackInfoLoader = null;
                                }
                            };
                            StreamInfoLoader loader = new StreamInfoLoader(listener);
                            trackInfoLoader = loader;
                            loader.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, LoadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            @Override
                            public final void onLoadFinished(TrackInfoLoader loader, final LoadResult loadResult) {
                                showTrackInfoDialog(item, loadResult);
                            }

                            @Override
                            public final void onLoadCanceled(TrackInfoLoader loader) {
                                removeDialog(3);
                                showingTrackInfo = false;
                                trackInfoItem = null;
                                trackInfoLoader = null;
                            }
                        };
                        // Assets are read through AssetTrackInfoLoader on a file descriptor, other
                        // items through RemoteTrackInfoLoader with the URI.
                        if (item.isAsset()) {
                            AssetTrackInfoLoader assetFileReader = new AssetTrackInfoLoader(listener);
                            trackInfoLoader = assetFileReader;
                            try {
                                String uri = item.uri;
                                String folderName = playlist.assetFolder;
                                // A non-empty asset folder is prefixed: folder "music" and URI
                                // "a.mp3" open "music/a.mp3".
                                if (folderName != null && !"".equals(folderName)) {
                                    uri = folderName + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch then drops the loader and shows the info dialog with a
                                // null result, which gives the title alone.
                                assetFileReader.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(listener);
                            trackInfoLoader = remoteLoader;
                            remoteLoader.execute(item.uri);
                        }
                    }
                } else {
                    // No parked item, for instance after a cancel, so the progress dialog is
                    // discarded on the next main-loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes every key that onCreate reads back. The scroll offset is taken live from the open
     * dialog's scroll view, and the item is written only while a load is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Share is pinned to the action bar or removed. Refresh is kept only when needRefreshAction is
     * true, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // shouldReturn marks items handled here. The shuffle items leave it false, so after
        // changing the mode they are also passed to super.
        boolean shouldReturn = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio481679.this, audioService.getClass()));
                }
                shouldReturn = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                shouldReturn = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only when a list exists; otherwise they go to
                // super.
                if (playlist != null) {
                    shouldReturn = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    shouldReturn = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    shouldReturn = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.share: {
                String nowPlaying = "";
                // With a track in the service, the shared text is listening_to with the service's
                // title, skipped when it is the no_track text, plus a space and the URI of a web
                // item. Otherwise the list's current item is formatted, and the app name is the
                // last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                shouldReturn = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();
                shouldReturn = true;
                break;
        }

        if (!shouldReturn) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is prepared, so
     * they always show the stored choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is remembered in
     * startProgressWhenReady. onCreateOptionsMenu starts the animation once the item is available.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred request, so a spinner asked for before the menu existed does not start
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a list carrying the id, modes and owner, then sends EXPAND with the
     * four resource array ids and the file name, asking for a save after expanding. The spinner
     * runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio481679_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio481679/playlist_913207_594165_481679";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio481679_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481679_track_files);
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481679_track_titles);
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481679_track_descriptions);
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481679_track_types);
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", "Audio481679_playlist.json");
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the list file, subject to the given max age; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.action.LOAD", null, Audio481679.this, Audio481679_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", "Audio481679_playlist.json");
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.action.SAVE", null, Audio481679.this, Audio481679_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev594165.app913207.PlaylistManager.extra.FILENAME", "Audio481679_playlist.json");
        // The manager takes the list from its static current playlist, so it is set before the
        // SAVE intent is started.
        Audio481679_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * False without the cache service or a file name; otherwise the cache path for the name is
     * checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Hands the new list to the service and carries over where it is. When the service's list does
     * not match but is the same list, the current index is kept if it still points at the playing
     * item; otherwise the playing item is searched in the new list, first as an item and then by
     * URI. For example, a playing item now at position 5 makes 5 current. The service's state is
     * copied whenever it had a list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        // The service is on another list; it is left untouched and does not
                        // receive the new one.
                        return;
                    }
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Look the playing item up in the new playlist, first by item, then by URI
                        AudioItem playingTrackItem = audioService.getCurrentItem();
                        if (playingTrackItem != null) {
                            trackIndex = newPlaylist.indexOf(playingTrackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingTrackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // retryCount is reset every time the service receives a playlist from this
            // activity. Every other setPlaylist call here does the same.
            audioService.retryCount = 0;
        }
    }

    /**
     * Sequential gets the shuffle drawable and the accent tint; shuffle keeps the current drawable
     * and takes the normal tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorFilter = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = accentIconColor;
                    break;

                case SHUFFLE:
                    colorFilter = normalIconColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = accentIconColor;
                    imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return; // Leaving early because colorFilter has already been applied.
            }
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's list is shuffled. The service's list is shuffled as well unless hasSameOrder
     * reports that it is in the activity's order, which would then be shuffled twice. The mode is
     * saved with commit().
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SEQUENTIAL only sets the mode; the list is not put back in order here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null && audioServicePlaylist.hasSameOrder(playlist)) {
                    shuffle = false;
                }
                if (shuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so getSavedShuffleMode reads the new value right
                // away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat drawable with the accent tint, ONE_TRACK the repeat-one drawable with
     * the normal tint, and ALL_TRACKS the repeat drawable with the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter = 0;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = accentIconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = normalIconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = normalIconColor;
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = accentIconColor;
                    imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return; // Leaving early because colorFilter has already been applied.
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the list, the icon and the stored preference, then shows the optional
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void stopBlinking() {
        // The label is forced visible because a blink tick may have left it invisible; nothing
        // happens when either the timer or the view is missing.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up on every call. While the service plays this list, it is enabled,
     * its maximum comes from getDuration, a position of -1 shows as 0, and progressUpdater is
     * scheduled once per second while playing. Otherwise every control is reset to zero and
     * no_track, and the list is redrawn.
     */
    private void updatePlaybackControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing useful is shown yet,
                    // so an error message set earlier stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service is on this list;
                        // the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service is on this list; exactly one of
        // the two buttons is visible.
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops rescheduling
     * otherwise. It ends silently when the service or seek bar is gone, so onStop clearing seekBar
     * stops the updates.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each Blinker tick flips the current-time label between visible and invisible. The pause
     * broadcast and the player connection start it, and stopBlinking stops it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * With -1, the icon color is read from the toolbar theme's primary text color, and
     * normalIconColor keeps its value when the theme attribute is absent. The accent is the
     * theme's secondary text color, or the normal color without a theme. Play, pause, previous,
     * next and the texts take the normal color; shuffle and repeat take the accent.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                normalIconColor = iconColor;
            }
        } else {
            normalIconColor = iconColor;
        }
        accentIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    /**
     * The list's current index is set first, even when the service is missing. The item comes from
     * the adapter, which after onServiceConnected may hold the service's instance. The PLAY intent
     * goes out through startService so playback is not tied to the binding; the same intent binds
     * when no binding exists yet, otherwise the controls are refreshed.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio481679.this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev594165.app913207.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * On connection the service reference is stored and the controls are refreshed, with blinking
     * restored when paused. A service without tracks gets this list; a service on the same list
     * lends its instance to this screen and the adapter; a different list is left alone. Pending
     * auto-play, the icons and the cache sync follow.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceReference.get();
            audioServiceBound = true;
            updatePlaybackControls();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopt the service's playlist when it is the same one.
                    boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);
                    if (isSamePlaylist) {
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // A track requested before the service was bound is played now, under the
                // stopped-or-paused check used in refreshPlaylistAdapter, and the request is cleared.
                if (autoPlayTrack >= 0) {
                    // Same stopped-or-paused-on-another-list check as refreshPlaylistAdapter.
                    // Track 2 requested while the service is paused on this list does not play.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService stays set until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheServiceBound = true;
            // mergeCache with the shared file name is called before switchCache with this screen's
            // file, and the sync starts only after both calls.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.switchCache("Audio481679_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceCallbacks = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with PLAYER_TYPE 0 and is skipped while a bind is pending
        // or already active.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev594165.app913207.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev594165.app913207.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started, so that downloads outlive this screen, and bound.
        if (audioCacheService == null) {
            startService(new Intent("net.mivorio.dev594165.app913207.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop sets the
        // fields back to null, so every visible period registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app913207.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev594165.app913207.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev594165.app913207.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev594165.app913207.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev594165.app913207.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app913207.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev594165.app913207.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // With the player not yet bound this shows the idle no_track state; the connection
        // callback refreshes again.
        updatePlaybackControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A list that can be expanded is written out before the activity stops, unless the manager
        // is saving or expanding it already.
        if (playlistExpandable && !Audio481679_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync is cancelled before the cache service is unbound and its reference dropped,
        // since doInBackground reads that reference on every pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioCacheService != null) {
            unbindService(cacheConnection);
            audioCacheService = null;
            cacheServiceBound = false;
        }
        // Only an established binding is released; the binding flag is cleared with it so onStart
        // can bind again.
        if (this.audioServiceBound) {
            unbindService(playerConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropped so the next visible period looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only when the activity is recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A running loader is cancelled so it does not report into a destroyed activity; the
        // service reference is dropped here, not in onStop.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands this list to the service and starts it at the list's current index, or 0 when
        // there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.retryCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio481679.this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                startIntent.putExtra("net.mivorio.dev594165.app913207.extra.TRACK_INDEX", index);
                startIntent.putExtra("net.mivorio.dev594165.app913207.extra.PLAYER_TYPE", 0);
                startService(startIntent);

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio481679.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio481679.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this list. Otherwise only the
            // list's current index moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio481679.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio481679.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast for the new one.
            Playlist.ShuffleMode newShuffleMode = getSavedShuffleMode();
            if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (newRepeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
