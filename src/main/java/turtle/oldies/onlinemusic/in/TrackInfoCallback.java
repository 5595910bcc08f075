package turtle.oldies.onlinemusic.in;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback( AudioActivity audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Without info, artist, album and year are
     * blanked so values from an earlier track do not remain.
     */
    @Override
    public final void onTrackInfo( final TrackInfo info ) {
        audio.removeDialog( 3 ) ;
        audio.clearAudioInfo() ;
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
        audio.setButtonDownVisibilities() ;
        audio.showingTrackInfo = true ;
        audio.dismissToast() ;
        audio.showDialog( 2 ) ;
    }

    final AudioActivity audio;
    final AudioItem item;
}
