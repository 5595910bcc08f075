/*
 * Drives the Oldies Jukebox screen through ScreenTest's helpers and fields: open, pump, recreate,
 * screen, controller, app, service and the sent list, which the asserts read as the order of
 * requests. Tracks are served from a local address, and the retriever's tags are registered
 * through Robolectric's shadow.
 */
package turtle.oldies.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Oldies Jukebox screen: its playlist, tapping a track and a track's info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio533691Test extends ScreenTest<Audio533691> {
    public Audio533691Test() {
        super(Audio533691.class, "Oldies Jukebox");
    }

    @Test
    public void playlistExpandsThroughItsManager() {
        open(null);
        assertEquals("Oldies Jukebox", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // The first start must load before it expands, so LOAD comes before EXPAND in sent.
        assertTrue(sent.indexOf("LOAD") != -1 && sent.indexOf("LOAD") < sent.indexOf("EXPAND"));
        assertEquals(5, adapter().getItemCount());
        assertEquals("Golden Oldie Three", ((AudioItem) ((TrackListAdapter) adapter()).getItem(4)).title);
        // After expanding, the manager saved the list and stored SAVED in its prefs.
        assertEquals(PlaylistStatus.SAVED, Audio533691_PlaylistManager.getStoredStatus(app));

        // The saved copy comes back on the next start.
        sent.clear();
        // sent was cleared, so only the second start's requests count; that start loads the saved
        // copy without expanding again.
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals(5, adapter().getItemCount());
        assertTrue(sent.contains("LOAD") && !sent.contains("EXPAND"));
    }

    @Test
    public void tappedTrackPlays() {
        open(null);
        // Tapping row 1 should start playback and set the service's now-playing text to that
        // track's title.
        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Studio Tone", service.getNowPlayingText());
    }

    @Test
    public void trackInfoShowsStreamStatusFileTagsOrTheError() {
        // Registers an album tag for the exact URL and empty header map that UrlMetadataTask
        // passes, so the shadow retriever returns it.
        DataSource file = DataSource.toDataSource("http://127.0.0.1:8765/audio/golden-1.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Golden Hits");
        View info = trackInfo(0);
        // Track 0 is a live stream, so its info shows the server's status, including the listener
        // count.
        assertTrue(text(info, R.id.title_text).endsWith("Oldies Live - Test Tone"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 0 (0 unique)"));

        // Track 2 is a file: its tags come from the retriever, and the Shoutcast line is hidden.
        info = trackInfo(2);
        assertEquals("Golden Hits", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A classic to keep on your phone.", text(info, R.id.description_text));
        recreate();
        // Android shows the managed dialog again after a recreate; Robolectric leaves that out.
        screen.showDialog(2);
        assertEquals("Golden Hits", text(infoDialog(), R.id.album_text));

        // Showing dialog 3 on a fresh screen, without first asking for a track's info, is expected
        // to end in the error toast.
        open(null);
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}
