/*
 * Sends LOAD, EXPAND and CANCEL intents to the playlist manager IntentServices and runs each one
 * on the test thread through Robolectric. It then idles the main looper so the manager's local
 * broadcasts arrive, and checks those broadcasts together with the managers' static playlist and
 * stored status. Broadcasts pile up in one list for the whole test, and last reads that list from
 * the newest end. Each screen name pairs with its own manager class, and template gives every
 * manager the same three-track playlist. So a test must set a playlist on a manager before it asks
 * that manager to expand.
 */
package turtle.oldies.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends WithStreamServer {
    /**
     * Prefix of every extra key, read and written by the managers: STATUS, PLAYLIST_ID, FILENAME,
     * MAX_AGE_MILLISECS and the resource-array keys are this string plus the key name.
     */
    static final String EXTRA = "turtle.oldies.onlinemusic.in.PlaylistManager.extra.";
    /**
     * Filled by every receiver that listen registers, in the order the broadcasts arrive.
     * Listening twice for one screen stores each broadcast twice; last still works with that, but
     * a size check does not.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Test
    public void loadTakesSavedPlaylistWithinMaxAgeOnly() throws Exception {
        // The receiver must exist before load idles the looper, because that idle is when the
        // broadcasts are delivered.
        listen("Audio533691");
        // Nothing has been written under Audio533691_playlist.json in this test, so both the
        // stored status and the broadcast report NOT_FOUND.
        load(Audio533691_PlaylistManager.class, "Audio533691", 0L);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio533691_PlaylistManager.getStoredStatus(RuntimeEnvironment.getApplication()));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Writes the template under the same name that load builds (screen + "_playlist.json"), so
        // the next load finds it.
        new Playlist.PlaylistLoader(template("Audio533691")).save(app, "Audio533691_playlist.json");
        // With a 60000 ms limit the file just written counts as FRESH, and its three template
        // tracks become the current playlist.
        load(Audio533691_PlaylistManager.class, "Audio533691", 60000L);
        assertEquals(PlaylistStatus.FRESH, Audio533691_PlaylistManager.getStoredStatus(RuntimeEnvironment.getApplication()));
        // The id comes from the id that template sets, not from the screen name.
        assertEquals("Audio533691/playlist", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, Audio533691_PlaylistManager.getCurrentPlaylist().size());

        // Makes the file older than the next load's 1 ms limit; without the wait its age could
        // still fall within that limit, and the STALE check would not be reliable.
        Thread.sleep(5);
        load(Audio533691_PlaylistManager.class, "Audio533691", 1L);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Mode 0 replaces the file's contents, so the file now exists but cannot be parsed, and
        // the load reports ERROR_LOADING instead of NOT_FOUND or STALE.
        FileOutputStream out = app.openFileOutput("Audio533691_playlist.json", 0);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        load(Audio533691_PlaylistManager.class, "Audio533691", 0L);
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsFromArraysWithRemotePlaylistAndSaves() {
        listen("Audio533692");
        // The manager expands the playlist it already holds; the argument to template is never
        // read.
        Audio533692_PlaylistManager.setLoadedPlaylist(template(null));
        // The four extras name the resource arrays to expand from. FILENAME together with
        // SAVE_AFTER_EXPANDING makes the manager write the result and broadcast PLAYLIST_SAVED.
        Intent expand = action("Audio533692", "EXPAND", Audio533692_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio533692_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio533692_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio533692_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio533692_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio533692_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // handleIntent runs the manager's work on this thread, so the work is finished when the
        // call returns; idle then delivers what it broadcast.
        Robolectric.buildIntentService(Audio533692_PlaylistManager.class, expand).create().handleIntent();
        idle();

        assertNotNull(last("PLAYLIST_EXPANDED"));
        assertNotNull(last("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio533692_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist expanded = Audio533692_PlaylistManager.getLoadedPlaylist();
        // The Audio533692 arrays give five tracks: a live stream first, an asset second, and a
        // last track whose URI points at the stream server's port 8765.
        assertEquals(5, expanded.size());
        assertEquals(true, expanded.getItem(0).type.isLiveStream());
        assertEquals(true, expanded.getItem(1).isAsset());
        assertEquals("Golden Oldie Two", expanded.getItem(3).title);
        assertEquals("http://127.0.0.1:8765/audio/golden-3.wav", expanded.getUri(4));

        // Reloading the saved file gives the same five tracks back, which proves the save wrote
        // the expanded playlist.
        load(Audio533692_PlaylistManager.class, "Audio533692", 0L);
        assertEquals(5, Audio533692_PlaylistManager.getLoadedPlaylist().size());
    }

    @Test
    public void expandHandsTheServiceTheExpandedPlaylist() {
        // A created AudioService that expandHeldPlaylist hands the template to and reads the
        // result from.
        service = Robolectric.buildService(AudioService.class).create().get();
        giveEachManagerATemplate();
        expandHeldPlaylist("Audio533691", Audio533691_PlaylistManager.class);
        expandHeldPlaylist("Audio533692", Audio533692_PlaylistManager.class);
        expandHeldPlaylist("Audio533693", Audio533693_PlaylistManager.class);
        expandHeldPlaylist("Audio533695", PlaylistManager.class);
        expandHeldPlaylist("Audio533696", Audio533696_PlaylistManager.class);
        expandHeldPlaylist("Audio533697", Audio533697_PlaylistManager.class);
    }

    /**
     * The service's playlist is reset to the three-track template before each expansion, so a size
     * of 5 afterwards can only come from this manager. Without FILENAME or SAVE_AFTER_EXPANDING
     * nothing is written.
     */
    private <T extends IntentService> void expandHeldPlaylist(String screen, Class<T> managerClass) {
        service.setPlaylist(template(null));
        Intent expand = action(screen, "EXPAND", managerClass)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio533692_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio533692_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio533692_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio533692_track_types);
        Robolectric.buildIntentService(managerClass, expand).create().handleIntent();
        idle();
        // The screen name is the assertion message, so a failure names the manager that did not
        // update the service.
        assertEquals(screen, 5, service.getPlaylist().size());
    }

    @Test
    public void cancelEndsInCancelledWithOneError() {
        giveEachManagerATemplate();
        cancelThenExpand("Audio533691", Audio533691_PlaylistManager.class);
        cancelThenExpand("Audio533692", Audio533692_PlaylistManager.class);
        cancelThenExpand("Audio533693", Audio533693_PlaylistManager.class);
        cancelThenExpand("Audio533695", PlaylistManager.class);
        cancelThenExpand("Audio533696", Audio533696_PlaylistManager.class);
        cancelThenExpand("Audio533697", Audio533697_PlaylistManager.class);

        // The receivers registered by cancelThenExpand("Audio533692") are still in place, so from
        // here each broadcast is stored twice; last needs only the newest one.
        listen("Audio533692");
        IntentServiceController<Audio533692_PlaylistManager> manager = Robolectric.buildIntentService(
                Audio533692_PlaylistManager.class, action("Audio533692", "LOAD", Audio533692_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio533692_playlist.json")).create();
        // CANCEL goes through onStartCommand before the queued LOAD is handled, so the load runs
        // already cancelled and ends in a single CANCELLED_LOADING error.
        manager.get().onStartCommand(action("Audio533692", "CANCEL", Audio533692_PlaylistManager.class), 0, 1);
        manager.handleIntent();
        idle();
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Clears the list first, so the size check counts only this manager's broadcasts. Exactly one
     * broadcast, the ERROR, shows that the cancelled expansion sent no PLAYLIST_EXPANDED. The
     * EXPAND intent names no arrays at all.
     */
    private <T extends IntentService> void cancelThenExpand(String screen, Class<T> managerClass) {
        broadcasts.clear();
        listen(screen);
        IntentServiceController<T> manager = Robolectric.buildIntentService(managerClass,
                action(screen, "EXPAND", managerClass)).create();
        manager.get().onStartCommand(action(screen, "CANCEL", managerClass), 0, 1);
        manager.handleIntent();
        idle();
        assertEquals(screen, 1, broadcasts.size());
        assertEquals(screen, "CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Some manager classes take the playlist through setCurrentPlaylist and others through
     * setLoadedPlaylist; each gets its own template.
     */
    private static void giveEachManagerATemplate() {
        Audio533691_PlaylistManager.setCurrentPlaylist(template(null));
        Audio533692_PlaylistManager.setLoadedPlaylist(template(null));
        Audio533693_PlaylistManager.setCurrentPlaylist(template(null));
        PlaylistManager.setCurrentPlaylist(template(null));
        Audio533696_PlaylistManager.setCurrentPlaylist(template(null));
        Audio533697_PlaylistManager.setLoadedPlaylist(template(null));
    }

    /**
     * Every call returns the same three tracks from the Audio533693 arrays, with the id
     * "Audio533691/playlist", whatever folder is passed.
     */
    private static Playlist template(String folder) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio533691/playlist";
        return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio533693_track_files,
                R.array.Audio533693_track_titles, R.array.Audio533693_track_descriptions,
                R.array.Audio533693_track_types).build();
    }

    /**
     * The manager looks for the file screen + "_playlist.json". maxAge goes in milliseconds under
     * MAX_AGE_MILLISECS.
     */
    private <T extends IntentService> void load(Class<T> managerClass, String screen, long maxAge) {
        Intent load = action(screen, "LOAD", managerClass).putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        Robolectric.buildIntentService(managerClass, load).create().handleIntent();
        idle();
    }

    /**
     * Builds "turtle.oldies.onlinemusic.in.<screen>.PlaylistManager.action.<name>"; for example
     * "Audio533691" and "LOAD" give ...in.Audio533691.PlaylistManager.action.LOAD. The intent is
     * explicit to managerClass and has no data URI.
     */
    private Intent action(String screen, String name, Class<?> managerClass) {
        return new Intent("turtle.oldies.onlinemusic.in." + screen + ".PlaylistManager.action." + name, null, app,
                managerClass);
    }

    /**
     * Each call registers one more receiver for the five broadcast actions of that screen, with
     * CATEGORY_DEFAULT. None of them is unregistered during the test.
     */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("turtle.oldies.onlinemusic.in." + screen + ".PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Scans from the end and returns the newest intent whose action ends in ".broadcast.<name>".
     * If there is none it returns null, so the caller's getStringExtra throws or its assertNotNull
     * fails.
     */
    private Intent last(String broadcast) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(".broadcast." + broadcast)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
