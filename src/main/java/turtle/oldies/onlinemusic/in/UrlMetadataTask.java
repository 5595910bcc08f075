/*
 * doInBackground opens the URL with an empty header map and reads the tags through read. It always
 * releases the retriever in finally. onPostExecute hands the result to the listener: null on
 * failure or when the track has no tags. read and release are static and package-visible, so they
 * work with any retriever.
 */
package turtle.oldies.onlinemusic.in;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's tags.
 */
public class UrlMetadataTask extends ActionRunner<String, TrackInfo> {
    private final TrackInfoLoadListener listener;

    public UrlMetadataTask(TrackInfoLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            // A bad URL or an unreadable stream makes setDataSource throw; that ends as no tags
            // instead of an error.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }

    /** Artist, album and year, or null where the track has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with only a year still yields an object, with artist and album left null.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any failure while releasing is swallowed, so the finally above never replaces the
            // returned result.
            retriever.release();
        } catch (Exception ignored) {
            // already released
        }
    }
}
