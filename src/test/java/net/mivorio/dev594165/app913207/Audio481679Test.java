/*
 * Drives the Audio481679 screen, whose list is built from a podcast feed served by a local
 * LoopbackServer, through the same player and cache services as Audio481668Test. Tests check that
 * the fetched list is saved and reused when the feed later fails, and that refresh shows a spinner
 * action view while it runs. They also check that episodes play from their feed URLs, that
 * playback outlives a recreate, and that the live stream's info dialog shows its server status.
 * The server opens before the screen starts and closes after the services stop.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The jobs of the screen Audio481679 where they differ from Audio481668's: its list comes from a
 * podcast feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class Audio481679Test {

    /**
     * Serves the feed, the episodes and the status page; tests change its answers with page and
     * error.
     */
    private LoopbackServer server;
    private ActivityController<Audio481679> controller;
    private Audio481679 screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        player = Host.provide(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        Host.provide(AudioCacheService.class);
        server = new LoopbackServer();
        start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Host.stopServices();
        server.close();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio481679.class).setup();
        screen = controller.get();
        settle();
    }

    private void settle() throws Exception {
        // Three settle rounds where Audio481668Test uses one, so work queued by an earlier round
        // also runs before the checks.
        for (int i = 0; i < 3; i++) {
            Host.settle();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String title(final int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listIsFetchedFromTheFeedSavedAndLoadedAgain() throws Exception {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Episode 1: Rising", title(1));
        // The first start fetched the feed and stored the list, so the status read back is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio481679_PlaylistManager.readStatus(screen));

        controller.pause().stop().destroy();
        // With the feed now answering 500, the second start can only get its four rows from the
        // saved list.
        server.error("/podcast/feed.xml", 500);
        start();

        assertEquals(PlaylistStatus.SAVED, Audio481679_PlaylistManager.readStatus(screen));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Episode 2: Falling", title(2));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        // No action view means the refresh item is idle.
        assertNull(MenuItemCompat.getActionView(refresh));
        server.page("/podcast/feed.xml", "<rss><channel><item><title>New episode</title><description>Just out.</description>"
                + "<enclosure url=\"http://localhost:8000/podcast/episode1.wav\"/></item></channel></rss>");

        screen.onOptionsItemSelected(refresh);
        // Right after the tap the item carries an action view, the spinner, until the refresh
        // completes.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        settle();

        assertNull(MenuItemCompat.getActionView(refresh));
        // The one-item feed leaves three rows, with the new episode at row 1 where Episode 1 was.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("New episode", title(1));
    }

    @Test
    public void tapPlaysAnEpisodeAndTheControlsFollow() throws Exception {
        list().getChildAt(2).performClick();
        settle();

        assertTrue(player.isPlaying());
        // Row 2 plays the second episode from its feed URL on the local server.
        assertEquals("http://localhost:8000/podcast/episode2.wav", player.getCurrentItem().uri);
        assertEquals("Episode 2: Falling", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void autoPlayedEpisodeKeepsPlayingAcrossRotation() throws Exception {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio481679.class, new Intent(RuntimeEnvironment.getApplication(),
                Audio481679.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        settle();
        assertEquals("Episode 1: Rising", player.getCurrentItem().title);
        player.seekTo(30000);

        controller.recreate();
        screen = controller.get();
        settle();
        // After the recreate the list still has all four rows, and playback went on past the 30000
        // ms seek.
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 30000);
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsItsStatus() throws Exception {
        // A canned page for the live stream's status, from which the dialog's title line and
        // status text below are built.
        server.page("/7.html", "<html><body>2,1,5,32,7,64,Sine, 440 Hz</body></html>");
        final RoboMenuItem item = new RoboMenuItem(3);
        // Group 6 on row 3 opens the info dialog for the live stream.
        item.setGroupId(6);
        screen.onContextItemSelected(item);

        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The title line is the track title, a blank line, then the song text from the status
        // page.
        assertEquals("Live tone" + System.lineSeparator() + System.lineSeparator() + "Sine, 440 Hz",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        final String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Online"));
        assertTrue(status, status.contains("Listeners: 2 (7 unique)"));
    }
}
