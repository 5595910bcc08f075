package turtle.oldies.onlinemusic.in;

/**
 * Listener for the download of the stream of an AudioItem.
 */
final class AudioItemListener implements StreamInfoTask.DownloadListener {

    /**
     * AudioItem for which the download is being made 
     */
    private final AudioItem item;

    private final Audio533695 this$0;


    AudioItemListener(Audio533695 this$0, AudioItem item) {
        this.this$0 = this$0;
        
        // current AudioItem
        this.item = item;
    }

    @Override
    public final void onDownloadError(String path, int errorCode) {
        // the path is only kept for error codes -3 and -1
        if (errorCode != -3 &&
            errorCode != -1) {
            // ignore
            return;
        }
        // Only error codes -3 and -1 store the path; any other code leaves the previous
        // lastBadHtml in place.
        this$0.lastBadHtml = path;
    }

    @Override
    public final void onDownloadResult(AudioLoadResult result) {
        // The result is passed on together with the item this listener was created for.
        this$0.showTrackInfo(item, result);
    }

  }
