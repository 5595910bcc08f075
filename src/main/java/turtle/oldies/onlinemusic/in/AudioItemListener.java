package turtle.oldies.onlinemusic.in;

/**
 * Listener for the download of the stream of an AudioItem.
 */
final class AudioItemListener implements StreamInfoTask.DownloadListener {

    /**
     * AudioItem for which the download is being made 
     */
    private final AudioItem item;

    private final Audio533695 audio;


    AudioItemListener(Audio533695 audio, AudioItem item) {
        this.audio = audio;
        
        // current AudioItem
        this.item = item;
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // the url is only kept for error codes -3 and -1
        if (code != -3 &&
            code != -1) {
            // ignore
            return;
        }
        // Only error codes -3 and -1 store the url; any other code leaves the previous
        // lastBadHtml in place.
        audio.lastBadHtml = url;
    }

    @Override
    public final void onDownloadResult(AudioLoadResult result) {
        // The result is passed on together with the item this listener was created for.
        audio.showTrackInfo(item, result);
    }

  }
