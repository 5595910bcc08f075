/*
 * Shows one fixed track list, plays it through a bound AudioService, and keeps each track's
 * download and play state in a bound AudioCacheService in line with the storage policy. The list
 * comes either straight from resource arrays or from Audio533692_PlaylistManager. That manager
 * loads, expands and saves the list in answer to started-service intents, parks the result in a
 * static holder and reports back through local broadcasts. PlaylistManagerReceiver turns those
 * broadcasts into the shared playlist field and passes the list on to the player. onStart binds
 * both services and registers three receivers; onStop saves, cancels the cache sync, unbinds and
 * unregisters, so the receivers are registered only between those two calls. Player events update
 * the title, seek bar, timers and play/pause buttons, which refreshPlaybackUi also rebuilds
 * whenever the service or playlist changes, while shuffle and repeat modes live in shared
 * preferences.
 */
package turtle.oldies.onlinemusic.in;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio533692 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnItemClickListener,
        TrackListAdapter.ContextMenuCreator {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * Replaced in each onStart by the player type stored in PodcastPreferences; STREAM is only the
     * value before the first onStart.
     */
    private PlayerType deliveryMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colour for active controls. applyThemeColors overwrites it with the explicit swatch colour
     * or the toolbar theme's text colour, so this start value survives only when no toolbar theme
     * resolves.
     */
    private int iconColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat indicators, derived from iconColor in
     * applyThemeColors as the theme's disabled variant of that colour.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches decide which entries onCreateContextMenu adds. onContextItemSelected checks
     * them again before acting on a selected entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareVisible = true;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread.
     * showTrackInfo and the metadata error path post onto it, so dialog work runs on the UI thread
     * even when a background listener triggers it.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display; nothing else in this class updates it.
     */
    private int displayRotation = -1;
    /**
     * Track index to start automatically, or -1 for none. It is taken from the launching intent
     * only on a fresh start. It is consumed by whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and a service, so playback starts at most
     * once.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 until onCreate replaces it with AppNames' default id; the share actions use it to build
     * the fallback text.
     */
    int appNameId = -1;
    /**
     * The track info fields below hold what the info dialog displays. They are written to the
     * saved-state bundle and restored in onCreate, so an open dialog comes back with the same
     * content and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before DIALOG_WORKING is shown,
     * and onPrepareDialog starts the fetch from it. showTrackInfo, a cancel or onDestroy clear it.
     * Because it is saved as a Parcelable, a recreated screen restarts the same query.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the wait dialog or destroying the screen
     * can cancel it.
     */
    ActionRunner trackInfoTask;
    /**
     * Compared by isNewHtml and kept across recreation through the bundle. Being volatile, a write
     * from another thread becomes visible to the UI thread without extra locking.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu;
     * false removes it.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * finds the refresh item and replays the start.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the list is loaded and saved through the playlist manager (true) or built
     * directly from resources (false). onStop and onRestart only save or reload when it is true.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether the title may be replaced or
     * cleared.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Null until the options menu is built, and null again when the refresh item is removed
     * because no refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The screen's own list. It may be swapped for the service's copy in onServiceConnected or for
     * the manager's loaded list in PlaylistManagerReceiver, so other code should re-read this
     * field rather than hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; cleared on
     * disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * A fresh task is started on each cache service connection, because an AsyncTask can run only
     * once. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController cacheController;
    /**
     * Views below are looked up lazily by their setters. onStop drops trackTitleView and seekBar,
     * so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    // Pending request code and track index for setting a sound
    private int pendingRequestCode = -1;
    /**
     * Both pending values stay -1 when no sound request is open. They carry the track across the
     * storage permission dialog and the system write-settings screen, and each outcome resets them
     * together.
     */
    private int pendingTrackIndex = -1;
    private boolean blinkVisible = false;
    /**
     * Each run flips the elapsed-time view between visible and invisible, which makes the time
     * blink while playback is paused. startBlinking and stopBlinking drive it, and stopBlinking
     * forces the view back to visible.
     */
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (Audio533692.this.currentTimeView != null) {
                if (Audio533692.this.blinkVisible) {
                    Audio533692.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio533692.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so the next run does the opposite. A
                // view left invisible is restored by stopBlinking.
                Audio533692.this.blinkVisible = !Audio533692.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the player once per second. It moves the seek bar and elapsed time, then reposts
     * itself on the seek bar only while the service reports playing, so the chain ends on its own
     * after a pause or stop. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String  timeString;
            int     seekPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the player has no position; the bar still receives -1
                    // but the label shows 0:00 rather than a formatted negative time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        timeString = "0:00";
                        setCurrentTime(timeString);
                    }
                    // Keep updating while the track is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WORKING = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult. The sound
     * type codes 1 to 3 go to requestPermissions instead, so the two sets never meet in one
     * callback.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Saved state
    private static final String STATE_PLAYLIST_STATUS = "StatusText";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    // Context menu actions
    private static final int ACTION_START_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_START_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_START_AT = 14;
    private static final int ACTION_ENQUEUE = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_REJECT = 18;
    private static final int ACTION_DELETE_DOWNLOADED = 19;

    // Permission request codes for the sound types
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * These three values are both the permission request codes passed to requestPermissions and
     * the cases of onRequestPermissionsResult; setRingtoneWithPermission maps them to
     * RingtoneManager types.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;

    /**
     * Intent extra keys for communicating with the AudioService class.
     */
    static final String PLAYLIST_ID_EXTRA = "turtle.oldies.onlinemusic.in.extra.PLAYLIST_ID";
    static final String TRACK_INDEX_EXTRA = "turtle.oldies.onlinemusic.in.extra.TRACK_INDEX";
    static final String PLAYER_TYPE_EXTRA = "turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE";
    static final String TITLE_EXTRA = "turtle.oldies.onlinemusic.in.extra.TITLE";
    /**
     * Carries a PendingIntent that reloads the saved playlist file, built in the download-and-play
     * action so the player can restore the list when it starts later.
     */
    static final String PLAYLIST_LOAD_INTENT_EXTRA = "turtle.oldies.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT";
    static final String PLAYLIST_MANAGER_PREFIX_EXTRA = "turtle.oldies.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX";

    /**
     * Binder callbacks for the player service. On connect the screen rebuilds its controls and
     * then reconciles its playlist with the service's. On disconnect only the bound flag drops,
     * and the audioService reference is kept.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference holder and may be null, which is why
            // the steps below check audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshing before the playlist is reconciled shows the service's state at once; the
            // reconciliation below may call playTrack, which refreshes again.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three outcomes. If the service holds a non-empty list with the same identity, the
            // screen adopts the service's copy, with its current index and state, and feeds it to
            // the adapter. If it holds a different non-empty list, both stay as they are. If the
            // service's list is null or empty, it is given the screen's list.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Player has the same playlist -- use the service's copy
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Player is empty -- fill it with the last-selected track list
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track index wins over autoPlayFirst. Both flags are cleared after
                // use so a later reconnect does not restart playback; playTrack also needs the
                // adapter to be set to find the item.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Check the shuffle and repeat modes, and switch icons accordingly
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy, so code that tests it for null may still use it.
            serviceBound = false;
        }
    };

    /**
     * Binder callbacks for the cache service. On connect it selects the cache file and asks for
     * the screen's own cache list to be loaded, in that order, before starting a new CacheSyncTask
     * over the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Get our cached list
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Audio533692_cache.dat");
            // The task reads the activity through this field from its worker thread, so the field
            // is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio533692.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops cacheController.
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics; the same string resource is used as the toolbar title in
        // onCreate.
        return getString(R.string.Audio533692_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker whether the "material" parent can be reached from this
        // screen.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Broadcast receiver to listen for events sent from the AudioService class.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String      intentAction;
            String      stateData;
            String      errorMessage;
            String      nowPlayingText;
            AudioService.PlaybackState state;
            int         msec;
            RecyclerView.Adapter  adapter;

            intentAction = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED".equals(intentAction)) {
                stateData = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // The STATE extra must hold the exact name of a PlaybackState constant:
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing one.
                state = AudioService.PlaybackState.valueOf(stateData);
                switch (state) {
                    // Preparing shows the pause button and resets the bar and time to zero before
                    // any position is known, and shows the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen but swaps the buttons and starts the
                    // elapsed-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so a stop event after a restart looks
                        // the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title that already reads no_track is kept, and any other title is
                        // blanked. For example "Song A" becomes "", while no_track stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Make sure the list is refreshed
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Position in milliseconds, defaulting to 0 when the extra is missing; the
                    // same value drives the bar and the label.
                    msec = intent.getIntExtra("turtle.oldies.onlinemusic.in.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            } else if ("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                nowPlayingText = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text that arrives while the
                // player is stopped and the title is something other than no_track blanks the
                // title instead, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("turtle.oldies.onlinemusic.in.broadcast.ERROR".equals(intentAction)) {
                // Only a message that is present replaces the title; an error with no message
                // leaves it unchanged.
                errorMessage = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver to listen for events sent from the SetRingtoneService class.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String      intentAction;

            intentAction = intent.getAction();
            if ("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Broadcast receiver to listen for events sent from the PlaylistManager class.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String                      intentAction;
            String                      stateData;
            boolean                     attachedToService;
            Playlist                    loadedPlaylist;
            Playlist.RepeatMode         repeatMode;
            Playlist.ShuffleMode        shuffleMode;
            PlaylistStatus              status;

            intentAction = intent.getAction();

            if ("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Playlist successfully loaded; merge with existing playlist
                attachedToService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from preferences rather than from the loaded file, so the user's
                // latest shuffle and repeat choice overrides what was saved with the list.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio533692_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after playlist already points at the loaded list, so
                    // mergeLoadedPlaylist compares the service's list with this new one.
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The list is saved straight back so the file holds the modes just applied.
                    savePlaylist();
                    if (attachedToService) {
                        // Re-apply copied playlist to service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra must name a PlaylistStatus constant for valueOf to succeed; a
                // missing extra skips the switch.
                stateData = intent.getStringExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS");
                if (stateData != null) {
                    status = PlaylistStatus.valueOf(stateData);
                    switch (status) {
                        // Only an expansion failure stops the refresh indicator; save and load
                        // failures change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Playlist failed to load; expand it from scratch
                expandPlaylist();
            } else if ("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same merge as PLAYLIST_LOADED, but without saving (the expand request already
                // asked the manager to save) and without a playback UI refresh; the refresh
                // indicator stops even when no list came back.
                attachedToService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio533692_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (attachedToService) {
                        // Re-apply copied playlist to service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the storage policy
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533692 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int             count;
            boolean         changed;
            String          uri;
            boolean         storageAllowed;
            boolean         downloadAutomatically;
            boolean         samePlaylist;
            boolean         isCurrent;
            CacheItem       cacheItem;
            CacheItem.CacheState  cacheState;
            AudioItem       audioItem;
            AudioItem       current;
            int             i;

            // With a player present, both the storage policy and the live play state are applied.
            // Without one, only the policy checks run.
            changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                storageAllowed = CachePolicy.isStorageAllowed();
                downloadAutomatically = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only apply playing cache states if the service plays this playlist
                    samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    // The loop also ends early once the task is cancelled, as happens in onStop.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            isCurrent = audioItem.isSameAs(current);
                            // Check the downloaded states against the storage policy
                            if (activity.cacheService.isReady(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A track marked downloaded loses the mark when storage is not
                                // allowed or its file is gone. For example, a cached file deleted
                                // outside the app turns the mark off here.
                                if (cacheItem.downloaded) {
                                    if (!(storageAllowed && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAllowed && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        // Otherwise set the status to none and allow it to be re-downloaded
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Check the playing/streaming states
                                cacheState = cacheItem.state;
                                // Queued tracks start downloading only when automatic download is
                                // on, and never for live streams or items that are not
                                // downloadable.
                                if (downloadAutomatically && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Check the actual play / pause state of the currently playing track
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player state - synchronize only with cache policy
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.cacheService.isReady(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // Each continue skips a track whose state already matches the
                                // policy, so changed is only set when a write happened.
                                if (cacheItem.downloaded) {
                                    if (storageAllowed && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAllowed && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean                   changed;

            changed = (Boolean)result;
            // A cancelled run or an unchanged result leaves the list as it is; otherwise the
            // adapter is told to redraw every row.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter              adapter;

                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Sets the selected track as a sound once the storage permission is available.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The positive button asks for permission with the stored
                                    // code. The negative button arrives here too, because
                                    // showPermissionRationale uses one listener for both buttons,
                                    // and drops the request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio533692.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted - use it
            switch (requestCode) {
                case SOUND_TYPE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_TYPE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_TYPE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text. Details in brackets follow album, artist, year order, joined by ",
     * ": title "Song", artist "Band", year "1962" and no album give "Song (Band, 1962)". A
     * shareable URI is appended after a space. With no title the URI alone is used; with neither,
     * the result is empty.
     */
    private String formatTrackTitle(AudioItem item) {
        String      s;
        String      title;
        String      album;
        String      artist;
        String      year;
        boolean     hasAlbum;
        boolean     hasArtist;
        boolean     hasYear;

        s = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri()) {
                    s = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    s = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                s = item.uri;
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty result stays empty so
        // callers can fall back to the app name.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * True for any non-null text that differs from lastBadHtml; null counts as not new.
     * onPrepareDialog uses it on a stream URI to decide whether to query the stream again.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service as well as an existing file, so with no cache service every
     * cached path counts as missing. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * With a real result, the song title is appended after a blank line: item "Radio X" and song
     * "Tune" give "Radio X", an empty line, then "Tune". The stream block gets five lines: status,
     * listeners, peak, maximum and bitrate. Otherwise only the item title is used. Artist, album
     * and year are always blanked, so the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, AudioLoadResult info) {
        String      lineSeparator;
        String      shoutcastText;

        // The empty result is tested by reference, so only that exact instance takes the plain
        // branch.
        if (info != null && info != AudioLoadResult.empty()) {
            lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero online value selects the online status string; zero selects offline.
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a metadata task finishes. It clears the task and the pending item at once, then
     * posts the dialog swap to the handler so it runs on the UI thread. The working dialog is
     * removed before the info is filled, and the scroll position is reset before the info dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioLoadResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WORKING);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the player state of the service to a freshly loaded playlist and hands it to the service.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        Playlist    currentPlaylist;
        AudioItem   current;
        int         currentIndex;

        if (audioService != null && loadedPlaylist != null) {
            currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Still the same playlist. Check if the active track from the original one
                    // is still also active now.
                    currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = loadedPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                // Try to match based on URI
                                currentIndex = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Use the state of the track in the AudioService
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Starts a full rebuild of the list from resource arrays. An empty list with the fixed id and
     * the current modes is parked in the manager's static holder. The manager fills it, saves it
     * to the JSON file and answers with PLAYLIST_EXPANDED. The id matches the one used when
     * onCreate builds the list directly from resources.
     */
    private void expandPlaylist() {
        Intent                intent;
        Playlist.PlaylistBuilder    builder;

        intent = new Intent("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio533692_PlaylistManager.class);
        // Set transient playlist for the manager to expand
        builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio533692/playlist_974582_271569_533692";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio533692_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533692_track_files);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533692_track_titles);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533692_track_descriptions);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533692_track_types);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533692_playlist.json");
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The indicator keeps running until PLAYLIST_EXPANDED or an expansion error stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, later only swaps its playlist, and scrolls back to the
     * row saved by savePlaylistPosition. It then runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        SharedPreferences   preferences;
        TrackListAdapter    adapter;
        boolean             samePlaylist;
        int                 listIndex;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio533692));
        } else {
            adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the player is stopped, or when
                // it is paused on a different list; a pause on this same list is left alone. A
                // pending index is dropped even when it was not played.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a pending index nor autoPlayFirst there is nothing to do, and the
                // flags are left untouched.
                if (!autoPlayFirst) {
                    return;
                }
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Applies the mode to the screen's list, shuffling it when turned on, and then to the
     * service's list. The service's list is shuffled only when it lacks the same tracks as the
     * screen's list, so a list the service shares with the screen is not shuffled twice. The
     * choice is committed to the shared preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist    currentPlaylist;
        SharedPreferences           prefs;
        SharedPreferences.Editor    editor;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !currentPlaylist.hasSameTracks(playlist) : true) {
                    // Current playlist is actually different,
                    // so shuffle it accordingly
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Save it in the preferences so that the next player
        // activity we run starts off with the same settings
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the screen's list, updates the icon and commits
     * the choice under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences           prefs;
        SharedPreferences.Editor    editor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Save it in the preferences so that the next player
        // activity we run starts off with the same settings
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The list is parked in the manager's static holder before the SAVE intent starts, because the
     * manager reads it from there.
     */
    private void savePlaylist() {
        Intent                    intent;

        // Save selected playlist
        intent = new Intent("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.action.SAVE", null, this,
                Audio533692_PlaylistManager.class);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533692_playlist.json");
        Audio533692_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmed colour. SHUFFLE keeps the current drawable
     * and only switches to the full colour. Any other value resets to the dimmed icon and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iconView;
        int         color;

        iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Shuffle is off
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    // Shuffle is on -- only icon color changes
                    color = iconColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in full colour,
     * and ALL_TRACKS shows the plain icon in full colour. The colour filter after the switch
     * decides the final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView   iconView;
        Drawable    drawable;
        int         color;

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch(repeatMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iconView.setImageDrawable(drawable);
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    // Make the icon colored
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    iconView.setImageDrawable(drawable);
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iconView.setImageDrawable(drawable);
                    iconView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iconView.setImageDrawable(drawable);
                    iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes are read from preferences, the same source that setShuffleMode and setRepeatMode
     * write.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Exactly one of play or pause is visible: pause only while playing this screen's list, play
     * in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean         showButton;

        // Only show the pause button while this playlist is playing
        showButton = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and anything else throws
     * IllegalArgumentException; setAsSound, its caller here, only passes those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Both buttons share buttonListener, which tells them apart by the which argument. Back or an
     * outside touch reaches cancelListener instead.
     */
    private void showPermissionRationale(String message,
                                              DialogInterface.OnClickListener buttonListener,
                                              DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder         builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Stores the request, then asks the user to grant system settings access. The positive button
     * opens the system screen for this package; on return, onActivityResult checks again and
     * continues with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent      intent;
                Uri         uri;

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Bring up write settings pane
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        uri = Uri.parse("package:turtle.oldies.onlinemusic.in");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, an item at
     * that index, not a live stream, and for ringtones a telephony-capable device. Each failure
     * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
     * the type. A tablet without telephony can still set a notification or alarm sound, but not a
     * ringtone.
     */
    private void setAsSound(int arrayIndex, int ringtoneType) {
        AudioItem       item;
        Intent          serviceIntent;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(arrayIndex)) {
                    item = playlist.getItem(arrayIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones are only allowed on devices with telephony
                    if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lower-cases the fixed word, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android M apps could write system settings without this check, so it reports true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean     canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Only a manager that reports PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager
     * is treated as phone-capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager    telephonyManager;
        boolean             hasPhone;

        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        hasPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasPhone;
    }

    /**
     * One Toast object is reused, so each new message replaces the text of the same toast instead
     * of creating another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view. If the menu is not built yet, it records the request
     * for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start it once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a refresh that ends before the menu exists does not
     * start the indicator later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forcing the view visible matters because the blink may have stopped while the time was
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, which
     * refreshPlaylistView scrolls back to. It also saves the list's player state and current
     * index. commit writes synchronously before onPause returns.
     */
    private void savePlaylistPosition() {
        int                 listIndex;
        SharedPreferences   preferences;
        SharedPreferences.Editor  editor;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save user preferences.  We need an Editor object to
            // make changes.
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved file, accepting it only when it is at most maxAgeMillis
     * old. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a full
     * expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent                intent;

        intent = new Intent("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.action.LOAD", null, this,
                Audio533692_PlaylistManager.class);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533692_playlist.json");
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Despite the name, it is true whenever the service holds a list with the same identity as
     * this one, whether playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean         rc;

        rc = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));

        return rc;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * receiver's checks still see the latest title.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * A colour of -1 means "use the toolbar theme's text colour"; if no toolbar theme resolves,
     * iconColor keeps its earlier value. The indicators get the theme's disabled form of that
     * colour, or the same colour without a theme. Every control that exists is then tinted.
     */
    private void applyThemeColors(int color) {
        int         themeId;

        if (color == -1) {
            themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        indicatorColor = iconColor;
        themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getDisabledColor(ThemeUtils.resolveTheme(this, themeId), iconColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(iconColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(iconColor);
        }
    }

    /**
     * Marks the index on the screen's list, then takes the item from the adapter, so the adapter
     * must already be set. With no item or no service nothing is sent and only the list's current
     * index changes. Otherwise the list goes to the service and a play intent carries the index.
     */
    private void playTrack(int arrayIndex) {
        Intent                  intent;
        TrackListAdapter        adapter;
        AudioItem               item;

        if (playlist != null) {
            playlist.setCurrentIndex(arrayIndex);
        }
        adapter = (TrackListAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(arrayIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, arrayIndex);
            startService(intent);
            // Dropped so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // Reached only when a service reference remains from an earlier connection while
            // serviceBound is false, for example after onServiceDisconnected; binding again brings
            // onServiceConnected, which refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                // see onServiceConnected()
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the player strip from scratch. With the service on this list, the bar is enabled
     * and, once the player is prepared, shows duration, position and title and starts the
     * one-second updater. Without it, the strip goes idle with zero times, the no_track title and
     * a redrawn list.
     */
    private void refreshPlaybackUi() {
        String      timeString;
        int         seekPosition;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never set, was cleared, or reads
                    // no_track, so an error message shown by the ERROR broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);
                    // Keep updating the progress while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Let the user seek within the track
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Update the play state buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No player is actually active at the time
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter  adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int arrayIndex) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (arrayIndex < 0) {
            return;
        }
        playTrack(arrayIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group for the action and its item id for the track index, which
     * onContextItemSelected reads back. The info entry needs a real item and the ringtone entry
     * needs a phone. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int arrayIndex) {
        AudioItem   item;

        if (playlist != null) {
            if (playlist.isValidIndex(arrayIndex)) {
                item = playlist.getItem(arrayIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, arrayIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && isPhoneCapable()) {
                    menu.add(1, arrayIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, arrayIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, arrayIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, arrayIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int                     listIndex;
        int                     requestCode;
        AudioItem               audioItem;
        Intent                  intent;
        Intent                  playIntent;
        Intent                  loadIntent;
        String                  shareText;
        String                  title;
        RecyclerView.Adapter    adapter;
        PendingIntent           pendingIntent;
        boolean                 reload;
        Playlist                currentPlaylist;

        // The item id is the track index set in onCreateContextMenu(); -1 marks an item not
        // built there.
        listIndex = item.getItemId();
        if (listIndex != -1) {
            // Groups 1 to 6 come from onCreateContextMenu(). The ACTION_* values 11 to 19 are
            // handled too and never overlap them. Unknown groups go to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    // If system settings access is already granted, the storage permission step
                    // follows straight away. Otherwise the user is sent to the settings screen
                    // first, and onActivityResult resumes the chain.
                    if (ringtoneMenuEnabled) {
                        // Set the selected track as a ringtone for this phone
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SOUND_TYPE_RINGTONE, listIndex);
                        } else {
                            requestWriteSettingsPermission(SOUND_TYPE_RINGTONE, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        // Set the selected track as a notification sound for this phone
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SOUND_TYPE_NOTIFICATION, listIndex);
                        } else {
                            requestWriteSettingsPermission(SOUND_TYPE_NOTIFICATION, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        // Set the selected track as an alarm sound for this phone
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SOUND_TYPE_ALARM, listIndex);
                        } else {
                            requestWriteSettingsPermission(SOUND_TYPE_ALARM, listIndex);
                        }
                    }
                    break;
                // The share text falls back to listening_to with the app name when the track gives
                // neither title nor URI.
                case 4:
                    if (shareMenuEnabled) {
                        // Share it
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                shareText = formatTrackTitle(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppNames.getName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the wait dialog; onPrepareDialog starts the
                // actual metadata fetch.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_WORKING);
                        }
                    }
                    break;
                // Both actions simply start playback at the selected row.
                case ACTION_START_AT:
                case ACTION_ENQUEUE:
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case ACTION_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ACTION_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the track's stored progress to 0. For the playing track the player also
                // seeks to the start. The list is redrawn only when a reset happened.
                case ACTION_REJECT:
                    if (audioService != null && playlist != null) {
                        reload = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            // Drop back to the start position for the item
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            reload = true;
                        } else if (cacheService != null) {
                            // Mark the item's start position anyway
                            cacheService.setProgress(playlist.getUri(listIndex), 0);
                            reload = true;
                        }
                        if (reload) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // With the cache service bound the download starts directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY false starts the service.
                case ACTION_START_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            } else {
                                intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case ACTION_START_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.
                            // Intents that differ only in extras count as equal to PendingIntent,
                            // so a shared code could reuse another download's play or load intent.
                            requestCode = RequestCodes.next();
                            currentPlaylist = playlist;
                            title = audioItem.title;
                            // The play intent names the track, the list id, the manager's action
                            // prefix and the title, so the player can rebuild the list and start
                            // this track later without this screen.
                            playIntent = new Intent("turtle.oldies.onlinemusic.in.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(TRACK_INDEX_EXTRA, listIndex);
                            playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
                            }
                            playIntent.putExtra(PLAYLIST_MANAGER_PREFIX_EXTRA,
                                    Audio533692_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(TITLE_EXTRA, title);
                            }
                            loadIntent = Audio533692_PlaylistManager.createLoadIntent(this,
                                    "Audio533692_playlist.json");
                            // The load PendingIntent takes its own request code, separate from the
                            // play intent's, for the reason given above.
                            playIntent.putExtra(PLAYLIST_LOAD_INTENT_EXTRA,
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent == null) {
                                // Something went wrong, alert the user
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // The download gets the play PendingIntent, either through the bound
                            // service or as the AUTOPLAY_INTENT extra, so playback can start when
                            // the file arrives.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Start download and play the track as soon as it completes
                                intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", true);
                                intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Deletion also works without a bound cache service, through a DELETE intent.
                case ACTION_DELETE_DOWNLOADED:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection does nothing.
                case ACTION_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // A top-level (main) item was selected, not any of the context menu items
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The share item is pinned to the toolbar with its own icon, or removed. The refresh item is
     * kept only when a refresh action is needed, and any refresh indicator requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean rc;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        rc = super.onCreateOptionsMenu(inflater, menu, false);

        return rc;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean         rc;
        String          shareText;
        String          nowPlaying;
        Intent          intent;

        rc = false;
        switch (item.getItemId()) {
            case R.id.share:
                shareText = "";
                // While the player is prepared, the share text is the now-playing title, with the
                // current item's URI appended after a space when the item has a shareable URI.
                // Otherwise the screen's current track is formatted. An empty result falls back to
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    // Use the player's "now playing" title
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackTitle(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNames.getName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                rc = true;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise the selection
            // goes on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;

            // The shuffle items leave rc false, so the superclass also sees them and its answer is
            // returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                rc = true;
                break;

            case R.id.goto_current_track:
                // Scrolls the current row to the top only when this list is the service's, the
                // player is not stopped and a current index exists; otherwise a toast explains.
                if (isCurrentPlaylistPlaying() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                rc = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list returns to the same row.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rc = true;
                break;

            default:
                break;
        }
        if (!rc) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem        item;
        SubMenu         subMenu;
        int             itemId;
        Playlist.RepeatMode repeatMode;

        // Show the current modes

        // Shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                itemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; the stored name must be a ShuffleMode
     * constant or valueOf throws. The playlist, service and SEQUENTIAL fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences   preferences;
        String              modeName;
        Playlist.ShuffleMode      shuffleMode;

        // Get last-used shuffle mode
        preferences = getPrefs();
        shuffleMode = null;
        if (preferences != null) {
            modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A file named for all audio screens, so the modes carry over between player screens (see
     * setShuffleMode).
     */
    private SharedPreferences getPrefs() {
        SharedPreferences preferences;

        preferences = getSharedPreferences(
                "turtle.oldies.onlinemusic.in.AudioActivity", MODE_PRIVATE);

        return preferences;
    }

    /**
     * Same scheme as getShuffleMode, using REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences   preferences;
        String              modeName;
        Playlist.RepeatMode repeatMode;

        // Get last-used repeat mode
        preferences = getPrefs();
        repeatMode = null;
        if (preferences != null) {
            modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Builds the controls and list and restores dialog and title state. It then picks the playlist
     * source: the manager when the list is expandable, or resource arrays otherwise. If the
     * manager is already busy from an earlier instance, its reply is awaited instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent                      intent;
        Display                     display;
        ViewStub                    stub;
        boolean                     restoringTrackInfo;

        super.onCreate(savedInstanceState);

        // Listen for events sent from the AudioService
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533692_activity_title);

        // Inflate the controls
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id declared in its own layout instead of one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the new view; a null result hides the stub rather than leaving an
            // empty placeholder.
            if (stub.inflate() == null) {
                // Layout was not inflated
                stub.setVisibility(View.GONE);
            }
        }
        // Play & Pause
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous and Next
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Shuffle and Repeat
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this list: the view is used without a null check here and in
        // several methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            // Make sure the app name has been set so we can use it when needed
            appNameId = AppNames.getDefaultNameId(this);
        }

        // An open dialog or a pending info query both count as restoring, which later makes the
        // playlist load ignore the file's age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Use passed in status
            statusText = savedInstanceState.getString(STATE_PLAYLIST_STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to start. A given index is played once the service is bound and
            // the playlist is present; a recreated screen leaves playback as it is.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Only an idle manager gets a new load or a direct build. While it is loading or
        // expanding, its broadcast delivers the list instead.
        if (!Audio533692_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533692_track_types,
                    R.array.Audio533692_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is being shown, ignore the age and just restore
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The playlist comes straight from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio533692/playlist_974582_271569_533692";
                builder = builder.fromResources(this, R.array.Audio533692_track_files, R.array.Audio533692_track_titles,
                        R.array.Audio533692_track_descriptions, R.array.Audio533692_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags are recomputed only on a fresh start; after recreation the saved
                // values restored above stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533692_track_types, R.array.Audio533692_track_files);
            }
            if (Audio533692_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Keep track of original orientation
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshPlaylistView can return to it.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        Intent          intent;
        IntentFilter    intentFilter;

        super.onStart();

        // Load user setting
        deliveryMode = PodcastPreferences.getPlayerType(this);
        // Both services are bound in this block, so the cache service is bound only when the
        // player service was not already bound or binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the AudioService so we can get information from it
            intent = new Intent("turtle.oldies.onlinemusic.in.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            // see onServiceConnected()
        }

        // Listen for events sent from the AudioService
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED");
            // Add other actions
            intentFilter.addAction("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED");
            intentFilter.addAction("turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED");
            intentFilter.addAction("turtle.oldies.onlinemusic.in.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listen for events sent from the SetRingtoneService
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
            // Add other actions
            intentFilter.addAction("turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen to events from the PlaylistManager
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter(
                    "turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Add other actions
            intentFilter.addAction("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("turtle.oldies.onlinemusic.in.Audio533692.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Binding answers asynchronously. Since onStop does not clear audioService, this refresh
        // may use the reference from the previous connection until onServiceConnected replaces it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager is neither saving nor expanding, since expansion
        // already saves its result.
        if (playlistExpandable) {
            if (!Audio533692_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even while a bind is still pending, and clears both flags so the next onStart
        // binds anew.
        if (serviceBound || serviceBinding) {
            // Disconnect from AudioService
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;

        // For an expandable list the manager's status decides: EXPANDED starts a fresh expansion,
        // SAVED reloads the file with the 24-hour limit, and any other status leaves things to the
        // running manager.
        if (playlistExpandable) {
            AdHelper.reset();
            status = Audio533692_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // An unanswered query is saved so the recreated screen can start it again.
        if (pendingTrackInfoItem != null) {
            // Archive unanswered query in progress
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_PLAYLIST_STATUS, statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The sound type codes resume the pending track once storage permission is granted. A
        // denial or an empty result, as when the request is interrupted, sets nothing. The pending
        // values are cleared in every case, including codes handed to the superclass.
        switch (requestCode) {
            case SOUND_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SOUND_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SOUND_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int bottomSwatchColor) {
        LinearLayout            layout;

        // A swatch of -1 leaves the controls background unchanged, while the bottom swatch is
        // always passed on, so -1 there falls back to the theme colours.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bottomSwatchColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The settings screen's result code is not used; access is checked again directly. When
        // granted, the chain continues and may still ask for storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same container as onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        int                     id;
        Intent                  intent;
        int                     listIndex;
        Playlist.RepeatMode     repeatMode;

        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                // Hands the screen's list to the service and plays its current index, or 0 when
                // there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    if (playlist != null) {
                        listIndex = playlist.getCurrentIndex();
                    } else {
                        listIndex = 0;
                    }
                    intent.putExtra(TRACK_INDEX_EXTRA, listIndex);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list. Otherwise only the
                // screen's list cursor moves and the rows are redrawn, so the next play starts
                // from the new position.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Step back in the playlist here
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Advance here
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the service reference so nothing uses it
        // after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog discards the dialog, while
     * onPrepareDialog runs on every show. Closing the info dialog by OK or cancel clears
     * showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog      dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Use alert builder so we can specify our own view
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WORKING:
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops the fetch and removes the dialog, so
                        // the next showDialog builds it again and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WORKING);
                        }
                    }
                });
                dialog = waitDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the info dialog, each of the five sections is shown only when its text is non-empty, and
     * otherwise hidden with its heading and divider. For the wait dialog, the fetch for the
     * pending item starts here, so each show starts a fresh query.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WORKING) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // A live stream is queried only when its URI passes isNewHtml; otherwise its info
                // is shown at once without stream data.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio533692_StreamInfoListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, AudioLoadResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoLoadListener metadataListener = new Audio533692_TrackInfoListener(this, item);
                // Asset tracks are read from the APK assets, prefixed by the playlist folder when
                // it is set: folder "music" and URI "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            // Show what is known about the track without its metadata
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_WORKING);
                                    fillTrackInfo(item, AudioLoadResult.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // With no pending item, the wait dialog is closed and the failure shown.
            if (handler != null) {
                handler.post(new Audio533692_TrackInfoErrorTask(this));
            }
        }
    }
}
