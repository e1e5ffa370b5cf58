package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes, and the player
 * state last seen for it. Its id is the path it was built from, e.g.
 * "Audio366392/playlist_1"; the part before the last slash is the asset folder of its tracks.
 */
public class Playlist {
    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum PlaylistSource {
        AUTOMATIC
    }

    /** MANUAL is a user's next or previous; AUTOMATIC is the move after a track has ended. */
    enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * A loaded playlist that a running AudioService on the same list takes over at its next track
     * change; cleared when a screen hands the list over itself.
     */
    private static volatile Playlist pending;

    String id;
    String title;
    String description;
    String imageUrl;
    String author;
    String copyright;
    String folder;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        int slash = this.id.lastIndexOf('/');
        this.folder = slash > 0 ? this.id.substring(0, slash) : "";
        this.items = items;
    }

    static void setPending(Playlist playlist) {
        pending = playlist;
    }

    static Playlist getPending() {
        return pending;
    }

    static void clearPending() {
        pending = null;
    }

    /** True when any entry of the track types array is a podcast feed. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        int count = Math.min(types.length, resources.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** Only a valid index is taken; any other leaves the current one. */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id, whatever its tracks. */
    boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same tracks, in any order. */
    boolean sameContentAs(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        List<String> mine = uris();
        List<String> theirs = other.uris();
        Collections.sort(mine);
        Collections.sort(theirs);
        return mine.equals(theirs);
    }

    /** The same tracks in the same order. */
    boolean matchesOrder(Playlist other) {
        return other != null && uris().equals(other.uris());
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : items) {
            uris.add(item.uri);
        }
        return uris;
    }

    /** Reorders the tracks at random; the current track stays current. */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the track before the current one. At the first track only ALL_TRACKS wraps to the
     * last; otherwise the index stays and false is returned.
     */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
            return false;
        }
        return true;
    }

    /**
     * Moves to the track that plays next and tells whether there is one. After a track has ended
     * (AUTOMATIC), ONE_TRACK stays on it. Past the last track ALL_TRACKS wraps to the first, and
     * otherwise the index stays and false is returned.
     */
    boolean moveToNext(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the track arrays. A podcast feed entry is read over HTTP and replaced
     * by its episodes; a feed that can't be read is left out.
     */
    static class PlaylistBuilder {
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int TIMEOUT_MILLIS = 15000;

        String path;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        String description;
        String imageUrl;
        String author;
        String copyright;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        /** A builder titled after the screen it is made for. */
        PlaylistBuilder(Context context) {
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "");
        }

        PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(i < types.length ? types[i] : "");
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException e) {
                        // An unreachable or unreadable feed is left out.
                    } catch (XmlPullParserException e) {
                        // A feed that is not RSS is left out.
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            state = DONE;
            return this;
        }

        /** The episodes of an RSS feed: each item's enclosure url, title and description. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String episodeTitle = null;
                String episodeDescription = null;
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            episodeTitle = null;
                            episodeDescription = null;
                            enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            episodeTitle = parser.nextText().trim();
                        } else if (inItem && "description".equals(name)) {
                            episodeDescription = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (enclosure != null && enclosure.length() > 0) {
                            episodes.add(new AudioItem(enclosure, episodeTitle, episodeDescription, AudioItem.TrackType.FILE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        Playlist build() {
            state = DONE;
            Playlist playlist = new Playlist(path, title, new ArrayList<AudioItem>(items));
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == PENDING && !cancelled;
        }

        boolean isRunning() {
            return state == RUNNING && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's internal storage, with the time it was
     * saved.
     */
    static class Loader {
        enum LoadState {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        volatile LoadState state = LoadState.IDLE;
        /** When the file read or written was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file is a FileNotFoundException; a file that is not a playlist fails. */
        void readFile(Context context, String name) throws IOException {
            state = LoadState.LOADING;
            InputStream in = context.openFileInput(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            }
            finish();
        }

        void writeFile(Context context, String name) throws IOException {
            state = LoadState.SAVING;
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                data = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist))
                        .toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Playlist can't be written", e);
            }
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            finish();
        }

        private void finish() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.trackType.name()));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("copyright", playlist.copyright)
                    .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.of(track.optString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("title"), items);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.copyright = json.optString("copyright", null);
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
