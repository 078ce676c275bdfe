/*
 * download() opens the connection, rejects error codes and unwanted content types, streams the
 * body into the part file while it reports progress, then renames the file into place. The
 * listener chooses the buffer size, learns the total size and can cancel after any chunk.
 */
package net.mivorio.dev594165.app913207;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file. The data goes to a ".part" file beside the target, which takes the
 * target's name only once the download is complete, so a cancelled or failed download leaves no
 * file behind.
 */
final class HttpDownloader {

    interface DownloadListener {
        int getBufferSize();

        /** @return true to cancel the download. */
        boolean onProgress(long bytesTransferred);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * @throws IOException for an HTTP error, a refused content type, or a failed transfer.
     */
    static void download(final String fromUri, final File to, final String acceptHeader,
                         final Collection<String> unacceptableMimeTypes, final DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // 15 s to connect and 30 s per read, so a stalled server ends in an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        final File part = new File(to.getPath() + ".part");
        try {
            final int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String type = connection.getContentType();
            // Parameters are cut off, so "audio/mpeg; charset=x" is checked as "audio/mpeg"; a
            // missing type is checked as "".
            final String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // An unknown length, reported as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final byte[] buffer = new byte[listener.getBufferSize()];
            long transferred = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int count;
                // The listener is asked after every chunk, and a true answer ends the loop before
                // the next read.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    cancelled = listener.onProgress(transferred);
                }
            }
            if (cancelled) {
                // A cancelled download is not an error: the part file is deleted and the method
                // returns normally.
                part.delete();
            } else if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            // Every IOException, including those thrown above, deletes the partial file before it
            // is rethrown.
            part.delete();
            throw e;
        } finally {
            // Runs on success, cancellation and failure alike.
            connection.disconnect();
        }
    }
}
