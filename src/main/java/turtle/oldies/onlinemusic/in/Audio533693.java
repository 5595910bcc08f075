/*
 * Runs a track-list screen for an audio player. It shows a playlist in a RecyclerView, drives a
 * bound AudioService for playback and a bound AudioCacheService for downloads, and offers
 * per-track actions such as caching, sharing and setting a ringtone, notification or alarm sound.
 * onCreate builds the playlist directly from resource arrays, or, when the list is expandable,
 * asks Audio533693_PlaylistManager to load or expand it; the result comes back as a local
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers three receivers,
 * and onStop saves, cancels the cache sync, unbinds and unregisters, so service-dependent paths
 * null-check audioService and audioCacheService. Playback state reaches the controls through
 * AudioServiceReceiver and a one-second progressUpdater loop, while shuffle and repeat modes are
 * persisted in a private preferences file and mirrored into both the activity's playlist and the
 * service's.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * The activity implements the adapter's click and context-menu callbacks itself, which is why
 * refreshTrackAdapter can construct TrackListAdapter with this activity in three argument slots.
 */
public class Audio533693 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.ContextMenuCreator {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material"
	 * parent package.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Each value is used as the group id of a context-menu item, while the item id carries the
	 * track position, so onContextItemSelected switches on the group and reads the track from
	 * getItemId. onCreateContextMenu adds only groups 1 to 4 and 6; the other values are still
	 * handled in onContextItemSelected.
	 */
	private static final int CMENU_RINGTONE = 1;
	private static final int CMENU_NOTIFICATION = 2;
	private static final int CMENU_ALARM = 3;
	private static final int CMENU_SHARE = 4;
	private static final int CMENU_TRACK_INFO_FETCH = 6;
	private static final int CMENU_CACHE_AND_PLAY = 11;
	private static final int CMENU_ADD_TO_CACHE = 12;
	private static final int CMENU_REMOVE_FROM_WANTED = 13;
	private static final int CMENU_PLAY = 14;
	private static final int CMENU_PLAY_FROM_HERE = 15;
	private static final int CMENU_PAUSE = 16;
	private static final int CMENU_STOP = 17;
	private static final int CMENU_RESTART = 18;
	private static final int CMENU_UNCACHE = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values serve as permission request codes, as pendingPermissionType, and as the switch
	 * keys in applyWithStoragePermission and onRequestPermissionsResult, which map them to the
	 * matching RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Matched in onActivityResult when the user comes back from the system write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Written to the activity's own getPreferences file by savePlaybackState and read back by
	 * refreshTrackAdapter to restore the list's scroll position.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	/**
	 * Written by savePlaybackState; nothing in this class reads these two keys back.
	 */
	private static final String KEY_PLAYER_STATE_OBSOLETE = "playerState";
	private static final String KEY_CURRENT_TRACK_OBSOLETE = "currentTrack";

	/**
	 * Keys for the instance-state Bundle written in onSaveInstanceState and read in onCreate.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * The stored string differs from the constant's name; the bundle entry under it holds
	 * refreshSpinning.
	 */
	private static final String KEY_REFRESHING = "StartProgressWhenActionReady";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * A separate shared-preferences file from the one getPreferences returns; it only holds the
	 * shuffle and repeat modes, stored as enum names.
	 */
	private static final String PREFERENCES_FILENAME = "turtle.oldies.onlinemusic.in.AudioActivity";
	private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * 86,400,000 ms is 24 hours, sent as the MAX_AGE_MILLISECS extra of a playlist LOAD request
	 * from onCreate and onRestart.
	 */
	private static final long PLAYLIST_LOAD_MAX_AGE = 86400000L;

	/**
	 * -1 means unset. onCreate fills it with the resource of the app's name.
	 */
	int appNameId = -1;
	/**
	 * These two fields carry a ringtone, notification or alarm request across the permission
	 * dialogs and the settings screen. Both go back to -1 once the request runs, is refused or is
	 * cancelled, and onActivityResult resumes only when neither is -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamingMode = PlayerType.STREAM;

	/**
	 * Kept and reused by showToast, so a new message replaces the text of the toast already on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyToolbarColors in onCreate and onToolbarSwatchReady; the inactive color
	 * is then derived from the active one.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	private int toolbarColor;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBindPending is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart and set again on connect, so onStop unbinds
	 * even when the connection has not arrived yet.
	 */
	private boolean cacheServiceBound;
	/**
	 * A new task is started on every cache-service connection; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Gate which items onCreateContextMenu adds and which actions onContextItemSelected performs;
	 * all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean titleBlinkState = false;

	/**
	 * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Filled by showTrackInfo, saved and restored with the instance state, and rendered by
	 * onPrepareDialog, where a null or empty field hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched. When it is restored non-null, onCreate forces a fresh
	 * playlist load, and onPrepareDialog of the progress dialog starts the fetch from it.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by onTrackInfoReady.
	 */
	ActionRunner trackInfoTask;
	/**
	 * hasNewHtml compares an item uri against this field, and a live stream whose uri equals it
	 * skips the network fetch. The field is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager by load or expand rather than
	 * straight from resources; it decides whether onStop saves the playlist and whether onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or adapter refresh plays track 0, and the flag is then
	 * cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needsRefresh;
	/**
	 * Remembers that the refresh animation is wanted while refreshMenuItem does not exist yet, so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;

	/**
	 * Set when the framework asks to retain an instance across a configuration change, and reset
	 * in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Null until built or loaded, and replaced when the playlist manager broadcasts a load or
	 * expansion, so most paths null-check it.
	 */
	private Playlist playlist;

	boolean showingTrackInfo;

	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private AudioCacheController cacheController;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These view references are looked up lazily, and onStop drops seekBar and trackTitleView so
	 * they are found again on the next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private String statusText;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * fetch callbacks run on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	private int rotation = -1;

	/**
	 * Set from the "AutoPlayTrack" extra on a fresh launch only, so recreation does not repeat it.
	 * It is consumed once by the service connection or by refreshTrackAdapter, and -1 means
	 * nothing to play.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * On connect, takes the service, syncs the controls, reconciles the service's playlist with
	 * this screen's, runs any pending autoplay, and repaints the mode icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// audioService is null-checked below and in updatePlayerControls before use.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			// A service paused on this playlist starts the blinking time text, the same cue the
			// Paused broadcast gives.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// A service with no tracks gets this playlist without autoplay. A service already
			// holding the same playlist keeps its instance, and this screen and its adapter adopt
			// it so both share one current index. A service playing a different playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter playlistAdapter = (TrackListAdapter) trackList.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlist);
						}
					}
				}

				// An explicit autoplay index wins over the pending flag. Both are cleared after
				// use, so a later reconnect does not restart playback.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			// The icons are repainted from the saved preferences whether or not a playlist was
			// exchanged above.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		// Only the flag is cleared; the audioService reference stays set.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at its files and a CacheSyncTask is started to
	 * reconcile its records with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			// selectFile is called before requestLoad, and both are called before the sync task
			// reads the cache.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio533693_cache.dat");

			// The task reads playlist and services through its activity field, so the field must
			// be set before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio533693.this;
			cacheSyncTask.execute();
		}

		// The audioCacheService reference is kept, so the direct calls in onContextItemSelected
		// still target it after a disconnect.
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible; TitleBlinker decides when the
	 * runs happen.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkState = !titleBlinkState;
			}
		}
	});

	/**
	 * Forces the time text back to VISIBLE, so stopping never leaves it hidden in the middle of a
	 * blink.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the seek bar and the elapsed time from the service. It reposts itself one second
	 * later only while the service reports playing, so the loop ends by itself after a pause or a
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPos = audioService.getCurrentPosition();
				// A position of -1 is shown as 0:00.
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, and then either
	 * builds the playlist from resources or asks the playlist manager for it, unless a load is
	 * already under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio533693_activity_title);

		// With NO_ID the inflated root keeps the id from its own layout instead of taking the
		// stub's id.
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			controlsViewStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsViewStub.inflate();
			if (controlsView == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		// The cached buttons are reused when already set and looked up otherwise;
		// updatePlayPauseButtons does the same.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Many methods call trackList.getAdapter() without a null check, so the layout must
		// contain R.id.recycler.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppNames.getDefaultNameId(this);
		}

		boolean shouldRefresh = false;
		// shouldRefresh becomes true when the track info dialog was showing or a fetch was in
		// progress. In either case the load below passes a maximum age of 0 instead of 86,400,000
		// ms.
		if (savedInstanceState != null) {
			shouldRefresh = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = shouldRefresh;

			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				shouldRefresh = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);

			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);

			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restoring refreshSpinning lets onCreateOptionsMenu restart the refresh animation
			// after recreation.
			refreshSpinning = savedInstanceState.getBoolean(KEY_REFRESHING);

			needsRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh launch, so a rotation does not repeat the
		// autoplay.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading, nothing new is requested and the playlist arrives
		// later through PlaylistManagerReceiver.
		if (!Audio533693_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533693_track_types, R.array.Audio533693_track_files);

			if (playlistExpandable) {
				needsRefresh = true;
				// A restored track info dialog forces a fresh load.
				refreshPlaylist(!showingTrackInfo && !shouldRefresh ? PLAYLIST_LOAD_MAX_AGE : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved modes. Its id string matches the one expandPlaylist uses.
				Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
				playlistExpander.id = "Audio533693/playlist_974582_271569_533693";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio533693_track_files, R.array.Audio533693_track_titles, R.array.Audio533693_track_descriptions, R.array.Audio533693_track_types);
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getSavedShuffleMode();
				playlistExpander.repeatMode = getSavedRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();
				playlist = playlistExpander.build();

				refreshTrackAdapter();
			}
		} else {
			// On recreation during a load, the restored playlistExpandable and needsRefresh are
			// kept; they are only recomputed on a fresh launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio533693_track_types, R.array.Audio533693_track_files);
				needsRefresh = playlistExpandable;
			}

			// Starts the refresh animation now, or marks it for onCreateOptionsMenu, while an
			// expansion is running.
			if (Audio533693_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the active color from the toolbar theme rather than
		// from a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the share text. With album and artist, "Song" becomes "Song (Album, Artist)". An
	 * online item then gets " " and its url appended. With no title, only the url is used. A
	 * result is wrapped in the listening_to string; with neither, it is empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String detail = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Each present field is added in the order album, artist, year, separated by
				// commas. For example, title "Song", album "A", no artist and year "1999" give
				// "Song (A, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				detail = title;

				// The space goes in only when there is text before the uri.
				if (audioItem.hasShareableUri()) {
					if (detail.length() > 0) {
						detail = detail + " ";
					}
					detail = detail + audioItem.uri;
				}
			} else {
				// With no title, the raw uri is used when it is non-empty.
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					detail = audioItem.uri;
				}
			}
		}

		// An empty result stays empty, so callers can fall back to the app-name message, as the
		// share paths do.
		detail = detail.length() > 0 ? getString(R.string.listening_to, detail) : "";

		return detail;
	}

	/**
	 * Encodes the action as the group id and the track position as the item id. An invalid
	 * position or a missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				// Add an option to fetch and show more info about the track.
				menu.add(CMENU_TRACK_INFO_FETCH, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CMENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CMENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CMENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored; any other position starts playback through playTrackAt.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Dispatches on the group id with the track index from the item id; an item id of -1 goes to
	 * the base class. Every handled branch returns true directly, except a successful
	 * cache-and-play and the play entries, which break out of the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			int trackIndex = item.getItemId();
			Intent intent = null;

			switch (item.getGroupId()) {
				case CMENU_RINGTONE:
					if (ringtoneEnabled) {
						// Without write-settings access, the request is parked and the user is
						// sent to grant it first. With access, it continues to the
						// storage-permission step. Either way the type and track travel in
						// pendingPermissionType and pendingTrackIndex.
						if (canWriteSettings()) {
							applyWithStoragePermission(REQUEST_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
						}
						return true;
					}
					return true;

				case CMENU_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							applyWithStoragePermission(REQUEST_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
						}
						return true;
					}
					return true;

				case CMENU_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							applyWithStoragePermission(REQUEST_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
						}
						return true;
					}
					return true;

				case CMENU_SHARE:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String detail = describeTrack(audioItem);
								// An item with no title and no uri describes as empty, so the
								// share text falls back to naming the app.
								if (detail.length() == 0) {
									detail = getString(R.string.listening_to, AppNames.getName(this, appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, detail);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					return true;

				case CMENU_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Only non-live, downloadable items are cached. A PLAY intent for this
							// track is wrapped in a PendingIntent and handed to the cache service
							// with the download. The call is direct when the service is bound, and
							// otherwise the same request is sent as a DOWNLOAD intent with
							// AUTOPLAY set.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// With flags 0, an existing PendingIntent with the same request
								// code and a matching intent would be returned with its old
								// extras. Taking a code from RequestCodes.next() for each
								// PendingIntent keeps them apart as long as it yields a new code
								// per call.
								int audioServiceRequestCode = RequestCodes.next();

								Playlist playlistForService = playlist;
								String playlistTitle = audioItem.title;

								intent = new Intent("turtle.oldies.onlinemusic.in.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
								if (playlistForService != null) {
									intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_ID", playlistForService.id);
								}
								intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX", Audio533693_PlaylistManager.getActionPrefix());
								if (playlistTitle != null && !playlistTitle.isEmpty()) {
									intent.putExtra("turtle.oldies.onlinemusic.in.extra.TITLE", playlistTitle);
								}

								// A load request for the saved playlist file travels along as its
								// own PendingIntent, together with the playlist id and the manager
								// prefix.
								Intent loadIntent = Audio533693_PlaylistManager.createLoadIntent(this, "Audio533693_playlist.json");
								intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent audioServicePendingIntent = PendingIntent.getService(this, audioServiceRequestCode, intent, 0);
								if (audioServicePendingIntent != null) {
									// The cache service's binder reference is preferred; the
									// intent path starts the service if it is not bound.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, audioServicePendingIntent);
									} else {
										intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", audioItem.uri);
										intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", true);
										intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
										startService(intent);
									}
									break;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
					return true;

				case CMENU_ADD_TO_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri);
								} else {
									intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", audioItem.uri);
									intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", false);
									startService(intent);
								}
								return true;
							}
						}
					}
					return true;

				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case CMENU_REMOVE_FROM_WANTED:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;

				case CMENU_UNCACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					return true;

				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case CMENU_TRACK_INFO_FETCH:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.type.isLiveStream()) {
								pendingTrackInfoItem = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							} else {
								pendingTrackInfoItem = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					return true;

				case CMENU_PLAY:
				case CMENU_PLAY_FROM_HERE:
					playTrackAt(trackIndex);
					break;

				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track; otherwise nothing happens, though the item still
				// counts as handled.
				case CMENU_PAUSE:
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist) {
							boolean isValidChoice = playlist.isCurrentIndex(trackIndex);
							if (isValidChoice) {
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);

								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					return true;

				case CMENU_STOP:
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist) {
							boolean isValidChoice = playlist.isCurrentIndex(trackIndex);
							if (isValidChoice) {
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);

								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					return true;

				// For the current track of this playlist, playback seeks to 0 and any cached
				// progress is reset. For any other track, only the cached progress is reset, which
				// needs the cache service. The rows are redrawn only when one of these happened.
				case CMENU_RESTART:
					if (audioService != null && playlist != null) {
						boolean restarted = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}

							restarted = true;
						} else if (audioCacheService != null) {
							// playlist.getUri is called with the menu's index without a range
							// check here.
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

							restarted = true;
						}
						if (restarted) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
			}

			// Reached only after a successful cache-and-play or one of the play entries.
			getEventName();
			getActivityTitleForAnalytics();

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Reloads the player-type preference, binds both services once, registers the three local
	 * receivers once each, and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamingMode = PodcastPreferences.getPlayerType(this);

		// The two flags keep repeated onStart calls from binding the audio service twice.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			final Intent serviceIntent = new Intent("turtle.oldies.onlinemusic.in.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same step, so it follows the audio service's bind
			// state.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only while its field is null; onStop unregisters it and nulls
		// the field.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED");
			intentFilter.addAction("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED");
			intentFilter.addAction("turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED");
			intentFilter.addAction("turtle.oldies.onlinemusic.in.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlayerControls();
	}

	/**
	 * True only when the service is connected and its playlist is this screen's playlist by
	 * isSamePlaylist. The controls and broadcasts are gated on it so that playback of a different
	 * playlist is not shown here.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Marks the track as current, then sends the service this playlist and a PLAY intent for the
	 * index. The index is updated before the item lookup, so it moves even when the adapter has no
	 * item there or the service is not connected.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter playlistAdapter = (TrackListAdapter) trackList.getAdapter();
		// The item is looked up through the adapter; a missing adapter or item returns before the
		// service is touched.
		AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the title view makes updatePlayerControls replace the title with the
			// service's now-playing text, because its check treats a null view as stale.
			trackTitleView = null;

			// If the connection is not up yet, the same play intent is used to bind;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBindPending = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Only manager-owned playlists are saved; resource-built ones are rebuilt in onCreate.
		if (playlistExpandable) {
			if (!Audio533693_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that is still pending, and both flags are reset so onStart
		// binds again.
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		// The seek bar and title view are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533693_activity_title);
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored enum name, defaulting to SEQUENTIAL when no value is stored.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// An unknown stored name makes valueOf throw IllegalArgumentException, so the fallback
			// chain below is reached only when prefs is null.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Applies the mode to this playlist and to the service's playlist, repaints the icon, persists
	 * the name, and shows the toast when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's playlist is not shuffled again when it has the same tracks as the one
		// shuffled just above.
		Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !playerPlaylist.hasSameTracks(playlist)) {
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// commit writes synchronously, so getSavedShuffleMode sees the new value on its next read.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// The options-menu paths pass null, so they change the mode without a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same lookup as getSavedShuffleMode, defaulting to OFF; an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode valid = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			valid = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (valid == null) {
			if (playlist != null) {
				valid = playlist.repeatMode;
			} else if (audioService != null) {
				valid = audioService.getRepeatMode();
			} else {
				valid = Playlist.RepeatMode.OFF;
			}
		}

		return valid;
	}

	/**
	 * The service gets the mode through its setter and this playlist gets it through its field,
	 * before the icon, the stored preference and the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Saves the list's scroll position for refreshTrackAdapter to restore, along with the
	 * playlist's state and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// -1 means no row is fully visible, for example with an empty list, and is stored as 0.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}

		// This is the activity's own preferences file, not PREFERENCES_FILENAME.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(KEY_LIST_INDEX, position);

				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE_OBSOLETE, playlist.playerState.name());
					editor.putInt(KEY_CURRENT_TRACK_OBSOLETE, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive color, ONE_TRACK uses the repeat-one icon in
	 * the active color, and ALL_TRACKS uses the plain icon in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon == null) {
			return;
		}

		// A null mode would throw here; getSavedRepeatMode never returns null when prefs are
		// available.
		switch (mode) {
			case OFF: {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ONE_TRACK: {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ALL_TRACKS: {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default: {
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes set the shuffle icon and the inactive color; SHUFFLE only
	 * recolors the current icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}

		switch (mode) {
			case SEQUENTIAL: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case SHUFFLE: {
				shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The pause button shows only when asked and when the service plays this playlist; in every
	 * case exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		showPause = showPause && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Computes the active color from the swatch, or from the toolbar theme's text color when given
	 * -1, and derives the inactive color from it. If the theme id is 0, the previous active color
	 * stays.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
			}
		} else {
			activeIconColor = swatchColor;
		}
		// When no toolbar theme resolves, inactive starts equal to active.
		inactiveIconColor = activeIconColor;

		int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveIconColor = ThemeUtils.getDisabledColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeIconColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView statusView = (TextView) findViewById(R.id.track_title);
		if (statusView != null) {
			statusView.setTextColor(activeIconColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeIconColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat are painted inactive here; updateShuffleIcon and updateRepeatIcon
		// apply the mode-specific color.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeIconColor);
		}
	}

	/**
	 * Colors the controls background only for a real swatch, then recolors the icons from the text
	 * color, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, and the background is then left as it is.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Delegates to the shared checker with the "material" parent package.
	 */
	@Override
	protected boolean isParentReachable() {
		String parentPackage = "material";
		return parentChecker.isReachable(this, parentPackage);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches
	 * onSaveInstanceState and the no_track comparisons elsewhere.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looked up lazily like the other cached views.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, giving it the accepted age.
	 * onCreate passes 0 when dialog state was restored and 86,400,000 otherwise, and onRestart
	 * passes 86,400,000.
	 */
	private void refreshPlaylist(long maxAge) {
		Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.action.LOAD", null, this, Audio533693_PlaylistManager.class);
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533693_playlist.json");
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and the device has telephony when the type is the ringtone. The first
	 * failure shows a toast and stops; otherwise the item, its folder and the type go to
	 * SetRingtoneService.
	 */
	private void startRingtoneService(int trackIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are still allowed without telephony.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types used here to a display name and throws for any other
	 * value.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Puts an empty playlist shell with the saved modes into the manager's current slot, sends an
	 * EXPAND request naming the four resource arrays and the save file, and starts the refresh
	 * animation. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533693_PlaylistManager.class);

		// The id string matches the resource-built playlist in onCreate.
		Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
		playlistExpander.id = "Audio533693/playlist_974582_271569_533693";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio533693_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533693_track_files);
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533693_track_titles);
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533693_track_descriptions);
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533693_track_types);

		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533693_playlist.json");

		// Asks the manager to save the playlist after expanding, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist itself.
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshState();
	}

	/**
	 * The playlist goes to the manager through its static current slot, not inside the intent, so
	 * the slot is set immediately before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.action.SAVE", null, this, Audio533693_PlaylistManager.class);

		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533693_playlist.json");

		Audio533693_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * With the menu item present, the animation runs and the pending flag is cleared. Without it,
	 * the flag is set so onCreateOptionsMenu can start the animation later.
	 */
	private void updateRefreshState() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Always clears the pending flag, even when there is no menu item to collapse.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist. It then
	 * restores the saved scroll position and runs any pending autoplay.
	 */
	private void refreshTrackAdapter() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			TrackListAdapter playlistAdapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533693);
			trackList.setAdapter(playlistAdapter);
		} else {
			TrackListAdapter playlistAdapter = (TrackListAdapter) trackList.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// The row index saved by savePlaybackState; 0 when none is stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay needs both the playlist and the service, so it waits for whichever of this
		// method and onServiceConnected runs second.
		if (playlist != null && audioService != null) {
			boolean isActivePlaylist;
			if (autoPlayTrackIndex >= 0) {
				isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different
				// playlist. For example, a service paused on this same playlist keeps its pause,
				// and the autoplay request is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Dispatches the control buttons by view id. Null views are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, track 0 is requested.
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While this playlist plays, previous and next are sent to the service. Otherwise only
			// the local selection moves and the rows are redrawn, with no playback started.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null){
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, starting from the saved mode rather than the
			// playlist's field.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Looks up the seek bar on every call and does nothing if the layout has none. It shows live
	 * state when this playlist is playing, and otherwise resets the controls to "no track".
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);

			// Duration and position are read only once the service reports prepared; before that
			// the bar just sits at 0.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view was reset or still shows no_track, so
				// texts such as an error message set by a broadcast stay.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				// A position of -1 is shown as 0 and 0:00.
				int seekPos = audioService.getCurrentPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalTime = audioService.getDuration();
				setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

				// Starts the once-per-second progress loop while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while this playlist is playing. The time text follows
			// the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// The reset path also stops the blink and redraws the rows so no row keeps a playing
			// state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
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
	 * Keeps the share item pinned to the toolbar when enabled, and keeps refresh only when
	 * needsRefresh. A refresh remembered in refreshSpinning starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is only kept while needsRefresh, so updateRefreshState falls back to the
		// flag otherwise.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshState();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Handles mode changes, jump-to-current, share, stop and refresh. Unhandled items go to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The shuffle cases leave handled false, so the base class also receives these items;
			// the repeat cases count as handled only when a playlist exists.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			// isPlayingPlaylist has already checked that audioService and playlist are non-null.
			// The scroll puts the current track at the top with no offset.
			case R.id.goto_current_track: {
				if (isPlayingPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			// Builds the share text from what is playing now, and falls back to a message naming
			// the app.
			case R.id.share: {
				Intent intent = null;
				String detail = "";

				// With a prepared player, the service's now-playing text is used, plus the item
				// uri when it is shareable. A no_track text is not shared.
				if (audioService != null && audioService.isPrepared()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						detail = getString(R.string.listening_to, name);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (detail.length() > 0) {
							detail = detail + " ";
						}
						detail = detail + audioItem.uri;
					}
				} else {
					// Without a prepared player, the playlist's current item is described with
					// describeTrack.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						detail = describeTrack(audioItem);
					}
				}

				// Covers an empty description from either branch.
				if (detail.length() == 0) {
					detail = getString(R.string.listening_to, AppNames.getName(this, appNameId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, detail);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			// Saves the scroll position first so refreshTrackAdapter can restore it after the
			// expanded playlist arrives.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu submenu = shuffleModeMenu.getSubMenu();
			if (submenu != null) {
				MenuItem modeItem = submenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu submenu = repeatModeMenu.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode;
				repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem modeItem = submenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	/**
	 * Below Android M there is no runtime write-settings check, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Parks the request, then asks for confirmation before opening the system write-settings
	 * screen for this package. Any answer but OK clears the parked request, and onActivityResult
	 * resumes it on return.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener miscButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opened with startActivityForResult so onActivityResult receives
						// REQUEST_WRITE_SETTINGS when the user comes back.
						intent.setData(Uri.parse("package:turtle.oldies.onlinemusic.in"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;

					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		};
		DialogInterface.OnCancelListener miscCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), miscButtonListener, miscCancelListener);
	}

	/**
	 * If storage permission is already granted, the service starts at once and the parked request
	 * is cleared. Otherwise the permission is requested, after a rationale dialog when the system
	 * asks for one, and the parked track is left for onRequestPermissionsResult.
	 */
	private void applyWithStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		// The request code is the type, so onRequestPermissionsResult knows which sound to set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener miscButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType is read when OK is pressed; the cancel
								// paths reset it to -1 first.
								ActivityCompat.requestPermissions(Audio533693.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								return;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								return;

							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				};
				DialogInterface.OnCancelListener miscCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), miscButtonListener, miscCancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Any other type starts nothing but still clears the parked request.
		switch (type) {
			case REQUEST_RINGTONE:
				startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Maps the request code back to a RingtoneManager type and uses the parked track index. The
	 * parked request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				// An empty result array, as with an interrupted request, counts as refused.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Also runs after the default branch, so any other request code clears the parked ringtone
		// request as well.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Resumes a parked ringtone request once the user returns from the settings screen with write
	 * access granted; without access it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					// Both fields must still be set; a cancelled dialog has already reset them.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						applyWithStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
				setMessage(text).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * The fetch is cancelled before the base class tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Marks that the instance is being retained, and returns whatever the base class keeps.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state, the fetch in progress, the refresh flags and the status text for
	 * onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise no offset
		// is saved, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_REFRESHING, refreshSpinning);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For a manager-owned playlist, reads the manager's last status on restart. EXPANDED expands
	 * again, SAVED reloads the saved file with a 24-hour age, and any other status requests
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			// readStatus reports what the manager last did, which may have finished while this
			// screen was stopped.
			PlaylistStatus playlistStatus = Audio533693_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				refreshPlaylist(PLAYLIST_LOAD_MAX_AGE);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * A device whose phone type is NONE reports no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * In the background, walks every playlist item and reconciles the cache service's records with
	 * the files on disk and with what the audio service is playing. It returns whether anything
	 * changed, and onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio533693 activity;

		@Override
		protected final Object doInBackground(Object[] notUsed) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// When storage is not allowed, no cached file counts as present, so downloaded
				// records are cleared below.
				boolean cacheEnabled = CachePolicy.isStorageAllowed();
				boolean canDownload = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The item-by-item comparison below uses the service's current item only while
					// the service plays this playlist.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is not playing this playlist, AudioItem.empty() stands in
					// for the current item, so isSameAs has a placeholder to compare against
					// rather than a real track.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String downloadUrl = audioItem.uri;
						boolean thisIsPlaying = audioItem.isSameAs(currentItem);

						// Items the cache service is not ready to report on skip the file checks
						// but still receive the playback-state update further down.
						if (activity.audioCacheService.isReady(downloadUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(downloadUrl);

							// A record marked downloaded whose path is empty or whose file is gone
							// is unmarked. For example, a filePath of "" gives fileIsReady false
							// and setDownloaded false.
							if (cacheItem.downloaded) {
								boolean fileIsReady = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
									String cachePath = cacheItem.filePath;
									File cacheFile = new File(cachePath);
									if (cacheFile.exists()) {
										fileIsReady = true;
									}
								}
								if (!fileIsReady) {
									activity.audioCacheService.setDownloaded(downloadUrl, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED state without the downloaded flag is settled either
								// way. If the file exists the flag is set, otherwise the state
								// drops to NONE, and both count as a change.
								boolean fileIsReady = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
									String cachePath = cacheItem.filePath;
									File cacheFile = new File(cachePath);
									if (cacheFile.exists()) {
										fileIsReady = true;
									}
								}
								if (fileIsReady) {
									activity.audioCacheService.setDownloaded(downloadUrl, true);
								} else {
									activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading only when auto-download is allowed
							// and the item is downloadable and not a live stream.
							if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.startDownload(audioItem.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING state left on an item that is not the one
								// playing becomes STOPPED.
								if (!isPlaying || !thisIsPlaying) {
									activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The playing item's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. A stopped service leaves it unchanged.
						if (isPlaying && thisIsPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run; queued downloads are
					// not started and no playback states are set.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String downloadUrl = audioItem.uri;

						if (activity.audioCacheService.isReady(downloadUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(downloadUrl);

							if (cacheItem.downloaded) {
								boolean fileIsReady = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
									String cachePath = cacheItem.filePath;
									File cacheFile = new File(cachePath);
									if (cacheFile.exists()) {
										fileIsReady = true;
									}
								}
								if (!fileIsReady) {
									activity.audioCacheService.setDownloaded(downloadUrl, false);
									changed = true;
								}
							} else {
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									boolean fileIsReady = false;
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										String cachePath = cacheItem.filePath;
										File cacheFile = new File(cachePath);
										if (cacheFile.exists()) {
											fileIsReady = true;
										}
									}
									if (fileIsReady) {
										activity.audioCacheService.setDownloaded(downloadUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null && activity.audioCacheService == null){
				// the cache service is not bound
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only for a task that was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the info dialog around a freshly inflated view, and a cancellable progress dialog
	 * whose cancel also cancels the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int whichButton) {
										showingTrackInfo = false;
									}
								}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});

				return builder.create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Only a cancel with a running task clears the pending item and removes the
				// dialog, so it is built anew the next time.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;

									pendingTrackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the fetch for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title shows the "no title" string instead of a blank line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each optional section has a heading, a line and a text that are shown or
					// hidden together. showTrackInfo sets artist, album and year to empty strings,
					// so those three sections are hidden after a fetch.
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

							// The scroll is posted so it runs after the text is laid out.
							// onTrackInfoReady sets the offset to 0 for a new dialog, and a
							// rotation restores the saved offset.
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
				break;

			// Chooses the fetch by item kind: stream info for live streams, asset metadata for
			// bundled files, and URL metadata for everything else.
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingTrackInfoItem != null) {
					final AudioItem audioItem = pendingTrackInfoItem;
					if (audioItem.type.isLiveStream()) {
						// A live stream whose uri equals lastBadHtml is answered at once with the
						// empty result, without a network fetch.
						if (hasNewHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
							StreamInfoTask task = new StreamInfoTask(new Audio533693_StreamInfoListener(this, audioItem));
							trackInfoTask = task;
							task.execute(audioItem.uri);
						} else {
							onTrackInfoReady(audioItem, AudioLoadResult.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;
						TrackInfoLoadListener fileListener = new Audio533693_TrackInfoListener(this, audioItem);

						// Asset files are opened through AssetFileDescriptor, which the metadata
						// task receives instead of a path.
						if (audioItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(fileListener);
							trackInfoTask = task;

							try {
								String audioPath = audioItem.uri;
								String playlistPrefix = (playlist != null) ? playlist.folder : null;
								// A non-empty playlist folder is prefixed. For example, folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (playlistPrefix != null && !"".equals(playlistPrefix)) {
									audioPath = playlistPrefix + "/" + audioPath;
								}
								AssetFileDescriptor fileDescriptor = getAssets().openFd(audioPath);
								task.execute(fileDescriptor);
							} catch (IOException exception) {
								exception.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									// The dialog is replaced in a posted runnable, so this runs
									// after this prepare call has returned.
									mainHandler.post(new Audio533693_ShowTrackDialogTask(this, audioItem));
								}
								return;
							}
						} else {
							// The listener is the same track-info listener the asset path uses;
							// only the source differs.
							UrlMetadataTask task = new UrlMetadataTask(fileListener);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					// No pending item means there is nothing to fetch, so the progress dialog is
					// dismissed right away and the failure shown.
					if (mainHandler != null) {
						mainHandler.post(new Audio533693_TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	// Called with the fetched info; shows the track info dialog on the main thread.
	void onTrackInfoReady(final AudioItem audioItem, final AudioLoadResult trackInfo) {
		// The task and pending item are cleared before the post, so a state save in between does
		// not restore a finished fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			// Inside the runnable, the progress dialog goes first and the fields are filled before
			// showDialog. showingTrackInfo must be true by then, because onPrepareDialog fills the
			// view only when it is set.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	private void showTrackInfo(AudioItem audioItem, AudioLoadResult trackInfo) {
		// empty() is compared by reference, so only the instance returned by AudioLoadResult.empty()
		// takes the short path.
		if (trackInfo == null || trackInfo == AudioLoadResult.empty()) {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		} else {
			// The platform line separator joins the title parts and the server lines.
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is placed under the item title after a blank line; for
			// example, "Radio X" and "Song" give "Radio X", an empty line, then "Song".
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;

			StringBuilder shoutcastInfo = new StringBuilder();

			// A non-zero serverStatus is shown as online. The server text is five lines: status,
			// current and unique listeners, peak, maximum and bitrate.
			String serverStatus = getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo.append(serverStatus);
			shoutcastInfo.append(lineSeparator);

			String listenerCounts = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
			shoutcastInfo.append(listenerCounts);
			shoutcastInfo.append(lineSeparator);

			String peak = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
			shoutcastInfo.append(peak);
			shoutcastInfo.append(lineSeparator);

			String serverMax = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
			shoutcastInfo.append(serverMax);
			shoutcastInfo.append(lineSeparator);

			String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
			shoutcastInfo.append(bitrate);

			trackInfoShoutcast = shoutcastInfo.toString();
		}

		// Artist, album and year are always emptied here, and the description comes from the
		// playlist item rather than from the fetch.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Returns false for null. Otherwise it returns true whenever the value differs from
	 * lastBadHtml, which includes every non-null value while lastBadHtml is null.
	 */
	private boolean hasNewHtml(String html) {
		if (html == null) {
			return false;
		}

		if (!html.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist, nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service's playlist equals this screen's current one, the new playlist
				// keeps its own current index.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service holding an unrelated playlist is left untouched; returning here
					// also skips the setPlaylist call below.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only when its item matches the service's
					// current item. Otherwise the item is searched in the new playlist, first as
					// an item and then by uri, and -1 is left when nothing matches.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state so the rows show it
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else {
				boolean isError = ("turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR".equals(action)) ? true : false;

			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces this
	 * screen's one, a failed load falls back to expanding from resources, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist tempPlaylist;
			boolean isLoaded;

			String action = intent.getAction();
			if ("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isLoaded is computed before the playlist is replaced. It is true when the
				// service has no playlist or already holds this one, and it can only be true when
				// audioService is non-null.
				isLoaded = false;
				if (audioService != null) {
					Playlist otherPlaylist = audioService.getPlaylist();
					if (otherPlaylist != null) {
						isLoaded = otherPlaylist.isSamePlaylist(playlist);
					} else {
						isLoaded = true;
					}
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				tempPlaylist = Audio533693_PlaylistManager.getCurrentPlaylist();

				// The loaded playlist takes the saved modes, so user choices win over whatever the
				// file held.
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded playlist is written back through the manager right after it is
					// adopted.
					savePlaylist();

					// The service is only repointed when it had no playlist or already played this
					// one; a different playlist keeps playing.
					if (isLoaded) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerControls();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as for a loaded playlist, but without savePlaylist, since
				// the EXPAND request already asked the manager to save.
				isLoaded = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null) {
						isLoaded = currentPlaylist.isSamePlaylist(playlist);
					} else {
						isLoaded = true;
					}
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				tempPlaylist = Audio533693_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (isLoaded) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Runs whether or not the manager had a playlist to hand over.
				stopRefreshAnimation();
			} else if ("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("turtle.oldies.onlinemusic.in.Audio533693.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; valueOf throws for an unknown name.
				String statusText = intent.getStringExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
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
	 * Mirrors playback broadcasts onto the controls. Every broadcast is ignored while the service
	 * is not playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This check covers every action below, including errors.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.STATE");
				int playerType = intent.getIntExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no state.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Shows the pause button before playback starts, so the user can stop a slow
					// preparation.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);

						stopTitleBlink();
						break;

					// A paused track is signalled by blinking the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					// On stop, a custom title is blanked, while no_track stays.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopTitleBlink();

						// Once this status is blank, the no_track check in
						// NOW_PLAYING_TEXT_CHANGED also blanks later texts that arrive while the
						// service is stopped.
						if (statusText != null) {
							if (statusText.equals(getString(R.string.no_track))) {
							} else {
								setTrackTitle("");
							}
						}
						break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED".equals(action)) {
				// A broadcast without the extra moves the bar to 0.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("turtle.oldies.onlinemusic.in.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);

					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. A real text arriving while the service is
				// stopped is blanked unless the status already shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (statusText.equals(getString(R.string.no_track))) {
							} else {
								title = "";
							}
						}
					}
				}

				setTrackTitle(title);
			} else if ("turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("turtle.oldies.onlinemusic.in.broadcast.ERROR".equals(action)) {
				// The error message takes the title slot; updatePlayerControls keeps it until the
				// status returns to no_track or the view is reset.
				String errorMessage = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
