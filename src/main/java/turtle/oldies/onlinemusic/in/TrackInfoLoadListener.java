/*
 * UrlMetadataTask calls it once per request from onPostExecute.
 */
package turtle.oldies.onlinemusic.in;

/** Gets a track's tags, or null where none came, on the main thread. */
public interface TrackInfoLoadListener {
    void onTrackInfoLoaded(TrackInfo info);
}
