/*
 * Describes one playlist entry and carries it between components as a Parcelable. Type decides how
 * the entry is played and whether it can be cached. For the player an entry's identity is its
 * location alone, so two entries with different titles but the same location count as the same
 * track.
 */
package com.mivorio.dev672015.app766604;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what kind it is, and what is known about it. */
public class AudioItem implements Parcelable {

    /** The kind of entry; the names are the values of the track-types string-arrays. */
    public enum Type {
        /** A bundled asset, named relative to the playlist's folder. */
        ASSET,
        /** A remote audio file, which can be downloaded into the cache. */
        REMOTE,
        /** A live (Shoutcast) stream. */
        STREAM,
        /** A remote playlist, one location a line, that expanding turns into its tracks. */
        PLAYLIST;

        /**
         * isShoutcast delegates here, so STREAM is the only type treated as live.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String location;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String location, String title, String description, Type type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isShoutcast() {
        return type.isLiveStream();
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The same track: the same location. False against null and against {@link #empty()}. */
    public boolean isSameTrack(AudioItem other) {
        return (other != null) && (location != null) && location.equals(other.location);
    }

    /** The "no item" stand-in, which is the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.REMOTE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Safe to call with a null a, which gives false without calling isSameTrack.
        return (a != null) && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in CREATOR. Type goes as its name, so it must not
        // be null here, and the reader rebuilds it with valueOf.
        out.writeString(location);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take location, title and
            // description in written order; type is read last because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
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
