/*
 * Runs a MediaMetadataRetriever over an asset's byte range off the main thread, using
 * UrlMetadataTask's read and release helpers. The TrackInfo it gets, or null on a runtime failure,
 * is handed to the listener on the main thread.
 */
package turtle.oldies.onlinemusic.in;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's tags.
 */
public class AssetMetadataTask extends ActionRunner<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoLoadListener listener;

    public AssetMetadataTask(TrackInfoLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor points into a region of the
            // larger package file; only the first descriptor passed is used.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return UrlMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed every time.
            UrlMetadataTask.release(retriever);
            try {
                fds[0].close();
            } catch (java.io.IOException ignored) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
