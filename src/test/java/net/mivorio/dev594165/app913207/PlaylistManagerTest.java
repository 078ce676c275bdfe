/*
 * Runs the same LOAD, EXPAND and SAVE sequence against each screen's playlist manager
 * IntentService, one parameter row per screen. Each row supplies the manager class and the static
 * setter and getter of the playlist that manager holds. Action and broadcast names are prefixed
 * per screen, while extra names share one prefix. Results are read from the recorded broadcasts
 * and from the STATUS the manager writes to its preferences file. Every handle() builds a new
 * manager instance, so whatever carries between steps lives in the static playlist, the saved file
 * and the preferences.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each playlist manager's LOAD, EXPAND and SAVE, started by intent as a screen starts them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are the same for every manager, unlike action and broadcast names.
     */
    private static final String EXTRA = "net.mivorio.dev594165.app913207.PlaylistManager.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The first column names the run and builds the action prefix, the file name and the
        // preferences name; the Audio481668 manager's accessors are named differently from the
        // others'.
        return Arrays.asList(new Object[][]{
                {"Audio481668", Audio481668_PlaylistManager.class,
                        (Consumer<Playlist>) Audio481668_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio481668_PlaylistManager::getLoadedPlaylist},
                {"Audio481679", Audio481679_PlaylistManager.class,
                        (Consumer<Playlist>) Audio481679_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio481679_PlaylistManager::getCurrentPlaylist},
                {"Audio481683", Audio481683_PlaylistManager.class,
                        (Consumer<Playlist>) Audio481683_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio481683_PlaylistManager::getCurrentPlaylist},
                {"Audio481696", Audio481696_PlaylistManager.class,
                        (Consumer<Playlist>) Audio481696_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio481696_PlaylistManager::getCurrentPlaylist},
                {"Audio481700", Audio481700_PlaylistManager.class,
                        (Consumer<Playlist>) Audio481700_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio481700_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;

    public PlaylistManagerTest(final String screen, final Class<? extends IntentService> manager,
                               final Consumer<Playlist> setPlaylist, final Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    private String prefix() {
        // For example, "Audio481679" gives "...Audio481679.PlaylistManager.", to which
        // "action.LOAD" or "broadcast.ERROR" is appended.
        return "net.mivorio.dev594165.app913207." + screen + ".PlaylistManager.";
    }

    private void handle(final String action, final Intent intent) {
        // Sets the action on the given intent, then runs it synchronously on a new manager via
        // handleIntent.
        intent.setAction(prefix() + "action." + action);
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    private String status() {
        // The preferences file is named after the manager without the trailing dot; STATUS is null
        // until a manager writes it.
        final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                "net.mivorio.dev594165.app913207." + screen + ".PlaylistManager", Context.MODE_PRIVATE);
        return prefs.getString("STATUS", null);
    }

    @After
    public void tearDown() {
        // Needed because the main test provides an AudioService.
        Host.stopServices();
    }

    @Test
    public void loadsExpandsAndSaves() {
        final Context context = RuntimeEnvironment.getApplication();
        final String broadcast = prefix() + "broadcast.";
        final Broadcasts broadcasts = new Broadcasts(context, broadcast + "PLAYLIST_LOADED",
                broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED",
                broadcast + "ERROR");
        final String file = screen + "_playlist.json";

        // No file has been saved yet, so the first LOAD reports NOT_FOUND.
        handle("LOAD", new Intent().putExtra(EXTRA + "extra.FILENAME", file));
        assertEquals("NOT_FOUND", broadcasts.last(broadcast + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "extra.STATUS"));

        // An empty expander with only an id becomes the manager's playlist, and the same expander
        // is given to a provided AudioService, so the test can check whether expansion leaves the
        // player holding the manager's resulting playlist.
        final Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.id = screen + "/playlist";
        setPlaylist.accept(shell.build());
        final AudioService player = Host.provide(AudioService.class);
        player.setPlaylist(shell);
        // Every screen is expanded from the Audio481668 arrays, which hold four tracks;
        // SAVE_AFTER_EXPANDING makes the manager also save to the file and broadcast
        // PLAYLIST_SAVED.
        handle("EXPAND", new Intent()
                .putExtra(EXTRA + "extra.FILES_RES_ID", R.array.Audio481668_track_files)
                .putExtra(EXTRA + "extra.TITLES_RES_ID", R.array.Audio481668_track_titles)
                .putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", R.array.Audio481668_track_descriptions)
                .putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", R.array.Audio481668_track_types)
                .putExtra(EXTRA + "extra.FILENAME", file)
                .putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true));
        assertEquals(screen + "/playlist", broadcasts.last(broadcast + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "extra.PLAYLIST_ID"));
        assertEquals(file, broadcasts.last(broadcast + "PLAYLIST_SAVED").getStringExtra(EXTRA + "extra.FILENAME"));
        assertEquals("SAVED", status());
        assertEquals(4, getPlaylist.get().size());
        // The same instance, not an equal copy.
        assertSame(getPlaylist.get(), player.getPlaylist());

        // Clearing the held playlist forces the next LOAD to read the saved file; having just been
        // written, it is FRESH, and item 2 comes back titled "Bells".
        setPlaylist.accept(null);
        handle("LOAD", new Intent().putExtra(EXTRA + "extra.FILENAME", file));
        assertEquals("FRESH", status());
        assertNotNull(broadcasts.last(broadcast + "PLAYLIST_LOADED"));
        assertEquals("Bells", getPlaylist.get().getItem(2).title);

        // An empty file name cannot be saved, so SAVE reports ERROR_SAVING in an ERROR broadcast.
        handle("SAVE", new Intent().putExtra(EXTRA + "extra.FILENAME", ""));
        assertEquals("ERROR_SAVING", broadcasts.last(broadcast + "ERROR").getStringExtra(EXTRA + "extra.STATUS"));
    }

    @Test
    public void unreadableFileIsALoadError() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String broadcast = prefix() + "broadcast.";
        final Broadcasts broadcasts = new Broadcasts(context, broadcast + "PLAYLIST_NOT_LOADED");
        final String file = screen + "_playlist.json";
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            // Writes JSON cut off after its first key, so the file exists but cannot be parsed.
            out.write("{\"id\":".getBytes("UTF-8"));
        }

        // A file that exists but does not parse gives ERROR_LOADING rather than NOT_FOUND, both in
        // the broadcast and in the stored status.
        handle("LOAD", new Intent().putExtra(EXTRA + "extra.FILENAME", file));
        assertEquals("ERROR_LOADING", broadcasts.last(broadcast + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "extra.STATUS"));
        assertEquals("ERROR_LOADING", status());
    }
}
