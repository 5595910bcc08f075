package turtle.oldies.onlinemusic.in;

final class DownloadCallback implements StreamInfoTask.DownloadListener {
    DownloadCallback( Audio533696 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Only error codes -3 and -1 store the failing url on the activity; all other values are
     * ignored.
     */
    @Override
    public final void onDownloadError(String url, int code) {
        switch ( code ) {
            case -3:
            case -1:
                audio.lastBadHtml = url ;
                break ;
        }
    }

    @Override
    public final void onDownloadResult( final AudioLoadResult result ) {
        audio.showTrackInfo( item, result ) ;
    }

    final Audio533696 audio;
    final AudioItem item;
}
