/*
 * Exercises AudioCacheService against a LoopbackServer: download, failure, cancel while running or
 * before starting, delete, recording into a cache file other than the current one, and reloading
 * the map after a restart. The service is created but never started by the system. Tests call
 * onStartCommand by hand, and Host.runStartedServices runs the FileDownloader intents it starts.
 * Results are read back through the service's getters, the files on disk and the recorded
 * broadcasts. All intent actions and extras share the package prefix P.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "net.mivorio.dev594165.app913207.";
    /**
     * Served by LoopbackServer unless a test tells it to fail on this path or hold it.
     */
    private static final String BELLS = "http://localhost:8000/audio/bells.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Records the ERROR, DELETED, DOWNLOADED and SAVED broadcasts; tests read a recorded intent
     * per action with last, or get null when none came.
     */
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        broadcasts = new Broadcasts(context, P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.SAVED");
        // Only onCreate runs here; commands are delivered by command below.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
        for (String file : new String[]{"test_cache.dat", "first_cache.dat", "second_cache.dat"}) {
            // Registers null under every cache file name the tests use, as the tests themselves do
            // before reading a map back from disk.
            AudioCacheService.registerCacheMap(file, null);
        }
    }

    private void command(final String action, final String key) {
        // The URI travels in the FROM_URI extra; startId is always 1 here.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", key), 0, 1);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        command("DOWNLOAD", BELLS);
        // Queued before the downloader has run; runStartedServices then performs the download.
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem(BELLS).status);
        Host.runStartedServices();

        final CacheItem item = service.getItem(BELLS);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        final File file = new File(service.getPath(BELLS));
        // The whole body of bells.wav, 12044 bytes, is on disk under the file name the item
        // records.
        assertEquals(12044, file.length());
        assertEquals(file.getName(), item.fileName);
        assertEquals(BELLS, broadcasts.last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

        // Asking again for a cached track starts no downloader and takes the service out of the
        // foreground.
        command("DOWNLOAD", BELLS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadEndsInError() throws Exception {
        // A 404 for the file must end in ERROR, leave nothing cached, and broadcast the URI with a
        // message naming the status.
        server.error("/audio/bells.wav", 404);
        command("DOWNLOAD", BELLS);
        Host.runStartedServices();

        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(BELLS).status);
        assertFalse(service.isCached(BELLS));
        final Intent error = broadcasts.last(P + "AudioCache.broadcast.ERROR");
        assertEquals(BELLS, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The server stalls this response until the latch is released, which keeps the download in
        // progress.
        final CountDownLatch release = server.hold("/audio/bells.wav");
        command("DOWNLOAD", BELLS);
        final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // onHandleIntent runs on its own thread so this thread can cancel while it blocks.
        final Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // Waits until the server holds the request, so the cancel lands mid-download.
        assertTrue(server.held.await(10, TimeUnit.SECONDS));

        service.cancelDownload(BELLS);
        // The cancel intent that cancelDownload started is delivered to the same downloader by
        // hand, with startId 2.
        downloader.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // The response is released only after the cancel, so the download sees the cancel before
        // it finishes.
        release.countDown();
        worker.join(10000);

        // Status changes arrive asynchronously, so await polls; the partial file must be gone
        // afterwards.
        assertTrue(Host.await(() -> service.getItem(BELLS).status == CacheItem.ItemStatus.CANCELLED));
        assertFalse(new File(service.getPath(BELLS)).exists());
        assertFalse(service.isCached(BELLS));
    }

    @Test
    public void cancelWithNoUriStopsTheDownloadThatFollows() throws Exception {
        final Broadcasts cancelled = new Broadcasts(context, P + "FileDownloader.broadcast.CANCELLED");
        command("DOWNLOAD", BELLS);
        final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();

        // A CANCEL with no URI, sent before the download runs, is acknowledged at once and still
        // stops the download handled next.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class), 0, 1);
        assertNotNull(cancelled.last(P + "FileDownloader.broadcast.CANCELLED"));
        downloader.onHandleIntent(download);

        assertTrue(Host.await(() -> service.getItem(BELLS).status == CacheItem.ItemStatus.CANCELLED));
        assertFalse(new File(service.getPath(BELLS)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndItsEntry() throws Exception {
        command("DOWNLOAD", BELLS);
        Host.runStartedServices();
        final String path = service.getPath(BELLS);

        command("DELETE", BELLS);
        assertTrue(Host.await(() -> broadcasts.last(P + "AudioCache.broadcast.DELETED") != null));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(BELLS));
        assertEquals(CacheItem.ItemStatus.NONE, service.getItem(BELLS).status);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is queued while first_cache.dat is current, then the cache switches before
        // the downloader runs.
        service.switchCache("first_cache.dat");
        Host.runStartedServices();
        command("DOWNLOAD", BELLS);
        final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.switchCache("second_cache.dat");
        Host.runStartedServices();

        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        Host.runStartedServices();

        // Reading first_cache.dat from disk shows that the result went to the file current at
        // queue time, not to the one now in use.
        AudioCacheService.registerCacheMap("first_cache.dat", null);
        final AudioCacheMap first = AudioCacheMap.read(context, "first_cache.dat");
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, first.getStatus(BELLS));
        assertTrue(first.isCached(BELLS));
        assertFalse(service.isTracked(BELLS));
        assertEquals(BELLS, broadcasts.last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void theMapSurvivesARestart() throws Exception {
        service.switchCache("test_cache.dat");
        Host.runStartedServices();
        command("DOWNLOAD", BELLS);
        Host.runStartedServices();
        // SAVED shows the map reached test_cache.dat before the service is destroyed.
        assertNotNull(broadcasts.last(P + "AudioCache.broadcast.SAVED"));

        controller.destroy();
        Host.runStartedServices();
        // A brand new service, switched to the same file, must find the download in the map read
        // back from disk.
        AudioCacheService.registerCacheMap("test_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache("test_cache.dat");
        Host.runStartedServices();

        assertTrue(service.isCached(BELLS));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(BELLS).status);
        assertTrue(new File(service.getPath(BELLS)).exists());
    }
}
