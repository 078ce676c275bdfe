/*
 * Fetches a stream server's status page over HTTP, reads the body until the end or a cancel, and
 * turns the comma-separated status line into a LoadResult. parse is static and does the text work
 * apart from the network.
 */
package net.mivorio.dev594165.app913207;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, 7.html at the stream server's root, whose body is the line
 * currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class StreamInfoLoader extends TrackInfoLoader<String> {

    public StreamInfoLoader(final Listener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(final String streamUri) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
        // Connecting and reading each give up after 10 seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            // A cancel stops reading, and whatever part of the body has arrived is parsed as it
            // is.
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @throws IOException when the page holds no status line.
     */
    static LoadResult parse(final String page) throws IOException {
        // Tags are stripped first, and the split limit of 7 leaves commas in the song title alone:
        // 5,1,12,100,9,128,Band - Song, Live inside html tags gives seven fields, the last being
        // Band - Song, Live.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than seven fields, such as an error page, fails here instead of with
        // an index error below.
        if (fields.length < 7) {
            throw new IOException("No stream status in the page");
        }
        try {
            final LoadResult result = new LoadResult();
            // Each number is trimmed before parsing, so spaces around the commas are accepted.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            // A field that is not a whole number is rethrown as an IOException holding the page,
            // so callers handle a single exception type.
            throw new IOException("Unreadable stream status: " + page, e);
        }
    }
}
