/*
 * Keeps an ordered track list with a current position that next, previous and shuffle move under
 * the shuffle and repeat modes, and that the index lookups compare against. Loader persists one
 * playlist as UTF-8 JSON in the app's private files: load reads and parses the file,
 * createPlaylist then builds a Playlist from what was read, and save writes the playlist given to
 * its constructor. PlaylistExpander is itself a Playlist, filled from parallel resource arrays
 * with podcast feeds downloaded into episode tracks, after which build hands it back or null. Both
 * helpers expose volatile state so another thread can watch or cancel them.
 */
package net.mivorio.dev594165.app913207;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, shuffle and repeat modes, and the metadata
 * that the playlist managers copy from one playlist to the next.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked (MANUAL) or the current track ended (AUTOMATIC).
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** The folder under the app's assets that bundled tracks live in. */
    static final String ASSET_FOLDER = "audio";

    private static final String TAG = "Playlist";

    /**
     * The metadata fields from id through ownerClass are all written by Loader.save and read back
     * by createPlaylist; a new field has to be added to both or it is lost on reload.
     */
    public String id;
    public String name;
    public String title;
    public String author;
    public String website;
    public String description;
    public String imageUrl;
    public String image;
    public String artist;
    public String album;
    public String genre;
    public String version;
    public String path;
    public int flags;
    public String ownerClass;
    /**
     * The asset folder and the three modes below are restored from JSON with these same defaults
     * when their keys are missing.
     */
    public String assetFolder = ASSET_FOLDER;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * playerState is not written by save, so a reloaded playlist always starts as Stopped.
     */
    public AudioService.PlayState playerState = AudioService.PlayState.Stopped;
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * -1 means no current track; getItem returns null for it, so getCurrentItem needs no special
     * case.
     */
    private int currentIndex = -1;

    /**
     * A playlist is expandable when one of its entries is a podcast feed: its tracks are only known
     * once the feed has been fetched.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        // The files array is read only for its length, so the loop stops at the shorter array:
        // with 3 types and 2 files the third type is never checked.
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A type string that is not a SourceType name throws IllegalArgumentException from
            // valueOf.
            if (AudioItem.SourceType.valueOf(types[i]) == AudioItem.SourceType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(final int index) {
        // Out-of-range indexes, including -1, give null instead of throwing, which getUri and
        // getCurrentItem rely on.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // An index outside the list, such as 5 with 3 tracks, is stored as -1; createPlaylist
        // passes the saved index through here for that reason.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        // -1 is never reported as current, even while currentIndex itself is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Compares with AudioItem.isSameAs rather than equals and returns the first match.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Exact string match on the address; a null argument matches nothing.
            if (tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A track that ends by itself is repeated under ONE_TRACK; the end of
     * the list wraps around under ALL_TRACKS or when the user asks, and otherwise ends playback.
     *
     * @return whether there is a track to play.
     */
    public boolean next(final AdvanceType advanceType) {
        // An empty list has nothing to play and leaves currentIndex as it is.
        if (tracks.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a track that ended by itself stays current; a manual skip falls through
        // and moves on. With no current track (-1) the repeat does not apply and the list starts
        // at 0 below.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // From -1 this picks index 0; with 3 tracks at index 1 it moves to 2.
        if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
            return true;
        }
        // At the last track a manual skip or ALL_TRACKS wraps around: with 3 tracks, index 2
        // becomes 0.
        if (advanceType == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        // Only reached when the last track ends by itself with repeat OFF; the index stays on the
        // last track.
        return false;
    }

    /**
     * Moves to the previous track, wrapping around to the last one.
     */
    public void previous() {
        if (!tracks.isEmpty()) {
            // From 0, or from -1 with no current track, it goes to the last index: with 3 tracks 0
            // becomes 2 and 1 becomes 0. Repeat mode plays no part here.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : tracks.size() - 1;
        }
    }

    /**
     * Puts the tracks in a random order. The current track stays current.
     */
    public void shuffle() {
        // The current item is taken before the order changes so that its new position can be found
        // afterwards.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(tracks, new Random());
        if (current != null) {
            // Found with List.indexOf, that is with AudioItem's equals; with no current track the
            // index stays -1.
            currentIndex = tracks.indexOf(current);
        }
    }

    /**
     * Same list: both playlists have the same id.
     */
    public boolean isSameAs(final Playlist other) {
        // A null id never matches, not even another null id, so playlists without ids are never
        // the same list.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same tracks in the same order.
     */
    public boolean hasSameOrder(final Playlist other) {
        // Different sizes fail at once; otherwise each position is compared with isSameAs, so the
        // same tracks in another order do not match.
        if (other == null || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same list with the same tracks in the same order.
     */
    public boolean matches(final Object other) {
        // The identity check comes first, so a playlist matches itself even without an id; any
        // other playlist must agree in both id and track order.
        return other == this || (other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other));
    }

    /**
     * Reads a playlist from, and writes it to, a JSON file in the app's private files. Load and save
     * run on the calling thread; another thread cancels them by setting {@link #state} to CANCELLED.
     */
    public static class Loader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set by another thread is seen by the read loop in load;
         * finish keeps that value from being overwritten.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long lastModified;
        /**
         * The playlist that save writes; only the one-argument constructor sets it, so save needs
         * a loader made with it.
         */
        private Playlist playlist;
        /**
         * The parsed file of the last successful load; createPlaylist builds from it and returns
         * null while it is unset.
         */
        private JSONObject json;

        public Loader() {
        }

        public Loader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(final Context context, final String fileName) throws IOException {
            // If opening or reading the file throws, the exception leaves the method with the
            // state still LOADING.
            state = LoaderState.LOADING;
            // getFileStreamPath resolves the name in the app's private files folder, the folder
            // openFileOutput in save writes to.
            final File file = context.getFileStreamPath(fileName);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes: on cancel it returns at once,
                    // json keeps its old value and the state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                final JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                // savedAt is the time save put into the file; a file without it falls back to the
                // file's modification time.
                lastModified = loaded.optLong("savedAt", file.lastModified());
                // json is replaced only after a full parse, so an unreadable file leaves the
                // previous load's data in place.
                json = loaded;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                Log.w(TAG, "Unreadable playlist file " + fileName, e);
                // An unreadable body is reported through the FAILED state, not by an exception as
                // I/O failures are.
                finish(LoaderState.FAILED);
            }
        }

        /**
         * @return the playlist read by {@link #load}, or null when nothing was read.
         */
        public Playlist createPlaylist(final Context context) {
            if (json == null) {
                return null;
            }
            final Playlist result = new Playlist();
            // optString with a null fallback gives null for a missing key, the same value a new
            // Playlist holds.
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.title = json.optString("title", null);
            result.author = json.optString("author", null);
            result.website = json.optString("website", null);
            result.description = json.optString("description", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.image = json.optString("image", null);
            result.artist = json.optString("artist", null);
            result.album = json.optString("album", null);
            result.genre = json.optString("genre", null);
            result.version = json.optString("version", null);
            result.path = json.optString("path", null);
            result.flags = json.optInt("flags");
            result.ownerClass = json.optString("ownerClass", null);
            result.assetFolder = json.optString("assetFolder", ASSET_FOLDER);
            // A missing mode takes the field's default; an unknown mode name in the file throws
            // IllegalArgumentException from valueOf.
            result.creationMode = CreationMode.valueOf(json.optString("creationMode", CreationMode.AUTOMATIC.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            final JSONArray items = json.optJSONArray("tracks");
            // A file without a tracks array gives a playlist with no tracks.
            for (int i = 0; items != null && i < items.length(); i++) {
                final JSONObject entry = items.optJSONObject(i);
                // optString without a fallback turns a missing text key into an empty string, not
                // null; the source must be a SourceType name or valueOf throws.
                final AudioItem item = new AudioItem(entry.optString("uri"), entry.optString("title"),
                        entry.optString("description"), AudioItem.SourceType.valueOf(entry.optString("source")));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                result.tracks.add(item);
            }
            // Restored after the tracks are added so setCurrentIndex can check it against the
            // loaded size; a missing or out-of-range index becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        public void save(final Context context, final String fileName) throws IOException {
            state = LoaderState.SAVING;
            final byte[] data;
            try {
                final JSONObject out = new JSONObject();
                // This value becomes lastModified when the file is loaded again.
                out.put("savedAt", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("website", playlist.website);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("image", playlist.image);
                out.put("artist", playlist.artist);
                out.put("album", playlist.album);
                out.put("genre", playlist.genre);
                out.put("version", playlist.version);
                out.put("path", playlist.path);
                out.put("flags", playlist.flags);
                out.put("ownerClass", playlist.ownerClass);
                out.put("assetFolder", playlist.assetFolder);
                out.put("creationMode", playlist.creationMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // Written as it is, including -1 for no current track.
                out.put("currentIndex", playlist.currentIndex);
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    final JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    // The enum name is stored so that createPlaylist can turn it back with
                    // valueOf.
                    entry.put("source", item.source.name());
                    items.put(entry);
                }
                out.put("tracks", items);
                // The whole JSON is turned into bytes before the file is opened, so a
                // JSONException, rethrown as an IOException, leaves any existing file untouched.
                data = out.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces an earlier file of the same name.
            try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                stream.write(data);
            }
            finish(LoaderState.DONE);
        }

        /**
         * A CANCELLED state is kept: DONE or FAILED only replace the other states.
         */
        private synchronized void finish(final LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }
    }

    /**
     * Builds a playlist from the screens' four parallel resource arrays (files, titles, descriptions,
     * types): the playlist is the expander itself, with the metadata its callers set. A podcast feed
     * entry is expanded into its episodes, fetched over HTTP. Another thread may cancel the
     * expansion between entries.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * pending is true until expand starts; running is true only while it runs and is reset in
         * a finally block even when an entry throws.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * Read between entries and between feed parser events, so a cancel stops the work at the
         * next of those points.
         */
        private volatile boolean cancelled;
        /**
         * Set when any feed fails; the other entries are still added, but build then gives null.
         */
        private boolean failed;

        public PlaylistExpander(final Context context) {
        }

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public PlaylistExpander fromResources(final Context context, final int filesResId, final int titlesResId,
                                              final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            // The arrays are passed in files, titles, descriptions, types order, matching expand's
            // parameters.
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry, or a feed's episodes in place of a feed entry.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types) {
            // pending is cleared before any work, so an expander that has started is never seen as
            // pending.
            pending = false;
            running = true;
            try {
                // files drives the loop, so types, titles and descriptions must be at least as
                // long; tracks are appended to those already in the list, so a second call adds
                // them again.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // A type that is not a SourceType name throws IllegalArgumentException out of
                    // expand.
                    final AudioItem.SourceType type = AudioItem.SourceType.valueOf(types[i]);
                    if (type == AudioItem.SourceType.PODCAST_FEED) {
                        try {
                            // Episodes read before a cancel are still added, since fetchFeed
                            // returns what it has collected when it stops.
                            tracks.addAll(fetchFeed(files[i]));
                        } catch (IOException | XmlPullParserException e) {
                            Log.w(TAG, "Unable to expand the feed " + files[i], e);
                            // The failure is recorded instead of thrown, so one broken feed does
                            // not stop the remaining entries.
                            failed = true;
                        }
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * @return the playlist, or null when a feed could not be expanded.
         */
        public Playlist build() {
            // A cancelled expansion with no failed feed is still returned, holding the tracks
            // added before the cancel.
            return failed ? null : this;
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a remote track.
         */
        private List<AudioItem> fetchFeed(final String feedUrl) throws IOException, XmlPullParserException {
            final List<AudioItem> episodes = new ArrayList<>();
            // A blocking HTTP request per feed, so expand has to run off the main thread;
            // connecting and reading each give up after 15 seconds.
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                boolean inItem = false;
                // The cancel flag is tested before each parser event, ending the fetch early with
                // the episodes collected so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        final String tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            // A new item clears the three values so nothing carries over from the
                            // item before it.
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText reads the text and moves to the closing tag; titles outside
                            // an item, such as the channel's, are skipped because inItem is false.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosure != null) {
                            episodes.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : "",
                                    itemDescription != null ? itemDescription : "", AudioItem.SourceType.REMOTE));
                        }
                    }
                }
            } finally {
                // Runs even when parsing throws, so the connection is always released.
                connection.disconnect();
            }
            return episodes;
        }
    }
}
