package turtle.oldies.onlinemusic.in;

final class Audio533697$16 implements StreamInfoTask.DownloadListener {

    final Audio533697 this$0;
    final AudioItem audioItem;

    Audio533697$16(Audio533697 audio533697, AudioItem audioitem) {
        this$0 = audio533697;
        audioItem = audioitem;
    }

    @Override
    public final void onDownloadError(String resultData, int httpResponseCode) {
        switch (httpResponseCode) {
            case -3:
                this$0.lastBadHtml = resultData;
                break;
            case -1:
                this$0.lastBadHtml = resultData;
                break;
        }
    }

    @Override
    public final void onDownloadResult(AudioLoadResult result) {
        this$0.showTrackInfo(audioItem, result);
    }
}
