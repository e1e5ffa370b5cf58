package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is either a file name in the playlist's asset folder (no
 * scheme), or a remote http(s) address of a file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** What a track_types entry names: a file, a live stream or a podcast feed. */
    enum TrackType {
        FILE,
        STREAM,
        PODCAST;

        boolean isStream() {
            return this == STREAM;
        }

        /** Reads a track_types entry; anything that is not a stream or a podcast is a file. */
        static TrackType of(String name) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return FILE;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    final String uri;
    final String title;
    final String description;
    String artist = "";
    String album = "";
    String year = "";
    final TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        String scheme = Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    boolean isAsset() {
        return uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    /** An asset track lies in the playlist's folder when one is set. */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** Only a remote address means anything to whoever a share is sent to. */
    boolean isShareableUri() {
        return isRemote();
    }

    boolean isSameTrack(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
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
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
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
