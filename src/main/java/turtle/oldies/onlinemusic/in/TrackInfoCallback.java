package turtle.oldies.onlinemusic.in;

final class TrackInfoCallback implements TrackInfoLoadListener {
    TrackInfoCallback( Audio533696 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * The progress dialog is removed before the track info dialog is shown. Without info, artist, album and year are
     * blanked so values from an earlier track do not remain.
     */
    @Override
    public final void onTrackInfoLoaded( final TrackInfo info ) {
        audio.removeDialog( Audio533696.DIALOG_GETTING_INFO_TAG ) ;
        audio.currentTask = null ;
        audio.trackInfoTitle = item.title ;
        if ( null != info ) {
            audio.trackInfoArtist = info.artist ;
            audio.trackInfoAlbum  = info.album ;
            audio.trackInfoYear   = info.year ;
        }
        else {
            audio.trackInfoArtist = "" ;
            audio.trackInfoAlbum  = "" ;
            audio.trackInfoYear   = "" ;
        }
        audio.trackInfoShoutcast = "" ;
        audio.trackInfoDescription = item.description ;
        audio.trackInfoScrollY = 0 ;
        audio.showingTrackInfo = true ;
        audio.pendingItem = null ;
        audio.showDialog( Audio533696.DIALOG_TRACK_INFO ) ;
    }

    final Audio533696 audio;
    final AudioItem item;
}
