/*
 * Reads the tags and bitrate of a track bundled as an asset. load opens a MediaMetadataRetriever
 * on the descriptor's byte range and hands it to RemoteTrackInfoLoader.read, so bundled and remote
 * tracks produce the same kind of result.
 */
package net.mivorio.dev594165.app913207;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags and bitrate from its asset file descriptor.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoLoader(final Listener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(final AssetFileDescriptor descriptor) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes within the file the
            // descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return RemoteTrackInfoLoader.read(retriever);
        } finally {
            // The retriever is released and the descriptor closed whether reading succeeds or
            // throws, so this call consumes the descriptor and the caller must not use it
            // afterwards.
            retriever.release();
            descriptor.close();
        }
    }
}
