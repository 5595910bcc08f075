package turtle.oldies.onlinemusic.in;

final class Audio533691$16 implements StreamInfoTask.DownloadListener {
    final Audio533691 audio;
    final AudioItem item;

    Audio533691$16(Audio533691 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadError(String html, int error) {
        // Only codes -3 and -1 store the html; any other code leaves lastBadHtml as it was.
        switch (error) {
            case -3:
            case -1: {
                audio.lastBadHtml = html;
                break;
            }
        }
    }

    @Override
    public final void onDownloadResult(AudioLoadResult result) {
        audio.showTrackInfo(item, result);
    }
}
