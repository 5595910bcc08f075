/*
 * Holds a track's fields publicly and decides by TrackType what can be done with it: assets play
 * from the app, files may be downloaded, and files and streams can be shared. For playback
 * comparisons, only type, uri and title make up an item's identity. Items travel as Parcels,
 * written and read in one fixed field order.
 */
package turtle.oldies.onlinemusic.in;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, an asset of the app, a downloadable audio file, or a
 * remote playlist that PlaylistBuilder.addTracks expands into tracks.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses an entry of a *_track_types array, e.g. "stream"; an unknown name is a file.
         */
        static TrackType parse(String name) {
            // Matching ignores case, so "Stream" and "STREAM" both give STREAM; a null name
            // matches nothing and gives FILE.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Returned by empty(); this one instance is shared by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls are the same item; a null and a non-null item never are.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * Streams and files have a URL worth sharing; an asset lives only inside the app.
     */
    public boolean hasShareableUri() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // Album, artist, year and description are ignored, so items that differ only in those
        // count as the same.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel: uri, title, description, the type's name,
        // then album, artist and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // valueOf throws on a type name that is not a TrackType constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
