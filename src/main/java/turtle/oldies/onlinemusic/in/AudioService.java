/*
 * onStartCommand dispatches start intents by action. PLAY goes through onPlay, which resumes,
 * restarts or first asks for a playlist. play() builds a fresh MediaPlayer and prepares it
 * asynchronously, so onPrepared, onCompletion and onError carry playback on from there. Playlist
 * managers reach the running service through the static instance, via callbacks posted to the main
 * thread. Every state change passes through setState, which keeps the playlist and the screens in
 * step.
 */
package turtle.oldies.onlinemusic.in;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer, in the foreground while a track plays, and tells
 * the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Action, extra and broadcast names all begin with this prefix, and a screen's receiver has to
     * use the same full strings.
     */
    private static final String PREFIX = "turtle.oldies.onlinemusic.in.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 5336;

    /** The running service, for the playlist managers' calls; touched on the main thread only. */
    private static AudioService instance;
    /**
     * Bound to the main looper, so the static callbacks below run on the thread that also runs the
     * lifecycle callbacks that set and clear instance.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next prepared track starts, in ms; 0 after each start. */
    public int resumePosition;

    /**
     * Null whenever nothing is loaded; a new player is made for every track and released by
     * releasePlayer.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The track the player holds. A screen may move the playlist's current index before it asks
     * for a track, so the asked track is compared with this one.
     */
    private AudioItem playingItem;
    /** A play waiting for its playlist, asked for through PLAYLIST_LOAD_INTENT. */
    private boolean autoPlay;
    /**
     * Recorded together with autoPlay by onPlay. A pendingIndex of -1 means the loaded playlist's
     * own current index, or 0 when it has none.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager loaded a playlist: it is played if a play was waiting for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting moves the check onto the main thread, where the service's other fields are read
        // and written.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Plays only while a load is still awaited and the ids match. A stop in between
                // clears autoPlay, so a late load then starts nothing.
                if (service != null && service.autoPlay && loaded != null
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    // Cleared before play, so a second delivery of the same playlist does not
                    // restart the track.
                    service.autoPlay = false;
                    service.playlist = loaded;
                    service.play(service.pendingIndex != -1 ? service.pendingIndex : Math.max(loaded.getCurrentIndex(), 0));
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist: the service takes its tracks when it holds that
     * playlist, the current track staying current.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A different playlist, or one with the same tracks, changes nothing. The player
                // keeps running either way, because only the list is swapped.
                if (service != null && expanded != null && expanded.isSamePlaylist(service.playlist)
                        && !expanded.hasSameTracks(service.playlist)) {
                    AudioItem current = service.playlist.getCurrentItem();
                    // The current track is looked up by uri in the new list, so it stays current
                    // although its index may move; the index is -1 when the uri is gone.
                    expanded.setCurrentIndex(current != null ? expanded.indexOfUri(current.uri) : -1);
                    expanded.shuffleMode = service.playlist.shuffleMode;
                    expanded.repeatMode = service.playlist.repeatMode;
                    service.playlist = expanded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a service created since is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored while Preparing, so a pause during preparation lets the track start
            // anyway.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // advance reports whether there is a next track; when it returns false, nothing new is
            // played.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // on its own.
        return START_NOT_STICKY;
    }

    /**
     * Plays the asked track, or the current one (the first where none is) when the index is -1.
     * A paused current track resumes; a playlist that the service doesn't hold is asked for first.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A playlist id that names a list other than the held one, or any id while none is held,
        // starts a load instead of playback.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, the request is dropped, because the return below is reached
            // either way.
            if (loadIntent != null) {
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                // The title is broadcast at once, so screens show something while the playlist
                // loads.
                setNowPlayingText(title != null ? title : "");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves no play waiting and reports a missing
                    // playlist.
                    autoPlay = false;
                    sendError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The asked track is compared with playingItem, not with the current index, because a
        // screen may have moved the index; isSameItem matches on type, uri and title.
        boolean playingAsked = AudioItem.isSameItem(playlist.getItem(index), playingItem);
        if (state == PlaybackState.Paused && playingAsked) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Stopped || !playingAsked) {
            play(index);
        }
    }

    private void play(int index) {
        // The old player is released first, so no earlier track keeps playing under the new one.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        playingItem = item;
        if (item == null) {
            stop();
            return;
        }
        setNowPlayingText(item.title);
        // TRACK_CHANGED and the now-playing text go out before preparation, so screens update even
        // when the track then fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Asset tracks are opened from the app's assets, under the playlist's folder when it
            // has one: folder "music" and uri "a.mp3" open "music/a.mp3".
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A data source that cannot be set takes the same path as a playback error: a stop,
            // then an ERROR broadcast naming the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A positive resumePosition is used once and then reset, so later tracks start at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
        // The service goes into the foreground only once a track really plays; stop() leaves the
        // foreground again.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * A track that played out is followed by the next by the playlist's repeat and shuffle modes;
     * at the end of the list with repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message names the current track, or uses an empty title when there is none.
        AudioItem item = getCurrentItem();
        stop();
        sendError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
        return true;
    }

    private void stop() {
        releasePlayer();
        // Clearing autoPlay cancels any play that is still waiting for a playlist load.
        autoPlay = false;
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void sendError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playing track's notification; it opens the screen that owns the playlist.
     */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the channel is created on every call, before the
        // builder uses its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // The screen to open comes from ownerClassName, or else from the playlist id: an id of
        // "PlayerScreen/main" gives the package name plus ".PlayerScreen".
        String owner = playlist != null ? playlist.ownerClassName : null;
        // indexOf('/') > 0 demands a non-empty prefix, so an id that starts with '/' or has no '/'
        // yields no owner, and the notification then opens nothing.
        if (owner == null && playlist != null && playlist.id != null && playlist.id.indexOf('/') > 0) {
            // A playlist from a playlist manager: its id begins with the name of its screen.
            owner = getPackageName() + "." + playlist.id.substring(0, playlist.id.indexOf('/'));
        }
        if (owner != null) {
            // SINGLE_TOP reuses the screen when it is already on top, and fromNotification tells
            // it where the launch came from.
            Intent open = new Intent().setClassName(this, owner)
                    .putExtra("fromNotification", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, and each build
            // replaces its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps only the list; the player and playingItem stay as they are until the next play.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The playing track's position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        // Ignored unless Playing or Paused; only a seek that is actually made is broadcast.
        if (isPrepared()) {
            player.seekTo(msec);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", msec));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * Defaults to OFF, and shuffle to SEQUENTIAL, when no playlist is held; setting a mode without
     * a playlist does nothing.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
