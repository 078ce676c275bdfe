/*
 * One playlist track: its address, title, description, tags and source type, passed between
 * components as a Parcelable. areSame and isSameAs compare only the source, address and title, so
 * tags and description do not affect identity. writeToParcel writes the fields in a fixed order,
 * and CREATOR reads them back in that same order.
 */
package net.mivorio.dev594165.app913207;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track's address points at. The names are the values of the screens' track type arrays.
     */
    public enum SourceType {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this same shared instance every time, so its public fields must not be
     * changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.REMOTE);

    public String uri;
    public String title;
    public String description;
    /**
     * Tags start out empty rather than null for items built by the constructor.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public SourceType source;

    public AudioItem(final String uri, final String title, final String description, final SourceType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same. A null and a non-null never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(final AudioItem other) {
        // Example: two items with the same address and title, one ASSET and one REMOTE, are
        // different.
        return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /**
     * Remote files can be saved for offline use; live streams and bundled assets cannot.
     */
    public boolean isDownloadable() {
        return source == SourceType.REMOTE && hasWebUri();
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source is written last and must be non-null, since name() on null throws
        // NullPointerException.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The source starts as null and is set only after the tags are read, because it comes
            // last in the parcel.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf only accepts a name written by writeToParcel, that is, an existing
            // SourceType constant.
            item.source = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
