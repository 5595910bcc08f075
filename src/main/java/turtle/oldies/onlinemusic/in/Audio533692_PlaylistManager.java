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

import turtle.oldies.onlinemusic.in.Playlist.PlaylistBuilder;
import turtle.oldies.onlinemusic.in.Playlist.PlaylistLoader;
import turtle.oldies.onlinemusic.in.Playlist.PlaylistLoader.LoadState;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread and reports
 * each result as a local broadcast. The status is mirrored to shared preferences named
 * ACTION_PREFIX so the static getters can read it from any component.
 */
public class Audio533692_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance in the process. It is set by broadcastLoaded,
	 * broadcastExpanded and setLoadedPlaylist, and EXPAND and SAVE act on it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Prefix of the service actions and broadcasts; also the name of the shared preferences.
	 */
	private static final String ACTION_PREFIX = "turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	private static final String EXTRA_PREFIX = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public Audio533692_PlaylistManager() {
		super("Audio533692_PlaylistManager");
	}
	
	/**
	 * Creates an intent that starts this service to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio533692_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 means the age is ignored. Without this extra, onHandleIntent would fall back to the
        // one-day limit.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
	}
	
	/**
	 * The prefix for this app's local broadcast actions.
	 * @return the prefix for this app's local broadcast actions
	 */
	public static String getActionPrefix() {
		// The trailing dot lets receivers append names such as "broadcast.PLAYLIST_LOADED".
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Maximum age of a playlist to load when the intent gives none: one day.
	 */
	private static final long STALE_PLAYLIST_MAX_AGE_MS = 24L * 60L * 60L * 1000L;
	
	/**
	 * Loads the playlist if it exists and is not considered stale.
	 * @param filename the name of the playlist to load
	 * @param maxAgeMillis if not positive, ignore age; otherwise, only load if not older than this many milliseconds
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new PlaylistLoader();
		Playlist playlist = null;
		if (null != playlistLoader)
			try {
				// check if there's a playlist with the given filename and check its age
				long millisecsNow = System.currentTimeMillis();
				// The time is read before opening, so the time spent opening is not counted in the
				// age.
				playlistLoader.open(this, filename);

				// Status stays LOADING here and null is returned; the caller then checks for
				// cancellation.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// playlist did not load
				} else {
					// A negative age (timestamp in the future) also counts as stale. With
					// maxAgeMillis 86,400,000 (one day), a file written 25 hours ago has age
					// 90,000,000, so it becomes STALE and null is returned.
					long playlistAge = millisecsNow - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						// load the playlist
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only AudioService is told here; loadedPlaylist is set later, in
						// broadcastLoaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This must stay before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return playlist;
	}
	
	/**
	 * Reads the current playlist status stored as a shared preference.
	 * @param context the context to use to read the status from
	 * @return the current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sends a local broadcast for an error or a cancellation.
	 * @param filename if not null, set this value as a string extra in the intent
	 * @param originalPlaylistId if not null, set this value as a string extra in the intent
	 */
	private void broadcastError(String filename, String originalPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != originalPlaylistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sets the loaded playlist class variable.
	 * @param playlist the loaded playlist to set or null if no such playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to file.
	 * If saved, the status becomes SAVED and a PLAYLIST_SAVED broadcast with the filename is sent;
	 * on failure the status becomes ERROR_SAVING and an error broadcast is sent.
	 * @param playlist the playlist to save
	 * @param filename the filename of where to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean sendBroadcast = true;
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (null == playlistLoader)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException e) {
				// Status is still SAVING here; ERROR_SAVING is set below.
				e.printStackTrace();
				sendBroadcast = false;
			}
		}
		else sendBroadcast = false;
		
		if (sendBroadcast) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the playlist status and saves the status to a shared preference.
	 * @param newStatus the playlist status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		// save this status to a shared preference
		SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (null != sharedPrefs) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the most recently loaded playlist or null.
	 * @return the most recently loaded playlist or null
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns true iff a playlist file is being expanded.
	 * @return true iff a playlist file is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true iff a playlist file is being loaded or expanded.
	 * @return true iff a playlist file is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true iff a playlist file is being saved or expanded.
	 * @return true iff a playlist file is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress runs to the end.
		if (status != PlaylistStatus.SAVING && null != playlistLoader &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// cancel the playlist loader
			playlistLoader.state = LoadState.CANCELLED;
		}
		if (null != playlistExpander &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
			// cancel the playlist expander
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	// Set before validation so that isLoadingOrExpanding is true for the whole
		    	// request.
		    	setStatus(PlaylistStatus.LOADING);
		    	
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent carries no age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						STALE_PLAYLIST_MAX_AGE_MS);

				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// broadcast if cancelled
				if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) ||
						(null != playlistExpander && playlistExpander.isCancelled())) {
					// Checked after loading, so a cancel overrides any result. A playlist already
					// read is not broadcast as loaded, although AudioService was already told.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING.
				if (null == playlist) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				}
				
				// This also stores the playlist in loadedPlaylist, which EXPAND and SAVE depend
				// on.
				broadcastLoaded(playlist, filename);
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs an earlier successful load.
				Playlist originalPlaylist = loadedPlaylist;
				if (null == originalPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String originalPlaylistId = originalPlaylist.id;
				// All four array ids must be given. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, such as the default
				// 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reaches savePlaylist,
				// which ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// expand loadedPlaylist if not cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (null != originalPlaylist) {
					Resources resources = getResources();
					if (null != resources) {
						playlistExpander = new PlaylistBuilder(
								originalPlaylist.id, originalPlaylist.name);
						if (null != playlistExpander) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							// Metadata is copied from the original playlist; the tracks come only
							// from the resource arrays.
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.version = originalPlaylist.version;
							// expand
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
								types)
							.build();
						}
					}
				}
				// broadcast if cancelled
				if (null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// This replaces loadedPlaylist with the expanded playlist before saving.
					// Status then moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
					broadcastExpanded(expandedPlaylist);
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, so a cancel reaches work that is
    	// already running instead of waiting in the queue. The flag stays true for the rest of
    	// this instance.
    	if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (null != playlistLoader)
    			playlistLoader.state = LoadState.CANCELLED;
    		if (null != playlistExpander) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
    	}
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Sends a local broadcast for a loaded playlist.
	 * @param loadedPlaylist the playlist that has been loaded
	 * @param filename the file the playlist was loaded from
	 */
	private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
		if (null != loadedPlaylist) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getLoadedPlaylist see this playlist.
			setLoadedPlaylist(loadedPlaylist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sends a local broadcast for an expanded playlist.
	 * @param expandedPlaylist the playlist that has been expanded
	 */
	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (null != expandedPlaylist) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
