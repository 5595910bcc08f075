/*
 * Receives one item's stream status fetch. A result goes to showTrackInfo, which moves the work to
 * the main thread; certain error codes mark the url so that later requests skip the fetch.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533691_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Audio533691 audio;
    final AudioItem item;

    Audio533691_StreamInfoListener(Audio533691 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // Only codes -3 and -1 store the url; any other code leaves lastBadHtml as it was.
        switch (code) {
            case -3:
            case -1: {
                // When onPrepareDialog meets this url again, it shows the title alone without
                // fetching.
                audio.lastBadHtml = url;
                break;
            }
        }
    }

    @Override
    public final void onDownloadResult(AudioLoadResult result) {
        audio.showTrackInfo(item, result);
    }
}
