/*
 * Passes a stream info download result for one AudioItem to Audio533697.showTrackInfo and keeps
 * the URL of failing downloads.
 */
package turtle.oldies.onlinemusic.in;

final class Audio533697_StreamInfoListener implements StreamInfoTask.DownloadListener {

    final Audio533697 audio;
    final AudioItem audioItem;

    Audio533697_StreamInfoListener(Audio533697 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // Codes -3 and -1 both store the URL in lastBadHtml; any other code is dropped.
        switch (code) {
            case -3:
                audio.lastBadHtml = url;
                break;
            case -1:
                audio.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onDownloadResult(AudioLoadResult result) {
        audio.showTrackInfo(audioItem, result);
    }
}
