package turtle.oldies.onlinemusic.in;

final class Audio533693$18 implements Runnable {
    final AudioItem item;
    final Audio533693 this$0;

    @Override
    public final void run()
    {
        // Same display as with track info, but artist, album and year are always blank. Here
        // the pending item is cleared before the fields are set.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio533693$18(Audio533693 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
