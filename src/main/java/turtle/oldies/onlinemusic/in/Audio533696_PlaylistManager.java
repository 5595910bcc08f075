/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions share one prefix. A load
 * reads a playlist file through a Playlist.PlaylistLoader, can reject it by age, and publishes it
 * as the process-wide current playlist. An expand rebuilds that current playlist with tracks from
 * four string-array resources and can then save it, while a save writes the current playlist to a
 * file. Progress is kept both in an instance field and in private SharedPreferences, so other
 * components can query it through the static helpers without talking to the service. Cancel
 * requests skip the queue in onStartCommand and mark the active loader and builder cancelled,
 * which the worker checks once loading or expanding returns.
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

public class Audio533696_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.";
    private static final String EXTRA_PREFIX = "turtle.oldies.onlinemusic.in.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Shared by every instance of the service in the process; replaced after a successful load or
     * expansion and used as the input of expand and save, so an expand needs a prior load or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel the work in progress, hence volatile. A save also points it at a loader wrapping the
     * playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true by a cancel request and not cleared afterwards; while this instance lives, a
     * later load or expand that reaches its check reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrored into SharedPreferences by setStatus; broadcastError and the not-loaded broadcast
     * read this field, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio533696_PlaylistManager() {
        super("Audio533696_PlaylistManager");
    }

    // Static intent builders

    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 turns the staleness check off, so the file loads whatever its age; a load
        // intent without this extra would use a limit of 86400000 ms, that is 24 hours.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533696_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every broadcast action sent here starts with this prefix, so receivers can build matching
     * filters from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Static utility methods

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet. The stored name goes through
        // PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not one
        // of its constants.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio533696_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio533696_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio533696_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers outside the service supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Private helper methods

    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so the new status is readable through getStatus before
        // any broadcast sent right after this call reaches a receiver.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREF_STATUS, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Returns the read playlist only when the file opened without cancellation or failure and
     * passed the age check; every other path returns null. A cancelled or failed open leaves the
     * status at LOADING, and onHandleIntent then reports cancellation or not-loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the open so the age is measured from when the load started.
                long currentTime = System.currentTimeMillis();
                loader.open( this, filename );
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or error
                } else {
                    long age = currentTime - loader.timestamp;
                    // A max age of 0 or less skips the check. Otherwise a timestamp in the future
                    // (negative age) or one older than the limit counts as stale; for example,
                    // with maxAge 86400000 and a file stamped 90000000 ms earlier, age exceeds the
                    // limit, status becomes STALE and null is returned.
                    if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                        // Discard stale playlist
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist( this );
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING, because
                // FileNotFoundException is caught ahead of the general IOException handler.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING; when the name
        // is null the error broadcast carries no filename extra.
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The shared loader field now points at the saving loader, so a cancel in
            // onStartCommand marks this one, while onDestroy leaves it alone as long as the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save( this, filename );
                    // Status becomes SAVED before the broadcast, so a receiver querying getStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent completeIntent = new Intent();
                    completeIntent.setAction(ACTION_PLAYLIST_SAVED);
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completeIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(completeIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reports the current status field as the error reason, so callers set the failing status
     * first; file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every outcome is sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops unfinished work when the service goes away, except a loader while the status is
        // SAVING, so a save in progress is not marked cancelled.
        if (((status != PlaylistStatus.SAVING) && (loader != null))
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails before any loader is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent completeIntent = new Intent();
                        completeIntent.setAction(ACTION_PLAYLIST_LOADED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the current one before receivers are told,
                        // so a receiver can read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        completeIntent.putExtra(EXTRA_FILENAME, filename);
                        completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(completeIntent);
                    } else {
                        Intent completeIntent = new Intent();
                        completeIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a failed open.
                        completeIntent.putExtra(EXTRA_STATUS, status.name());
                        completeIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(completeIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Works on a snapshot of the static field, so the id used in error reports and the
                // metadata copied below come from one playlist even if the field changes
                // meanwhile.
                Playlist expandedPlaylist = currentPlaylist;
                if (expandedPlaylist != null) {
                    String playlistId = expandedPlaylist.id;
                    Resources resources;
                    // The intent must carry all four array resource ids; the arrays they name are
                    // handed together to addTracks.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not empty; a null name still passes
                    // this test, and savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylist.id);
                        return;
                    } else {
                        if (expandedPlaylist != null) {
                            resources = this.getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(
                                        expandedPlaylist.id, expandedPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources
                                            .getStringArray(filesResourceId);
                                    String[] titles = resources
                                            .getStringArray(titlesResourceId);
                                    String[] descriptions = resources
                                            .getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources
                                            .getStringArray(trackTypesResourceId);
                                    // The builder copies the playlist's metadata, so only the
                                    // track list differs in the result.
                                    expander.description = expandedPlaylist.description;
                                    expander.author = expandedPlaylist.author;
                                    expander.baseUrl = expandedPlaylist.baseUrl;
                                    expander.version = expandedPlaylist.version;
                                    playlist =
                                            expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancelled expansion also ends up here and reports its outcome
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast, and
                        // the broadcast goes out before any save, so listeners see EXPANDED before
                        // SAVED.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent completeIntent = new Intent();
                        completeIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(completeIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no usable name.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they reach the worker queue
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may still be busy with an earlier intent,
            // so these volatile fields let the running load or expansion see the cancel; the
            // cancel intent itself is still passed to super.onStartCommand and does nothing in
            // onHandleIntent.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
