/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks a path by the
 * intent action: load reads a file through a PlaylistLoader and checks its age, expand rebuilds
 * the current playlist from four string-array resources through a PlaylistBuilder, and save writes
 * it back. Every status change goes both into a volatile field and into private SharedPreferences,
 * so other components can query it through the static helpers. The static currentPlaylist is
 * replaced by successful loads and expansions, while cancel requests arrive through onStartCommand
 * on the main thread.
 */
package turtle.oldies.onlinemusic.in;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	protected          final static String ACTION_PREFIX 	        = "turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager." ;
	/**
	 * Static, so it outlives any one service instance and is what getCurrentPlaylist returns; set
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private    static           Playlist                        currentPlaylist ;
	protected final static String ACTION_LOAD 			        = ACTION_PREFIX + "action.LOAD" ;
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day (86400000 ms).
	 */
	protected final static String EXTRA_MAX_AGE_MILLISECONDS 	= "turtle.oldies.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	protected final static String EXTRA_FILENAME 		        = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME" ;
	protected final static String EXTRA_STATUS 	                = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS" ;
	protected final static String ACTION_EXPAND			        = ACTION_PREFIX + "action.EXPAND" ;
	protected final static String EXTRA_FILES_RES_ID = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID" ;
	protected final static String EXTRA_TITLES_RES_ID = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID" ;
	protected final static String EXTRA_DESCRIPTIONS_RES_ID = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
	protected final static String EXTRA_TRACK_TYPES_RES_ID = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
	protected final static String EXTRA_SAVE_AFTER_EXPANDING = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
	protected final static String EXTRA_PLAYLIST_ID           = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID" ;
	private     static final String SHARED_PREFS_NAME = "turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager" ;
	private     static final String SHARED_PREFS_STATUS = "STATUS" ;
	protected final static String BROADCAST_PREFIX       = ACTION_PREFIX + "broadcast." ;
	protected final static String ACTION_PLAYLIST_LOAD_ERROR = BROADCAST_PREFIX + "ERROR" ;
	protected final static String ACTION_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
	protected final static String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
	protected final static String ACTION_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
	protected final static String ACTION_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
	private final static String ACTION_SAVE      = ACTION_PREFIX + "action.SAVE" ;
	/**
	 * Holds the same key string as EXTRA_STATUS, so receivers can read the status name under
	 * either constant.
	 */
	private final static String EXTRA_BROADCAST_STATUS = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS" ;
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private            volatile    PlaylistStatus                 status = PlaylistStatus.UNKNOWN ;
	private            volatile    Playlist.PlaylistLoader        loader ;
	private volatile 			  Playlist.PlaylistBuilder 		builder ;
	/**
	 * Set only in onStartCommand and never cleared, so every later load or expand handled by this
	 * instance ends as cancelled; save does not check it.
	 */
	private                        volatile                   boolean			            cancelled ;
	private                              LocalBroadcastManager 	                broadcastManager ;

	public PlaylistManager() {
		super( "Audio533695_PlaylistManager" );
	}

    public static String actionPrefix() {
        return PlaylistManager.ACTION_PREFIX ;
    }


	/**
	 * A max age of 0 skips the staleness check, so a load started with this intent accepts a file
	 * of any age.
	 */
	static Intent createLoadIntent( final Context context, final String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, PlaylistManager.class ) ;
		intent.putExtra( EXTRA_FILENAME,             filename ) ;
		intent.putExtra( EXTRA_MAX_AGE_MILLISECONDS, 0l         ) ;
		return intent ;
	}


	/**
	 * Returns null on STALE, NOT_FOUND or ERROR_LOADING, and also when the loader reports
	 * cancelled or failed after open, in which case the status stays as the caller set it.
	 * Example: with maxAge 3600000 and a timestamp two hours old, age is 7200000 > 3600000, so the
	 * result is STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAge ) {
		loader = new Playlist.PlaylistLoader() ;
		Playlist retVal = null ;
		if ( null != loader ) {
			try {
				final long now = System.currentTimeMillis() ;
				loader.open( PlaylistManager.this, filename ) ;
				if ( ( false == loader.isCancelled() ) && ( false == loader.hasFailed() ) ) {
					final long age = now - loader.timestamp ;
					if ( 0 < maxAge )
						if ( ( 0 > age ) || ( age > maxAge ) ) {
							setStatus( PlaylistStatus.STALE ) ;
							return null ;
						}
					retVal = loader.readPlaylist( PlaylistManager.this ) ;
					setStatus( PlaylistStatus.FRESH ) ;
                    // AudioService gets the playlist before onHandleIntent checks for
                    // cancellation, so it can receive a playlist that is then reported as
                    // cancelled.
                    AudioService.onPlaylistLoaded( retVal ) ;
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND ) ;
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING ) ;
			}
		}
		return retVal ;
	}


	/**
	 * Lets other components see the status without a reference to the service; returns UNKNOWN
	 * when nothing was stored, and valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus( final ContextWrapper wrapper ) {
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN ;
		final SharedPreferences sharedPrefs = wrapper.getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE ) ;
		if      (    ( null != sharedPrefs )
				  && ( sharedPrefs.contains( SHARED_PREFS_STATUS ) ) )
			return PlaylistStatus.valueOf( sharedPrefs.getString( SHARED_PREFS_STATUS, defaultValue.name() ) ) ;
		else
			return defaultValue ;
	}


	/**
	 * Load, expand and save failures all use ACTION_PLAYLIST_LOAD_ERROR, so receivers tell them
	 * apart by the status name in the extra.
	 */
	private void broadcastFailure( final String filename, final String playlistId ) {
		Intent intent = new Intent() ;
		intent.setAction( ACTION_PLAYLIST_LOAD_ERROR )    ;
		intent.addCategory( Intent.CATEGORY_DEFAULT )     ;
		intent.putExtra( EXTRA_BROADCAST_STATUS, status.name() ) ;
		if ( null != filename )
			intent.putExtra( EXTRA_FILENAME, filename ) ;
		if ( null != playlistId )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId ) ;
		broadcastManager.sendBroadcast( intent ) ;
	}


	static void setCurrentPlaylist( final Playlist playlist ) {
		currentPlaylist = playlist ;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
	 * plus the failure broadcast. Success returns early, so the tail runs only for bad input or an
	 * IOException.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		if (    ( null != playlist )
			 && ( null != filename )
			 && ( ! "".equals( filename ) ) ) {
			setStatus( PlaylistStatus.SAVING ) ;
			// Replaces the loader field, so a cancel during saving marks this saving loader, while
			// onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist ) ;
			if ( null == loader )
				return ;
			try {
				loader.save( PlaylistManager.this, filename ) ;
				setStatus( PlaylistStatus.SAVED ) ;
                Intent intent = new Intent() ;
                intent.setAction( ACTION_PLAYLIST_SAVED ) ;
                intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
                intent.putExtra( EXTRA_FILENAME, filename ) ;
                broadcastManager.sendBroadcast( intent ) ;
				return ;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING ) ;
		broadcastFailure( filename, null ) ;
	}


	private void setStatus( final PlaylistStatus newStatus ) {
		status = newStatus ;
		final SharedPreferences sharedPrefs = getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE ) ;
		if ( null != sharedPrefs ) {
			final SharedPreferences.Editor editor = sharedPrefs.edit() ;
			if ( null != editor ) {
				editor.putString( SHARED_PREFS_STATUS, newStatus.name() ) ;
				// commit writes synchronously, so readStatus sees the new value before the
				// broadcast that usually follows.
				editor.commit() ;
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist ;
	}

	static boolean isExpanding( final ContextWrapper wrapper ) {
		return ( PlaylistManager.readStatus( wrapper ) == PlaylistStatus.EXPANDING ) ;
	}

	/**
	 * EXPANDING counts as busy here and in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding( final ContextWrapper wrapper ) {
		final PlaylistStatus status = PlaylistManager.readStatus( wrapper ) ;
		return    (status == PlaylistStatus.LOADING)
			   || (status == PlaylistStatus.EXPANDING) ;
	}

	static boolean isSavingOrExpanding( final ContextWrapper wrapper ) {
		final PlaylistStatus status = PlaylistManager.readStatus( wrapper ) ;
		return    (status == PlaylistStatus.SAVING)
			   || (status == PlaylistStatus.EXPANDING) ;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance( this ) ;
	}

	@Override
	public void onDestroy() {
		// a playlist that is being saved is left to finish; a running loader is interrupted otherwise
        if (    ( PlaylistStatus.SAVING != status )
             && ( null != loader )
             && (    ( loader.isPending() )
                  || ( loader.isRunning() ) ) )
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
        // The builder is cancelled whatever the status is.
        if (    ( null != builder )
             && (    ( builder.isPending() )
                  || ( builder.isRunning() ) ) )
            builder.cancel() ;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( null != intent ) {
			final String action = intent.getAction() ;
			if ( ACTION_LOAD.equals( action ) ) {
				// LOADING is stored before the filename is checked, so a missing or empty name
				// ends as ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING ) ;
				final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				final long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECONDS, 86400000L ) ;
				if (    ( null != filename )
					 && ( ! "".equals( filename ) ) ) {
					final Playlist loadedPlaylist = loadPlaylist( filename, maxAgeMilliseconds ) ;
					// Checked only after loading returns, so a playlist already read is discarded
					// as CANCELLED_LOADING. The builder may be left over from an earlier expand in
					// this instance.
					if (    ( false == cancelled )
						 && (    ( loader == null )
							  || ( false == loader.isCancelled() ) )
						 && (    ( builder == null )
							  || ( false == builder.isCancelled() ) ) ) {
						if ( null != loadedPlaylist ) {
							Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction( ACTION_PLAYLIST_LOADED ) ;
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = loadedPlaylist ;
							broadcastIntent.putExtra( EXTRA_FILENAME,    filename                    ) ;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id ) ;
							broadcastManager.sendBroadcast( broadcastIntent ) ;
						}
						else {
							final Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED ) ;
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
							// The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader failed without throwing.
							broadcastIntent.putExtra( EXTRA_BROADCAST_STATUS, status.name() ) ;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename ) ;
							broadcastManager.sendBroadcast( broadcastIntent ) ;
						}
					}
					else {
						setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
						broadcastFailure( filename, null ) ;
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
					broadcastFailure( filename, null ) ;
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING ) ;
				// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist during
				// expansion.
				final Playlist playlist = currentPlaylist ;
				if ( null != playlist ) {
					final String playlistID = playlist.id ;
					// A missing id stays 0, which is not a valid resource, so getStringArray would
					// throw for it.
					final int filesResId 			  = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ) ;
					final int titlesResId 			  = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 ) ;
					final int descriptionsResId 	  = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ) ;
					final int trackTypesResId 		  = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 ) ;
					final String filename             = intent.getStringExtra( EXTRA_FILENAME ) ;
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding  = (    ( ! "".equals( filename ) )
															&& ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) )
														) ;
					Playlist newPlaylist              = null ;
					// This cancel check runs before any builder is made, so nothing is built.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						broadcastFailure( null, playlist.id ) ;
						return ;
					}
					else if ( null != playlist ) {
						final Resources resources = getResources() ;
						if ( null != resources ) {
							this.builder = new Playlist.PlaylistBuilder( playlist.id, playlist.name ) ;
							if ( null != builder ) {
								final String[] files        = resources.getStringArray( filesResId ) ;
								final String[] titles       = resources.getStringArray( titlesResId ) ;
								final String[] descriptions = resources.getStringArray( descriptionsResId ) ;
								final String[] trackTypes   = resources.getStringArray( trackTypesResId ) ;
								builder.description = playlist.description                 ;
								builder.author  = playlist.author               ;
								builder.genre = playlist.genre                                                           ;
								newPlaylist = builder.addTracks( files, titles, descriptions, trackTypes ).build() ;
							}
						}
					}
					// Checked before the result, so a build cancelled midway is reported as
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (    ( null != builder )
						 && ( builder.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						broadcastFailure( null, playlistID ) ;
					}
					else if ( null != newPlaylist ) {
						setStatus( PlaylistStatus.EXPANDED ) ;
                        // AudioService is told first, then currentPlaylist is replaced and
                        // EXPANDED is broadcast; saving comes last, so receivers get EXPANDED
                        // before SAVED or the save error.
                        AudioService.onPlaylistExpanded( newPlaylist ) ;
						Intent broadcastIntent = new Intent() ;
						broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED ) ;
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
						currentPlaylist = newPlaylist ;
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id ) ;
						broadcastManager.sendBroadcast( broadcastIntent ) ;
						if ( saveAfterExpanding )
							savePlaylist( newPlaylist, filename ) ;
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
						broadcastFailure( null, playlistID ) ;
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastFailure( null, null ) ;
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				// savePlaylist sets SAVING again; a missing filename ends as ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING ) ;
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) ) ;
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// cancellation is handled in onStartCommand()
			}
		}
	}


	/**
	 * Runs on the main thread when the intent arrives, so a cancel reaches a loader or builder
	 * that an earlier intent is still using in onHandleIntent. The cancel intent is still passed
	 * on and reaches onHandleIntent, which ignores it; stopSelf leads to onDestroy, which repeats
	 * the cancellation.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		if (    ( null != intent )
			 && ( ACTION_CANCEL.equals( intent.getAction() ) ) ) {
			cancelled = true ;
			if ( null != loader  )
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
			if ( null != builder )
				builder.cancel() ;
			stopSelf() ;
		}
		return super.onStartCommand( intent, flags, startId );
	}



}
