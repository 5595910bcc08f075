package turtle.oldies.onlinemusic.in;

final class Audio533693$18 implements Runnable {
    final AudioItem item;
    final Audio533693 this$0;

    @Override
    public final void run()
    {
        // Same display as with track info, but artist, album and year are always blank. Here
        // access$5600 runs before the fields are set.
        this$0.removeDialog(3);
        Audio533693.access$5400(this$0);
        Audio533693.access$5600(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio533693.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio533693$18(Audio533693 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
