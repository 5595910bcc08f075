/*
 * Holds a list of tracks with a current index. It maps list indexes to play positions and back, so
 * next and previous follow either list order or a shuffled order built lazily. PlaylistBuilder
 * assembles a playlist from resource arrays or string arrays; addTracks may fetch M3U playlists
 * over HTTP, and its volatile state lets cancel() stop the loops. PlaylistLoader writes a playlist
 * to an app-private JSON file and reads it back; open must succeed before readPlaylist, which
 * reads the JSON parsed there. Both helpers report progress through LoadState.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks, with the index of the current one and the shuffle and repeat modes that
 * decide which track comes next.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; TRACK_ENDED: the current one played out. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum LoadMode { AUTOMATIC }

    public String id;
    public String name;
    /** Folder of the asset tracks in the app's assets; null: the assets' root. */
    public String folder;
    public String ownerClassName;
    public String description;
    public String author;
    public String genre;
    public String version;
    public String baseUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Set once by the constructor. Builders and the loader each pass a fresh list, so two
     * playlists share a list only when one is the other.
     */
    private final List<AudioItem> items;
    /** The play order in shuffle mode: position -> track index; null until it is first needed. */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex turns any out-of-range value into -1, and advance
     * treats -1 as the point before the first position.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when the screen's arrays hold a remote playlist, which its manager expands.
     */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        String[] types = context.getResources().getStringArray(typesArray);
        String[] files = context.getResources().getStringArray(filesArray);
        // Stops at the shorter array, so a type without a file, or a file without a type, is
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // One PLAYLIST entry is enough; the first one found returns at once.
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(5) on a 3-track list clears the selection to -1 rather than
        // keeping the old index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test means a playlist with no current track matches no index, not even -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs rather than equals and returns the first match, or -1 when there
            // is none.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Calls equals on each item's uri, so every item needs a non-null uri. A null argument
            // finds nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, and two null ids count as equal. Two builds of the same screen are
        // therefore the same playlist even when their tracks differ.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The same playlist with the same tracks in the same order, at the same track.
     */
    public boolean isEqualTo(Object other) {
        // Accepts any Object, but only a Playlist with the same id can match. Name, modes and
        // other metadata are not compared.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Size and current index are cheap to check, so they are tested before the tracks are
        // compared pair by pair.
        if (playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when both share one track list, i.e. one is the other.
     */
    public boolean hasSameTracks(Playlist other) {
        return other != null && other.items == items;
    }

    /**
     * Goes to the track before the current one in play order, from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // Works on play positions. In a 4-track list in list order at index 0, the position
            // becomes -1 and wraps to 3. With no current track, positionOf gives -1 in either
            // mode, so the position becomes -2 and also wraps to the last track.
            int position = positionOf(currentIndex) - 1;
            currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
        }
    }

    /**
     * Goes to the next track in play order. When a track ends, ONE_TRACK repeats it, and at the
     * end of the list OFF stops: then the index stays and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends; a MANUAL advance moves on as usual. The index
        // is left alone, so the same track plays again.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track, playback starts at play position 0. In shuffle mode that is
        // order[0], not necessarily track 0.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        // Past the last position: 3 tracks at position 2 gives 3. A track that ends with repeat
        // OFF stops here. A manual advance, or ALL_TRACKS, wraps to position 0.
        if (position >= items.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Makes a new random play order for shuffle mode; the list itself keeps its order.
     */
    public void shuffle() {
        // Builds the list 0..n-1 and shuffles it with a fresh Random, so every call gives an
        // independent order. The current index is not touched.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled, new Random());
        // The previous order is replaced whole: the current track keeps its list index but moves
        // to a new play position.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    private int trackAt(int position) {
        // The position must be in 0..size-1; callers wrap it before they call.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    /** The shuffled order; a playlist that came in shuffle mode, built or read, gets its own here. */
    private int[] playOrder() {
        if (order == null) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = playOrder();
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            // Returns -1 when the index is not in the order, as for a current index of -1. Callers
            // then treat it as the point before the start.
            return -1;
        }
        // In list order, the play position and the list index are the same.
        return index;
    }

    /**
     * Builds a playlist from a screen's four arrays; addTracks, on a manager's worker thread, also
     * expands each remote playlist (an M3U file) into its tracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String ownerClassName;
        public String description;
        public String author;
        public String genre;
        public String version;
        public String baseUrl;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loops in addTracks and
         * expand, which check it between tracks and between lines.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * Takes a context but keeps nothing from it; id and name stay null until set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Takes the arrays as they are, remote playlists unexpanded: this runs on the main thread.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] typeNames = res.getStringArray(types);
            String[] fileNames = res.getStringArray(files);
            String[] titleTexts = res.getStringArray(titles);
            String[] descriptionTexts = res.getStringArray(descriptions);
            // All four arrays are indexed by the files array's length, so the other three must be
            // at least as long.
            for (int i = 0; i < fileNames.length; i++) {
                // PLAYLIST entries stay single unexpanded items here, and state is not touched, so
                // it remains PENDING.
                items.add(new AudioItem(fileNames[i], titleTexts[i], descriptionTexts[i],
                        AudioItem.TrackType.parse(typeNames[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, fetching each remote playlist for the tracks it lists. A playlist that
         * can't be fetched fails the build: build() then returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set first so the loop condition holds. A cancel() flips it to CANCELLED, and the
            // loop stops before the next track.
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The entry's own title is dropped. The expanded tracks take their titles
                        // from the M3U file and share the entry's description.
                        expand(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Only a run that was not cancelled becomes FINISHED. A cancel during the loop
                // stays CANCELLED, so build() returns null.
                if (state == PlaylistLoader.LoadState.RUNNING) {
                    state = PlaylistLoader.LoadState.FINISHED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoadState.FAILED;
            }
            return this;
        }

        /**
         * Reads an M3U playlist: "#EXTINF:seconds,title" before each URL; -1 seconds is a live
         * stream. Relative URLs are taken from the playlist's own.
         */
        private void expand(String playlistUrl, String description) throws IOException {
            // base is also the reference for relative lines: a line "b.mp3" in a playlist at
            // ".../list/a.m3u" resolves to ".../list/b.mp3".
            URL base = new URL(playlistUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                // Read as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                // state is checked on every line, so a cancel stops reading partway through the
                // file; tracks read so far stay in items.
                while ((line = reader.readLine()) != null && state == PlaylistLoader.LoadState.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The duration is the text between the 8-character "#EXTINF:" and the
                        // first comma. "#EXTINF:-1,Radio" gives live true and the title "Radio";
                        // "#EXTINF:215,Song" gives live false.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        // Without a comma there is no title, so the track's URL becomes its title
                        // below.
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        items.add(new AudioItem(uri, title != null ? title : uri, description,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        // Reset after each URL, so an #EXTINF line applies only to the entry that
                        // follows it.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                // Runs on success, on an HTTP error and on a read failure alike.
                connection.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * The playlist, named by its id when it has no name; null when adding failed or was
         * cancelled.
         */
        public Playlist build() {
            // PENDING and FINISHED both build, so a builder filled only by fromResources, without
            // addTracks, still yields a playlist.
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            // items is copied, so later additions to the builder don't reach the built playlist,
            // and each build gets its own list as far as hasSameTracks is concerned.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            // For example, an id "rock" with no name gives the name "rock".
            playlist.name = name != null ? name : id;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.version = version;
            playlist.baseUrl = baseUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist to an app-private JSON file, with the time it was saved, and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile. open's read loop checks it once per buffer, so a change made from
         * another thread stops the read.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Set only by the one-argument constructor, and save reads it.
         */
        private Playlist playlist;
        /**
         * Set only when open parses a file. Without it, readPlaylist fails with an IOException
         * wrapping the NullPointerException it catches.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when there is none, and
         * an IOException on every other failure.
         */
        public void open(Context context, String filename) throws IOException {
            // Set to RUNNING first so the read loop runs. Every failure below leaves FAILED.
            state = LoadState.RUNNING;
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                state = LoadState.FAILED;
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops early when state leaves RUNNING, for example when another thread sets it
                // to CANCELLED.
                for (int n; (n = in.read(buffer)) != -1 && state == LoadState.RUNNING; ) {
                    bytes.write(buffer, 0, n);
                }
                // A stopped read returns without parsing. json and timestamp keep their earlier
                // values, and state stays as the other thread set it.
                if (state != LoadState.RUNNING) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp is required: a file without it fails with a JSONException, which is
                // wrapped below.
                timestamp = json.getLong("timestamp");
                state = LoadState.FINISHED;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // JSON errors are wrapped with the file name, so callers handle a single exception
                // type.
                throw e instanceof IOException ? (IOException) e : new IOException(filename + ": " + e.getMessage(), e);
            } finally {
                // Closed on every path once the file has opened, the early return included.
                in.close();
            }
        }

        /**
         * The playlist of the opened file.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // tracks, uri, type, shuffleMode and repeatMode are required. A missing title or
                // description becomes an empty string, and missing metadata becomes null.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    items.add(item);
                }
                // currentIndex starts at -1 and order is null, because the file holds no current
                // track and no shuffled order.
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.genre = json.optString("genre", null);
                result.version = json.optString("version", null);
                result.baseUrl = json.optString("baseUrl", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return result;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                throw new IOException("unreadable playlist: " + e.getMessage(), e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // Stamped at save time, and open reads it back as timestamp.
                out.put("timestamp", System.currentTimeMillis());
                // JSONObject.put with a null value removes the key, so null fields are left out
                // and read back as null through optString.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("genre", playlist.genre);
                out.put("version", playlist.version);
                out.put("baseUrl", playlist.baseUrl);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                // The current index and the shuffle order are not written, only the tracks in list
                // order.
                for (AudioItem item : playlist.items) {
                    // A null title or description is left out and reads back as an empty string.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name. The file is opened only
                // after the whole JSON is built, so a JSON error leaves the old file as it was.
                OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                state = LoadState.FINISHED;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
