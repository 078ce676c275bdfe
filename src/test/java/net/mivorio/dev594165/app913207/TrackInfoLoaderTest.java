/*
 * Tests StreamInfoLoader.parse directly, then runs the stream and asset loaders, which report
 * through TrackInfoLoader.Listener. Outcome records each callback, and tests poll its flags with
 * Host.await because results arrive asynchronously. Network cases serve or hold the /7.html page
 * on a LoopbackServer, and the loader is started with the LIVE address.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    /**
     * The loader is given this address, while the tests serve the status page at /7.html on the
     * same host.
     */
    private static final String LIVE = "http://localhost:8000/live";

    /** Records what a loader delivers. */
    private static final class Outcome implements TrackInfoLoader.Listener {
        /**
         * These are volatile so that values written by the loader's callbacks are seen by the test
         * thread while it polls through Host.await.
         */
        volatile boolean finished;
        volatile boolean cancelled;
        volatile LoadResult result;

        @Override
        public void onLoadFinished(final TrackInfoLoader loader, final LoadResult loaded) {
            // result is written before finished, so once the poller sees finished as true, result
            // is visible too. A null result with finished set is how errors arrive.
            result = loaded;
            finished = true;
        }

        @Override
        public void onLoadCanceled(final TrackInfoLoader loader) {
            cancelled = true;
        }
    }

    @Test
    public void parsesTheStatusLine() throws Exception {
        // The first six comma-separated fields are numbers in order: current, status, peak, max,
        // unique and bitrate. Everything after the sixth comma, commas included, becomes the
        // title, and the HTML wrapper is ignored.
        final LoadResult result = StreamInfoLoader.parse("<html><body>3,1,9,32,12,128,Artist, with commas - Song</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(12, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist, with commas - Song", result.getTitle());
    }

    @Test(expected = IOException.class)
    public void pageWithoutAStatusLineIsAnError() throws Exception {
        // Text with too few fields and a non-numeric first field must raise IOException.
        StreamInfoLoader.parse("<html><body>Not found,1,2</body></html>");
    }

    @Test(expected = IOException.class)
    public void statusLineWithWordsForNumbersIsAnError() throws Exception {
        // A word where a count belongs must be rejected with IOException instead of being read as
        // some number.
        StreamInfoLoader.parse("many,1,9,32,12,128,Song");
    }

    @Test
    public void streamLoaderReadsTheStatusPage() throws Exception {
        final Outcome outcome = new Outcome();
        try (LoopbackServer server = new LoopbackServer()) {
            server.page("/7.html", "<html><body>2,1,5,32,7,64,Sine, 440 Hz</body></html>");
            new StreamInfoLoader(outcome).execute(LIVE);
            // Host.await returning true means the callback came before its wait ran out. The
            // result is read after the server closes, because it has already been delivered.
            assertTrue(Host.await(() -> outcome.finished));
        }
        assertEquals(2, outcome.result.currentListeners);
        assertEquals("Sine, 440 Hz", outcome.result.getTitle());
    }

    @Test
    public void streamLoaderWithoutAStatusPageDeliversAnError() throws Exception {
        final Outcome outcome = new Outcome();
        try (LoopbackServer server = new LoopbackServer()) {
            // A 404 still ends in onLoadFinished rather than onLoadCanceled, with a null result.
            server.error("/7.html", 404);
            new StreamInfoLoader(outcome).execute(LIVE);
            assertTrue(Host.await(() -> outcome.finished));
        }
        assertNull(outcome.result);
    }

    @Test
    public void assetLoaderReadsTheTags() throws Exception {
        final AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("audio/chime.wav");
        // The shadow matches metadata by file descriptor, offset and length, so the source is
        // built from the same descriptor that is passed to execute.
        final DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");

        final Outcome outcome = new Outcome();
        new AssetTrackInfoLoader(outcome).execute(descriptor);
        assertTrue(Host.await(() -> outcome.finished));
        // The title is formed as artist, then " - ", then the title, and the bitrate of 64000 is
        // reported as 64.
        assertEquals("Mivorio - Chime", outcome.result.getTitle());
        assertEquals(64, outcome.result.bitrate);
    }

    @Test
    public void cancelledLoaderTellsItsListener() throws Exception {
        final Outcome outcome = new Outcome();
        try (LoopbackServer server = new LoopbackServer()) {
            // The request to /7.html is held open until release is counted down, and server.held
            // signals that the request has arrived, so the cancel lands while the loader is still
            // waiting on the network.
            final CountDownLatch release = server.hold("/7.html");
            final StreamInfoLoader loader = new StreamInfoLoader(outcome);
            loader.execute(LIVE);
            assertTrue(server.held.await(10, TimeUnit.SECONDS));
            loader.cancel(true);
            release.countDown();
            assertTrue(Host.await(() -> outcome.cancelled));
        }
        // A cancelled loader must not also report that it finished.
        assertTrue(!outcome.finished);
    }
}
