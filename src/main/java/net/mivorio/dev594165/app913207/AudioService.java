/*
 * Runs a playlist through one MediaPlayer at a time as a service that is both bound and started.
 * Intents reach onStartCommand and are routed to play, pause, stop or skip, which all end in
 * startCurrent; it builds a player and prepares it asynchronously, and then onPrepared,
 * onCompletion and onError drive the next step. Every state change goes through setState, which
 * copies it into the playlist, broadcasts it locally and keeps the service in the foreground while
 * preparing or playing. Playlist managers call the static hooks, which post to the main thread and
 * either swap in a fresh copy of the playing list or start a track that was waiting for its list.
 */
package net.mivorio.dev594165.app913207;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it, hand it their playlist, send
 * it play, pause, stop, next and previous requests by intent and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startCurrent until onPrepared or a failure, and Paused is entered only
     * from Playing.
     */
    public enum PlayState { Preparing, Stopped, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "net.mivorio.dev594165.app913207.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * setState always sends 0 under this key.
     */
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** How often a track that fails to play is tried again before ERROR is broadcast. */
    static final int MAX_RETRIES = 3;
    /**
     * The wait between a failed try and the next one; retries run through the main-thread handler.
     */
    private static final long RETRY_DELAY_MILLIS = 1000;
    /**
     * One id is reused by every startForeground call, so the notification is replaced rather than
     * stacked.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, which the playlist managers' hooks reach. */
    private static volatile AudioService instance;

    /** Failed tries of the current track; the screens reset it when they hand over a playlist. */
    public int retryCount;

    /**
     * Main-thread handler for the retry delay and the playlist hooks, so their changes happen on
     * the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Null whenever no track is loading or loaded; only releasePlayer clears it.
     */
    private MediaPlayer player;
    private PlayState state = PlayState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; the duration, position, seek and
     * pause calls check it before they touch the player.
     */
    private boolean prepared;
    /**
     * Set per track in startCurrent and not cleared by stop, which is why isStreaming also checks
     * the state.
     */
    private boolean streaming;
    /**
     * autoPlay and the three pending fields are set together in onPlayRequest when another list
     * must be loaded first, and adopt uses them up when that list arrives; a pendingTrackIndex of
     * -1 asks for the current or first track.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    /**
     * Scheduled by failed(); it calls startCurrent and not play, so the retry count keeps growing
     * across tries.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            startCurrent();
        }
    };

    /**
     * A manager loaded a playlist: a service that plays the same list takes the new copy, and one
     * that waits for it to play a track starts that track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // instance is read once into a local, because onDestroy may clear it between the check and
        // the post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(playlist);
                }
            });
        }
    }

    /**
     * A manager expanded a playlist into the given one: a service that plays it takes this copy.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void adopt(final Playlist newPlaylist) {
        // First case: a PLAY request is waiting for this list by id, so the list is taken as it is
        // and the pending track started; the id is cleared so that later copies of the same list
        // take the second branch.
        if (autoPlay && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            playlist = newPlaylist;
            autoPlay = false;
            pendingPlaylistId = null;
            play(findPendingTrack());
        } else if (newPlaylist.isSameAs(playlist) && newPlaylist != playlist && newPlaylist.size() > 0) {
            final AudioItem current = playlist.getCurrentItem();
            if (current != null) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOf(current));
            }
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    /** The pending track, found by its title when the list's order changed. */
    private int findPendingTrack() {
        // Example: the pending index is 2 with title "B", and the loaded list has "A" at 2 and "B"
        // at 0, so the loop returns 0. With no title, a matching title at the index, or no title
        // match anywhere, the index is returned unchanged and play() checks it.
        final AudioItem item = playlist.getItem(pendingTrackIndex);
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (pendingTitle.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
        }
        return pendingTrackIndex;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player; the next play or skip works on the new list's
     * current index.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist that arrives later starts the track a PLAY request asked for. */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayState.Playing;
    }

    public boolean isPaused() {
        return state == PlayState.Paused;
    }

    public boolean isStopped() {
        return state == PlayState.Stopped;
    }

    /** Whether the current track is played from the network, not from a file. */
    public boolean isStreaming() {
        return state != PlayState.Stopped && streaming;
    }

    /** Whether a track is prepared: playing or paused. */
    public boolean hasTrack() {
        return prepared;
    }

    /** @return the track's length in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        if (!prepared) {
            return -1;
        }
        // A length of 0 or less means the player does not know it, and both map to -1.
        final int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    /** @return the playing position in milliseconds, or -1 when it is not known. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        if (prepared) {
            player.seekTo(position);
            // Listeners get the requested position at once, without waiting for the seek to
            // complete.
            final Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        final AudioItem item = getCurrentItem();
        // Empty, never null, so it can go straight into broadcasts and the notification.
        return item != null && item.title != null ? item.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as their defaults, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist from Android 8, and this one must exist before startForeground posts to
        // it; low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Set last, so the hooks only reach a service whose broadcast manager is ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so the hooks stop posting; the pending retry is then dropped so it cannot
        // build a player after the release.
        instance = null;
        handler.removeCallbacks(retry);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder for each bind, holding the service weakly; clients call its public methods
        // directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The system may pass a null intent, which counts as no action.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // If the process is killed, the service is not restarted to repeat a request.
        return START_NOT_STICKY;
    }

    private void onPlayRequest(final Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        // A request that names a different list and brings a way to load it is deferred. Without a
        // load intent the id is ignored and the index is played from the current list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
            // Another list: it is loaded first, and the load hook plays the track.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "The playlist load request was cancelled", e);
                // The load will never come, so adopt must not start anything.
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // While paused, a request with no index or with the current track's index restarts the
        // paused player instead of preparing the track again; any other index starts over.
        if (state == PlayState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlayState.Playing);
        } else {
            play(index);
        }
    }

    private void play(final int index) {
        // Indexes out of range, -1 included, fall back to the current track, or to the first when
        // the current index is negative: for example, index 7 in a 5-track list with current -1
        // becomes 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
        // A track picked by request starts with a fresh retry count.
        retryCount = 0;
        startCurrent();
    }

    private void pause() {
        // Ignored while preparing, as the player has nothing to pause yet.
        if (state == PlayState.Playing && prepared) {
            player.pause();
            setState(PlayState.Paused);
        }
    }

    private void stop() {
        // The pending retry goes first, or it would start the track again after the stop.
        handler.removeCallbacks(retry);
        releasePlayer();
        setState(PlayState.Stopped);
        // true also removes the ongoing notification.
        stopForeground(true);
    }

    private void skip(final boolean forward) {
        if (playlist == null) {
            return;
        }
        if (forward) {
            // The advance is marked MANUAL and its result is not checked, unlike the AUTOMATIC
            // advance in onCompletion.
            playlist.next(Playlist.AdvanceType.MANUAL);
        } else {
            playlist.previous();
        }
        // While stopped, a skip only moves the current track and announces it; nothing plays.
        if (state == PlayState.Stopped) {
            announceTrack();
        } else {
            retryCount = 0;
            startCurrent();
        }
    }

    private void startCurrent() {
        // The old player is released first so that at most one exists; with no current item,
        // playback ends.
        releasePlayer();
        final AudioItem item = getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // Listeners hear of the track before it is prepared, so a failing track still shows its
        // title.
        announceTrack();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The state becomes Preparing before any data source is set, so the notification already
        // shows the track and a failure below moves from Preparing into the retry path.
        setState(PlayState.Preparing);
        try {
            if (item.isAsset()) {
                streaming = false;
                // For an item "a.mp3" in the asset folder "music" the path is "music/a.mp3".
                final AssetFileDescriptor descriptor = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor is closed as soon as setDataSource has taken its file, offset and
                // length.
                descriptor.close();
            } else {
                // A cached download is played instead of the URI; streaming is true only for a web
                // URI with no cached copy.
                final String cached = AudioCacheService.getCachedFile(item.uri);
                streaming = cached == null && item.hasWebUri();
                player.setDataSource(cached != null ? cached : item.uri);
            }
            // Returns at once; onPrepared or onError follows later on the looper of the thread
            // that made the player.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            failed();
        }
    }

    private void announceTrack() {
        // TRACK_CHANGED carries no extras, so receivers must read the current item from the
        // service.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        final Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    /** The current track could not be played: it is tried again, and at last given up. */
    private void failed() {
        releasePlayer();
        // Trace with MAX_RETRIES 3: failures at counts 0, 1 and 2 each schedule another try a
        // second later, and the fourth failure, at count 3, gives up.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
            return;
        }
        // The message is built while the failed track is still current; stop() then ends playback
        // before ERROR is sent.
        final String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        stop();
        final Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Set before start, so receivers of the Playing broadcast can already read duration and
        // position.
        prepared = true;
        mediaPlayer.start();
        setState(PlayState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // When the AUTOMATIC advance reports no next track, playback stops; otherwise the next
        // track starts with a fresh retry count.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            retryCount = 0;
            startCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the list.
        return true;
    }

    private void releasePlayer() {
        // Cleared before the release, so no getter touches a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(final PlayState newState) {
        state = newState;
        // Copied into the playlist so that anything reading the list sees the current state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
        // Foreground while preparing or playing, showing the title current at that moment; pausing
        // leaves the notification as it is, and stop() removes it.
        if (newState == PlayState.Playing || newState == PlayState.Preparing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getNowPlayingText())
                    .setOngoing(true)
                    .build());
        }
    }

    private static Intent broadcast(final String action) {
        final Intent intent = new Intent(action);
        // An IntentFilter matches only when it holds every category of the intent, so receivers
        // must list CATEGORY_DEFAULT too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
