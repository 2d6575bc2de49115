package com.jalvevel.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A local track's url is its file name inside the playlist's asset
 * folder; a remote or live track's url is its address. It travels in Bundles and intents.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from: an asset file, a remote file that can be downloaded, or a live
     * stream that can only be played.
     */
    public enum Source {
        /**
         * Written to parcels by name, so reordering the constants does not change what a parcel
         * holds.
         */
        LOCAL, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    /** The asset path of a local track, the address of a remote or live one. */
    public String path;
    /** The file name, the last part of the url. */
    public String name;
    public Source source = Source.LOCAL;

    public AudioItem() {
    }

    /** An item with nothing set, standing for "no track". */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Only remote and live tracks have an address worth showing or sharing. */
    public boolean hasUrl() {
        return url != null && url.length() > 0 && source != Source.LOCAL;
    }

    /** True for every track that comes over the network, live streams included. */
    public boolean isRemote() {
        return source != Source.LOCAL;
    }

    public boolean isLocal() {
        return source == Source.LOCAL;
    }

    /**
     * Trims the url and drops a trailing slash, so "http://h/a/" and " http://h/a" compare
     * alike. A null url gives "".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Null-safe equals: two nulls are the same item. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Artist, album, path and the other fields are ignored: same source, url and title make
        // two items equal.
        return source == other.source && same(url, other.url) && same(title, other.title);
    }

    @Override
    public int hashCode() {
        // Uses only url and title; leaving out source is consistent with equals, since equal items
        // share both.
        return (url == null ? 0 : url.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads these fields back in this exact order; the two lists must change together.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(path);
        out.writeString(name);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.path = in.readString();
            item.name = in.readString();
            // valueOf throws on a name no Source has.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
