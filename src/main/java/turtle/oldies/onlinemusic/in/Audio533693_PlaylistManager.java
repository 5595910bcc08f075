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

/**
 * Background service that loads, expands and saves the streams Playlist and
 * keeps the current Playlist between runs of Audio533693.
 */
public class Audio533693_PlaylistManager extends IntentService {

    /** 
     * Action to be passed in the intent
     * to request the streams playlist to be loaded.  Intent should also contain 
     * PlaylistManager.extra.FILENAME with the name of the file to load file from.
     * If a positive PlaylistManager.extra.MAX_AGE_MILLISECS is provided, the file will be loaded
     * only if it is not older than the specified age.
     */
    private static final String ACTION_LOAD_PLAYLIST = 
        getActionPrefix() + "action.LOAD";

    /**
     * Helper method for building a LOAD intent 
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The explicit component means only this service receives the intent, whatever the action
        // string.
        Intent intent = new Intent(Audio533693_PlaylistManager.ACTION_LOAD_PLAYLIST, null, ctx, 
                Audio533693_PlaylistManager.class);

        // Extra keys use the "PlaylistManager.extra." prefix, not getActionPrefix(), and must
        // match exactly the keys read in onHandleIntent.
        intent.putExtra(
                 "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", filename);
        // 0 means no age limit
        intent.putExtra(
                "turtle.oldies.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // Passing 0L overrides the one-day default applied in onHandleIntent when this extra is
        // absent.
        return intent;
    }


    /** 
     * Action to be passed in the intent to request the current playlist
     * to be saved to the file named in extra.FILENAME.
     */
    public static final String ACTION_SAVE_PLAYLIST =
        getActionPrefix() + "action.SAVE";

    /**
     * Action to be passed in the intent
     * to request the current playlist to be expanded.
     * Intent should also contain 
     * extra.FILES_RES_ID, extra.TITLES_RES_ID, extra.DESCRIPTIONS_RES_ID and
     * extra.TRACK_TYPES_RES_ID with the string array resources to expand from,
     * and optionally
     * extra.SAVE_AFTER_EXPANDING, with true if the result should be
     * saved to a file, and 
     * extra.FILENAME with filename to save file to. 
     */
    public static final String ACTION_EXPAND_PLAYLIST = 
        getActionPrefix() + "action.EXPAND";

    /**
     * Action to pass in the intent to cancel loading or expanding operations.
     */
    public static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast action when the playlist has been loaded.
     * Includes the filename the playlist was loaded from (extra.FILENAME)
     * and the playlist id (extra.PLAYLIST_ID).
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action when the playlist could not be loaded.
     * Includes the status (extra.STATUS) and the filename (extra.FILENAME).
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action when the playlist has been expanded.
     * Includes the playlist id (extra.PLAYLIST_ID).
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";


    /**
     * Broadcast action when an error with the playlist have been detected. 
     * Intent contains the status in extra.STATUS.
     * The intent may also contain extra.FILENAME or extra.PLAYLIST_ID, if the
     * file to save to or to load from, or the playlist id to expand from is known.
     */
    public static final String BROADCAST_PLAYLIST_ERROR =
        getActionPrefix() +  "broadcast.ERROR";

    /**
     * Broadcast action when the playlist has been saved.
     * Includes the filename (extra.FILENAME).
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Helper method to get the prefix for broadcast and other actions.
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Shared by every action and broadcast name. The shared preferences file name is this
        // string without the trailing dot.
        return "turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.";
    }
    
    /**
     * Static so the playlist outlives this IntentService instance, which is destroyed once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. It is never reset, so later intents handled by this instance also count
     * as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Written on the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrored into shared preferences by setStatus so the static isLoading, isSaving and
     * isExpanding checks work without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcaster;
    
    public Audio533693_PlaylistManager() {
        super("Audio533693_PlaylistManager");
    }

    /**
     * Loads Playlist from file with specified name.
     * @param filename file to load from
     * @param maxAge maximum age of the file in milliseconds, 0 for no limit
     * @return the loaded Playlist, or null if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Assigned to the field before open() so a CANCEL arriving on the main thread can mark
        // this loader cancelled during the load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return playlist;
        }
        try {
            long start = System.currentTimeMillis();
            loader.open(this, filename);
            
            if (loader.isCancelled() || loader.hasFailed()) {
                // cancelled or error
                return playlist;
            }
            // loader.timestamp is when the file was written. For example, with maxAge 86,400,000 and
            // a file saved 90,000,000 ms earlier, the playlist is STALE. A negative difference
            // (saved "in the future") is also STALE, but only when maxAge > 0.
            long timeSinceLoadMillis = start - loader.timestamp;
            if (maxAge > 0 && (timeSinceLoadMillis < 0 ||  
                timeSinceLoadMillis > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // file was not stale, so deserialize it
            playlist = loader.readPlaylist(this);
            // FRESH is stored before AudioService is notified.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // Must stay above the IOException catch: FileNotFoundException is a subclass, and Java
            // rejects the catch if the order is reversed.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Obtains the current PlaylistManager status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The name must match the one used in setStatus, or the stored status is never found.
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcasts the last error status.
     * @param filename file name, or null
     * @param playlistId playlist id, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notify = new Intent();
        notify.setAction(BROADCAST_PLAYLIST_ERROR);
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers set the error status before calling this.
        notify.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            notify.putExtra(
                     "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notify.putExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(notify);
    }

    /**
     * Sets the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio533693_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Nothing is written for a null playlist or a null or empty name; the result is
        // ERROR_SAVING plus an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load. onDestroy does not cancel the loader while the
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;   
        }
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent notify = new Intent();
            notify.setAction(BROADCAST_PLAYLIST_SAVED);
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            notify.putExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(notify);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets status of the Playlist and stores it in shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putString("STATUS", status.name());
            // commit() writes synchronously, so readStatus sees the new value as soon as this
            // returns. This runs on the worker thread.
            prefsEditor.commit();
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio533693_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is left to finish; only loads are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // Set before validation so isLoading is already true while the extras are checked.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME");
            // Defaults to one day when absent; createLoadIntent passes 0 for no limit.
            long maxAge = intent.getLongExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    24*60*60*1000L /* 1 day */);
            
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            
            // Cancellation wins over the result: a playlist that did load is discarded, and
            // CANCELLED_LOADING is reported.
            if (cancelled || 
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent notify = new Intent();
                notify.setAction(BROADCAST_PLAYLIST_LOADED);
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on a successful, uncancelled load.
                currentPlaylist = playlist;
                notify.putExtra(
                        "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", fileName);
                notify.putExtra(
                        "turtle.oldies.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(notify);
                return;
            }
            Intent notify = new Intent();
            notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It is
            // still LOADING when the loader reported failure without an exception.
            notify.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS", this.status.name());
            notify.putExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(notify);
            return;
        }

        if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from currentPlaylist as it is now; with no current playlist it ends
            // with ERROR_EXPANDING.
            Playlist copy = Audio533693_PlaylistManager.currentPlaylist;
            if (copy == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,  null);
                return;
            }
            String playlistId = copy.id;
            // A missing resource extra defaults to 0, which is never a valid resource id, so
            // getStringArray throws Resources.NotFoundException for it.
            int filesResourceId = intent.getIntExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResourceId = intent.getIntExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(
                    "turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME");
            boolean saveAfter = false;
            // A null filename passes this check, so the save flag is still read; savePlaylist then
            // rejects the null name with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfter = intent.getBooleanExtra(
                        "turtle.oldies.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, copy.id);
                return;
            } else if (copy != null) {
                Resources res = getResources();
                if (res != null) {
                    this.expander = 
                        new Playlist.PlaylistBuilder(copy.id, copy.name);
                    if (expander != null) {
                        String[] fileArray = res.getStringArray(filesResourceId);
                        String[] titleArray = res.getStringArray(titlesResourceId);
                        String[] descArray = 
                            res.getStringArray(descriptionsResourceId);
                        String[] typesArray = 
                        res.getStringArray(typesResourceId);
                        // The expanded entries inherit the base URL, artwork, extension and
                        // default type of the playlist they come from.
                        expander.baseUrl = copy.baseUrl;
                        expandedPlaylist = expander.addTracks(fileArray, titleArray,  descArray, typesArray)
                                .build();
                    }
                }
            }
            // Checked before the result is used, so a cancelled expansion never replaces
            // currentPlaylist.
            if (this.expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent notify = new Intent();
                notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                notify.putExtra(
                        "turtle.oldies.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcaster.sendBroadcast(notify);
                if (saveAfter) {
                    // Saving runs after the EXPANDED broadcast, so a failed save leaves the
                    // expanded playlist current and only adds an ERROR_SAVING broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            return;
        }

        if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again unless it rejects its arguments first.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME");
            savePlaylist(Audio533693_PlaylistManager.currentPlaylist, filename);
            return;
        }

        // The cancel work happens in onStartCommand; by the time the queue reaches this intent,
        // nothing is left to do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }

    }
    
    
    /**
     * Processes this messages from the Activity:
     * 
     * PlaylistManager.action.CANCEL --- cancels anything currently running
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can cancel work the
        // worker thread is busy with.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id stops the service even if intents are still queued.
            stopSelf();
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
