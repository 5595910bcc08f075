/*
 * Subclasses pass the screen's Activity class and the title the launcher lists it under. open
 * finds that title, clicks it and builds the started intent into controller and screen, and pump
 * then runs whatever services the screen started. bindServices makes binds to AudioService and
 * AudioCacheService reach the instances created here, so the screen and the test share one service
 * and one cache. The helpers that follow read the current screen, so they need open or trackInfo
 * first. recreate and trackInfo replace screen, so a reference kept from before points at the old
 * activity.
 */
package turtle.oldies.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A screen as the launcher opens it, with the services it starts run as the system would, the
 * steps the screen tests take on it, and the track info test that every screen takes.
 */
public abstract class ScreenTest<A extends Activity> extends WithStreamServer {
    final Class<A> screenClass;
    final String title;
    /**
     * Set by open and replaced by recreate. trackInfo sets screen to null so that its next call
     * opens a new screen.
     */
    ActivityController<A> controller;
    A screen;

    ScreenTest(Class<A> screenClass, String title) {
        this.screenClass = screenClass;
        this.title = title;
    }

    @Before
    public void bindServices() {
        // Robolectric's MediaPlayer stands for the device's: every track is 2 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Async tasks run at once on the calling thread, so their fetches finish inside pump or
        // idle; the tests below swap this executor and restore it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        // A bind to AudioService returns this instance's binder, so the screen controls the same
        // object that pump sends its starts to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache is bound only for an intent that matches this explicit intent to
        // AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @Test
    public void trackInfoFetchedDuringARecreateShowsOnTheNewScreen() {
        open(null);
        List<Runnable> fetches = new ArrayList<Runnable>();
        // The fetch started by the next step is held in the list instead of run, so it is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        contextItem(6, 2);
        A old = screen;
        recreate();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The held fetches run only once the new screen exists, so their result has to reach the
        // new screen, not the one it replaced.
        fetches.forEach(Runnable::run);
        idle();
        assertNull(shadowOf(old).getDialogById(2));
        // Android shows the progress dialog again after a recreate; Robolectric leaves that out.
        screen.showDialog(3);
        idle();
        assertEquals("Golden Oldie One", text(infoDialog(), R.id.title_text));
        // No toast means no failure was reported to the user along the way.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void assetInfoAskedForBeforeARecreateShowsWhileThePlaylistLoads() {
        open(null);
        // The fetch is dropped, so it never runs, and the title that is shown appears without any
        // fetch completing.
        ShadowPausedAsyncTask.overrideExecutor(fetch -> { });
        contextItem(6, 1);
        // The manager is still expanding the playlist when the screen is recreated.
        managerIsExpanding();
        // Goes through controller directly instead of recreate, so pump does not run the starts
        // the new screen makes while the stored status says EXPANDING.
        controller.recreate();
        screen = controller.get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android shows the progress dialog again after a recreate; Robolectric leaves that out.
        screen.showDialog(3);
        idle();
        assertEquals("Studio Tone", text(infoDialog(), R.id.title_text));
    }

    /** Opens the screen from the launcher, with the extras added to the launcher's intent. */
    void open(Intent extras) {
        // The launcher runs through resume, and the ListView is the first child of its content
        // view.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        // There is no end check: the title must be in the launcher's list.
        while (!title.equals(list.getItemAtPosition(position))) {
            position++;
        }
        // The click starts the screen, and getNextStartedActivity picks up that intent instead of
        // an activity actually opening.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs the screen through create, start and resume; pump then runs the services
        // started along the way.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        pump();
    }

    void recreate() {
        controller.recreate();
        screen = controller.get();
        pump();
    }

    /** Stores the status of a manager that is expanding this screen's playlist. */
    void managerIsExpanding() {
        // The prefs name is built from the subclass's simple name, as
        // "turtle.oldies.onlinemusic.in.<SimpleName>.PlaylistManager". commit writes at once, so
        // the status is stored before the next step.
        app.getSharedPreferences("turtle.oldies.onlinemusic.in." + screenClass.getSimpleName() + ".PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
    }

    /**
     * Only fields declared in the screen class itself are found; a missing name, or one declared
     * in a superclass, ends in an AssertionError.
     */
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
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // throws for positions off screen.
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    void contextItem(int group, int track) {
        // The item id is the track, and the group is set as given. The item goes straight to
        // onContextItemSelected without any menu being shown.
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
        // Fails unless the most recent dialog is still showing; the view returned is its
        // scrollview.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    SharedPreferences modes() {
        return app.getSharedPreferences("turtle.oldies.onlinemusic.in.AudioActivity", Context.MODE_PRIVATE);
    }

    boolean checked(int menuId, int itemId) {
        // The menu is prepared first, so the check marks reflect the current modes.
        screen.onPrepareOptionsMenu(menu());
        return menu().findItem(menuId).getSubMenu().findItem(itemId).isChecked();
    }

    String sharedText() {
        // Takes the next started activity off the queue, so each call consumes one share intent.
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
}
