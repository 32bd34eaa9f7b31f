/*
 * Keeps ordered AudioItem entries with a current index, -1 meaning none, and the moves previous,
 * next and shuffle over them. Three helpers fill the private item list: PlaylistBuilder takes
 * resource arrays on the calling thread, PlaylistExpander replaces remote m3u entries with their
 * contents on a worker thread and can be cancelled from the main thread, and PlaylistFile saves
 * and loads a playlist as JSON in the app's private files. readAll serves both fetching and
 * loading, checking PlaylistFile's cancel mode between reads.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, built from a screen's track arrays.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    /** Asset sub-folder of the tracks: the part of the id before '/'; "" when there is none. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description, author, category, language, copyright, website, sourceUrl, version, image;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        // An id of "songs/list" gives folder "songs"; an id without '/' or a null id gives "".
        int slash = id == null ? -1 : id.indexOf('/');
        this.folder = slash < 0 ? "" : id.substring(0, slash);
    }

    /** True when one of the types names an entry that must be fetched from the network. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        // Only indexes present in both arrays count; a type name that is no TrackType makes
        // valueOf throw IllegalArgumentException.
        int count = Math.min(types.length, resources.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++)
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST)
                return true;
        return false;
    }

    /** Hook called before a playlist held by the service is compared with a screen's; nothing to check. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any index outside 0..size-1 clears the current track to -1 rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even though currentIndex holds -1 when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        // Compares with AudioItem.isSameAs and returns the first match, or -1.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri never matches; otherwise the first item with an equal uri wins.
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** Moves back one track; from the first track to the last only when all tracks repeat. */
    public void previous() {
        if (items.isEmpty())
            return;
        // With three tracks at index 0 this goes to 2 under ALL_TRACKS and stays at 0 otherwise;
        // with no current track (-1) it goes the same way. An empty list changes nothing.
        if (currentIndex > 0)
            currentIndex--;
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
    }

    /** Moves on one track; past the last one to the first when all tracks repeat, else to none. */
    public void next(AdvanceReason reason) {
        if (items.isEmpty())
            return;
        // With three tracks at index 2 this goes to 0 under ALL_TRACKS and to -1 otherwise; from
        // -1 it goes to 0.
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // The current item is found again with List.indexOf after the shuffle; with no current
        // track the index stays -1.
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matches(Playlist other) {
        // The same object always matches, even with a null id; otherwise the ids must be equal and
        // the items must line up one by one.
        return other == this || (isSamePlaylist(other) && hasSameOrder(other));
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == this)
            return true;
        // Different lengths fail at once; then each position is compared with isSameAs, so the
        // same tracks in another order do not match.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        return true;
    }

    /**
     * Builds a playlist from a screen's resource arrays as they are, without the network.
     */
    public static class PlaylistBuilder {
        public String id;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            addItems(items, resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            // The built playlist gets its own list holding the builder's AudioItem objects, so two
            // playlists built from one builder share items but not order; the title stays null.
            Playlist playlist = new Playlist(id, null);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    private static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        // Walks the files array; titles, descriptions and types must be at least as long, and each
        // type must be a TrackType name, or this throws.
        for (int i = 0; i < files.length; i++)
            items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.valueOf(types[i])));
    }

    /**
     * Builds a playlist from track arrays on a worker thread, replacing each remote playlist entry
     * by the entries it lists. An entry that cannot be fetched is dropped.
     */
    public static class PlaylistExpander {
        private static final int WAITING = 0, RUNNING = 1, DONE = 2;

        public String description, author, category, language, copyright, website, sourceUrl, version, image;
        private final String id, title;
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * volatile because cancel runs on the main thread while build runs on a worker; state goes
         * WAITING, RUNNING, DONE, with DONE set in the finally even when build returns null or
         * throws.
         */
        private volatile int state = WAITING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addItems(entries, files, titles, descriptions, types);
            return this;
        }

        /** Returns the expanded playlist, or null when cancelled. */
        public Playlist build() {
            state = RUNNING;
            try {
                Playlist playlist = new Playlist(id, title);
                playlist.description = description;
                playlist.author = author;
                playlist.category = category;
                playlist.language = language;
                playlist.copyright = copyright;
                playlist.website = website;
                playlist.sourceUrl = sourceUrl;
                playlist.version = version;
                playlist.image = image;
                for (AudioItem entry : entries) {
                    // Checked before each entry, so a cancel between fetches stops the build at
                    // the next entry.
                    if (cancelled)
                        return null;
                    if (entry.type != AudioItem.TrackType.REMOTE_PLAYLIST)
                        playlist.items.add(entry);
                    else
                        try {
                            playlist.items.addAll(fetch(entry));
                        } catch (IOException | RuntimeException e) { // a cancel's disconnect may end in either
                            // A failed fetch drops only that entry and the build goes on; after a
                            // cancel the build returns null instead.
                            if (cancelled)
                                return null;
                        }
                }
                // A cancel during the last entry still yields null.
                return cancelled ? null : playlist;
            } finally {
                state = DONE;
            }
        }

        /** Reads the m3u at the entry's uri; its uris may be relative to it. */
        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            URL base = new URL(entry.uri);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            try {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.connect();
                // The connection is published before cancelled is read, and cancel sets cancelled
                // before reading the connection; so either cancel sees this connection and
                // disconnects it, or this check sees the flag.
                connection = conn;
                if (cancelled)
                    throw new IOException("cancelled");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + entry.uri);
                // readAll gets no PlaylistFile, so only a disconnect from cancel can cut this read
                // short.
                String text = new String(readAll(conn.getInputStream(), null), "UTF-8");
                List<AudioItem> found = new ArrayList<>();
                String extTitle = null;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    // "#EXTINF:120,Robin" sets the name "Robin" for the next uri line; other lines
                    // starting with # are skipped.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
                        extTitle = line.substring(line.indexOf(',') + 1).trim();
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        String name = extTitle != null ? extTitle : uri.substring(uri.lastIndexOf('/') + 1);
                        found.add(new AudioItem(name, entry.description, uri, AudioItem.TrackType.AUDIO_FILE));
                        // A title applies to one uri only.
                        extTitle = null;
                    }
                }
                return found;
            } finally {
                conn.disconnect();
                // Cleared so that a later cancel does not disconnect a finished connection.
                connection = null;
            }
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isWaiting() {
            return state == WAITING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Called from the main thread: stops the expansion, breaking off a fetch in progress. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, since fetch may clear the field between the null check and
            // the disconnect.
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in, PlaylistFile file) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The cancel mode is checked before every read; once it is set, the loop stops and the
            // bytes read so far are returned. The stream is closed either way.
            for (int n; (file == null || file.cancelMode == null) && (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * A playlist kept as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum CancelMode { IMMEDIATE }

        /**
         * A load or save goes WAITING, RUNNING, then DONE, CANCELLED or FAILED; the finally blocks
         * turn any run still RUNNING, such as one ended by an exception, into FAILED.
         */
        private static final int WAITING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3, FAILED = 4;

        public long savedTimeMillis;
        public volatile CancelMode cancelMode;
        private volatile int state = WAITING;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. A file that is no playlist fails. */
        public void load(Context context, String fileName) throws IOException {
            state = RUNNING;
            try {
                byte[] data = readAll(context.openFileInput(fileName), this);
                // A cancelled read leaves savedTimeMillis and the playlist unchanged and parses
                // nothing.
                if (cancelMode != null) {
                    state = CANCELLED;
                    return;
                }
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = DONE;
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON and unknown enum names from valueOf are caught and only mark FAILED; an
                // IOException such as a missing file still reaches the caller, and the finally
                // marks FAILED.
                state = FAILED;
            } finally {
                if (state == RUNNING)
                    state = FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("savedTimeMillis", now).put("playlist", toJson(playlist));
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // savedTimeMillis changes only after the bytes are written and the stream is
                // closed.
                savedTimeMillis = now;
                state = DONE;
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException, so save throws only one kind of
                // checked exception.
                throw new IOException(e);
            } finally {
                if (state == RUNNING)
                    state = FAILED;
            }
        }

        public Playlist readPlaylist(Context context) {
            // Returns the playlist given to the constructor or read by the last successful load;
            // null before either happened.
            return playlist;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isWaiting() {
            return state == WAITING;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean hasFailed() {
            return state == FAILED;
        }

        /**
         * Key order must match meta() and the index-by-index assignments in fromJson.
         */
        private static final String[] META = {"description", "author", "category", "language", "copyright", "website", "sourceUrl", "version", "image"};

        private static String[] meta(Playlist p) {
            return new String[]{p.description, p.author, p.category, p.language, p.copyright, p.website, p.sourceUrl, p.version, p.image};
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject().put("id", p.id).put("title", p.title)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
            String[] values = meta(p);
            for (int i = 0; i < META.length; i++)
                json.put(META[i], values[i]);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items)
                array.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("description", item.description).put("uri", item.uri)
                        .put("type", item.type.name()));
            return json.put("items", array);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist(json.getString("id"), json.optString("title", null));
            // Mode and type names are stored with name() and read back with valueOf; an unknown
            // name throws IllegalArgumentException, which load turns into FAILED.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            String[] values = new String[META.length];
            for (int i = 0; i < META.length; i++)
                values[i] = json.optString(META[i], null);
            p.description = values[0]; p.author = values[1]; p.category = values[2]; p.language = values[3]; p.copyright = values[4];
            p.website = values[5]; p.sourceUrl = values[6]; p.version = values[7]; p.image = values[8];
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // uri and type are required; a missing one throws JSONException.
                AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                        o.getString("uri"), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            return p;
        }
    }
}
