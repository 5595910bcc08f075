package turtle.oldies.onlinemusic.in;

final class ShowTrackDialogTask implements Runnable {
    ShowTrackDialogTask( final Audio533696 audio, final AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's title and description. Every other track field is
     * blanked before the dialog opens.
     */
    @Override
    public final void run() {
        audio.removeDialog( Audio533696.DIALOG_GETTING_INFO_TAG ) ;
        audio.currentTask = null ;
        audio.pendingItem = null ;
        audio.trackInfoTitle       = item.title ;
        audio.trackInfoArtist      = "" ;
        audio.trackInfoAlbum       = "" ;
        audio.trackInfoYear        = "" ;
        audio.trackInfoShoutcast   = "" ;
        audio.trackInfoDescription = item.description ;
        audio.trackInfoScrollY = 0 ;
        audio.showingTrackInfo = true ;
        audio.showDialog( Audio533696.DIALOG_TRACK_INFO ) ;
    }

    final Audio533696 audio;
    final AudioItem item;
}
