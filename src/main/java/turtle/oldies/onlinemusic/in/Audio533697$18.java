package turtle.oldies.onlinemusic.in;

final class Audio533697$18 implements Runnable {

    final Audio533697 this$0;
    final AudioItem audioItem;

    Audio533697$18(Audio533697 audio533697, AudioItem audioitem) {
        this$0 = audio533697;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = audioItem
                .title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem
                .description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
