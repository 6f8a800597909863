package com.mivorio.dev137436.app249763;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), a file
 * path or an http(s) address, and the type says which.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from. The names are the values of the pages' track_types arrays,
     * lower-cased: "asset", "local", "remote" or "stream".
     */
    public enum Type {
        ASSET, LOCAL, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown or missing names count as a remote file when the uri is an http(s) address and
         * as an asset otherwise.
         */
        static Type fromName(String name, String uri) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return isHttp(uri) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * The one shared empty item. It has an empty uri, so it is the same as no track of a list.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe form of isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.isSameAs(b);
    }

    /**
     * The same track: same uri, type and title. Description and tags may differ, for example
     * after a reload that changed only the text.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for tracks served over the network, live streams included; callers that download
     * exclude live streams themselves.
     */
    public boolean isDownloadable() {
        return (type == Type.REMOTE || type == Type.STREAM) && isHttp(uri);
    }

    /**
     * True when the uri is an http(s) address, which the share text then carries.
     */
    public boolean isUrl() {
        return isHttp(uri);
    }

    static boolean isHttp(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return title + " <" + uri + ">";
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
