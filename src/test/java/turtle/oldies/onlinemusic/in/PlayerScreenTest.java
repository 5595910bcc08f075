/*
 * Holds the player-screen tests that each concrete subclass runs against its own screen class and
 * title. The expands flag chooses between a three-track and a five-track list, and tests that only
 * apply to expanding screens return early when it is false. Each test opens the screen and acts
 * through views, menu items, context items or dialogs. It then pumps or idles and reads the
 * screen, the bound service, the cache, the sent list, toasts or preferences. Several tests
 * recreate the screen or cycle the controller through its lifecycle to check what survives.
 */
package turtle.oldies.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

/**
 * What every player screen offers, each tried on the screen as the launcher opens it. All screens
 * hold the same first three tracks: the live stream, the asset "Studio Tone" and the file "Golden
 * Oldie One"; a screen whose playlist expands adds the two tracks of the remote playlist.
 */
public abstract class PlayerScreenTest<A extends Activity> extends ScreenTest<A> {
    /**
     * True when the screen's playlist grows by the two remote tracks. It decides between 5 and 3
     * rows and turns on the refresh checks.
     */
    private final boolean expands;

    PlayerScreenTest(Class<A> screenClass, String title, boolean expands) {
        super(screenClass, title);
        this.expands = expands;
    }

    @Test
    public void playlistShowsAndRefreshes() {
        open(null);
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // The list has five rows with the remote tracks and three without; row 2 is always "Golden
        // Oldie One".
        assertEquals(expands ? 5 : 3, adapter().getItemCount());
        assertEquals("Golden Oldie One", ((AudioItem) ((TrackListAdapter) adapter()).getItem(2)).title);
        MenuItem refresh = menu().findItem(R.id.refresh);
        // A screen that does not expand has no refresh item at all, and nothing below applies to
        // it.
        if (!expands) {
            assertEquals(null, refresh);
            return;
        }
        // Opening an expanding screen both loads and expands the list, so both action names must
        // have been sent.
        assertTrue(sent.contains("LOAD") && sent.contains("EXPAND"));
        assertEquals("Golden Oldie Two", ((AudioItem) ((TrackListAdapter) adapter()).getItem(3)).title);

        sent.clear();
        // Refresh expands the item's action view at once and collapses it only after the expansion
        // work is pumped; the first thing sent is EXPAND.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("EXPAND", sent.get(0));

        sent.clear();
        // A recreated screen must reuse the expanded list instead of expanding again, and still
        // show five rows.
        recreate();
        assertFalse(sent.contains("EXPAND"));
        assertEquals(5, adapter().getItemCount());
    }

    /**
     * On a 320x300 dp screen the list does not fit, so scrolling to the last row moves the first
     * fully visible row past 0.
     */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void scrollPositionComesBackOnReturn() {
        open(null);
        recycler().scrollToPosition(adapter().getItemCount() - 1);
        idle();
        int first = layout().findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        recreate();
        // After the recreate, the same row must be the first fully visible one.
        assertEquals(first, layout().findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void upGoesToTheLauncher() {
        open(null);
        ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar();
        // The action bar shows the up arrow. Pressing home must start MainActivity and finish this
        // screen.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playbackFollowsTheService() {
        open(null);
        // Tapping row 1 plays "Studio Tone"; the screen shows its total time as "0:02" and shows
        // the pause button.
        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Studio Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Moving the seek bar to 1000 as a user change must seek the service to 1000 ms, shown as
        // "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        pump();
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        // 600 ms into the pause, the current time must be hidden; playing again shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next and Previous from row 1 step to row 2 and back, and the title follows.
        click(R.id.next);
        assertEquals("Golden Oldie One", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Studio Tone", text(R.id.track_title));

        // Stop from the menu stops the service and brings back the play button.
        screen.onOptionsItemSelected(menu().findItem(R.id.stop));
        pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappedTrackPlaysWhileAnotherPlaysOrIsPaused() {
        open(null);
        row(1).performClick();
        pump();
        // Tapping another row while one plays switches playback to it.
        row(2).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Golden Oldie One", service.getNowPlayingText());

        // While paused on row 2, tapping row 1 plays row 1 instead of resuming row 2, and the
        // playlist index moves to 1.
        click(R.id.pause);
        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Studio Tone", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playbackNotificationOpensTheScreen() {
        open(null);
        row(1).performClick();
        pump();
        // The notification must open this test's own screen class and be flagged as coming from
        // the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        // The AutoPlayTrack extra plays row 2 once the screen is bound, with exactly one PLAY
        // sent.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Golden Oldie One", service.getNowPlayingText());
        assertEquals(1, Collections.frequency(sent, "PLAY"));
        recreate();
        // A recreate must not play the track again, so the PLAY count stays 1.
        assertEquals(1, Collections.frequency(sent, "PLAY"));
    }

    @Test
    public void shuffleAndRepeatChangeModeEverywhere() {
        open(null);
        // The shuffle indicator sets the mode in the service, the PLAYLIST_MODE preference and the
        // checked menu item, and shows a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));

        // The repeat indicator cycles through one track, all tracks and off, each with its toast;
        // in the first state the icon is the single-repeat drawable.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable())
                .getCreatedFromResId(), R.drawable.ic_repeat_one_black_24dp);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu items set both modes directly, and REPEAT_MODE is stored as well.
        screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
        screen.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void savedShufflePlaysInAShuffledOrder() throws Exception {
        // The saved mode is read at start, so each run below starts as a new process to pick it
        // up.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // A shuffled order is now and then the list's own: each new process shuffles anew.
        for (int run = 0; run < 30; run++) {
            startAsNewProcess();
            bindServices();
            open(null);
            row(0).performClick();
            pump();
            // Any Next that lands out of list order proves shuffling and ends the test. A run that
            // stays in order is torn down before the next try.
            for (int track = 1; track < adapter().getItemCount(); track++) {
                click(R.id.next);
                if (service.getPlaylist().getCurrentIndex() != track) {
                    return;
                }
            }
            controller.pause().stop().destroy();
        }
        // Thirty runs all in list order mean the saved shuffle was never applied.
        fail("Next always went in list order");
    }

    @Test
    public void sharesWhatPlaysAndAnyTrack() {
        open(null);
        row(2).performClick();
        pump();
        screen.onOptionsItemSelected(menu().findItem(R.id.share));
        // The menu share names the playing track together with its url.
        assertEquals("Listening to Golden Oldie One http://127.0.0.1:8765/audio/golden-1.wav", sharedText());

        // Sharing from a context item works on a track that is not playing; the text for "Studio
        // Tone" carries no url.
        contextItem(4, 1);
        assertEquals("Listening to Studio Tone", sharedText());
    }

    @Test
    public void contextMenuOffersTheTrackActions() throws Exception {
        open(null);
        // ContextMenuBuilder is a hidden framework class, so reflection builds one to give the
        // screen a real menu to fill.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        ((TrackListAdapter.ContextMenuCreator) screen).onCreateContextMenu(menu, 2);
        assertEquals(5, menu.size());
        assertEquals("Track info", menu.getItem(0).getTitle());
        assertEquals(6, menu.getItem(0).getGroupId());
        assertEquals(2, menu.getItem(0).getItemId());
    }

    @Test
    public void trackInfoShowsStreamStatusAndRecreateKeepsIt() {
        // Row 0 is the live stream, so its info shows the stream's status text from the server.
        View info = trackInfo(0);
        assertTrue(text(info, R.id.title_text).endsWith("Oldies Live - Test Tone"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        // Nobody listens to the stand-in stream during the tests.
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 0 (0 unique)"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 64 kbit/s"));

        recreate();
        // Android shows the managed dialog again after a recreate; Robolectric leaves that out.
        // The dialog is filled only while the screen still counts it as showing.
        screen.showDialog(2);
        // The refilled dialog must show the same title and status as before the recreate.
        assertEquals(text(info, R.id.title_text), text(infoDialog(), R.id.title_text));
        assertEquals(text(info, R.id.shoutcast_text), text(infoDialog(), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsFileTagsOrElseTitleAndDescription() {
        // Robolectric's retriever stands for the device's: it knows the tags of this file.
        DataSource file = DataSource.toDataSource("http://127.0.0.1:8765/audio/golden-1.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1962");
        // Row 2's file has tags, so artist and year show while album and stream status are hidden.
        View info = trackInfo(2);
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("1962", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Row 1 has no tags, so its info falls back to the playlist's title and description.
        info = trackInfo(1);
        assertEquals("Studio Tone", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone that comes with the app.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamThatCantBeReadShowsTitleAndDescription() throws Exception {
        open(null);
        // With the server stopped, the stream's info can't be fetched. The finally block restarts
        // the server on the same port and folder so later tests still have it.
        server.stop();
        try {
            contextItem(6, 0);
        } finally {
            server = new StreamServer(8765, new File("stubs/server/files")).start();
        }
        View info = infoDialog();
        // The dialog falls back to the playlist's title and hides the status, and the screen
        // records the stream's url in lastBadHtml.
        assertEquals("Oldies Radio Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("http://127.0.0.1:8765/stream", field("lastBadHtml"));

        // Asking for dialog 3 now only shows the failure toast.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsSoundsThroughThePermissionSteps() {
        // Robolectric's storage stands for the device's: it is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The live stream is refused with a toast before any permission step.
        contextItem(1, 0);
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());

        // Storage and settings writing are now both denied, so the next request must pass through
        // every step.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Confirming the dialog sends the user to the manage-write-settings screen.
        contextItem(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With settings writing allowed, returning from settings leads to a storage permission
        // request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting it starts SetRingtoneService, and the notification default gets set.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        assertTrue(sent.contains("SetRingtoneService"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void bindsTheCacheLoadsItsFileAndSyncsItsTracks() throws Exception {
        // This screen's cache file from an earlier run: a track whose file is there, and one whose
        // file is gone.
        String kept = "http://127.0.0.1:8765/audio/golden-1.wav";
        String gone = "http://127.0.0.1:8765/stream";
        File file = new File(app.getFilesDir(), "kept.wav");
        // An empty file is enough for the kept track's record to match a file on disk.
        new FileOutputStream(file).close();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFilePath(kept, file.getPath());
        saved.setDownloaded(kept, true);
        // gone.wav is never created, so this record points at no file.
        saved.setFilePath(gone, new File(app.getFilesDir(), "gone.wav").getPath());
        saved.setDownloaded(gone, true);
        String name = screenClass.getSimpleName() + "_cache.dat";
        saved.write(app, name);

        open(null);
        assertTrue(cache.isCached(kept) && cache.isCached(gone));
        // Opening the screen loads its cache file and then removes it.
        assertFalse(app.getFileStreamPath(name).exists());
        // Back on the screen, it connects again and syncs the loaded records with the files.
        controller.pause().stop().restart().start().resume();
        pump();
        // The second connection syncs with the disk: the kept track stays cached and the gone one
        // is dropped.
        assertTrue(cache.isCached(kept));
        assertFalse(cache.isCached(gone));
        // Left again before the services connect, it holds no binding.
        controller.pause().stop().restart().start().stop();
        // No service connection may remain bound after stopping this early.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void goesToTheCurrentTrackOnlyWhenOnePlays() {
        open(null);
        // Nothing plays yet, so the goto item only shows a toast.
        screen.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        pump();
        recycler().scrollToPosition(adapter().getItemCount() - 1);
        idle();
        assertTrue(layout().findFirstVisibleItemPosition() > 0);
        // With row 0 playing and the list scrolled to its end, the goto item scrolls back to row 0
        // and shows no second toast.
        screen.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        idle();
        assertEquals(0, layout().findFirstVisibleItemPosition());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void recreateKeepsStatusAndSpinner() {
        open(null);
        row(1).performClick();
        pump();
        recreate();
        assertEquals("Studio Tone", text(R.id.track_title));
        if (!expands) {
            return;
        }

        // Refresh starts an expansion, which shows as the expanded action view.
        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        // The manager is still expanding when the screen is recreated.
        managerIsExpanding();
        // The screen is recreated while the manager is busy, and the new one must show the spinner
        // until pumping lets the expansion finish.
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        pump();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    }
}
