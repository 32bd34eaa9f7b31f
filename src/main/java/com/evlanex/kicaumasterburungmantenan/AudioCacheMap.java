/*
 * Keeps one CacheItem per source uri and answers the CacheClient queries from it. Setters create
 * an entry on first use through entry(); getters never add one and give defaults for unknown uris.
 * Every access to items holds the instance lock, but the state listener is called after the lock
 * is released. write/read store the index for the cache services, and the Parcelable form carries
 * it between components; both use the same field order.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evlanex.kicaumasterburungmantenan.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per remote uri. Thread-safe; the listener is not parcelled.
 */
public class AudioCacheMap implements CacheClient, Parcelable {

    /**
     * One shared instance; its setters change it for every holder.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    /** Suffix of the file a download is written to before it is complete. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Written first by write; read rejects any other number with an IOException.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Insertion order is kept, so the file and the parcel list uris in the order they were first
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Adds an empty CacheItem for an unknown uri; callers hold the lock, or in CREATOR own a map
     * no one else can reach.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys give CacheItem.empty(); known ones give the result of copy() rather than
        // the stored item.
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public synchronized CacheItemState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItemState.NONE;
    }

    @Override
    public synchronized String getPath(String from_uri) {
        CacheItem item = items.get(from_uri);
        return item != null ? item.path : "";
    }

    @Override
    public String getTempPath(String from_uri) {
        String path = getPath(from_uri);
        // Example: a path of /files/audio_cache/ab.mp3 gives /files/audio_cache/ab.mp3.part, and
        // an unknown uri gives an empty string rather than ".part".
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    @Override
    public String newPath(String from_uri) {
        // one file per uri: a digest of the uri, keeping the extension of its last segment
        String name = from_uri.substring(from_uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(from_uri.getBytes("UTF-8"));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            // If MD5 or UTF-8 is unavailable, the uri's hashCode in hex names the file instead.
            name = Integer.toHexString(from_uri.hashCode());
        }
        // The path is only computed here; nothing is recorded until setPath is called.
        return new File(getCacheFolder(), name + extension).getPath();
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    @Override
    public String getCacheFolder() {
        Context context = ConnectionPrefs.context;
        // Depends on ConnectionPrefs.context being set; without it the folder is an empty string.
        return context != null ? new File(context.getFilesDir(), "audio_cache").getPath() : "";
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String from_uri, int progress) {
        entry(from_uri).progress = progress;
    }

    @Override
    public void updateItem(String from_uri, int size, CacheItemState state) {
        synchronized (this) {
            entry(from_uri).size = size;
        }
        setState(from_uri, state);
    }

    @Override
    public void setState(String from_uri, CacheItemState state) {
        CacheListener notify;
        synchronized (this) {
            entry(from_uri).state = state;
            notify = listener;
        }
        // told outside the lock, so the listener may call back into the map
        if (notify != null) {
            notify.onStateChanged(from_uri, state);
        }
    }

    @Override
    public synchronized void setPath(String from_uri, String to_path) {
        // setPath never stores null.
        entry(from_uri).path = to_path != null ? to_path : "";
    }

    @Override
    public synchronized void setCached(String from_uri, boolean cached) {
        entry(from_uri).cached = cached;
    }

    // ---- index file (AudioCacheSaver, AudioCacheLoader) ----

    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: version, count, then for each entry the uri, path, cached flag, state name, size
        // and progress. read consumes exactly this order, so the two must change together.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.size);
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // Entries are merged through entry() without clearing the map first, so a uri listed twice
        // keeps its last values.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = entry(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.state = CacheItemState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes an IOException, so callers deal only with I/O
                // failures.
                throw new IOException(e);
            }
            item.size = in.readInt();
            item.progress = in.readInt();
        }
    }

    // ---- Parcelable ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as write, but with no version and the cached flag as 1 or 0.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.size);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = map.entry(source.readString());
                item.path = source.readString();
                item.cached = source.readInt() != 0;
                // Here an unknown state name throws IllegalArgumentException, unlike read.
                item.state = CacheItemState.valueOf(source.readString());
                item.size = source.readInt();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
