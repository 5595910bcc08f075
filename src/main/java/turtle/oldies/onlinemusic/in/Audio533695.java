/*
 * Drives an audio playlist screen. It builds or requests the track list, shows it in a
 * RecyclerView, and sends play, pause, stop, seek and skip commands to a bound AudioService as
 * intents. Broadcasts from that service update the seek bar, time labels, title and play/pause
 * buttons. Loading, expanding and saving the playlist run in a PlaylistManager service that
 * reports back through local broadcasts. A background CacheSyncTask reconciles cache states once
 * AudioCacheService binds. onStart binds both services and registers the receivers, and onStop
 * undoes each step, so service calls are null-guarded. Shuffle and repeat modes are kept in shared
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

@SuppressWarnings("unused,SpellCheckingInspection")
public class Audio533695 extends AndromoActivity
	implements TrackListAdapter.OnItemClickListener, TrackListAdapter.ContextMenuCreator, View.OnClickListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background color applied to the music controls bar. onToolbarSwatchReady sets it only when
	 * the swatch color is not -1.
	 */
	private int toolbarColor;

	/**
	 * The last text passed to setTrackTitle, saved under "StatusText" across recreation. Several
	 * handlers compare it with the no_track string to decide whether to clear the title or refill
	 * it from the service.
	 */
	private String statusText;

	/**
	 * Intent extra holding the index of a track to start once both the playlist and the service
	 * are ready. onCreate reads it only on a fresh start, and -1 means none.
	 */
	public static final String AUTO_PLAY_TRACK_ARGUMENT = "AutoPlayTrack";
	public static final String FROM_NOTIFICATION_ARGUMENT = "fromNotification";

	/**********************************************************************************************
	 *
	 * Instance Variables
	 *
	 *********************************************************************************************/
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so null means it is not
	 * registered with the local broadcast manager.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Holds the return value of bindService and is set again by onServiceConnected. onStop unbinds
	 * the cache service only while this is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Started when the cache service connects; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;

	private AudioCacheController cacheController;

	private SetRingtoneReceiver setRingtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/* Track Info Dialog */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState writes it and onCreate restores
	 * it, so a recreated dialog scrolls back to the same place; showTrackInfo resets it to 0 for
	 * each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The title and the album, artist, year, stream-status and description fields below are the
	 * texts shown by dialog 2. onPrepareDialog hides a section whenever its text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3) and cleared when the
	 * result arrives or the progress dialog is cancelled. It is saved as a parcelable, so a
	 * recreated screen still knows a fetch was in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata fetch. Cancelling the progress dialog cancels it, and so does
	 * onDestroy.
	 */
	ActionRunner trackInfoTask;
	/**
	 * Stream URI for which hasNewHtml returns false, so opening info for that stream skips the
	 * status fetch. It is volatile, which makes a write on one thread visible to the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is up; its OK and cancel handlers clear it. onCreate uses
	 * it to request the playlist load with a max age of 0 instead of a day.
	 */
	boolean showingTrackInfo;

	/* Playlist Manager */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding. In that
	 * case the list goes through PlaylistManager and "Audio533695_playlist.json" instead of being
	 * built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected or updatePlaylistView starts track 0 and then clears
	 * it. onCreate always resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. Until then, updateRefreshProgress can
	 * only record the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the menu item existed.
	 * onCreateOptionsMenu applies it, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;

	/* Player Controls */
	int appNameId = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission or
	 * write-settings grant, paired with pendingTrackIndex. -1 in either means nothing is pending,
	 * and both are reset after every permission result.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, which replaces its text on each call instead of creating
	 * a new one.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for the control icons. applyThemeColors replaces it with the toolbar theme's
	 * text color or a swatch color, and derives inactiveIconColor from it for shuffle and repeat
	 * when they are off.
	 */
	private int toolbarIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBound is set by onServiceConnected. serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**********************************************************************************************
	 *
	 * Customize the following attributes to show/hide context menu items.
	 *
	 *********************************************************************************************/
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, the share item is always shown in the toolbar with its own icon; otherwise it is
	 * removed from the options menu.
	 */
	private boolean shareInToolbar = true;

	private int lastRotation = -1;
	/**
	 * Track index taken from the launch intent. Whichever of onServiceConnected or
	 * updatePlaylistView runs first with both a playlist and a service consumes it and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	/**********************************************************************************************
	 *
	 * Inner Classes
	 *
	 *********************************************************************************************/
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts from the service are ignored unless the service is playing this screen's
			// playlist, so another screen's playback never moves these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra carries the name of a PlaybackState constant; valueOf throws if
				// the name is missing or unknown.
				String state = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.STATE");
				intent.getIntExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing shows the pause button and resets the bar and the time to 0:00
					// before playback actually starts.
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
					case Stopped:
						// onStop clears seekBar, so the bar is looked up again here before it is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is cleared unless it already shows the no_track text, which
						// stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi also restarts the one-second progressUpdater loop,
						// which stops rescheduling itself whenever the service is not playing.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the blinker repeatedly toggles the visibility of the
						// current-time label.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}

				// The rows are redrawn so the adapter can reflect the new playback state on each
				// track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position moves the bar and the time label directly; 0 is used when the
					// extra is absent.
					int pos = intent.getIntExtra("turtle.oldies.onlinemusic.in.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.NOW_PLAYING_TEXT");
				// An empty or null text becomes no_track. When the service is stopped, any other
				// text is replaced by "" unless the title already shows no_track. For example,
				// "Song A" arriving after a stop while the title reads "Song B" blanks the title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED".equals(action)
				&& "turtle.oldies.onlinemusic.in.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is registered in onStart but matches no branch, so only ERROR
				// reaches this body, where a non-null message replaces the title.
				String msg = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the replies to the LOAD, EXPAND and SAVE requests that this activity sends
			// to PlaylistManager.
			String action = intent.getAction();

			if ("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, against the old list. It
				// is false when there is no service or the service holds a different playlist, and
				// true when the service holds this playlist or none at all.
				boolean playingCurrentList = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playingCurrentList = false;
				}
				// The modes come from preferences, so the user's saved choice overrides whatever
				// the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = PlaylistManager.getCurrentPlaylist();

				// A null loaded playlist leaves the current list and view untouched.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing runs before the view update, so the loaded list's current index
					// already matches the service's current item when the rows are drawn.
					syncServicePlaylist(playlist);
					updatePlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded list straight back through a SAVE request, with the
					// preference modes applied.
					savePlaylist();

					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();
					// A list that arrives while the service is paused on it restarts the time
					// blink that the title refresh would otherwise leave off.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so a full expansion starts; it later answers with
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as PLAYLIST_LOADED, but without a SAVE here because the expand
				// request already sets SAVE_AFTER_EXPANDING. The spinner stops even when no list
				// came back.
				boolean playingCurrentList = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playingCurrentList = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshProgress();
			} else if ("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING acts, by
				// stopping the refresh spinner; save and load errors are ignored.
				String errorStr = intent.getStringExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.STATUS");
				if (errorStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder and its reference is read. The result may be
			// null, so every use below checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;
			// The controls refresh right away so they reflect whatever the service is already
			// doing.
			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			// Make sure our playlist is set up properly if we're playing the same one as the service
			if (playlist != null && audioService != null) {
				Playlist servicePL = audioService.getPlaylist();
				// A service with no tracks gets this list with autoplay off. A service already
				// holding the same playlist is adopted instead, so the activity and the service
				// share one instance, one current index and one state, and the adapter is pointed
				// at that instance.
				if (servicePL == null || servicePL.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSamePlaylist(servicePL)) {
						playlist = servicePL;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePL);
						}
					}
				}

				// An explicit track from the launch intent takes priority over a pending start of
				// track 0, and each is consumed only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are redrawn from the preference modes now that the service can also be
			// consulted.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference is kept until onDestroy, so
			// guards that test it for null still pass.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			// The cache file is selected and a load requested before the CacheSyncTask starts
			// reading item states.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio533695_cache.dat");

			cacheTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field, which must be set
			// before execute.
			cacheTask.activity = Audio533695.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheController = null;
		}
	};

	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity. showTrackInfo and the dialog code post their
	 * UI work through it.
	 */
	private final Handler handler = new Handler();
	// Blinks the current time while playback is paused
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each run shows or hides the label and then flips the flag, so successive runs
				// alternate visible and invisible.
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position and reschedules itself on the seek bar every 1000 ms
			// while the service reports playing. Once playback stops the loop ends until
			// updatePlaybackUi posts it again. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/***********************************************************************************************
	 *
	 * Add view click listeners
	 *
	 **********************************************************************************************/
	@Override
	public void onClick(View v) {
		// Dispatches by view id; clicks on views without a matching id do nothing.
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and sends the play action for its
				// current index, or 0 when there is no playlist. The command goes through
				// startService, so the service keeps running on its own.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this list, previous and next are sent to it. Otherwise only
			// the local selection moves and the rows redraw, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			Playlist.ShuffleMode mode = this.getShuffleMode();
			// SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL, each with its own
			// toast.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycle through modes
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
			// mode.
			switch (mode) {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first because the receivers registered in onStart need it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio533695_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the ids from the music_controls layout, which
			// onToolbarSwatchReady and the button lookups below rely on.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Register view click handlers
		// This MUST be done AFTER the view stub is inflated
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Recycler view and list management
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only when still -1, so the default name is looked up once per instance.
		if (appNameId == -1) {
			appNameId = AppNames.getDefaultNameId(this);
		}

		boolean trackInfoPending = false;
		// Restores the dialog, title and refresh state. A saved pendingTrack means an info fetch
		// was running, so it counts as track info pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay index is read only on a fresh launch, so a recreated screen does not start
		// the track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_ARGUMENT, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_ARGUMENT, false);
		}
		autoPlayPending = false;

		// If PlaylistManager is already loading or expanding, no new request is made, because its
		// broadcast will deliver the list. Otherwise an expandable list is loaded with a max age
		// of 0 when track info is showing or pending, and 86400000 ms (24 hours) otherwise. A
		// plain list is built synchronously from four resource arrays.
		if (!PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio533695_track_types, R.array.Audio533695_track_files);
			boolean needsDelay = showingTrackInfo || trackInfoPending;
			if (playlistExpandable) {
				needRefreshAction = true;
				refreshPlaylist(needsDelay ? 0L : 86400000L);
			}
			else {
				// Create playlist from resources
				Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same id string.
				playlistExpander.id = "Audio533695/playlist_974582_271569_533695";

				Playlist.PlaylistBuilder resourceExpander = playlistExpander.fromResources(this,
					R.array.Audio533695_track_files, R.array.Audio533695_track_titles,
					R.array.Audio533695_track_descriptions, R.array.Audio533695_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				updatePlaylistView();
			}

		} else {
			// While the manager is busy, expandability is recomputed only on a fresh start; after
			// recreation the saved flag stands. A running expansion requests the spinner, which
			// waits for the menu if needed.
			if (savedInstanceState == null) {
				// Mark as expandable
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio533695_track_types, R.array.Audio533695_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the icon color from the toolbar theme.
		this.applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only once. serviceBindRequested blocks a second bind before onServiceConnected,
		// and BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("turtle.oldies.onlinemusic.in.audio.action.START", null, this, AudioService.class);
			intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// cacheBound takes the result of bindService, so a failed bind is never unbound in
			// onStop.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the in-process LocalBroadcastManager only when its
		// field is null, matching the unregistering in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.broadcast.STATE_CHANGED");
			filter.addAction("turtle.oldies.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("turtle.oldies.onlinemusic.in.broadcast.POSITION_CHANGED");
			filter.addAction("turtle.oldies.onlinemusic.in.broadcast.TRACK_CHANGED");
			filter.addAction("turtle.oldies.onlinemusic.in.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
			filter.addAction("turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Uses whatever audioService reference is held. On a first start, before the service
		// connects, this shows the no-track state.
		updatePlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and the current track to this activity's preferences.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while PlaylistManager is already saving or expanding; an expansion
		// saves on its own.
		if (playlistExpandable && !PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			// Interrupts the background work; the task's loops also stop at their next isCancelled
			// check.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is also needed when the bind was only requested, since bindService has already
		// registered the connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped so the next setter looks them up again after the screen returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch and drops the references to the service and the pending
		// track.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 builds the track info dialog and keeps its view, which onPrepareDialog fills and
		// onSaveInstanceState reads. Id 3 builds the progress dialog shown while info is fetched.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes dialog 3, so the next
						// showDialog(3) builds it afresh.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Called before each showing. For id 2 the title falls back to track_has_no_title. Each of
		// artist, album, year, stream status and description shows its heading, divider and text
		// when non-empty, and hides all three with GONE otherwise.
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);
						tv.setText(title);
					}

					View vHeader = trackInfoView.findViewById(R.id.artist_heading);
					View vLine = trackInfoView.findViewById(R.id.artist_line);
					TextView tvLab = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tvLab != null) {
							tvLab.setText(trackInfoArtist);
							tvLab.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tvLab != null) {
							tvLab.setVisibility(View.GONE);
						}
					}

					vHeader = trackInfoView.findViewById(R.id.album_heading);
					vLine = trackInfoView.findViewById(R.id.album_line);
					tvLab = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tvLab != null) {
							tvLab.setText(trackInfoAlbum);
							tvLab.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tvLab != null) {
							tvLab.setVisibility(View.GONE);
						}
					}


					vHeader = trackInfoView.findViewById(R.id.year_heading);
					vLine = trackInfoView.findViewById(R.id.year_line);
					tvLab = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tvLab != null) {
							tvLab.setText(trackInfoYear);
							tvLab.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tvLab != null) {
							tvLab.setVisibility(View.GONE);
						}
					}

					vHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					vLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tvLab = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tvLab != null) {
							tvLab.setText(trackInfoShoutcast);
							tvLab.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tvLab != null) {
							tvLab.setVisibility(View.GONE);
						}
					}


					vHeader = trackInfoView.findViewById(R.id.description_heading);
					vLine = trackInfoView.findViewById(R.id.description_line);
					tvLab = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tvLab != null) {
							tvLab.setText(trackInfoDescription);
							tvLab.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description text
								// has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tvLab != null) {
							tvLab.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Each preparation of dialog 3 starts a fetch. A live stream whose uri differs
				// from lastBadHtml gets a StreamInfoTask, and other streams go straight to
				// showTrackInfo with an empty result. Assets are read with openFd and other tracks
				// by URL.
				if (pendingTrack != null) {
					AudioItem item = pendingTrack;
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingTrack = item;
							AudioItemListener listener = new AudioItemListener(this, item);
							StreamInfoTask htmlTask = new StreamInfoTask(listener);
							trackInfoTask = htmlTask;
							htmlTask.execute(item.uri);
						}
						else {
							showTrackInfo(item, AudioLoadResult.empty());
						}
					} else {
						pendingTrack = item;
						TrackInfoListener listener = new TrackInfoListener(this, item);

						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;

							try {
								String filename = item.uri;
								// A non-empty playlist folder is prefixed to the asset name, so
								// folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								task.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								// If the asset cannot be opened, the pending state is cleared and
								// ShowTrackTitleTask is posted instead of keeping the progress dialog.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new ShowTrackTitleTask(this, item));
								}
							}
						} else {
							UrlMetadataTask task = new UrlMetadataTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no pending track there is nothing to fetch, so an error task is posted
					// instead.
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
			default:
				break;
		}
	}


	/***********************************************************************************************
	 *
	 * Options menu.
	 *
	 **********************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar or removed. Refresh is kept only when needed, and a
		// spinner requested earlier starts as soon as the item exists.
		if (shareInToolbar) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle (radio) item based on current mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Update repeat (radio) item based on current mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean eventHandled = false;
		if (id == R.id.refresh) {
			// Refresh saves the scroll position and starts a full expansion, not a load, with the
			// spinner showing.
			saveListState();
			expandPlaylist();

			eventHandled = true;

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			eventHandled = true;
		} else if (id == R.id.goto_current_track) {
			// Scrolls to the current row only when the service is playing this list, is not
			// stopped, and the list has a current index.
			if (isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			eventHandled = true;
		} else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
			// Shuffle items leave eventHandled false, so they also reach the superclass handler.
			Playlist.ShuffleMode mode = id == R.id.shuffle_mode_off ?
				Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
		} else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_all || id == R.id.repeat_mode_single) {
			// Repeat items are handled only when a playlist exists; otherwise they also fall
			// through to the superclass.
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				if(id == R.id.repeat_mode_all) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
				} else if(id == R.id.repeat_mode_single) {
					mode = Playlist.RepeatMode.ONE_TRACK;
				}
				setRepeatMode(mode, null);
				eventHandled = true;
			}
		} else if (id == R.id.share) {
			// Uses the service's now-playing title plus the item's shareable uri when the service
			// is prepared, otherwise describeItem of the current list entry. An empty result falls
			// back to "listening to" the app name.
			String toShare = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					toShare = getString(R.string.listening_to, title);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUri()) {
					if (toShare.length() > 0) {
						toShare += " ";
					}

					toShare += item2.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					toShare = describeItem(playlist.getCurrentItem());
				}
			}
			if (toShare.length() == 0) {
				String appName = AppNames.getName(this, appNameId);
				toShare = getString(R.string.listening_to, appName);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, toShare);
			startActivity(intent);
			eventHandled = true;
		}

		if (!eventHandled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
			return true;
		}
		else {
			return true;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu stores the list index as the item id and the action as the group id;
		// an id of -1 goes to the superclass.
		int listIndex = item.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 shows track info. pendingTrack is set before showDialog(3) because
		// onPrepareDialog starts the fetch from it.
		if (groupId == 6) {
			// Track info
			if (this.playlist != null) {
				AudioItem pi = this.playlist.getItem(listIndex);
				if (pi != null) {
					pi.type.isLiveStream();
					pendingTrack = pi;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound. On API 23 and later,
			// write-settings access is asked for first when it is missing.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(1, listIndex);
					} else {
						requestWriteSettingsWithPermission(1, listIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(2, listIndex);
					} else {
						requestWriteSettingsWithPermission(2, listIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(3, listIndex);
					} else {
						requestWriteSettingsWithPermission(3, listIndex);
					}
				}
				break;
			case 4:
				// Shares describeItem of the chosen row, falling back to the app name, or shows a
				// toast when there is no playlist or item.
				if (shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem pi = this.playlist.getItem(listIndex);
						if (pi != null) {
							String toShare = describeItem(pi);
							if (toShare.length() == 0) {
								String appName = AppNames.getName(this, appNameId);
								toShare = getString(R.string.listening_to, appName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, toShare);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11: {
				// Play and start download
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(listIndex);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Create pending intent - to fire after the download completes
						int intentRequestId = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = item2.title;
						Intent intent = new Intent("turtle.oldies.onlinemusic.in.audio.action.PLAY", null,
							this, AudioService.class);
						intent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", listIndex);
						intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX",
							PlaylistManager.actionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("turtle.oldies.onlinemusic.in.extra.TITLE", title);
						}

						Intent load = PlaylistManager.createLoadIntent(this, "Audio533695_playlist.json");
						intent.putExtra("turtle.oldies.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), load, 0));

						PendingIntent pi = PendingIntent.getService(this, intentRequestId, intent, 0);
						if (pi != null) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD command that carries the same
							// autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, pi);
							} else {
								intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI",
									item2.uri);
								intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", true);
								intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
								.show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(listIndex);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item2.uri);
						} else {
							Intent intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI",
								item2.uri);
							intent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel download
				if (this.playlist != null && audioCacheService != null) {
					AudioItem item2 = this.playlist.getItem(listIndex);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Start
				playTrack(listIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause takes effect only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null) {
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThis && playlist.isCurrentIndex(listIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				// Stop follows the same rule as pause.
				if (audioService != null && playlist != null) {
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThis && playlist.isCurrentIndex(listIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// Resets progress to 0. For the current track of the playing list the service also
				// seeks to 0. For any other row only the cache progress is reset, which needs the
				// cache service. The rows redraw only when something changed.
				if (audioService != null && playlist != null) {
					boolean onThisCurrentTrack = false;
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());

					if (isPlayingThis && playlist.isCurrentIndex(listIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(listIndex), 0);
						}
						onThisCurrentTrack = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(listIndex), 0);
						onThisCurrentTrack = true;
					}

					if (onThisCurrentTrack) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				// Delete
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(listIndex);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item2.uri);
						} else {
							Intent intent = new Intent("turtle.oldies.onlinemusic.in.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI",
								item2.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The dialog's scroll offset is read only while the dialog is showing. Otherwise the key
		// is not written and onCreate restores 0.
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning from the stopped state, status EXPANDED triggers a fresh expansion and
		// SAVED a reload with a 24-hour max age; any other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/***********************************************************************************************
	 *
	 * Override these methods to achieve required functionality.
	 *
	 **********************************************************************************************/
	@Override
	public void onItemClick(int index) {
		// A negative index, which means no valid row, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// No menu is built for an invalid index. Each item id is the row index so
		// onContextItemSelected can find the track, and the ringtone entry appears only on devices
		// with telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533695_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int primaryTextColor) {
		// A bgColor of -1 means there is no swatch color, so the bar keeps its background, but the
		// text color is still applied.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryTextColor);
	}

	/* Private methods */
	private String describeItem(AudioItem item) {
		// For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
		// followed by the uri when it is shareable, wrapped in the listening_to string. With no
		// title only the uri is used, and when nothing is left the result is "".
		String str = "";
		if (item != null) {
			String showname = item.title;
			if (showname != null && showname.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					str = showname + " (";
					if (hasArtist) {
						str += artist;
						if (hasAlbum) {
							str += ", " + album;
						}
						if (hasYear) {
							str += ", " + year;
						}
					}
					else if (hasAlbum) {
						str += album;
						if (hasYear) {
							str += ", " + year;
						}
					}
					else if (hasYear) {
						str += year;
					}

					str += ")";
				}
				else {
					str = showname;
				}

				if (item.hasShareableUri()) {
					if (str.length() > 0) {
						str += " ";
					}

					str += item.uri;
				}
			}
			else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					str = item.uri;
				}
			}
		}

		str = str.length() > 0 ? this.getString(R.string.listening_to, str) : "";

		return str;
	}

	private void saveRingtoneWithPermission(int ringtoneType, int listIndex) {
		// The type and index are recorded for the permission and settings callbacks. The storage
		// permission request code is the type itself, 1 to 3, which onRequestPermissionsResult
		// maps back to a RingtoneManager type.
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = listIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested once the user agrees.

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same listener serves both buttons and tells them apart by which;
						// anything other than OK clears the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio533695.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else {
			// Storage is already granted, so types 1, 2 and 3 map straight to the ringtone,
			// notification and alarm types and the pending state is cleared.
			switch (ringtoneType) {
				case 1:
					setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, and dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Fills the track info fields for a live stream from its server status
	private void setLiveStreamTrackInfo(AudioItem item, AudioLoadResult result) {
		String shoutcastInfo;
		// A null result or the empty() result, compared by reference, shows only the item title
		// and no server status. For example, a result gives "Station", a blank line, then the song
		// title. A non-zero online field counts as online.
		if (result != null && result != AudioLoadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
				? item.title + separator + separator + result.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
				.append(getString(result.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners)).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					result.peakListeners)).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					result.maxListeners)).append(separator)
				.append(getString(R.string.metadata_bitrate,
					result.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always blanked for streams, so onPrepareDialog hides those
		// sections; the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
		// The fields are cleared at once, and the dialog work is posted to the activity's handler.
		// The progress dialog is removed before the info dialog is filled and shown.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setLiveStreamTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewHtml(String uri) {
		// True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null,
		// every non-null uri qualifies.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFile(String path) {
		// Counts a path as cached only while the cache service is bound and the file exists on
		// disk.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(path).exists();
	}

	// Keeps the loaded playlist in step with the one held by the service
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// The service's playlist is compared with the playlist field, which callers have already
		// set to the loaded list. When they differ and the service holds another playlist, nothing
		// is handed over. Otherwise the service's index is kept if its item matches the service's
		// current item, or the item is searched by identity and then by uri. If the service's
		// index is 4 but the item now sits at 2, the loaded list is set to 2. A service without a
		// playlist simply receives the loaded list.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int serviceIndex = serviceList.getCurrentIndex();
					if (serviceIndex == -1
						|| !AudioItem.isSameItem(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceIndex = loadedPlaylist.indexOf(item);
							if (serviceIndex == -1) {
								serviceIndex = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(serviceIndex)) {
						loadedPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later calls only swap its playlist.
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533695));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position that saveListState wrote to this activity's preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// The autoplay track starts when the service is stopped, or when it is paused on a
			// different playlist, and the index is consumed either way. Otherwise track 0 starts
			// only if autoPlayPending is set.
			if (autoPlayTrack >= 0) {
				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void applyThemeColors(int iconColor) {
		// -1 selects the toolbar theme's text color, and any other value is used as given. The
		// inactive color is the theme's disabled variant. Shuffle and repeat are tinted inactive
		// here until their update methods tint them.
		if (iconColor == -1) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			toolbarIconColor = iconColor;
		}
		inactiveIconColor = toolbarIconColor;
		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveIconColor = ThemeUtils.getDisabledColor(ThemeUtils.resolveTheme(this, themeId), toolbarIconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarIconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarIconColor);
		}
	}

	private void setTotalTimeText(String str) {
		// The label is looked up lazily and cached; a missing view is simply skipped.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	private void playTrack(int index) {
		// The local index is set first so the adapter and the service see the same track. Without
		// an item or a service nothing is sent. If the service is not yet bound, the play intent
		// is also used to bind it.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TRACK_INDEX", index);

			startService(serviceIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	private String getSetTypeName(int ringtoneType) {
		// Maps RingtoneManager types to labels; any other type throws IllegalArgumentException.
		int resId = 0;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private void expandPlaylist() {
		// An empty playlist with the same id and the current modes is registered with
		// PlaylistManager before the EXPAND command starts. The command carries the four resource
		// array ids and asks for a save afterwards, and the spinner is requested.
		Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), PlaylistManager.class);

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio533695/playlist_974582_271569_533695";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio533695_track_files);
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio533695_track_titles);
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio533695_track_descriptions);
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio533695_track_types);
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533695_playlist.json");
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshProgress();
	}

	private void refreshPlaylist(long ageInMillis) {
		// Asks PlaylistManager to load the saved file, accepting a copy no older than ageInMillis;
		// the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.action.LOAD", null,
			this, PlaylistManager.class);
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533695_playlist.json");
		intent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
		startService(intent);
	}

	private void setAsRingtone(int index, int ringtoneType) {
		// Checks run in order: storage mounted, a playlist present, a valid index, not a live
		// stream, and telephony for TYPE_RINGTONE. Each failure shows its own toast, and the
		// request is sent to SetRingtoneService only when all of them pass.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences shared across the app, which hold the repeat and shuffle modes. The
		// list position uses getPreferences, which is private to this activity.
		return getSharedPreferences("turtle.oldies.onlinemusic.in.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The default is OFF. valueOf throws when the stored name matches no constant, and the
		// fallbacks to the playlist or the service apply only when the preferences are null.
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same rule as getRepeatMode, with SEQUENTIAL as the default under "PLAYLIST_MODE".
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void saveListState() {
		// Stores the first fully visible row, or 0 when there is none (NO_POSITION), plus the
		// player state and current index. commit writes synchronously.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is set and holds the same playlist as this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier releases are treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private boolean hasTelephony() {
		// A missing telephony manager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE returns false.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void updateRefreshProgress() {
		// With the refresh item present its action view is expanded; otherwise the request is kept
		// in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void stopTitleBlink() {
		// Leaves the current-time label visible so a stopped blink never leaves it hidden; nothing
		// happens before the label has been found.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call. When this list is not playing, the
		// controls are disabled and reset to 0:00 and no_track. Otherwise a prepared track sets
		// the maximum to the duration, refreshes the title only when none is shown yet or it reads
		// no_track, and starts polling while playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set again on each refresh. A user drag seeks the service only
				// while it plays this list, and the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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
			}
		}
	}

	private void savePlaylist() {
		// The static current playlist is set before the SAVE command starts.
		Intent playlistIntent = new Intent("turtle.oldies.onlinemusic.in.Audio533695.PlaylistManager.action.SAVE", null, this,
			PlaylistManager.class);
		playlistIntent.putExtra("turtle.oldies.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533695_playlist.json");
		PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view cannot be found, so saved state still holds the
		// title.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Play and pause are never shown together. Pause appears only when playing is true and the
		// service holds this playlist, so playing=true with another list's playback still shows
		// play.
		boolean showPlay = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imgView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			switch (mode) {
				// Repeat-all uses the plain repeat drawable but the active tint.
				case OFF:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				// Repeat-one uses its own drawable. Active modes are tinted with toolbarIconColor
				// and OFF with inactiveIconColor.
				case ONE_TRACK:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imgView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getColor(this, R.attr.colorPrimary);
					imgView.setColorFilter(colorPrimary);
					imgView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imgBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imgBtn != null) {
			switch (mode) {
				// SHUFFLE keeps the current drawable and only switches to the active tint.
				case SEQUENTIAL:
					imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imgBtn.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		// Update local playlist, set to the mode
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean matched = playlist != null && serviceList.hasSameTracks(playlist);
				if (!matched) {
					// The service's playlist was not shuffled above, so shuffle it as well
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// The service gets the mode through its setter and the local list directly, and the mode
		// is saved under "REPEAT_MODE".
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void requestWriteSettingsWithPermission(int ringtoneType, int listIndex) {
		// On OK, the system write-settings screen opens for this package with request code 50, and
		// onActivityResult continues from there. Any other button or a cancel clears the pending
		// request.
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = listIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Add package info so it comes back to our app
						intent.setData(Uri.parse("package:turtle.oldies.onlinemusic.in"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showToast(String str) {
		// Empty or null messages are ignored.
		if (str != null && str.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(str);
				toast.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Code 50 returns from the write-settings screen. If access is now granted and a
			// request is pending, the storage-permission step runs next; otherwise the pending
			// state is cleared.
			case 50: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						saveRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		// Codes 1 to 3 are the ringtone types used as request codes by saveRingtoneWithPermission.
		// The pending state is cleared after any result, whether granted or not.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("turtle.oldies.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("turtle.oldies.onlinemusic.in.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Runs on a background thread and reconciles each playlist item's cache record with the files
	 * on disk and with the current playback. It returns whether any record changed, so the rows
	 * are redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio533695 activity;

		@Override
		protected final Boolean doInBackground(Void... voids) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When storage is not allowed, every downloaded record is treated as not cached,
				// so its downloaded flag is cleared.
				boolean autoCache = CachePolicy.isStorageAllowed();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another list, the empty item stands in for the
					// current track in the isCurrent comparisons.
					AudioItem currentTrack = playingThis ? activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							boolean isCurrent = item.isSameAs(currentTrack);
							if (activity.audioCacheService.isReady(id)) {
								CacheItem cacheInfo = activity.audioCacheService.getItem(id);
								// A record marked downloaded whose file is gone loses the flag. A
								// DOWNLOADED state without the flag gains it when the file exists,
								// and otherwise drops to NONE.
								if (cacheInfo.downloaded) {
									boolean isCached = autoCache && activity.isCachedFile(cacheInfo.filePath);
									if (!isCached) {
										activity.audioCacheService.setDownloaded(id, false);
										changed = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = autoCache && activity.isCachedFile(cacheInfo.filePath);
									if (isCached) {
										activity.audioCacheService.setDownloaded(id, true);
									} else {
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheInfo.state;
								// Queued items start downloading only when auto-download is on and
								// the item is a downloadable non-stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record for anything other than the
									// current track of this list becomes STOPPED.
									if (!playingThis || !isCurrent) {
										// No longer playing
										activity.audioCacheService.setItemStatus(id,
											CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Update current playback with our local state
							if (playingThis && isCurrent) {
								// The current track is marked STREAMING or PLAYING while the
								// service plays, and PAUSED while it is paused. A stopped service
								// leaves it as it is, and each marking counts as a change.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(id,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(id,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(id,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the downloaded flags are reconciled; items
					// whose state already agrees are skipped with continue.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							if (activity.audioCacheService.isReady(id)) {
								CacheItem cacheInfo = activity.audioCacheService.getItem(id);
								if (cacheInfo.downloaded) {
									boolean isCached = autoCache && activity.isCachedFile(cacheInfo.filePath);
									if (isCached) {
										continue;
									}
									activity.audioCacheService.setDownloaded(id, false);
								} else {
									if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean isCached = autoCache && activity.isCachedFile(cacheInfo.filePath);
									if (isCached) {
										activity.audioCacheService.setDownloaded(id, true);
									} else {
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The rows redraw only if the task was not cancelled and at least one record changed.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
