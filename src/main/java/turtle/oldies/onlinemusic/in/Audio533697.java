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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

/**
 * Acts as the click listener for the player controls and as both the row-click and context-menu
 * callback for its TrackListAdapter, so one object receives every user action on this screen.
 */
public class Audio533697 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.ContextMenuCreator {
    /**
     * Context menu group ids: onCreateContextMenu puts the action in the group id and the track
     * index in the item id, and onContextItemSelected switches on the group. The values 1, 2 and 3
     * also serve as permission request codes and as the permissionType that
     * requestStoragePermissionFor and onRequestPermissionsResult map to ringtone, notification and
     * alarm sounds.
     */
    private static final int CONTEXT_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_GROUP_ID_TRACK_INFO = 6;
    /**
     * Download and playback group ids, each routed to its own branch in onContextItemSelected; the
     * values are not reused as request codes.
     */
    private static final int CONTEXT_GROUP_ID_START_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_ID_QUEUE_FOR_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_ID_PLAY_DOWNLOAD = 14;
    private static final int CONTEXT_GROUP_ID_PLAY = 15;
    private static final int CONTEXT_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_GROUP_ID_STOP = 17;
    private static final int CONTEXT_GROUP_ID_BEGINNING = 18;
    private static final int CONTEXT_GROUP_ID_DELETE_DOWNLOAD = 19;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. PROGRESS_DIALOG is
     * shown while track metadata loads and is removed by showTrackInfo before it opens
     * TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Preferences file holding the repeat and shuffle modes as enum names; getRepeatMode and
     * getShuffleMode parse them back with valueOf, so the stored text must match a constant name.
     */
    private static final String PREFS_NAME = "turtle.oldies.onlinemusic.in.AudioActivity";
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track info
     * dialog, the title text and the refresh spinner state survive recreation.
     */
    private static final String SAVE_INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_INSTANCE_STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVE_INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_INSTANCE_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVE_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not chosen yet; onCreate replaces it with AppNames.getDefaultNameId, and the share
     * actions use the resulting name as their fallback text.
     */
    int appNameId = -1;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing.
     * updatePlaybackControls and the receivers compare it with the no_track string to decide
     * whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Ringtone action and track index waiting for a permission or write-settings answer; -1 in
     * either means nothing is pending. Every path that finishes or abandons the request resets
     * both to -1.
     */
    private int requestedPermissionType = -1;
    private int requestedPermissionTrack = -1;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * Both tints start equal; applyToolbarTint replaces them, deriving inactiveTint from
     * normalTint through the toolbar theme when one exists.
     */
    private int normalTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * bindService answers asynchronously, so serviceBindRequested marks a bind still in flight:
     * onStart will not bind twice, and onStop unbinds even when onServiceConnected has not arrived
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * All four option flags start true; they decide both which entries onCreateContextMenu adds
     * and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuShown = true;
    private AudioService audioService;
    private boolean titleVisible = false;
    /**
     * Set from the bindService return value in onStart and again in onServiceConnected; onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheUpdateTask cacheTask;
    private AudioCacheController cacheController;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can refill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched and the task fetching it. onSaveInstanceState stores
     * pendingItem, so a recreated screen reshows the progress dialog and restarts the lookup;
     * showTrackInfo and cancelling the progress dialog clear both.
     */
    AudioItem pendingItem;
    ActionRunner pendingTask;
    /**
     * isNewTrackInfo compares a live stream's uri with this value: an equal uri skips a new stream
     * lookup and shows empty info. volatile makes a write from another thread visible to the
     * main-thread reads; the value is also saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist resources must go through Audio533697_PlaylistManager; it chooses
     * between the load, expand and save paths in onCreate, onRestart and onStop and keeps the
     * refresh menu entry.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once the service and a playlist are both available; onCreate clears
     * it, and the two consumers clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the refresh entry is kept in the options menu; the spinner helpers
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner later; it is also saved with the instance state.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh entry in the options menu; set whenever the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; it is cleared by the dialog's OK button or cancel
     * and decides whether onPrepareDialog fills the view.
     */
    boolean trackInfoShowing;
    /**
     * This screen's playlist. When the service already holds the same playlist, onServiceConnected
     * replaces this with the service's instance, so both then change one shared object.
     */
    private Playlist playlist;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the error paths in onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. onServiceConnected or
     * refreshPlaylistView plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService: on connect it refreshes the controls, syncs the playlists and
     * performs a pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync, so the controls first reflect whatever the service is
            // doing on connect.
            updatePlaybackControls();
            if (audioService != null) {
                // A service that is paused on this playlist restarts the blinking time display,
                // covering a pause that happened while the screen was not bound.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service takes this screen's playlist without autoplay. A service
                    // holding the same playlist keeps its own instance, which this screen and its
                    // adapter adopt so index and state come from the service. A service holding a
                    // different playlist is left untouched.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track wins over autoPlayPending. Example: launched with
                    // AutoPlayTrack 3, the service plays index 3 and autoPlayTrack returns to -1,
                    // so a later reconnect does not restart it.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Icons are re-read from the preferences once the service is known.
            setShuffleIcon(getShuffleMode());
            setRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; its connect callback starts the reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is pointed at its data files before a CacheUpdateTask starts. The
            // task reads audio.playlist and audio.audioCacheService, so it starts only after this
            // assignment; onStop cancels it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio533697_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.audio = Audio533697.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };
    /**
     * Each run toggles the current-time view between visible and invisible, with TitleBlinker
     * deciding when runs happen. It is started on pause and stopped through stopTitleBlink, which
     * also makes the view visible again.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service's position, then reposts itself after 1000
     * ms only while the service reports playing, so a pause or stop ends the updates without extra
     * bookkeeping.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown. setProgress(-1) is clamped by ProgressBar
                    // to its minimum, so the bar shows the start while the text reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for one item, formatted through R.string.listening_to. Example:
     * title "Tune", no album, artist "Band", year "1958" gives "Tune (Band, 1958)". If the item
     * has a link, a space and item.uri follow. An item without a title falls back to its uri
     * alone, and a null item gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // A second example: album "LP", no artist, year "1958" gives "Tune (LP, 1958)";
                // with no album, artist or year the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri goes after the bracketed part; because title is non-empty here, a space
                // always separates them.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped, so both share actions can test for
        // length 0 and fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the pending action before branching, since the dialog and system callbacks read the
     * fields later. With permission already granted it acts at once and clears the fields;
     * otherwise onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionFor(int permissionType, int index) {
        requestedPermissionType = permissionType;
        requestedPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the user first sees a confirm dialog; OK leads to
            // the system request, while Cancel or dismissing it drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored requestedPermissionType, so
                                // onRequestPermissionsResult sees 1, 2 or 3 and maps it to the
                                // sound type.
                                ActivityCompat.requestPermissions(Audio533697.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestedPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestedPermissionType = -1;
                                requestedPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        requestedPermissionType = -1;
                        requestedPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Codes 1, 2 and 3 are CONTEXT_GROUP_ID_RINGTONE, _NOTIFICATION and _ALARM; other
            // codes do nothing.
            switch (permissionType) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            requestedPermissionType = -1;
            requestedPermissionTrack = -1;
        }
    }

    /**
     * Asks the manager to load this screen's playlist file. maxAge is in milliseconds: callers
     * pass 1000 * 60 * 60 * 24 = 86,400,000 (one day) or 0. The outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.action.LOAD", null,
                Audio533697.this, Audio533697_PlaylistManager.class);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533697_playlist.json");
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which press neither button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clearing pendingTask and pendingItem first stops onSaveInstanceState from saving the item
     * and stops a cancel from cancelling a finished task. The dialog work is posted to handler, so
     * it runs on the main thread whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String streamTitle;
                    String shoutcast;
                    // AudioLoadResult.empty() is compared by reference, so only that exact
                    // instance counts as no data.
                    if (result != null && result != AudioLoadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: item title "Radio One" and song title "Live Set" give "Radio
                        // One", two line separators, then "Live Set"; an empty song title leaves
                        // the item title alone.
                        if (result.getSongTitle().length() > 0) {
                            streamTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            streamTitle = item.title;
                        }
                        // online 0 selects the offline status text, any other value the online
                        // one; listener counts and bitrate fill the following lines.
                        int metadataState = result.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        shoutcast = getString(metadataState) + eol +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        streamTitle = item.title;
                        shoutcast = "";
                    }
                    // The fields are set before showDialog because onPrepareDialog fills the
                    // dialog from them; artist, album and year are emptied so their sections are
                    // hidden.
                    trackInfoTitle = streamTitle;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Shows exactly one of the play and pause buttons, looking each up lazily when the cached
     * reference is null.
     */
    private void setPlayPauseVisibility(boolean playing) {
        // A playing service counts only when it plays this screen's playlist, so another screen's
        // playback still shows the play button here.
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the shuffle indicator with normalTint while shuffling and with inactiveTint in any other
     * mode.
     */
    private void setShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and the service's, refreshes the icon, persists
     * the mode, then shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list with the same tracks as this screen's, such as the shared
                // instance adopted in onServiceConnected, is not shuffled again, so one list is
                // not shuffled twice; a different list or a missing local playlist gets its own
                // shuffle.
                if (playlist != null ? !(servicePlaylist.hasSameTracks(playlist)) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        setShuffleIcon(mode);
        // commit writes synchronously, so getShuffleMode reads the new value immediately
        // afterwards.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and unknown modes get inactiveTint, the other
     * modes normalTint.
     */
    private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service, the local playlist and the preferences in that order, so the
     * icon and later getRepeatMode calls agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; onPrepareDialog uses a false
     * result to skip a new stream lookup.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Blank text is ignored; otherwise the shared Toast gets the text and is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * From Android 6.0, writing system sound settings requires the user to grant it on a system
     * screen. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package, and onActivityResult resumes
     * the pending action; Cancel or dismissal drops it.
     */
    private void requestWriteSettingsFor(int permissionType, int index) {
        requestedPermissionType = permissionType;
        requestedPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:turtle.oldies.onlinemusic.in"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        requestedPermissionType = -1;
                        requestedPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                requestedPermissionType = -1;
                requestedPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands the loaded playlist to the audio service, carrying over the
     * current track and player state when the service already plays it.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list differs from this screen's list, the loaded list is handed
                // over only if it is the same playlist as the service's; otherwise the method
                // returns and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the loaded list,
                    // first by identity, then by uri. Example: the current item moved from 4 to 2
                    // after a reload, so indexOf yields 2 and that becomes the current index.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = loadedPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied so the loaded list does not show a wrong
                // state once it replaces the service's list.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list or held a matching one; resumePosition 0 asks
            // the service to start from the beginning.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Looks up the total-time view lazily and keeps it; a layout without it leaves the call
     * silent.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Color.WHITE stands for "no color given": normalTint then comes from the toolbar theme's
     * primary color, and stays unchanged if no such theme exists. inactiveTint is derived from
     * normalTint through the theme, or equals it without one. The shuffle and repeat icons get
     * inactiveTint here, but setShuffleIcon and setRepeatIcon later override it per mode.
     */
    private void applyToolbarTint(int color) {
        if (color == Color.WHITE) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            normalTint = color;
        }
        inactiveTint = normalTint;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getDisabledColor(ThemeUtils.resolveTheme(this, themeId), normalTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks run in a fixed order, each ending with a toast on failure: storage mounted, playlist
     * present, valid index, not a live stream, and for ringtones a phone radio. The work itself
     * goes to SetRingtoneService, whose answer comes back as a local broadcast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    // getRingtoneTypeName throws for types other than the three RingtoneManager
                    // types; this class passes only those three.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // on devices without a phone radio.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio533697.this, SetRingtoneService.class);
                    intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Makes index current in this screen's playlist, hands that playlist to the service and sends
     * a play intent. Nothing happens when the adapter has no item at index or the service is not
     * connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set even when the play step is skipped later, so the list highlight can
            // move without playback.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item comes from the adapter, which holds the same playlist after refreshPlaylistView
        // or the service sync.
        TrackListAdapter recyclerAdapter = (TrackListAdapter) recyclerView.getAdapter();
        if (recyclerAdapter != null) {
            item = (AudioItem) recyclerAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                // The action and class come from the service object, so the play command reaches
                // the same service instance.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio533697.this,
                        audioService.getClass());
                intent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackControls see no title and
                // reload the now-playing text.
                trackTitleView = null;
                // After onStop has unbound, the play intent itself is used to bind again, and
                // onServiceConnected refreshes the controls; while bound they refresh at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    /**
     * Dispatches the control buttons by view id. Previous and next go to the service only when it
     * plays this playlist; otherwise they just move the local cursor and redraw the list without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play sends the current index, or 0 without a playlist, together with player type
                // 0; the service is told the playlist first so the index refers to it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio533697.this,
                            audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", index);
                    intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio533697.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio533697.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio533697.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio533697.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button flips between SEQUENTIAL and SHUFFLE; any mode other than
                // SEQUENTIAL counts as on and turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * The item id carries the track index, and -1 goes to the superclass. Every recognized group
     * ends in true, including the ones that break without acting, so an unhandled case still
     * consumes the selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Only unknown group ids reach super.onContextItemSelected, through the default branch.
        int id = item.getGroupId();
        switch (id) {
            // Ringtone, notification and alarm share one flow: the write-settings check comes
            // first, then the storage permission, then setRingtoneFromItem.
            case CONTEXT_GROUP_ID_RINGTONE:
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(CONTEXT_GROUP_ID_RINGTONE, index);
                    } else {
                        requestWriteSettingsFor(CONTEXT_GROUP_ID_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_GROUP_ID_NOTIFICATION:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(CONTEXT_GROUP_ID_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsFor(CONTEXT_GROUP_ID_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_GROUP_ID_ALARM:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(CONTEXT_GROUP_ID_ALARM, index);
                    } else {
                        requestWriteSettingsFor(CONTEXT_GROUP_ID_ALARM, index);
                    }
                    return true;
                }
                break;
            // The share text comes from buildNowPlayingText; an empty result falls back to
            // "listening to" plus the app name.
            case CONTEXT_GROUP_ID_SHARE:
                if (shareOptionEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem link = playlist.getItem(index);
                        if (link != null) {
                            String text = buildNowPlayingText(link);
                            // An item with no title and no uri produces the empty text that
                            // triggers this fallback.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Only downloadable, non-live items start a download; the cache service receives a
            // PendingIntent so playback can begin when the download finishes.
            case CONTEXT_GROUP_ID_START_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two request codes from RequestCodes keep the play PendingIntent and
                        // the playlist-load PendingIntent distinct. PendingIntents that differ
                        // only in extras would otherwise be treated as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names AudioService directly and carries the track index,
                        // player type 0, playlist id, manager action prefix, optional title and a
                        // pending load intent for this playlist file.
                        Intent serviceIntent = new Intent(
                                "turtle.oldies.onlinemusic.in.audio.action.PLAY", null, Audio533697.this, AudioService.class);
                        serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533697_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TITLE", title);
                        }
                        // The load intent is wrapped in its own PendingIntent with a separate
                        // request code and added as an extra of the play intent.
                        Intent loadIntent = Audio533697_PlaylistManager.createLoadIntent(this, "Audio533697_playlist.json");
                        serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay true and the same PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            // Queueing uses the same downloadable, non-live test but sends no play intent:
            // startDownload when bound, otherwise a DOWNLOAD intent with autoplay false.
            case CONTEXT_GROUP_ID_QUEUE_FOR_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; with none, the selection is consumed
            // without effect.
            case CONTEXT_GROUP_ID_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both play entries start the track through playTrackAt.
            case CONTEXT_GROUP_ID_PLAY_DOWNLOAD:
            case CONTEXT_GROUP_ID_PLAY:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Only stores the item and opens the progress dialog; onPrepareDialog starts the
            // metadata lookup that later calls showTrackInfo.
            case CONTEXT_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            // Pause and stop act only when the service holds this playlist and index is its
            // current track; other rows break out and are still consumed.
            case CONTEXT_GROUP_ID_PAUSE:
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio533697.this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case CONTEXT_GROUP_ID_STOP:
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio533697.this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Rewinding the service's current track seeks to 0 and resets its cache progress.
            // Another row needs a bound cache service, which resets that uri's progress to 0.
            // Example: row 5, not current, cache bound: progress 0, list redrawn.
            case CONTEXT_GROUP_ID_BEGINNING:
                if (audioService != null &&
                        playlist != null) {
                    boolean isValidTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (isValidTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                    }
                    // isValidTrack becomes true in the cache-only case, so the adapter redraw
                    // below runs for both outcomes.
                    if (isValidTrack) {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        isValidTrack = true;
                    }
                    if (isValidTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deleting a cached file goes to the bound service, or otherwise to a DELETE intent
            // carrying the uri.
            case CONTEXT_GROUP_ID_DELETE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and spinner state, reads the autoplay
     * extra, then either builds the playlist from resources or asks the manager to load it.
     * Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533697_activity_title);
        // The control bar comes from a ViewStub; if inflation yields nothing the stub is hidden
        // and the later lookups of control ids return null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its size, so data
        // updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the -1 default is replaced, so a value set before onCreate is kept.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultNameId(this);
        }
        boolean wasShowingTrackInfo = false;
        // A saved bundle restores the dialog, title and spinner state. wasShowingTrackInfo also
        // turns true when a lookup was in progress, and it makes the playlist load use maxAge 0.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean(SAVE_INSTANCE_STATE_SHOWING_TRACK_INFO);
            trackInfoShowing = showingTrackInfo;
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVE_INSTANCE_STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVE_INSTANCE_STATE_GETTING_TRACK_INFO);
            // A saved pendingItem reopens the progress dialog through the managed dialog restore,
            // and onPrepareDialog restarts its lookup.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_INSTANCE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_INSTANCE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_INSTANCE_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(SAVE_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(SAVE_INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means the intent requests no track; a recreated screen leaves playback as it is.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; only code that sets it before the service and playlist are both
        // ready would use it.
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio533697_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533697_track_types, R.array.Audio533697_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. 0 is passed when the track info
                // dialog was showing or being fetched.
                startPlaylistLoad(!trackInfoShowing && !wasShowingTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // A non-expandable playlist is built here synchronously from the four resource
                // arrays, with modes from the preferences; expandPlaylist builds the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio533697/" + "playlist_974582_271569_533697";
                builder = builder.fromResources(this, R.array.Audio533697_track_files,
                        R.array.Audio533697_track_titles, R.array.Audio533697_track_descriptions,
                        R.array.Audio533697_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start with the manager busy, the flags are recomputed; after recreation
            // they were restored from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533697_track_types, R.array.Audio533697_track_files);
            }
            // An expand in progress shows the spinner; PLAYLIST_EXPANDED hides it.
            if (Audio533697_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Color.WHITE makes applyToolbarTint take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTint(Color.WHITE);
    }

    /**
     * Creates the two managed dialogs. Their content is filled later in onPrepareDialog, which
     * runs on every showDialog, while this runs once until removeDialog discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can refill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                return dialog;
            case PROGRESS_DIALOG:
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds a fresh one and runs onPrepareDialog again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no running task, a cancel only dismisses the dialog and leaves
                        // pendingItem set.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shapes the options menu from the flags: share as an always-visible action, and refresh kept
     * only while refreshNeeded, with a spinner requested earlier shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be assigned before showRefreshSpinner, since that helper expands
        // the item's action view.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave result false fall through to the superclass; the shuffle entries do so even
     * after changing the mode, and the repeat entries do so when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The list position is saved before expanding, and refreshPlaylistView scrolls back to
            // it once the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Scrolls only when the service plays this playlist, is not stopped and has a current
            // index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            // Share prefers the prepared service's now-playing text plus the current item's
            // shareable uri, then the local current item, then the app name.
            case R.id.share:
                String text = "";
                // The service's text is skipped when it equals the no_track placeholder, so
                // "listening to" is not attached to that placeholder.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Reached when neither source gave text, for example an unprepared service and a
                // playlist with no current index.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            // Stop is consumed even without a service, so the superclass does not see it.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio533697.this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        // Returns the superclass answer for unhandled items and true for the ones handled here.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playback index on every pause; refreshPlaylistView restores
     * the position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info view from the saved fields, or starts the metadata lookup for the
     * progress dialog. Both run on every showDialog, including the automatic reshow after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Before the lookup finishes, or after the dialog was closed, the view is left as
                // it was.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleTextView.setText(title);
                    }
                    // Each section (artist, album, year, listener stats, description) shows its
                    // heading, divider and text together only when its text is non-empty, and
                    // hides all three otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new text has been
                            // laid out; an immediate scrollTo would be limited by the old content
                            // height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                // The item is copied to a final local because the error path posts a runnable that
                // needs it after pendingItem is cleared.
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLiveStream();
                    if (isLive) {
                        // A live stream gets a StreamInfoTask unless its uri equals lastBadHtml,
                        // in which case empty info is shown without a network lookup.
                        if (isNewTrackInfo(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new Audio533697_StreamInfoListener(this, audioItem));
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, AudioLoadResult.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoLoadListener callback = new Audio533697_TrackInfoListener(this, audioItem);
                        // Bundled assets are read through an AssetFileDescriptor; other items are
                        // fetched by uri with UrlMetadataTask.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try {
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, AudioLoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(callback);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // No item to look up, for example when the lookup finished before recreation.
                    // The removal and the failure toast are posted instead of being done inside
                    // onPrepareDialog.
                    handler.post(new Audio533697_TrackInfoErrorTask(this));
                }
                break;
        }
    }

    /**
     * Ticks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is shown; any shuffle mode other than SEQUENTIAL ticks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone actions; a grant applies the stored track index
     * with the matching sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_ID_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestedPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            case CONTEXT_GROUP_ID_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestedPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ID_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestedPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, including denials and codes passed
        // to the superclass.
        requestedPermissionType = -1;
        requestedPermissionTrack = -1;
    }

    /**
     * Runs when the user returns from the write-settings screen. A grant continues to the storage
     * permission step for the stored action; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (requestedPermissionType != -1 && requestedPermissionTrack != -1) {
                    requestStoragePermissionFor(requestedPermissionType, requestedPermissionTrack);
                }
            } else {
                requestedPermissionType = -1;
                requestedPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After the screen comes back from the stopped state, an expandable playlist is refreshed from
     * the manager's last status: EXPANDED expands again, SAVED reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio533697_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only while a lookup is running, so onCreate can tell a running lookup
     * from a finished one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(SAVE_INSTANCE_STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVE_INSTANCE_STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SAVE_INSTANCE_STATE_SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is read from the live view so the restored dialog opens at the same
        // spot; otherwise the older field value is not written.
        if (trackInfoShowing && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(SAVE_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY, progressStarted);
        outState.putBoolean(SAVE_INSTANCE_STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVE_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services once per start, registers the
     * three local receivers, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // The START intent binds the service with BIND_AUTO_CREATE, so the service is created if
        // needed; the cache service is bound in the same step.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("turtle.oldies.onlinemusic.in.audio.action.START", null, Audio533697.this,
                    AudioService.class);
            service.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null; onStop unregisters them and
        // clears the fields, so each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED");
            filter.addAction("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED");
            filter.addAction("turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED");
            filter.addAction("turtle.oldies.onlinemusic.in.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
            filter.addAction("turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects, so at first it shows the idle state until
        // onServiceConnected refreshes it.
        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task and undoes everything onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio533697_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in flight, which is why serviceBindRequested counts
        // here.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next updatePlaybackControls looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A white vibrant color is treated as no swatch and leaves the control bar background alone;
     * the primary color goes to applyToolbarTint, where white again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes are ignored; any other tapped row plays at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry carries the row index as its item id and the action as its group id, which
     * onContextItemSelected decodes. A row with no item keeps the sound and share entries under a
     * generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices with a phone radio, matching the
                // check in setRingtoneFromItem.
                if (ringtoneOptionEnabled && isPhoneAvailable()) {
                    menu.add(CONTEXT_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationOptionEnabled) {
                    menu.add(CONTEXT_GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmOptionEnabled) {
                    menu.add(CONTEXT_GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareOptionEnabled) {
                    menu.add(CONTEXT_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio533697.parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533697_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded before the view lookup, so the saved state keeps the text even if the
     * title view does not exist.
     */
    private void setTrackTitleText(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Below Android 6.0 the permission comes with installation, so the check returns true without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner stays up until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533697_PlaylistManager.class);
        // An empty playlist with the same id and current modes is handed to the manager through
        // setLoadedPlaylist before the intent is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio533697/" + "playlist_974582_271569_533697";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist loadedPlaylist = builder.build();
        Audio533697_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533697_track_files);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533697_track_titles);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533697_track_descriptions);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533697_track_types);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533697_playlist.json");
        // The manager is asked to save after expanding, and the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean isPhoneAvailable() {
        boolean isCellular = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            isCellular = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isCellular;
    }

    /**
     * With the menu not built yet, progressStarted is set so onCreateOptionsMenu shows the spinner
     * once the refresh item exists.
     */
    private void showRefreshSpinner() {
        boolean startProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgress = true;
        }
        progressStarted = startProgress;
    }

    /**
     * Clears progressStarted even without a menu item, so a spinner requested earlier is not shown
     * later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Rebuilds the player controls from the service state: enabled seek bar, times, title and play
     * or pause when the service plays this playlist, otherwise a reset idle state.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view reference was dropped, no text was
                    // set yet, or the placeholder is showing, so an error message set by a
                    // receiver is not overwritten.
                    boolean hasTitle = (trackTitleView != null);
                    if (!hasTitle || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00"; otherwise TimeFormatter formats the same
                    // value that was just set as the bar's maximum.
                    int duration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeText);
                    // A playing service restarts the one-second progress loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call. User drags seek the service only while
                // it still plays this playlist, and the time text follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // The idle state also stops the blinking and redraws the list so no row stays
                // marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row, and performs a pending autoplay
     * once both a playlist and a service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            // The adapter is created only once; later calls just give it the new playlist.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio533697));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences hold "listIndex", written by savePlaylistPosition; 0 is
        // used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only when the service is stopped or paused on another playlist,
                // so running playback is not interrupted. Example: track 2 requested while the
                // service plays this list: nothing plays, and autoPlayTrack still returns to -1.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // Without any autoplay request, autoPlayPending is left untouched.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Mode storage shared by every instance of this screen; savePlaylistPosition uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat name, OFF by default. The fallbacks to the playlist, the service and
     * finally OFF apply only when no preferences object exists. valueOf throws if the stored name
     * matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode with SEQUENTIAL as the default. The value is read from the
     * "PLAYLIST_MODE" key, which setShuffleMode writes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int completePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completePosition == RecyclerView.NO_POSITION) {
                completePosition = 0;
            }
            int listIndex = completePosition;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist; most control paths gate on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = (playlist.isSamePlaylist(audioService.getPlaylist()));
            }
        }
        return result;
    }

    /**
     * Does nothing until the time view has been looked up, because the view is made visible again
     * after the blinker stops.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The playlist reaches the manager through the static setLoadedPlaylist, so that call must
     * come before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.action.SAVE", null,
                Audio533697.this, Audio533697_PlaylistManager.class);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533697_playlist.json");
        Audio533697_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the AudioService broadcasts into the controls, but ignores every broadcast while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.STATE");
                intent.getIntExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackControls();
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    // Pause keeps the position visible and starts the blinking time display.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stop blanks the title unless the placeholder already shows, so the last
                    // track name does not remain.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        stopTitleBlink();
                        boolean hasStatus = (statusText != null);
                        if (hasStatus && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped until updatePlaybackControls has looked up the seek
                // bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("turtle.oldies.onlinemusic.in.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. With the service stopped, new text
                // is replaced by a blank unless the placeholder is showing, matching the Stopped
                // case above.
                String value = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.NOW_PLAYING_TEXT");
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    boolean hasStatus = (statusText != null);
                    if (hasStatus && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                }
                setTrackTitleText(value);
            } else if ("turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("turtle.oldies.onlinemusic.in.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String value = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitleText(value);
                }
            }
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded playlist replaces the screen's list and
     * is synced with the service, a failed load triggers an expand, and an expand error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service adopts the new list if it
                // holds no list or holds the same playlist as the outgoing one.
                boolean setPlaylist = false;
                if (audioService != null) {
                    setPlaylist = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            setPlaylist = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null loaded playlist leaves everything unchanged.
                Playlist loadedPlaylist = Audio533697_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    setShuffleIcon(getShuffleMode());
                    setRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable saved playlist is answered by a full expand.
                expandPlaylist();
            } else if ("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist = false;
                if (audioService != null) {
                    setPlaylist = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            setPlaylist = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533697_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    setShuffleIcon(getShuffleMode());
                    setRepeatIcon(getRepeatMode());
                    // The same adoption rule as for a load applies; this branch calls no
                    // savePlaylist, and it hides the spinner even when nothing was loaded.
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("turtle.oldies.onlinemusic.in.Audio533697.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen by hiding the spinner; a missing STATUS
                // extra is ignored, and an unknown name makes valueOf throw.
                String statusString = intent.getStringExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a worker thread over the screen's playlist, reconciling each track's cache entry
     * with the files on disk and the service's playback state, and returns whether anything
     * changed; onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio533697 audio;

        @Override
        protected final Object doInBackground(Object[] className) {
            // changed becomes true whenever a cache entry is rewritten; it is the only result
            // onPostExecute uses.
            boolean changed = false;
            Playlist currentPlaylist = audio.playlist;
            if (currentPlaylist != null && audio.audioCacheService != null) {
                // keepCached false treats every file as missing, so each downloaded entry is
                // marked not downloaded and each DOWNLOADED entry is reset to NONE.
                boolean keepCached = CachePolicy.isStorageAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                // With the audio service connected, playback states are reconciled too; the branch
                // without it checks files only.
                if (audio.audioService != null) {
                    boolean isSamePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // A service playing another playlist gives AudioItem.empty(), so sameTrack is
                    // false for every row here.
                    AudioItem item = isSamePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(item);
                            // Entries the cache service does not report as ready are skipped for
                            // the file checks but can still receive a playback state below.
                            if (audio.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepCached) {
                                        if (audio.audioCacheService != null) {
                                            if (cacheItem.filePath != null) {
                                                if (cacheItem.filePath.length() > 0) {
                                                    File file = new File(cacheItem.filePath);
                                                    if (file.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // A downloaded item whose file is gone is marked not
                                    // downloaded.
                                    if (!fileExists) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not marked downloaded is confirmed if its
                                    // file exists and reset to NONE otherwise. Either way it counts
                                    // as a change.
                                    boolean fileExists = false;
                                    if (keepCached) {
                                        if (audio.audioCacheService != null) {
                                            if (cacheItem.filePath != null) {
                                                if (cacheItem.filePath.length() > 0) {
                                                    File file = new File(cacheItem.filePath);
                                                    if (file.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        audio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from cacheItem as fetched before the updates
                                // above, so it does not reflect them.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a queued, downloadable, non-live track
                                // starts downloading here.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audio.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing becomes STOPPED. Example: the service moved from
                                    // track 1 to 2, so track 1 turns STOPPED and track 2 is set
                                    // below.
                                    if (!isSamePlaylist || !sameTrack) {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its state unchanged.
                            if (isSamePlaylist) {
                                if (sameTrack) {
                                    if (audio.audioService.isPlaying()) {
                                        if (audio.audioService.isStreaming()) {
                                            audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audio.audioService.isPaused()) {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, so playback marks are
                    // not touched.
                    int count = audio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audio.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepCached) {
                                        if (audio.audioCacheService != null) {
                                            if (cacheItem.filePath != null) {
                                                if (cacheItem.filePath.length() > 0) {
                                                    File file = new File(cacheItem.filePath);
                                                    if (file.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepCached) {
                                        if (audio.audioCacheService != null) {
                                            if (cacheItem.filePath != null) {
                                                if (cacheItem.filePath.length() > 0) {
                                                    File file = new File(cacheItem.filePath);
                                                    if (file.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        audio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            // Returned as an Object because the task uses the raw AsyncTask type; onPostExecute
            // casts it back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            Boolean changed = (Boolean) res;
            // A task cancelled by onStop skips the redraw.
            if (!isCancelled()) {
                boolean relayout = changed.booleanValue();
                if (relayout && audio.recyclerView != null) {
                    RecyclerView.Adapter recyclerAdapter = audio.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
