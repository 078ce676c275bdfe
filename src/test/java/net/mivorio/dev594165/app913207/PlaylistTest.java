/*
 * Covers Playlist on its own and through the managers: building from resources, saving and loading
 * with Playlist.Loader, and expanding a podcast feed served by LoopbackServer. It also covers the
 * outcomes of LOAD and EXPAND, including cancellation. The Audio481668 manager is used for loading
 * and the Audio481679 manager for expansion, which fetches its feed from the loopback server.
 * Outcomes are read from the managers' broadcasts.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Shared extra prefix; M68 and M79 are the action and broadcast prefixes of the two managers
     * used.
     */
    private static final String EXTRA = "net.mivorio.dev594165.app913207.PlaylistManager.extra.";
    private static final String M68 = "net.mivorio.dev594165.app913207.Audio481668.PlaylistManager.";
    private static final String M79 = "net.mivorio.dev594165.app913207.Audio481679.PlaylistManager.";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four Audio481668 tracks with shuffle and repeat-all set, so a round trip can check that
     * both modes survive.
     */
    private Playlist content() {
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "Audio481668/playlist";
        final Playlist.PlaylistExpander filled = builder.fromResources(context, R.array.Audio481668_track_files,
                R.array.Audio481668_track_titles, R.array.Audio481668_track_descriptions, R.array.Audio481668_track_types);
        filled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        filled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return filled.build();
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        final Playlist saved = content();
        // Index 2 is set before saving, to show that the current position is stored in the file.
        saved.setCurrentIndex(2);
        new Playlist.Loader(saved).save(context, "round.json");

        final Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "round.json");
        final Playlist loaded = loader.createPlaylist(context);

        // matches() compares the loaded list with the saved one; the track kinds are then checked
        // by position: 0 is an asset, 2 is downloadable and 3 is a live stream.
        assertTrue(loaded.matches(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertTrue(loaded.getItem(3).source.isLiveStream());
        assertTrue(loaded.getItem(2).isDownloadable());
        assertTrue(loaded.getItem(0).isAsset());
        // lastModified must fall within the last minute, the file having just been written.
        assertTrue(System.currentTimeMillis() - loader.lastModified < 60000);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrows() throws Exception {
        // A missing file surfaces as an exception from load(), not as an error flag.
        new Playlist.Loader().load(context, "missing.json");
    }

    @Test
    public void brokenFileIsAnErrorWithoutPlaylist() throws Exception {
        context.openFileOutput("broken.json", Context.MODE_PRIVATE).write("{not json".getBytes());
        final Playlist.Loader loader = new Playlist.Loader();
        // Unlike a missing file, unparseable content does not throw: load() records an error and
        // createPlaylist() yields null.
        loader.load(context, "broken.json");
        assertTrue(loader.hasError());
        assertNull(loader.createPlaylist(context));
    }

    private Intent load(final long maxAge) {
        // One LOAD of age.json with the given maximum age in milliseconds.
        return new Intent(M68 + "action.LOAD").putExtra(EXTRA + "FILENAME", "age.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadIsFreshUntilMaxAgeThenStale() throws Exception {
        final Broadcasts broadcasts = new Broadcasts(context, M68 + "broadcast.PLAYLIST_NOT_LOADED", M68 + "broadcast.PLAYLIST_LOADED");
        // No file exists yet, so the manager sends NOT_LOADED with NOT_FOUND.
        Robolectric.buildIntentService(Audio481668_PlaylistManager.class, load(60000)).create().handleIntent();
        assertEquals("NOT_FOUND", broadcasts.last(M68 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        new Playlist.Loader(content()).save(context, "age.json");
        // The file was just saved, so it is younger than 60000 ms and loads as FRESH.
        Robolectric.buildIntentService(Audio481668_PlaylistManager.class, load(60000)).create().handleIntent();
        assertEquals(PlaylistStatus.FRESH, Audio481668_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // After 30 ms the file is older than the 10 ms limit, so the next LOAD reports STALE in a
        // NOT_LOADED broadcast.
        Thread.sleep(30);
        Robolectric.buildIntentService(Audio481668_PlaylistManager.class, load(10)).create().handleIntent();
        assertEquals("STALE", broadcasts.last(M68 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Robolectric.buildIntentService(Audio481668_PlaylistManager.class, load(0)).create().handleIntent();
        // Max age 0 loads whatever the file's age: LOADED was sent by the FRESH load and by this
        // one, two in all. endsWith leaves out PLAYLIST_NOT_LOADED, so the STALE outcome does not
        // count.
        assertEquals(2, broadcasts.all().stream().filter(i -> i.getAction().endsWith("PLAYLIST_LOADED")).count());
    }

    @Test
    public void expandsAFeedIntoItsEpisodes() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // One asset plus one feed yields three items: the asset, then the feed's two episodes
            // in order, served from stubs/content under /podcast.
            final Playlist playlist = new Playlist.PlaylistExpander("feed", "Feed")
                    .expand(new String[]{"chime.wav", "http://localhost:8000/podcast/feed.xml"}, new String[]{"Chime", "Podcast"},
                            new String[]{"A chime", "Episodes"}, new String[]{"ASSET", "PODCAST_FEED"})
                    .build();
            assertEquals(3, playlist.size());
            assertEquals("Episode 1: Rising", playlist.getItem(1).title);
            assertEquals("Two higher tones.", playlist.getItem(2).description);
            assertEquals("http://localhost:8000/podcast/episode2.wav", playlist.getUri(2));
            assertTrue(playlist.getItem(2).isDownloadable());
        }
    }

    private Intent expand79() {
        return new Intent(M79 + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio481679_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio481679_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio481679_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio481679_track_types)
                .putExtra(EXTRA + "FILENAME", "");
    }

    @Test
    public void feedThatCannotBeFetchedIsAnExpansionError() throws Exception {
        final Broadcasts broadcasts = new Broadcasts(context, M79 + "broadcast.ERROR");
        try (LoopbackServer server = new LoopbackServer()) {
            // A 500 for the feed makes EXPAND fail with ERROR_EXPANDING; the assertion can run
            // after the server is closed because the broadcast is already queued.
            server.error("/podcast/feed.xml", 500);
            // EXPAND runs against a current playlist that has only an id set.
            Audio481679_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio481679/p", null).build());
            Robolectric.buildIntentService(Audio481679_PlaylistManager.class, expand79()).create().handleIntent();
        }
        assertEquals("ERROR_EXPANDING", broadcasts.last(M79 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringAnExpansionDropsIt() throws Exception {
        final Broadcasts broadcasts = new Broadcasts(context, M79 + "broadcast.ERROR", M79 + "broadcast.PLAYLIST_EXPANDED");
        try (LoopbackServer server = new LoopbackServer()) {
            final CountDownLatch release = server.hold("/podcast/feed.xml");
            Audio481679_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio481679/p", null).build());
            final IntentServiceController<Audio481679_PlaylistManager> controller =
                    Robolectric.buildIntentService(Audio481679_PlaylistManager.class, expand79()).create();
            // The expansion runs on its own thread because it blocks on the held feed; CANCEL is
            // delivered through onStartCommand with start id 2 while it waits.
            final Thread worker = new Thread(() -> controller.get().onHandleIntent(expand79()));
            worker.start();
            assertTrue(server.held.await(10, TimeUnit.SECONDS));
            controller.get().onStartCommand(new Intent(M79 + "action.CANCEL"), 0, 2);
            // The feed is released only after the cancel, so the expansion ends with a
            // CANCELLED_EXPANDING error and no PLAYLIST_EXPANDED broadcast.
            release.countDown();
            worker.join(10000);
        }
        assertEquals("CANCELLED_EXPANDING", broadcasts.last(M79 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last(M79 + "broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void cancelBeforeALoadEndsItCancelled() throws Exception {
        final Broadcasts broadcasts = new Broadcasts(context, M68 + "broadcast.ERROR", M68 + "broadcast.PLAYLIST_LOADED");
        new Playlist.Loader(content()).save(context, "age.json");
        final IntentServiceController<Audio481668_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio481668_PlaylistManager.class, load(0)).create();
        // CANCEL reaches the instance with start id 1 before handleIntent runs the queued LOAD.
        // The load therefore ends CANCELLED_LOADING with no PLAYLIST_LOADED, even though age.json
        // exists and max age 0 would otherwise load it.
        controller.get().onStartCommand(new Intent(M68 + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        assertEquals("CANCELLED_LOADING", broadcasts.last(M68 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last(M68 + "broadcast.PLAYLIST_LOADED"));
    }
}
