package turtle.oldies.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

/**
 * The jobs that every player screen offers (shared/screen-jobs.md), each tried on the screen as
 * the launcher opens it. All screens hold the same first three tracks: the live stream, the asset
 * "Studio Tone" and the file "Golden Oldie One"; a screen whose playlist expands adds the two
 * tracks of the remote playlist.
 */
public abstract class ScreenTest<A extends Activity> extends WithStreamServer {
    final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the services the screen started, in order. */
    final List<String> sent = new ArrayList<String>();
    private final Class<A> screenClass;
    private final String title;
    private final boolean expands;
    AudioService service;
    AudioCacheService cache;
    ActivityController<A> controller;
    A screen;

    ScreenTest(Class<A> screenClass, String title, boolean expands) {
        this.screenClass = screenClass;
        this.title = title;
        this.expands = expands;
    }

    @Before
    public void bindServices() {
        // Robolectric's MediaPlayer stands for the device's: every track is 2 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @Test
    public void playlistShowsAndRefreshes() {
        open(null);
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(expands ? 5 : 3, adapter().getItemCount());
        assertEquals("Golden Oldie One", ((AudioItem) ((TrackListAdapter) adapter()).getItem(2)).title);
        MenuItem refresh = menu().findItem(R.id.refresh);
        if (!expands) {
            assertEquals(null, refresh);
            return;
        }
        assertTrue(sent.contains("LOAD") && sent.contains("EXPAND"));
        assertEquals("Golden Oldie Two", ((AudioItem) ((TrackListAdapter) adapter()).getItem(3)).title);

        sent.clear();
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("EXPAND", sent.get(0));

        sent.clear();
        recreate();
        assertFalse(sent.contains("EXPAND"));
        assertEquals(5, adapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void scrollPositionComesBackOnReturn() {
        open(null);
        recycler().scrollToPosition(adapter().getItemCount() - 1);
        idle();
        int first = layout().findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        recreate();
        assertEquals(first, layout().findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void upGoesToTheLauncher() {
        open(null);
        ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playbackFollowsTheService() {
        open(null);
        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Studio Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        pump();
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Golden Oldie One", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Studio Tone", text(R.id.track_title));

        screen.onOptionsItemSelected(menu().findItem(R.id.stop));
        pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Golden Oldie One", service.getNowPlayingText());
        assertEquals(1, Collections.frequency(sent, "PLAY"));
    }

    @Test
    public void shuffleAndRepeatChangeModeEverywhere() {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));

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

        screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
        screen.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesWhatPlaysAndAnyTrack() {
        open(null);
        row(2).performClick();
        pump();
        screen.onOptionsItemSelected(menu().findItem(R.id.share));
        assertEquals("Listening to Golden Oldie One http://127.0.0.1:8765/audio/golden-1.wav", sharedText());

        contextItem(4, 1);
        assertEquals("Listening to Studio Tone", sharedText());
    }

    @Test
    public void contextMenuOffersTheTrackActions() throws Exception {
        open(null);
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
        assertEquals(text(info, R.id.title_text), text(infoDialog(), R.id.title_text));
        assertEquals(text(info, R.id.shoutcast_text), text(infoDialog(), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsFileTagsOrElseTitleAndDescription() {
        // Robolectric's retriever stands for the device's: it knows the tags of this file.
        DataSource file = DataSource.toDataSource("http://127.0.0.1:8765/audio/golden-1.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1962");
        View info = trackInfo(2);
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("1962", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info = trackInfo(1);
        assertEquals("Studio Tone", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone that comes with the app.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamThatCantBeReadShowsTitleAndDescription() throws Exception {
        open(null);
        server.stop();
        try {
            contextItem(6, 0);
        } finally {
            server = new StreamServer(8765, new File("stubs/server/files")).start();
        }
        View info = infoDialog();
        assertEquals("Oldies Radio Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("http://127.0.0.1:8765/stream", field("lastBadHtml"));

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
        contextItem(1, 0);
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        assertTrue(sent.contains("SetRingtoneService"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void goesToTheCurrentTrackOnlyWhenOnePlays() {
        open(null);
        screen.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        pump();
        recycler().scrollToPosition(adapter().getItemCount() - 1);
        idle();
        assertTrue(layout().findFirstVisibleItemPosition() > 0);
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

        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        // The manager is still expanding when the screen is recreated.
        app.getSharedPreferences("turtle.oldies.onlinemusic.in." + screenClass.getSimpleName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        pump();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    /** Opens the screen from the launcher, with the extras added to the launcher's intent. */
    void open(Intent extras) {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        while (!title.equals(list.getItemAtPosition(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        pump();
    }

    void recreate() {
        controller.recreate();
        screen = controller.get();
        pump();
    }

    /**
     * Runs what the screen started, as the system would, until nothing is left to do.
     */
    @SuppressWarnings("unchecked")
    void pump() {
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            String action = intent.getAction() != null ? intent.getAction() : name;
            sent.add(action.substring(action.lastIndexOf('.') + 1));
            try {
                Class<?> type = Class.forName(name);
                if (type == AudioService.class) {
                    service.onStartCommand(intent, 0, 1);
                } else if (type == AudioCacheService.class && intent.getAction() != null) {
                    // Robolectric lists the cache's bind, which has no action, among the starts.
                    cache.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    Object field(String name) {
        try {
            java.lang.reflect.Field field = screenClass.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    LinearLayoutManager layout() {
        return (LinearLayoutManager) recycler().getLayoutManager();
    }

    View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    void contextItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump();
    }

    /** Opens the screen and asks for a track's info from its context menu. */
    View trackInfo(int track) {
        if (screen == null) {
            open(null);
        }
        contextItem(6, track);
        View info = infoDialog();
        // Robolectric prepares a managed dialog only when it creates it: the next request gets a
        // new screen.
        screen = null;
        return info;
    }

    View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    SharedPreferences modes() {
        return app.getSharedPreferences("turtle.oldies.onlinemusic.in.AudioActivity", 0);
    }

    boolean checked(int menuId, int itemId) {
        screen.onPrepareOptionsMenu(menu());
        return menu().findItem(menuId).getSubMenu().findItem(itemId).isChecked();
    }

    String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    RecyclerView.Adapter<?> adapter() {
        return recycler().getAdapter();
    }

    Menu menu() {
        return shadowOf(screen).getOptionsMenu();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
