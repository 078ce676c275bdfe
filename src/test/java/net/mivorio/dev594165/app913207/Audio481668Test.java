/*
 * Drives the Audio481668 screen end to end under Robolectric with its real AudioService and
 * AudioCacheService. Each test starts from a fresh screen whose fake media player reports
 * sixty-second tracks. It acts through clicks or menu items, runs pending work with Host.settle,
 * and checks the views, the player service, toasts or started intents. Helpers wrap each action
 * with a settle so assertions see the state after it has taken effect. tearDown takes the screen
 * down before stopping the services.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the screen Audio481668, through the real screen and the services it binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class Audio481668Test {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<Audio481668> controller;
    private Audio481668 screen;
    /**
     * The AudioService returned by Host.provide, queried directly for playing state, position and
     * modes.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        // Every source reports 60000 ms, which TimeFormatter shows as "1:00": 60000 / 1000 = 60 s
        // and 0 hours, so 60 / 60 = 1 and 60 % 60 = 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        player = Host.provide(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        Host.provide(AudioCacheService.class);
        start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Host.stopServices();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio481668.class).setup();
        screen = controller.get();
        // One settle after setup lets the screen's first updates land before any assertion.
        Host.settle();
    }

    private void click(final int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(final int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void longPressAction(final int group, final int position) throws Exception {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The row goes in as the item id and the action as the group id; the tests below use 6 for
        // track info, 3 for the alarm sound and 2 for the notification sound.
        screen.onContextItemSelected(item);
        Host.settle();
    }

    @Test
    public void listShowsTheContent() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows 0 and 3 are read from the laid-out children, and the now-playing title shows its
        // empty state before anything plays.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("An endless tone, streamed live by the content server.",
                ((TextView) list.getChildAt(3).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysATrackAndTheControlsFollow() throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Settling after the row click lets the resulting work run before the checks.
        Host.settle();

        assertTrue(player.isPlaying());
        assertEquals("Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        // The playing row is marked activated in the list.
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).isActivated());
    }

    @Test
    public void autoPlayedTrackKeepsPlayingAcrossRotation() throws Exception {
        controller.pause().stop().destroy();
        // A new screen started with AutoPlayTrack 1 plays row 1, Tone, without a click.
        controller = Robolectric.buildActivity(Audio481668.class,
                new Intent(context, Audio481668.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        Host.settle();
        assertEquals("Tone", text(R.id.track_title));
        player.seekTo(30000);

        // recreate mimics a rotation; a position still at or past 30000 shows that playback went
        // on rather than restarting.
        controller.recreate();
        screen = controller.get();
        Host.settle();
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 30000);
    }

    @Test
    public void pauseNextAndPrevious() throws Exception {
        // Play with nothing chosen starts the first row, Chime; next and previous then walk the
        // list in the order Chime, Tone, Bells.
        click(R.id.play);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.next);
        assertEquals("Tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Bells", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatTogglesPersist() throws Exception {
        click(R.id.indicator_shuffle);
        // Repeat is clicked twice because the second click lands on all tracks, as the toast says.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // A fresh screen must bring back both modes, and the service holds them once play is
        // pressed.
        controller.pause().stop().destroy();
        start();
        click(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() throws Exception {
        longPressAction(6, 1);
        // The dialog is not there after one settle, so Host.await polls until the latest dialog is
        // the support AlertDialog.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A plain 440 Hz tone, bundled with the app.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setAsAlarmSoundSetsIt() throws Exception {
        // Both permissions and mounted external storage are set before the action so that the
        // alarm path can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPressAction(3, 0);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals("Chime is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamCannotBeASound() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream; group 2 asks for the notification sound, which is refused with
        // a toast and starts no service.
        longPressAction(2, 3);

        assertEquals("A live stream cannot be the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        click(R.id.play);
        // Share needs something playing, hence the play click; its text names the current track.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
