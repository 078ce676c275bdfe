/*
 * Drives AudioService through its start intents, with Robolectric's MediaPlayer standing in for
 * playback and the main looper's clock advanced by hand. Each test gets a fresh service holding
 * the four-track playlist built from the Audio481668 resources. It sends actions through send()
 * and lets time pass with idle(). It then checks the service's getters and the ordered state names
 * that states() pulls from the recorded broadcasts. The recorder is registered before the service
 * is built, so it receives every broadcast the service sends.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared prefix of every action, broadcast and extra name used here.
     */
    private static final String P = "net.mivorio.dev594165.app913207.";
    /**
     * Length every shadow track reports; the repeat test idles TRACK_MILLIS + 100 to get past a
     * track's end.
     */
    private static final int TRACK_MILLIS = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Sources the media info provider answers with null; a test adds a URI here to make that track
     * fail.
     */
    private final List<DataSource> unplayable = new ArrayList<>();
    private AudioService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // The host's part: Robolectric's MediaPlayer plays what it is told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> unplayable.contains(source) ? null
                : new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        broadcasts = new Broadcasts(context, P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR", P + "broadcast.TRACK_CHANGED");
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding with the START action must return a LocalBinder whose reference is this very
        // instance, compared by identity.
        final LocalBinder binder = (LocalBinder) service.onBind(new Intent(P + "audio.action.START"));
        assertTrue(binder.serviceReference.get() == service);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "test";
        // Four tracks from the resource arrays; the tests rely on index 1 being titled "Tone" and
        // index 2 "Bells".
        service.setPlaylist(builder.fromResources(context, R.array.Audio481668_track_files, R.array.Audio481668_track_titles,
                R.array.Audio481668_track_descriptions, R.array.Audio481668_track_types).build());
    }

    private void send(final String action, final int index) {
        final Intent intent = new Intent(action, null, context, AudioService.class);
        // -2 means no TRACK_INDEX extra at all, which leaves -1 and up free to be sent as values.
        if (index != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // Flags 0 and start id 1 on every call; the service is called directly, not through a
        // queue of started services.
        service.onStartCommand(intent, 0, 1);
    }

    private void idle(final long millis) {
        // Advances the main looper's virtual clock and runs whatever was posted in that span, such
        // as the shadow player's 10 ms preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        // Only STATE_CHANGED broadcasts count, in arrival order, as their STATE extra.
        final List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.all()) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesAndResumesATrack() {
        send(service.getPlayAction(), 1);
        // 50 ms covers the 10 ms preparation delay, so the state moves from Preparing to Playing.
        idle(50);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(TRACK_MILLIS, service.getDuration());

        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // Playing the current index again resumes: the state list gains a single Playing and no
        // second Preparing.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        send(service.getStopAction(), -2);
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        // After stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        idle(50);
        // Previous from index 0 wraps to the last of four tracks, index 3; two nexts then go 3 to
        // 0 to 1, the "Tone" track.
        send(service.getPreviousAction(), -2);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        send(service.getNextAction(), -2);
        send(service.getNextAction(), -2);
        idle(50);
        assertEquals("Tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfATrackFollowsTheRepeatMode() {
        // ONE_TRACK replays track 1 when it ends; ALL_TRACKS wraps from the last track, 3, to 0;
        // OFF advances 2 to 3, then stops at the end of 3 and keeps index 3.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        idle(TRACK_MILLIS + 100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        idle(TRACK_MILLIS + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        idle(TRACK_MILLIS + 100);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        idle(TRACK_MILLIS + 100);
        assertTrue(service.isStopped());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playRequestForAnotherListLoadsItThenPlays() throws Exception {
        // The playlist is saved under the id the play request will name and is then removed from
        // the service, so playing it needs a load first.
        final Playlist saved = service.getPlaylist();
        saved.id = "Audio481668/playlist_913207_594165_481668";
        new Playlist.Loader(saved).save(context, "Audio481668_playlist.json");
        service.setPlaylist(null);

        final Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio481668_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Bells")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(context, 7,
                        Audio481668_PlaylistManager.createLoadIntent(context, "Audio481668_playlist.json"),
                        android.app.PendingIntent.FLAG_IMMUTABLE));
        // With no playlist of its own, the service starts the service behind PLAYLIST_LOAD_INTENT;
        // the test takes that intent from the started list and runs the manager itself.
        service.onStartCommand(play, 0, 1);

        final Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Audio481668_PlaylistManager.class, load).create().handleIntent();
        idle(50);
        // Once the load completes, the pending request goes ahead: track 2 plays under the title
        // passed in the TITLE extra.
        assertEquals("Bells", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableSourceEndsInErrorAfterTheRetries() {
        // This URI is track 2's source, so the provider returns null for it and every preparation
        // fails.
        unplayable.add(DataSource.toDataSource("http://localhost:8000/audio/bells.wav"));
        send(service.getPlayAction(), 2);
        // Ten seconds of looper time, enough for every attempt to be broadcast.
        idle(10000);
        int tries = 0;
        for (String state : states()) {
            tries += state.equals("Preparing") ? 1 : 0;
        }
        // One first attempt plus MAX_RETRIES retries, each announced by a Preparing state; after
        // the last one the service stops and broadcasts an error naming the track's title.
        assertEquals(AudioService.MAX_RETRIES + 1, tries);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Bells", broadcasts.last(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
