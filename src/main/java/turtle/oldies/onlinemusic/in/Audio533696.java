/*
 * Runs a screen that lists the tracks of one playlist, plays them through a bound playback service
 * and reflects the playback state in a control bar with a seek bar, time labels, play and pause
 * buttons, and shuffle and repeat indicators. The playlist is either built here from four resource
 * arrays or loaded and expanded by a separate playlist manager service, whose results return as
 * local broadcasts to PlaylistManagerReceiver. Commands reach the player as intents passed to
 * startService, and its state changes come back through AudioServiceReceiver. A per-track context
 * menu sets ringtones through a two-step permission flow, shares, shows track info through dialogs
 * and background metadata tasks, and drives a bound cache service. onStart binds the services and
 * registers the receivers, and onStop undoes both.
 */
package turtle.oldies.onlinemusic.in;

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
 * The activity is its own click listener for the control buttons, and also the item click listener
 * and context menu creator for TrackListAdapter, which refreshAdapter constructs with this in all
 * three roles.
 */
public class Audio533696 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnItemClickListener,
        TrackListAdapter.ContextMenuCreator {
    // Context menu
    private static final int CONTEXT_MENU_ID_SET_RINGTONE = 1;
    /**
     * Group ids of the per-track context menu, whose item ids carry the track index. The three
     * ringtone-type groups also serve as the request codes for the storage permission and are
     * switched on in onRequestPermissionsResult, so they must not clash with codes that super
     * handles.
     */
    private static final int CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ID_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ID_SHARE = 4;
    /**
     * Choosing this group stores the item in pendingItem and opens the progress dialog, and
     * onPrepareDialog then starts the metadata fetch.
     */
    private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;

    // Dialog identifiers
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the showDialog/onCreateDialog pair. The progress dialog stays up while track info is
     * fetched, and showTrackInfo removes it before opening the info dialog.
     */
    static final int DIALOG_GETTING_INFO_TAG = 3;

    private static boolean initialized = true;

    /**
     * Shared by every instance; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch and used as the background of the control bar frame.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;

    /**
     * Null until the player connection is made and again after onDestroy, so every use is guarded
     * by a null check or by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    /**
     * Set from the bindService return value in onStart and again on connection, and cleared on
     * disconnect and in onStop, where it decides whether the cache connection is unbound.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info retained data
    private View trackInfoView;
    /**
     * Content of the track info dialog is kept in fields so that onPrepareDialog can fill the
     * dialog at any time and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity
     * resumes the fetch, and it is cleared once the info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background metadata task in flight, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    ActionRunner currentTask;
    /**
     * A stream uri equal to this value is not fetched again and its info is shown without
     * metadata. The field is volatile, so a write on one thread is visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager service rather than straight from resources.
     * It gates saving in onStop and reloading in onRestart, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once both the service and the playlist are available. It is cleared
     * after it is acted on in onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action can be requested before the options menu exists, so refreshAnimating
     * remembers the request until onCreateOptionsMenu starts it. needRefreshAction decides whether
     * the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Both ways of closing it clear the flag, and
     * onCreate reads it to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When the service already holds the same playlist, this field is
     * replaced by the service's instance so both share the current index and state.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;

    /**
     * The views below are looked up lazily by their setters. onStop nulls seekBar and
     * trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Misc.
    int appNameId = -1;
    /**
     * -1 means no permission flow is pending. Otherwise the field holds the context menu group id,
     * one of the ringtone-type ids, and pendingTrackIndex holds the track index, because the
     * permission callbacks only receive a request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder colors that applyThemeColors overwrites in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding means a bind was requested and serviceBound means the connection arrived.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. A false value both hides the matching context menu entry and makes its
     * handler do nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blinker on every tick to alternate the visibility of the current time label.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the main looper. Results from background metadata
     * callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh start. It is reset to
     * -1 once played so a later connection does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service, which the activity matches against its own playlist once
     * it connects.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef. audioService may still end up
            // null here, and the checks below allow for that.
            audioService = (AudioService)
                ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the control bar as soon as the service is reachable, before the playlists
            // are matched.
            updateNowPlayingUi();
            isProgressDebugEnabled();
            // A service that is paused on this playlist makes the time label blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that is the
            // same one, the activity adopts the service's instance and hands it to the adapter. If
            // the service holds nothing or an empty list, it is given the activity's playlist. A
            // different non-empty playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        TrackListAdapter adapter =
                            (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // An explicit autoPlayTrack wins over autoPlayPending. Both are cleared after
                // playing so each request starts playback only once, even if the service
                // reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators follow the stored preferences rather than the service's modes.
            updateIndicatorsFromState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared here. serviceBinding stays set, so onStop still
            // unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache file, asks for the
     * per-activity cache data to load and then starts a CacheSyncTask that reconciles item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)
                ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio533696_cache.dat");
            isCacheSyncEnabled();
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and both services through this reference from
            // its background thread, so the reference must be set before execute.
            cacheSyncTask.activity = Audio533696.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound keeps onStop from unbinding a connection that is already gone.
            cacheBound = false;
            cacheController = null;
            isCacheSyncEnabled();
        }
    };

    // Toggles the current time label while playback is paused.
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until the label has been looked up. Starting from blinkState false,
            // the first tick hides the label and the next one shows it again.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Self-rescheduling tick that copies the service position into the seek bar and the current
     * time label once a second while the service reports playing. updateNowPlayingUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    // -1 means the service has no position. It is still passed to the seek bar,
                    // while the label shows 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts only while playing, so pausing or stopping ends the loop. After
                        // onStop nulls seekBar, the next run returns without reposting.
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                isProgressDebugEnabled();
            }
        }
    };

    private static boolean isNowPlayingRefreshEnabled()
    {
        return true;
    }

    private static boolean isProgressDebugEnabled()
    {
        return false;
    }

    private static boolean isTitleRefreshEnabled()
    {
        return true;
    }

    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    /**
     * Builds the share text for one item. A title with extra data becomes, for example, "Song
     * (Album, Artist, 1999)", or "Song (Artist, 1999)" without an album. A shareable uri is
     * appended after a space. Without a title only the uri is used. Returns "" when nothing is
     * available, so callers can use their own fallback.
     */
    private String buildListeningText(final AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // Only non-empty fields are joined with ", " inside the parentheses, and the first
                // one present opens the list, so no leading comma appears.
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";
                    if (hasAlbum) {
                        extra = extra + album;
                        if (hasArtist) {
                            extra = extra + ", " + artist;
                        }
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else if (hasArtist) {
                        extra = extra + artist;
                        if (hasYear) {
                            extra = extra + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            extra = extra + year;
                        }
                    }
                    title = extra + ")";
                }
                if (audioItem.hasShareableUri()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format only when something was found. Callers
        // such as the share handler test for the empty string.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second step of the ringtone flow, asking for storage write permission. The pending group and
     * index are stored first because onRequestPermissionsResult only gets the request code, which
     * is the group id. If permission is already granted, the sound is set at once and the pending
     * fields are cleared.
     */
    private void requestRingtonePermission(final int menuGroupId, int menuItemId)
    {
        pendingPermissionRequest = menuGroupId;
        pendingTrackIndex = menuItemId;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first. OK requests the permission
            // with the pending group as the request code, and Cancel or dismissing the dialog
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions
                                    (Audio533696.this,
                                     new String[]
                                         { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                     pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The default case also covers the negative button, so any answer
                                // other than OK abandons the request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions
                    (this,
                     new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                     menuGroupId);
            }
        } else {
            // Group ids other than the three ringtone types do nothing here, but the pending
            // fields are still cleared.
            switch (menuGroupId) {
                case CONTEXT_MENU_ID_SET_RINGTONE:
                    setRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND:
                    setRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ID_SET_ALARM_SOUND:
                    setRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than the
     * given age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter triggers a fresh expansion.
     */
    private void loadPlaylist(long cacheMaxAgeMillis)
    {
        Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.action.LOAD", null, this,
                                   Audio533696_PlaylistManager.class);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME",
                        "Audio533696_playlist.json");
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeMillis);
        startService(intent);
    }

    /**
     * The same listener serves OK and Cancel, so it must tell them apart by the which argument.
     * The cancel listener covers Back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called by the metadata callbacks, possibly off the main thread, so the dialog work is posted
     * to the handler. currentTask and pendingItem are cleared first, so a recreated activity will
     * not restart the fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioLoadResult loadResult)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO_TAG);
                    // Only null, or a result that is the same reference as
                    // AudioLoadResult.empty(), takes the no-metadata branch, which shows the item
                    // title alone and no stream section.
                    if (loadResult == null || loadResult == AudioLoadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song title, for example "Station", two separators, "Artist -
                        // Song".
                        String cr = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                audioItem.title + cr + cr + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Any non-zero online value counts as online. The stream section lists
                        // status, current and unique listeners, peak, maximum and bitrate on
                        // separate lines.
                        final String statusString = getString((loadResult.online != 0 ?
                                                               R.string.metadata_status_online :
                                                         R.string.metadata_status_offline));
                        sb.append(statusString).append(cr).
                            append(getString(R.string.metadata_current_listeners,
                                             loadResult.currentListeners,
                                             loadResult.uniqueListeners)).append(cr).
                            append(getString(R.string.metadata_peak_listeners,
                                             loadResult.peakListeners)).append(cr).
                            append(getString(R.string.metadata_max_listeners,
                                             loadResult.maxListeners)).append(cr).
                            append(getString(R.string.metadata_bitrate,
                                             loadResult.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // their rows, and only title, stream info and description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top. Only a restored instance brings
                    // back an earlier scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on is drawn in the primary color and sequential in the secondary color. The SHUFFLE
     * case only recolors the icon it already has.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().
                                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().
                                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and may show a toast. An empty or null
     * message shows no toast, which the options menu path relies on.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // When the service holds the same instance, or one with the same tracks as the list
            // just shuffled above, it is not shuffled a second time, so both lists keep one order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameTracks(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode reads it again, for example in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().
                                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().
                                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().
                                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.
                                      getColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().
                                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and to the activity's playlist, updates the indicator
     * and persists the mode under REPEAT_MODE. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows pause only when the service is playing and its playlist is this activity's playlist,
     * and play otherwise, so exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayButtons(final boolean podcastIsPlaying)
    {
        boolean playing = false;
        if (podcastIsPlaying) {
            if (isPlayingCurrentPlaylist()) {
                playing = true;
            }
        }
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
     * True for a non-null uri that differs from lastBadHtml. A null uri never counts as new, and
     * onPrepareDialog relies on this to skip a stream info fetch.
     */
    private boolean isNewHtml(final String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only while the cache service is bound, the path is non-empty and the file exists on
     * disk. CacheSyncTask calls it from its background thread for each cached item.
     */
    private boolean cachedFileExists(final String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(path).exists();
    }

    /**
     * First step of the ringtone flow when the app may not change system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult picks the flow up
     * again from the pending fields stored here.
     */
    private void requestWriteSettingsPermission(final int menuGroupId, final int menuItemId)
    {
        pendingPermissionRequest = menuGroupId;
        pendingTrackIndex = menuItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:turtle.oldies.onlinemusic.in"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are dropped. The toast is created once and its text replaced, so
     * repeated calls update the visible toast.
     */
    private void showToast(String message)
    {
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
     * Hands a newly loaded playlist to the service without losing the track the service is on. The
     * parameter shadows the field. When the service's playlist differs from the activity's field
     * but is the same playlist, the service's current item is located in the new list and set as
     * its current index.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    // A service that is playing some other playlist is left alone, and it does not
                    // receive this one.
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own current index is trusted only if the item at that index is
                    // the service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by uri. For example, if the item was at 3 and is
                    // now at 5, the new list gets index 5.
                    if (index == -1 ||
                        !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player state. Without an existing service playlist,
                // the list is handed over with no state copied.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * A color of -1 means the primary color is taken from the text color of the toolbar theme. The
     * secondary color is that theme's disabled version of the primary color and starts out equal
     * to it when the theme attribute is missing. Transport controls and time labels get the
     * primary color, and both indicators start in the secondary color until their update methods
     * recolor them.
     */
    private void applyThemeColors(final int color)
    {
        if (color == -1) {
            final int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attr));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getDisabledColor(ThemeUtils.resolveTheme(this, attr), primaryColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in turn that storage is mounted, that a playlist exists, that the index is valid,
     * that the item is not a live stream and, for a ringtone only, that the device has a phone.
     * Each failure shows a long toast and returns. The work itself is done by SetRingtoneService,
     * which receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int index, final int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                            getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTime(final String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track from the list. The playlist's current index is set before the adapter and
     * service checks, so it moves even when playback cannot start. The playlist goes to the
     * service before the play intent, so the index in the intent refers to this list.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        TrackListAdapter adapter =
            (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                                   this, audioService.getClass());
        intent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", index);
        startService(intent);
        // Nulling the title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // Binding with the same play intent covers the case where the player connection is not up
        // yet. Once the connection arrives, onServiceConnected refreshes the UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    private void setCurrentTime(final String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventAction()
    {
        // Lower-cases the type name and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps one of the three RingtoneManager types to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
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
     * The text is stored in statusText even when the view is missing, so later saves and no_track
     * comparisons see the latest title.
     */
    private void setTrackTitle(final String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save it
     * afterwards. The template is handed to the manager statically, and the resource ids travel in
     * the intent. Its id matches the non-expandable path in onCreate. The refresh
     * animation stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(),
                                   Audio533696_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio533696/playlist_974582_271569_533696";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The builder carries no tracks, only identity and modes. The modes come from the stored
        // preferences so the expanded list keeps the user's choices.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio533696_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio533696_track_files);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio533696_track_titles);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio533696_track_descriptions);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio533696_track_types);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME",
                        "Audio533696_playlist.json");
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, the animation only starts once onCreateOptionsMenu finds
        // the refresh item.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position saved in savePlaylistState. Without both a playlist and a service it stops there. A
     * requested auto-play starts only when the service is stopped, or paused on another playlist,
     * so a track the user paused in this list is not replaced.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_audio533696));
        } else {
            TrackListAdapter adapter =
                (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Uses the activity's private preferences, which are separate from the shared file that
        // getPrefs returns.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        boolean isCurrentPlaylist = false;
        if (autoPlayTrack >= 0) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // autoPlayTrack is consumed whether or not it played. Execution then falls through to
            // clear autoPlayPending as well.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Shared preference file for the shuffle and repeat modes. The list position and player state
     * go to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("turtle.oldies.onlinemusic.in.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum valueOf either returns a constant or throws on an
     * unknown stored name, so the playlist, service and OFF fallbacks only apply when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String defModeStr = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defModeStr));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default. An unknown stored name throws
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String defModeStr = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defModeStr));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 when none is fully visible stored as 0, and,
     * when there is a playlist, its player state and current track. refreshAdapter reads the row
     * back as listIndex.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollY == -1) {
                scrollY = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollY);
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
     * Compares playlist identity with isSamePlaylist rather than instance equality, so a reloaded
     * copy of the same playlist still counts as current.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime check exists, so it always reports true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, and only PHONE_TYPE_NONE means no
     * phone. Without a phone, the ringtone entry is hidden and setting a ringtone is refused.
     */
    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Expands the refresh item's action view. Without a menu item yet, it only sets
     * refreshAnimating, which onCreateOptionsMenu checks and which survives recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.
                expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always clears refreshAnimating, even without a menu item, so a stopped animation is not
     * restarted when the menu is built.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.
                collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the control bar. If the service plays this playlist, the seek bar is enabled, its
     * maximum is set to the duration once the service is prepared, the positions are shown and the
     * one-second updater is scheduled while playing. Otherwise everything is reset to 0:00, the
     * no_track title is shown, blinking stops and the list is redrawn.
     */
    private void updateNowPlayingUi()
    {
        // Looked up on every call because onStop clears the field and the view can be re-inflated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when no title is shown or it reads
                    // no_track, so a title or error message from a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getCurrentPosition();
                    String s;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        s = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags act: they seek the
                // service when it plays this playlist and always update the label to the dragged
                // time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist to the manager through its static slot before starting the
     * SAVE request, which the manager answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.action.SAVE", null, this,
                                   Audio533696_PlaylistManager.class);
        intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME",
                        "Audio533696_playlist.json");
        Audio533696_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopTimeBlink()
    {
        // Making the label visible after stopping matters because the blinker may have stopped on
        // a hidden phase. Nothing happens until the label has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicatorsFromState()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions are ignored, so a click on a row with no valid position does nothing.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. The group id selects the action and the item id carries the row
     * index for onContextItemSelected. Track info is offered only when the item exists, and the
     * ringtone entry also requires a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasPhone()) {
                menu.add(CONTEXT_MENU_ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ID_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio533696_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached, using the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes back from the write-settings screen. If settings can now be
        // written and a request is pending, the flow moves on to the storage permission step.
        // Otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands over the playlist and starts from its current index, or
     * 0 without a playlist. Pause and stop go straight to the service. Prev and next go to the
     * service only when it plays this playlist, and otherwise just move this list's cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    intent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX",
                                   (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
                // the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index, and an id of -1 is left to super. The ringtone groups first
     * make sure system settings may be written, then go through the storage permission. Every
     * group this method knows returns true, even when nothing could be done, so the menu event is
     * consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_ID_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_ID_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_SET_RINGTONE, index);
                    }
                }
                return true;
            case CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            case CONTEXT_MENU_ID_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_ID_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_SET_ALARM_SOUND, index);
                    }
                }
                return true;
            case CONTEXT_MENU_ID_SHARE:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            // If the item yields no share text, the message names the app instead,
                            // so the share intent never carries empty text.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 AppNames.getName(this, appNameId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            case CONTEXT_MENU_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Clicking the entry only records the item and opens the progress dialog.
                        // The fetch starts in onPrepareDialog for that dialog.
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO_TAG);
                    }
                }
                return true;
            case 11:
                // Download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes, so
                        // intents that differ only in extras are not merged into one. The play
                        // intent carries the track, the playlist id, the manager action prefix, an
                        // optional title and a PendingIntent that reloads the saved playlist.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("turtle.oldies.onlinemusic.in.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", index);
                        playIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio533696_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio533696_PlaylistManager.createLoadIntent(this,
                                                                                        "Audio533696_playlist.json");
                        playIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly. Without it, the same
                        // download is requested through a start intent carrying the autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent download = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD",
                                                         null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", audioItem.uri);
                            download.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", true);
                            download.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY_INTENT", service);
                            startService(download);
                        }
                        getEventAction();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without playing. The bound service is used when available,
                        // otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        Intent download = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD",
                                                     null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", audioItem.uri);
                        download.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service. Without it the request is silently
                // consumed.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                getEventAction();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop are sent only when the row is the current track of the playlist
                // the service is playing, so they never hit a different track.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the track being played, the service seeks to 0 and the stored progress
                    // is reset. For any other row only the stored progress is reset, which needs
                    // the cache service. The list is redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting uses the bound cache service when present, otherwise a DELETE
                        // start intent with the item's uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent delete = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DELETE",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", audioItem.uri);
                        startService(delete);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the control bar and the list, restores the saved state and then chooses where the
     * playlist comes from. autoPlayTrack is read only on a fresh start, so a recreation does not
     * play it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533696_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML, which
            // onToolbarSwatchReady uses to find the control bar frame.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Holds the value of AppNames.getDefaultNameId, which is later passed back to
        // AppNames.getName.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultNameId(this);
        }
        boolean gettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState. A restored pendingItem
        // makes onPrepareDialog restart the track info fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt
                ("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.
                getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, a playlist is on its way by broadcast
        // and is not requested again. Only a fresh start then recomputes whether the list is
        // expandable, and the refresh animation resumes if expansion is running.
        if (!Audio533696_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533696_track_types,
                                                       R.array.Audio533696_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while track info is shown or being fetched, and otherwise
                // 86400000 ms, that is 24 hours, so a recent saved playlist is reused.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays under
                // the same id that expandPlaylist uses, so isSamePlaylist treats both as one
                // playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio533696/playlist_974582_271569_533696";
                Playlist.PlaylistBuilder tracksBuilder =
                    builder.fromResources(this, R.array.Audio533696_track_files,
                                      R.array.Audio533696_track_titles,
                                      R.array.Audio533696_track_descriptions,
                                      R.array.Audio533696_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio533696_track_types,
                                          R.array.Audio533696_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio533696_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
            // time the dialog opens and onSaveInstanceState reads its scroll position. OK and
            // cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).
                    create();
            case DIALOG_GETTING_INFO_TAG: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, but only
                // when a task is actually running.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO_TAG);
                        }
                    }
                });
                return dlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and an animation requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The task is cancelled and the service reference dropped, so no late callback reaches a
        // destroyed activity through these fields.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist and otherwise go to super. The shuffle choices apply the mode
     * and still pass the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // Scrolls the current track to the top only when the service plays this playlist, is
            // not stopped and has a current index. Otherwise a toast explains that there is no
            // current track.
            if (isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // restore it once the expansion broadcast arrives.
            savePlaylistState();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            String message = "";
            // Share text comes from the service's now playing text plus the item's shareable uri
            // when the service is prepared, otherwise from the list's current item, and as a last
            // resort from the app name.
            if (audioService != null && audioService.isPrepared()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 &&
                    !text.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, text);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message = message + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildListeningText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                                    AppNames.getName(this, appNameId));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(share);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional section is a heading, a divider line and a text that are
     * shown only when the text is non-empty. For the progress dialog, this is where the fetch
     * starts, so it runs again whenever the dialog is shown, including after recreation with a
     * restored pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String text = (trackInfoTitle != null &&
                                   trackInfoTitle.length() > 0 ?
                                   trackInfoTitle :
                                   getString(R.string.track_has_no_title));
                    tv.setText(text);
                }
                View v1 = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v1 = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v1 = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                v1 = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (v2 != null) v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout pass.
                        // Scrolling earlier would have no content height to scroll within.
                        final ScrollView sv =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_INFO_TAG) {
            final AudioItem finalItem = pendingItem;
            // A progress dialog with no item to fetch, for example after the item was lost, shows
            // an error task instead.
            if (finalItem == null) {
                if (handler != null) {
                    handler.post(new ShowTrackInfoErrorTask(this));
                }
                return;
            }
            // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which case the
            // dialog opens at once without metadata.
            if (finalItem.type.isLiveStream()) {
                if (!isNewHtml(finalItem.uri)) {
                    showTrackInfo(finalItem, AudioLoadResult.empty());
                } else {
                    pendingItem = finalItem;
                    DownloadCallback callback = new DownloadCallback(this, finalItem);
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    currentTask = streamTask;
                    streamTask.execute(finalItem.uri);
                }
                return;
            }
            pendingItem = finalItem;
            TrackInfoCallback callback = new TrackInfoCallback(this, finalItem);
            // Asset items are opened as file descriptors, with the playlist folder as a prefix
            // when it is non-empty, for example folder "music" and uri "a.mp3" give "music/a.mp3".
            // If opening fails, the state is cleared and the dialog shows the item's own data.
            if (finalItem.isAsset()) {
                AssetMetadataTask fileTask = new AssetMetadataTask(callback);
                currentTask = fileTask;
                try {
                    String assetPath = finalItem.uri;
                    String assetFolder = (playlist != null) ? playlist.folder : null;
                    if (assetFolder != null && !"".equals(assetFolder)) {
                        assetPath = assetFolder + "/" + assetPath;
                    }
                    fileTask.execute(getAssets().openFd(assetPath));
                } catch (IOException exc) {
                    exc.printStackTrace();
                    currentTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new ShowTrackDialogTask(this, finalItem));
                    }
                }
                return;
            }
            UrlMetadataTask metadataTask = new UrlMetadataTask(callback);
            currentTask = metadataTask;
            metadataTask.execute(finalItem.uri);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat entries that match the stored preferences each time the
        // menu is about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = shuffleMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context menu group id, and the track index comes from
     * pendingTrackIndex, not from the callback. grantResults can be empty, hence the length
     * check. Both pending fields are cleared on every outcome, including codes that are passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case CONTEXT_MENU_ID_SET_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ID_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-backed playlists are refreshed. An EXPANDED status expands again, SAVED
        // reloads with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio533696_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance. onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is open. Otherwise
        // the saved key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and the cache service only when the player is neither bound nor binding, so
     * a restart while a bind is pending does not bind twice. Each receiver is registered once with
     * the local broadcast manager, and the UI is then redrawn.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("turtle.oldies.onlinemusic.in.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // cacheBound takes the bindService result, so a failed bind is never unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (stateReceiver == null) {
            IntentFilter filter =
                new IntentFilter("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED");
            filter.addAction("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED");
            filter.addAction("turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED");
            filter.addAction("turtle.oldies.onlinemusic.in.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
            filter.addAction("turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, then
     * cancels the sync task, unbinds both services and unregisters all three receivers. The cached
     * views are dropped so they are looked up fresh on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio533696_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The swatch's primary color paints the control bar background. Its secondary color is passed
     * to applyThemeColors as the controls' primary color, where -1 again means the toolbar theme
     * decides.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout frame =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Whether the service's list is this playlist is
     * decided before the field is replaced, and a service with no playlist also counts as current.
     * The loaded list comes from the manager's static slot, the stored modes are applied to it,
     * and it is matched with the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    isCurrentPlaylist = true;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        isCurrentPlaylist = currentPlaylist.isSamePlaylist(playlist);
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533696_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateIndicatorsFromState();
                    // After loading, the playlist is saved again, publishing the merged list with
                    // its modes through the manager's static slot.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isNowPlayingRefreshEnabled();
                    updateNowPlayingUi();
                    isProgressDebugEnabled();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expansion from the resource arrays.
                expandPlaylist();
            } else if ("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    isCurrentPlaylist = true;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        isCurrentPlaylist = currentPlaylist.isSamePlaylist(playlist);
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533696_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateIndicatorsFromState();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                // The animation stops after an expansion broadcast even when no playlist was
                // delivered.
                stopRefreshAnimation();
            } else if ("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("turtle.oldies.onlinemusic.in.Audio533696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name. Of the error statuses, only
                    // ERROR_EXPANDING needs handling, since the refresh animation must stop.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheSyncEnabled();
        }
    }

    /**
     * Mirrors the service's broadcasts in the control bar, but only while the service plays this
     * activity's playlist. Broadcasts about other playlists are dropped before their action is
     * checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.STATE");
                intent.getIntExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                // Preparing shows the new title, the pause button and a zero position. Stopped
                // resets the bar and blanks the title unless it already reads no_track. Playing
                // redraws everything. Paused shows the play button and blinks the time. Every
                // state change then redraws the rows.
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isNowPlayingRefreshEnabled();
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("turtle.oldies.onlinemusic.in.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isProgressDebugEnabled();
                }
            } else if ("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleRefreshEnabled();
                String title = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.NOW_PLAYING_TEXT");
                // A missing title shows no_track. While stopped, a new title is blanked instead
                // when something other than no_track is shown, so a stopped player does not
                // display a track name.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("turtle.oldies.onlinemusic.in.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A non-null error message replaces the track title, and updateNowPlayingUi
                    // leaves it until the title is empty or no_track.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio533696 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCachedFiles = CachePolicy.isStorageAllowed();
                boolean startDownloads = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        (isPlayingCurrentPlaylist ?
                         activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean currentItemMatches = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isReady(audioUrl)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(audioUrl);
                                // A downloaded item stays downloaded only while the policy keeps
                                // cached files and its file still exists.
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (startDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!isPlayingCurrentPlaylist || !currentItemMatches)) {
                                    activity.audioCacheService.
                                        setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The mark for the current item is written after the checks above, so
                            // it overrides a STOPPED mark the same pass may have set.
                            if (isPlayingCurrentPlaylist && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.
                                            setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.
                                            setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.
                                        setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (activity.audioCacheService.isReady(audioUrl)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(audioUrl);
                                // Items whose downloaded flag still holds, or whose state is not
                                // DOWNLOADED, are skipped without counting as changed.
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any item's cache state was changed, so onPostExecute knows whether the
            // list needs redrawing.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Runs on the main thread, and the list is redrawn only when the sync changed
            // something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
