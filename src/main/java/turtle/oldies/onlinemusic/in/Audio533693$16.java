package turtle.oldies.onlinemusic.in;

/**
 * Download listener bound to one item of Audio533693.
 */
final class Audio533693$16 implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Audio533693 this$0;

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only statuses -3 and -1 keep s, as lastBadHtml; all other statuses are ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onDownloadResult(AudioLoadResult audioloadresult)
    {
        // Hands the result on together with the item it belongs to.
        this$0.onTrackInfoReady(item, audioloadresult);
    }

    Audio533693$16(Audio533693 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
