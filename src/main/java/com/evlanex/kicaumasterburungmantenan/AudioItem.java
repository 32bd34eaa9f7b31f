package com.evlanex.kicaumasterburungmantenan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path under the playlist folder, or an http(s) url.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry the *_track_types arrays name.
     */
    public enum TrackType {
        /** An asset under the playlist folder, or an http(s) url. */
        AUDIO_FILE,
        /** An endless stream; its SHOUTcast status page /7.html is on the same host. */
        LIVE_STREAM,
        /** A remote m3u playlist, replaced by the entries it lists when the playlist is expanded. */
        REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this same instance every time, so a change to its public fields shows in
     * every later call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO_FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    private boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Checks only the uri, so an http live stream counts as shareable too.
     */
    public boolean hasShareableUri() {
        return isWebUri();
    }

    /** A remote file can be kept in the cache; a stream cannot. */
    public boolean isCacheable() {
        return type == TrackType.AUDIO_FILE && isWebUri();
    }

    public boolean isAsset() {
        return type == TrackType.AUDIO_FILE && uri != null && !"".equals(uri) && !isWebUri();
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and descriptions are ignored; two null uris match when the types match.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        // A null type is written as a null string and read back as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString(), artist = in.readString(), album = in.readString(), year = in.readString();
            String description = in.readString(), uri = in.readString(), type = in.readString();
            // artist, album and year are not constructor arguments, so they are set afterwards; an
            // unknown type name throws IllegalArgumentException.
            AudioItem item = new AudioItem(title, description, uri, type == null ? null : TrackType.valueOf(type));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
