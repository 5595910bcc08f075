/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, recording
 * each phase as a PlaylistStatus both in a field and in shared preferences so other components can
 * poll progress through the static isLoading, isExpanding and isSaving helpers. Requests arrive as
 * intents whose actions are built from ACTION_PREFIX, and results leave as local broadcasts:
 * loaded, not loaded, expanded, saved, or an error carrying the status name. The loaded or
 * expanded playlist lives in a static field, so expand and save act on whatever the last load,
 * expand or setCurrentPlaylist produced. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or builder for onHandleIntent to notice
 * after its work returns.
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

public class Audio533691_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "turtle.oldies.onlinemusic.in.Audio533691.PlaylistManager.";
    static final String DATA_PREFIX = "turtle.oldies.onlinemusic.in.PlaylistManager.";
    static final String SHARED_PREFS_NAME = "turtle.oldies.onlinemusic.in.Audio533691.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    // This value is in milliseconds.
    private static final long DEFAULT_PLAYLIST_REFRESH_INTERVAL = 1000 * 60 * 60 * 24; // 24 hours
    /**
     * Request actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys share DATA_PREFIX, which differs from ACTION_PREFIX, so senders must use these
     * constants rather than building keys from the action prefix.
     */
    static final String FILENAME = DATA_PREFIX + "extra.FILENAME";
    static final String FILES_RES_ID = DATA_PREFIX + "extra.FILES_RES_ID";
    static final String TITLES_RES_ID = DATA_PREFIX + "extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = DATA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = DATA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String MAX_AGE_MILLISECS = DATA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String SAVE_AFTER_EXPANDING = DATA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_ID = DATA_PREFIX + "extra.PLAYLIST_ID";
    static final String STATUS = DATA_PREFIX + "extra.STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is visible to callers of getCurrentPlaylist
     * while the service is stopped.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Only ever set to true, so once a cancel arrives every later request handled by this same
     * instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    public Audio533691_PlaylistManager() {
        super("Audio533691_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as accepting a file of any age, overriding
     * the 24-hour default applied when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio533691_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the stored copy opened cleanly and is young enough; for a max
     * age of 86,400,000 and a file written three hours ago, age is 10,800,000, so it is read and
     * marked FRESH. A timestamp in the future gives a negative age and STALE. If the loader failed
     * or was cancelled, null is returned and the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.open(Audio533691_PlaylistManager.this, filename);
                if(!playlistStore.hasFailed() && !playlistStore.isCancelled()) {
                    long age = now - playlistStore.timestamp;
                    if((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                        playlist = playlistStore.readPlaylist(Audio533691_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can query it
     * without binding; valueOf relies on the stored string being a constant name, which is what
     * setStatus writes.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(PREF_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Receivers tell failures apart by the STATUS extra, so setStatus must run before this;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if(filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist fails at once with ERROR_SAVING; otherwise the
     * playlist is wrapped in a loader, which does the writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first for this instance, then commit writes the preference
     * synchronously on the worker thread so the static status queries see the new value
     * immediately.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and below as saving, because an expand may end by saving
     * the result.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, since every path through onHandleIntent may
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so stopping the service does not interrupt a
        // write in progress; running or pending loads and expansions are marked cancelled.
        if((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // With no MAX_AGE_MILLISECS extra the 24-hour refresh interval applies.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_REFRESH_INTERVAL);
                if((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel wins even if the file was read; the expander check also picks up a
                    // builder cancelled during an earlier expand in this instance.
                    if(cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before broadcasting so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        Audio533691_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                        // the loader failed or was cancelled.
                        broadcast.putExtra(STATUS, status.name());
                        broadcast.putExtra(FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from a prior load, expand or setCurrentPlaylist; with
                // none it ends in ERROR_EXPANDING with no ids.
                playlist = currentPlaylist;
                if(playlist != null) {
                    Playlist expandedPlaylist = null;

                    String playlistId = playlist.id;
                    // All four ids must be supplied; the default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int resFilesId = intent.getIntExtra(FILES_RES_ID, 0);
                    int resTitlesId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int resDescriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int resTrackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename still passes the empty-string test, so with
                    // SAVE_AFTER_EXPANDING true, savePlaylist receives null and reports
                    // ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if(playlistExpander != null) {
                                String[] filenames = res.getStringArray(resFilesId);
                                String[] titles = res.getStringArray(resTitlesId);
                                String[] descriptions = res.getStringArray(resDescriptionsId);
                                String[] trackTypes = res.getStringArray(resTrackTypesId);
                                // The four arrays are handed to the builder together as one set of
                                // track data.
                                expandedPlaylist = playlistExpander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Builder cancellation is checked before the result, so a cancelled build
                    // reports CANCELLED_EXPANDING even if it returned a playlist.
                    if((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio533691_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);

                        // Saving follows the expanded broadcast, so receivers see EXPANDED, then
                        // SAVED or ERROR_SAVING in a later broadcast.
                        if(savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                // Set here so pollers see SAVING at once; savePlaylist sets it again, or
                // ERROR_SAVING when there is no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // builder while the worker is still busy; stopSelf then leads to onDestroy, and the CANCEL
        // intent passed on to super is ignored by onHandleIntent.
        if ((intent != null) && (CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
