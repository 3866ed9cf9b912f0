/*
 * Holds one playlist track: its uri, texts and kind. It is passed through a Parcel field by field
 * in a fixed order. Equality compares every field, while the hash uses only the uri.
 */
package com.obderio.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

// one track of a playlist
public class AudioItem implements Parcelable {

    // the kinds of track, as named in the album's track types array
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() hands out this one shared instance, so setting its fields changes it for every
     * holder.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String uri;
    String title;
    String description;
    String album = "";
    String artist = "";
    String year = "";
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

    static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    // the last segment of a uri, without query
    static String fileName(String uri) {
        if (uri == null) {
            return "";
        }
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only REMOTE tracks with an http(s) uri are cacheable; STREAM tracks never are, even with
     * such a uri.
     */
    boolean isCacheable() {
        return type == Type.REMOTE && isLink();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Equal items have equal uris, so hashing only the uri stays consistent with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is written by name, so it must be set before parceling; a null type throws
        // here.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: uri, title, description, album, artist,
            // year, then type by name; a change to one order must be made in the other.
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
