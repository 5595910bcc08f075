/*
 * Connects a StreamInfoTask download to the Audio533693 screen for one AudioItem that is fixed at
 * construction. Each result reaches onTrackInfoReady paired with the item it was asked for, and a
 * failing URL may be kept in lastBadHtml.
 */
package turtle.oldies.onlinemusic.in;

/**
 * Download listener bound to one item of Audio533693.
 */
final class Audio533693_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Audio533693 audio;

    @Override
    public final void onDownloadError(String url, int code)
    {
        // Only codes -3 and -1 keep the url, as lastBadHtml; all other codes are ignored.
        if (code == -3 || code == -1)
            audio.lastBadHtml = url;
    }

    @Override
    public final void onDownloadResult(AudioLoadResult result)
    {
        // Hands the result on together with the item it belongs to.
        audio.onTrackInfoReady(item, result);
    }

    Audio533693_StreamInfoListener(Audio533693 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
