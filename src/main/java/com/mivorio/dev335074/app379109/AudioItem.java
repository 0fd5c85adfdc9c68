package com.mivorio.dev335074.app379109;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a live stream, a remote file or an audio file packaged in the assets.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as written in a station's track_types array.
     */
    public enum Type {
        /** A live stream; it has no end, and its info comes from the stream server. */
        STREAM,
        /** A file on a server, which can be downloaded into the cache. */
        REMOTE,
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A .m3u or .pls file naming the stream to play; expanding the playlist resolves it. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads a track_types entry; an unknown word is taken as a remote file. */
        static Type parse(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.REMOTE);

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * The "no item" sentinel; it is the same as no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which the cache can download; live streams never are. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** True when the track lives at a web address, which is then shared with it. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && type == other.type
                && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
