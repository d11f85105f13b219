/*
 * Holds one track's URI, texts, tags and type, and is passed between components as a Parcelable.
 * Equality compares the type and every text field, while the hash uses only the URI, so equal
 * items hash alike. The type tests and getFileName serve the audio cache, which treats only FILE
 * tracks as cacheable.
 */
package com.syvazo.mestrino;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a playlist: an asset under the playlist's folder, an audio file on the web or a live
 * stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        FILE,
        STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * A shared empty item of type ASSET with null texts. Items are mutable, so changing it changes
     * what every caller of empty() gets.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe equality of two items. */
    static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /** The last segment of a URI or path, without a query. */
    static String getFileName(String uri) {
        // Drops everything from the first ? or # onwards, then keeps what follows the last slash.
        // For example, "h/a/b.mp3?x=1#t" gives "b.mp3". A string without a slash is returned
        // whole, and a null uri throws NullPointerException.
        String name = uri.replaceFirst("[?#].*$", "");
        return name.substring(name.lastIndexOf('/') + 1);
    }

    boolean hasLink() {
        return type != Type.ASSET;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isCacheable() {
        return type == Type.FILE;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }

        AudioItem item = (AudioItem) other;
        return type == item.type && ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year);
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed, which stays consistent with equals because equal items share
        // their URI.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR: uri, title, description, artist,
        // album, year, then the type name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the three reads take uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // An unknown type name makes valueOf throw IllegalArgumentException.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
