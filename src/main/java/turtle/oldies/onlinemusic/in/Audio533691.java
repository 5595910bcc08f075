/*
 * Lists one playlist in a RecyclerView. The playlist is either built at once from resource arrays
 * or obtained from Audio533691_PlaylistManager, whose LOAD and EXPAND results arrive as local
 * broadcasts. Taps go to AudioService, which is bound between onStart and onStop. Track info runs
 * as a two-dialog flow: the context menu stores pendingTrackInfoItem and shows the progress
 * dialog, whose prepare step starts one of three fetches; the helper listeners and runnables then
 * write the trackInfo fields, clear the task and pending item, and show the info dialog. Those
 * fields, the pending item and lastBadHtml are kept in the saved state so both dialogs survive
 * recreation.
 */
package turtle.oldies.onlinemusic.in;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Shows one playlist, plays a tapped track through AudioService and shows a track's info from its
 * context menu. A playlist that expands comes through Audio533691_PlaylistManager.
 */
public class Audio533691 extends AndromoActivity
        implements TrackListAdapter.OnItemClickListener, TrackListAdapter.ContextMenuCreator {
    /**
     * Used as the menu item's group id, so onContextItemSelected can tell the track info item
     * apart; the item id carries the row position.
     */
    private static final int CMENU_TRACK_INFO = 6;
    /**
     * Package-visible so the helper runnables and listeners can remove and show these dialogs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String PLAYLIST_ID = "Audio533691/playlist_974582_271569_533691";
    private static final String PLAYLIST_FILENAME = "Audio533691_playlist.json";
    /**
     * Manager actions and broadcasts are this prefix plus a suffix, for example MANAGER_PREFIX +
     * "action.LOAD". EXTRA_PREFIX does the same for intent extras.
     */
    private static final String MANAGER_PREFIX = "turtle.oldies.onlinemusic.in.Audio533691.PlaylistManager.";
    private static final String EXTRA_PREFIX = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.";
    /**
     * Bundle keys: onSaveInstanceState writes each one and onCreate reads them back.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * What the info dialog shows. The helper classes set these before showing it, and they survive
     * recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from just before the info dialog is shown until its OK button is pressed.
     * onPrepareDialog fills the view only while it is set, so a restored dialog refills from the
     * saved fields.
     */
    boolean showingTrackInfo;
    /** The stream whose status page could not be read; it is not asked again. */
    volatile String lastBadHtml;

    /**
     * The item whose info the progress dialog fetches. It is null when none waits, which the
     * prepare step turns into an error toast.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so a cancelled progress dialog or onDestroy can stop it. It is set
     * to null once a result arrives.
     */
    private ActionRunner trackInfoTask;
    /**
     * Inflated with the info dialog and reused by onPrepareDialog, showSection and setupTrackInfo;
     * it is null before that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Created on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Non-null only while bound and connected; taps are ignored otherwise.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder, and the service instance is unwrapped through its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    /**
     * LOADED and EXPANDED hand over the manager's playlist; NOT_LOADED has it expanded from the
     * arrays, and saved after that.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (Audio533691_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio533691_PlaylistManager.getCurrentPlaylist();
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the registration below and again in onDestroy to unregister.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The track info shown, or the item whose info was being fetched, comes back with the
        // dialogs that the activity restores.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
        }
        // Comes after super.onCreate, which has already made the toolbar the action bar.
        setToolbarTitle(R.string.Audio533691_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any LOAD or EXPAND request starts, so the manager's reply finds a
        // receiver; onDestroy unregisters it.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        if (Playlist.isExpandable(this, R.array.Audio533691_track_types, R.array.Audio533691_track_files)) {
            // A saved copy at most a day old is taken as it is.
            Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio533691_PlaylistManager.class);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
            // 24 × 60 × 60 × 1000 = 86400000 ms.
            intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
            startService(intent);
        } else {
            // A playlist that can't be expanded is built here from the four arrays and shown at
            // once, with no broadcast involved.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = PLAYLIST_ID;
            builder.ownerClassName = getClass().getName();
            playlist = builder.fromResources(this, R.array.Audio533691_track_files, R.array.Audio533691_track_titles,
                    R.array.Audio533691_track_descriptions, R.array.Audio533691_track_types).build();
            showPlaylist();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a fetch that is still running so it does not outlive the screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item goes in as a Parcelable, so a restored progress dialog can start its
        // fetch again.
        outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if needed; audioConnection fills audioService once
        // the connection is made.
        bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(audioConnection);
        // onServiceDisconnected is not called on unbind, so the reference is cleared here.
        audioService = null;
    }

    @Override
    protected void setContentView() {
        // Called by the base onCreate before onCreate here looks up R.id.recycler, so this layout
        // must hold that view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Makes the base class use the layout's Toolbar as the action bar.
        return true;
    }

    private void showPlaylist() {
        // A new adapter each time, so a playlist handed over later replaces the list; this
        // activity serves as both click listener and context menu creator.
        recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533691));
    }

    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.ownerClassName = getClass().getName();
        // An empty playlist carrying this screen's id and owner becomes the manager's current one
        // before EXPAND starts.
        Audio533691_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Audio533691_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio533691_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio533691_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio533691_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio533691_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // Keeps the expanded result in the same file that the LOAD request names.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** Plays the tapped track: the service takes this playlist, then the track's index. */
    @Override
    public void onItemClick(int position) {
        // Ignored while the service is unbound, before a playlist arrives, or for a position
        // outside the playlist.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            audioService.setPlaylist(playlist);
            // Starts the chosen track from its beginning.
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            // The index travels as an extra on the service's own play action.
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", position));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The position doubles as the item id. For example, a long press on row 3 adds item id
            // 3, which getItem(3) reads back later.
            menu.add(CMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** Track info: the item is kept for the progress dialog, which starts the fetch. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == CMENU_TRACK_INFO && playlist != null) {
            // A null item here makes the prepare step post the error toast.
            pendingTrackInfoItem = playlist.getItem(item.getItemId());
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The reference is kept so onPrepareDialog can fill this same view each time.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared on OK so onPrepareDialog no longer refills the view.
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch; the next request builds the dialog anew.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        resetTrackInfoFlags();
                        showDefaultActionBar();
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the track info fields, each section only when it has a value. Preparing
     * dialog 3 starts the fetch: a live stream's status, or an asset's or a file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            // A null or empty title shows the no-title string instead.
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title);
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                // Posted rather than run here, so the dialog's removal happens after this prepare
                // call returns.
                handler.post(new Audio533691_TrackInfoErrorTask(this));
            } else if (item.type.isLiveStream()) {
                // A url whose status page failed before, as lastBadHtml records, skips the fetch;
                // the empty result then shows the title alone.
                if (item.uri.equals(lastBadHtml)) {
                    showTrackInfo(item, AudioLoadResult.empty());
                } else {
                    StreamInfoTask task = new StreamInfoTask(new Audio533691_StreamInfoListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // The path is relative to the playlist's folder when it has one. For example,
                // folder "music" and uri "a.mp3" give "music/a.mp3", while no folder or an empty
                // one gives "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                try {
                    // An asset that can't be opened as a descriptor goes to the catch, which shows
                    // only the title and description.
                    AssetFileDescriptor fd = getAssets().openFd(path);
                    AssetMetadataTask task = new AssetMetadataTask(new Audio533691_TrackInfoListener(this, item));
                    trackInfoTask = task;
                    // The task closes the descriptor when it finishes.
                    task.execute(fd);
                } catch (IOException e) {
                    handler.post(new Audio533691_ShowTrackDialogTask(this, item));
                }
            } else {
                // Any other track has its tags read from its uri.
                UrlMetadataTask task = new UrlMetadataTask(new Audio533691_TrackInfoListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    private void showSection(int heading, int line, int text, String value) {
        // A null or empty value hides the heading, the line view and the text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /**
     * A live stream's status: the song under the title and the status lines; where none came,
     * the title alone. On the main thread, whatever thread the fetch answers on.
     */
    void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, so the next request builds it anew.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetTrackInfoFlags();
                showDefaultActionBar();
                String separator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // empty() is compared by identity; a null or empty result leaves only the item
                // title and no status lines.
                if (result != null && result != AudioLoadResult.empty()) {
                    if (result.getSongTitle().length() > 0) {
                        // For example, "Radio X" with the song "Song Y" gives "Radio X", a blank
                        // line, then "Song Y".
                        trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                    }
                    // Five lines: online or offline, current and unique listeners, peak listeners,
                    // maximum listeners, and bitrate.
                    trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                setupTrackInfo();
                // Set before showDialog so that onPrepareDialog fills the view.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** The fetch is over: no task runs any more. */
    void resetTrackInfoFlags() {
        trackInfoTask = null;
    }

    /** A new info opens at its top. */
    void setupTrackInfo() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /** Back from the info request: no item waits, and the screen's own action bar shows. */
    void showDefaultActionBar() {
        pendingTrackInfoItem = null;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }
}
