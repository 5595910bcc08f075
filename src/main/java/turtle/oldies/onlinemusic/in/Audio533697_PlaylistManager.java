/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. onHandleIntent dispatches on the intent action. LOAD reads a file through a
 * PlaylistLoader, rejects it when too old, and caches the result in a static field. EXPAND builds
 * a new playlist from that cached one plus resource string arrays, then may save it. SAVE writes
 * the cached playlist. Each step records a PlaylistStatus both in memory and in private
 * SharedPreferences, so the static helpers can query it, and reports its outcome through local
 * broadcasts. CANCEL is caught in onStartCommand on the main thread, where it flags the volatile
 * loader and expander that the worker thread is using.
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

public class Audio533697_PlaylistManager extends IntentService {

    /**
     * Private preferences file shared by setStatus and readStatus, so other components can query
     * the last status without binding to the service.
     */
    private static final String SHARED_PREFERENCE_FILE = "turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager";
    private static final String SHARED_PREFERENCE_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = "turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.";

    /**
     * 86,400,000 ms, the maximum age a LOAD uses when its intent carries no age extra.
     */
    private static final long MILLISECONDS_IN_DAY = 60 * 60 * 24 * 1000;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Name of filename extra
    private static final String EXTRA_FILENAME = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME";
    // Name of extra with the current status
    private static final String EXTRA_STATUS = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS";
    // Name of extra with the playlist ID
    private static final String EXTRA_PLAYLIST_ID = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID";
    // Name of extra for the resource of the string array of filenames for the playlist to expand
    private static final String EXTRA_FILES_RES_ID = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID";
    // Name of extra for the resource of the string array of titles for the playlist to expand
    private static final String EXTRA_TITLES_RES_ID = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID";
    // Name of extra with the resource of the string array of file descriptions for the playlist to expand
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Name of extra with resource ID of string array to set playlist track types after expanding
    private static final String EXTRA_TRACK_TYPES_RES_ID = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Name of boolean extra for whether to save playlist after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // The maximum age in milliseconds for a loaded file
    private static final String EXTRA_MAX_AGE_MILLISECS = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so the cached playlist outlives this service instance; EXPAND and SAVE read it, and
     * outside callers reach it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for the status extra in broadcasts; the persisted
     * copy is what readStatus sees.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus even after the service
     * instance that set it has been destroyed.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 makes loadPlaylist skip its staleness check, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audio533697_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise valueOf parses the name
     * stored by setStatus and would throw IllegalArgumentException on a string that names no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREFERENCE_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audio533697_PlaylistManager() {
        super("Audio533697_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and its helpers send every result through this, and onCreate runs before
        // any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // Helper method that loads a playlist.
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // Returns null when the loader is cancelled or has failed, the file is stale or missing,
        // or reading throws. Only the stale, missing and exception cases set a new status; a
        // cancel or failure without an exception leaves it at LOADING.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long loadStartTimeInMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Age is the load start time minus the file's timestamp. With maxAge
                    // 86,400,000 and a timestamp 100,000,000 ms before the start, age exceeds
                    // maxAge and the result is STALE. A negative age, meaning a timestamp in the
                    // future, is also stale. A maxAge of 0 or less accepts any age.
                    long loadFileAgeInMillisecs = loadStartTimeInMillisecs - loader.timestamp;
                    if (!(maxAgeInMillisecs > 0 && (loadFileAgeInMillisecs < 0 || loadFileAgeInMillisecs > maxAgeInMillisecs))) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent caches
                        // it and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Too old, so no result.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Result will be null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // The stack trace is the only record of the cause; receivers only see
                // ERROR_LOADING in the not-loaded broadcast.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Set only after a save succeeds, so despite its name it marks success. A null playlist,
        // an empty or null filename, or an IOException all leave it false.
        boolean saveAttempted = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces the shared loader field, so a CANCEL arriving now flags this save;
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);

                    saveAttempted = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every failure path ends here, so receivers get ERROR_SAVING with the filename when one
        // was given.
        if (!saveAttempted) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the in-memory field first, then persists the status. commit is synchronous, so a
     * readStatus call after setStatus returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status so that readStatus() can see it.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(SHARED_PREFERENCE_STATUS, status.name());
                e.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // If a load is in progress at the time this service is being
        // destroyed then interrupt it, unless it's saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The state is set directly; loadPlaylist and onHandleIntent notice it through
                // loader.isCancelled().
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Interrupt any expansion in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action to dispatch, so it is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; intents from createLoadIntent
                // always carry 0, which turns the age check off.
                final long maxLoadedFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_DAY);

                // Without a filename nothing is opened; receivers get ERROR_LOADING with no
                // filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist maybeLoadedPlaylist = loadPlaylist(filename, maxLoadedFileAgeMillisecs);

                // Checked after the load returns, so a CANCEL that arrived at any point during it
                // turns the outcome into CANCELLED_LOADING, even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (maybeLoadedPlaylist != null) {
                    // Cache the loaded playlist.
                    Audio533697_PlaylistManager.loadedPlaylist = maybeLoadedPlaylist;

                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, maybeLoadedPlaylist.id);
                    broadcaster.sendBroadcast(playlistLoadedIntent);
                } else {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart. It still reads LOADING when the loader failed or was cancelled
                    // without an exception.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on this snapshot, so a setLoadedPlaylist call during the build
                // does not change which playlist is expanded.
                final Playlist loadedPlaylistSnapshot = loadedPlaylist;
                if (loadedPlaylistSnapshot == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String loadedPlaylistId = loadedPlaylistSnapshot.id;

                Playlist expandedPlaylist = null;

                // Each resource ID defaults to 0, which names no resource, so getStringArray
                // throws Resources.NotFoundException unless the caller supplies all four IDs.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving requires the boolean extra and a filename other than empty; a null
                // filename still passes this check, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                } else if (loadedPlaylistSnapshot != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder reuses the snapshot's id and name, so the expanded playlist
                        // keeps the same id that error broadcasts report as loadedPlaylistId.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylistSnapshot.id, loadedPlaylistSnapshot.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Carry the snapshot's properties over to the expanded playlist.
                            final Playlist.PlaylistBuilder builder = expander;
                            builder.description = loadedPlaylistSnapshot.description;
                            builder.author = loadedPlaylistSnapshot.author;
                            builder.genre = loadedPlaylistSnapshot.genre;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A CANCEL during the build wins over a successful result; the cache and
                // AudioService are then left untouched.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order here is AudioService first, then the cache, the broadcast and the
                    // optional save; the save writes expandedPlaylist directly, not the cache.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Cache the expanded playlist.
                    loadedPlaylist = expandedPlaylist;

                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(playlistExpandedIntent);
                    if (shouldSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever is cached right now; with nothing cached, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlistToSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
        }
    }

    /**
     * Takes the status extra from the field, so callers set the status before calling. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String loadedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (loadedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onHandleIntent would only see CANCEL after every earlier queued intent, so it is
            // handled here on the main thread to reach work already running. stopSelf then stops
            // the service, which leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Interrupt any loading or expansion in progress.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still passed on to the base class; in onHandleIntent a
        // CANCEL matches no action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
