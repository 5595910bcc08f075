/*
 * Checks AudioService's playback through the actions it handles, and SetRingtoneService's setting
 * of default sounds. Setup fixes every track's length at 2000 ms in Robolectric's MediaPlayer,
 * records each STATE_CHANGED broadcast's STATE extra in order, and takes the service through the
 * binder onBind returns. Most tests give the service a playlist built from the Audio533693
 * resource arrays, send actions with a track index through onStartCommand, and read its state.
 * trackEnds() advances the main looper just past a track's length to finish the current track. Two
 * tests instead hand the service a playlist it does not hold and run the playlist manager's load
 * intent by hand.
 */
package turtle.oldies.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest extends WithStreamServer {
    static final String PREFIX = "turtle.oldies.onlinemusic.in.";
    /**
     * The STATE extras of the STATE_CHANGED broadcasts, in arrival order, e.g. "Preparing" then
     * "Playing".
     */
    private final List<String> states = new ArrayList<String>();

    @Before
    public void bindService() {
        // Robolectric's MediaPlayer stands for the device's: every track is 2 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // From here on the test works on the service instance its binder's serviceRef holds.
        service = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent(PREFIX + "audio.action.START"))).serviceRef.get();
    }

    @Test
    public void playsPausesSkipsAndStops() {
        service.setPlaylist(playlist());
        // In the built playlist, index 0 is the live stream, 1 the asset "Studio Tone" and 2 the
        // file "Golden Oldie One".
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Studio Tone", service.getNowPlayingText());
        // The duration is the 2000 ms the media info provider gives every track.
        assertEquals(2000, service.getDuration());
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The notification's content intent opens the class set as the playlist's owner in
        // playlist().
        assertEquals("turtle.oldies.onlinemusic.in.Audio533691", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play with index -1 resumes the paused track instead of choosing another, so the index
        // stays 1.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Next from 1 reaches 2; two Previous steps then go 2, 1, 0, which is the live stream.
        send(service.getNextAction(), -1);
        assertEquals("Golden Oldie One", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertTrue(service.isStreaming());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After Stop the position reads -1 and the foreground notification is gone.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackEndAdvancesByRepeatAndShuffleMode() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // With ONE_TRACK, the end of track 2 replays track 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        trackEnds();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, the end of the last of three tracks wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        trackEnds();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Three track ends in a shuffled three-track list must visit three different indexes.
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            trackEnds();
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // With repeat OFF and sequential order, the end of the last track stops playback and
        // leaves the index at 2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        trackEnds();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void playlistNotHeldIsLoadedThenPlayed() throws Exception {
        Playlist saved = playlist();
        // The manager's load intent finds the playlist under this name; the service itself is
        // never given it.
        new Playlist.PlaylistLoader(saved).save(app, "Audio533692_playlist.json");
        // The play intent carries the playlist's id, the track index, a title and a pending intent
        // that loads the list.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", saved.id)
                .putExtra(PREFIX + "extra.TITLE", "Golden Oldie One")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio533692_PlaylistManager.createLoadIntent(app, "Audio533692_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // Without the list the service stays stopped, but it already shows the title from the
        // intent.
        assertTrue(service.isStopped());
        assertEquals("Golden Oldie One", service.getNowPlayingText());

        // The service fires the load intent. Running the manager by hand and idling delivers the
        // list, after which track 2 plays.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio533692_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Robolectric.buildIntentService(Audio533692_PlaylistManager.class, load).create().handleIntent();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playWithoutTrackOfAPlaylistNotHeldPlaysItsFirstTrack() throws Exception {
        Playlist saved = playlist();
        new Playlist.PlaylistLoader(saved).save(app, "Audio533692_playlist.json");
        // This intent has no TRACK_INDEX extra, so once the list arrives playback starts at index
        // 0.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", saved.id)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio533692_PlaylistManager.createLoadIntent(app, "Audio533692_playlist.json"), 0)), 0, 1);
        Robolectric.buildIntentService(Audio533692_PlaylistManager.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void soundThatCantBeDownloadedLeavesNothingBehind() {
        List<String> errors = new ArrayList<String>();
        // SetRingtoneService reports failures on its own ERROR action, with the message in
        // ERROR_MESSAGE.
        IntentFilter filter = new IntentFilter(PREFIX + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(PREFIX + "SetRingtoneService.ERROR_MESSAGE"));
            }
        }, filter);
        // The server has no such file, so the download fails.
        setSound(new AudioItem("http://127.0.0.1:8765/audio/missing.wav", "Missing", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_ALARM);
        idle();
        assertEquals(1, errors.size());
        // Exactly one content uri is deleted and the alarm default stays null.
        assertEquals(1, shadowOf(app.getContentResolver()).getDeletedUris().size());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackBecomesDefaultRingtoneOrNotificationSound() throws Exception {
        Playlist playlist = playlist();
        // Track 1 becomes the ringtone, and its content must read back as 8044 bytes.
        setSound(playlist.getItem(1), RingtoneManager.TYPE_RINGTONE);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(8044, length(ringtone));

        // Setting track 2, at 16044 bytes, as the notification sound must leave the ringtone uri
        // unchanged.
        setSound(playlist.getItem(2), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(16044, length(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private long length(Uri sound) throws Exception {
        // Counts the bytes one read() at a time until -1, the end of the stream.
        InputStream in = app.getContentResolver().openInputStream(sound);
        long length = 0;
        while (in.read() != -1) {
            length++;
        }
        in.close();
        return length;
    }

    private void setSound(AudioItem item, int type) {
        // The item and the ringtone type go in as extras, and handleIntent runs the service's work
        // on the test thread.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    private Playlist playlist() {
        // The id and owner class name are set before build(); the owner is the class the playback
        // notification opens.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio533691/playlist";
        builder.ownerClassName = "turtle.oldies.onlinemusic.in.Audio533691";
        return builder.fromResources(app, R.array.Audio533693_track_files, R.array.Audio533693_track_titles,
                R.array.Audio533693_track_descriptions, R.array.Audio533693_track_types).build();
    }

    /**
     * Every call uses start id 1; the idle lets what the command posts run before the test checks.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    private void trackEnds() {
        // 2001 ms is 1 ms past the 2000 ms every track lasts, so the current track ends once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
    }
}
