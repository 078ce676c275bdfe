/*
 * Exercises the long-press menu's offline actions on the Audio481668 screen, with service
 * instances from Host and a LoopbackServer answering downloads. menuGroups() captures which groups
 * the screen adds, select() feeds a chosen entry back, and Host.settle() runs the services that
 * were started. Services are provided before the activity is built so its binds find them.
 * Teardown destroys the screen before stopping the services and then closes the server.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The offline actions of a track's long-press menu, through the screen with both services bound.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineActionsTest {

    /**
     * Position of the "Bells" track, whose source is BELLS_URI.
     */
    private static final int BELLS = 2;
    private static final String BELLS_URI = "http://localhost:8000/audio/bells.wav";

    private LoopbackServer server;
    private ActivityController<Audio481668> controller;
    private Audio481668 screen;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // A 60-second duration keeps a started track playing for the whole test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        player = Host.provide(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        cache = Host.provide(AudioCacheService.class);
        server = new LoopbackServer();
        controller = Robolectric.buildActivity(Audio481668.class).setup();
        screen = controller.get();
        // Runs the services the screen started while it was being set up.
        Host.settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Host.stopServices();
        server.close();
        // Done last, once the cache service has been destroyed, with null in place of a map.
        AudioCacheService.registerCacheMap("Audio481668_cache.dat", null);
    }

    /** The groups of the entries that a long press on the row offers. */
    private List<Integer> menuGroups(final int position) {
        final List<Integer> groups = new ArrayList<>();
        // A dynamic proxy stands in for the menu. Each four-argument add(groupId, itemId, order,
        // title) records its group. Calls returning a type the proxy implements get the proxy back
        // for chaining; everything else, including add's MenuItem, returns null.
        final ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                    }
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
        screen.onCreateItemContextMenu(menu, position);
        return groups;
    }

    private void select(final int group, final int position) {
        // The item id carries the row position and the group id carries the action.
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void saveForOfflineThenRemoveIt() throws Exception {
        // Before any download the row offers groups 11 and 12; after selecting 12 and settling,
        // the file is on disk and group 19 is offered. Removal through 19 is awaited rather than
        // assumed immediate.
        assertTrue(menuGroups(BELLS).containsAll(java.util.Arrays.asList(11, 12)));
        select(12, BELLS);
        Host.settle();

        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(BELLS_URI).status);
        final File file = new File(cache.getPath(BELLS_URI));
        assertTrue(file.exists());
        assertTrue(menuGroups(BELLS).contains(19));

        select(19, BELLS);
        assertTrue(Host.await(() -> !cache.isCached(BELLS_URI)));
        assertFalse(file.exists());
    }

    @Test
    public void playWhenDownloadedPlaysTheFile() throws Exception {
        select(11, BELLS);
        // The second settle runs services started during the first one's looper time.
        Host.settle();
        Host.settle();

        assertTrue(player.isPlaying());
        assertEquals(BELLS_URI, player.getCurrentItem().uri);
        // Playing from the downloaded copy means not streaming.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Holding the file's answer keeps the download in progress while the test inspects the
        // menu.
        final CountDownLatch release = server.hold("/audio/bells.wav");
        select(12, BELLS);
        // The download intent is taken from the started list, and its onHandleIntent runs on its
        // own thread because it blocks on the held response.
        final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        final Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // Waits until the server has the request, then drains the looper so the screen sees the
        // running download and offers group 13.
        assertTrue(server.held.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuGroups(BELLS).contains(13));

        select(13, BELLS);
        // Selecting 13 starts a second intent, which is handed straight to the same instance's
        // onStartCommand with start id 2 while the worker is still blocked; the response is then
        // released so the worker can finish.
        downloader.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        release.countDown();
        worker.join(10000);

        // The item must end CANCELLED and not cached.
        assertTrue(Host.await(() -> cache.getItem(BELLS_URI).status == CacheItem.ItemStatus.CANCELLED));
        assertFalse(cache.isCached(BELLS_URI));
    }
}
