/*
 * Opens a track with MediaMetadataRetriever, reads its title, artist and bitrate into a LoadResult
 * and releases the retriever afterwards; read is static so other code holding a retriever can
 * reuse it.
 */
package net.mivorio.dev594165.app913207;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags and bitrate of a track that is played from its address.
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {

    public RemoteTrackInfoLoader(final Listener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(final String uri) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https addresses take the overload with a header map, here empty; any other
            // string is given to the plain overload.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } finally {
            // Released in finally so the retriever is freed whether reading succeeds or throws.
            retriever.release();
        }
    }

    /** The title tag, with the artist before it when there is one, and the bitrate. */
    static LoadResult read(final MediaMetadataRetriever retriever) {
        final LoadResult result = new LoadResult();
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (title != null) {
            // Example: title Song with artist Band gives Band - Song; an artist without a title
            // leaves songTitle unset.
            result.songTitle = artist != null ? artist + " - " + title : title;
        }
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The retriever gives bits per second, turned into kilobits by integer division:
            // 128000 gives 128 and 127999 gives 127.
            result.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return result;
    }
}
