/*
 * Drives AudioCacheService through its intents and direct calls, then checks the files it keeps,
 * the services it starts and the broadcasts it sends. Setup records each cache broadcast by the
 * last part of its action, creates the service through a controller, selects audio_cache.dat and
 * clears both record lists, so every test sees only its own traffic. Each test starts DOWNLOAD,
 * DELETE or SAVE_CACHE intents, calls pump(), and compares the sent list, the broadcast list, the
 * cache's answers and the files on disk. Two tests destroy the service and build a new one to play
 * the part of a fresh process.
 */
package turtle.oldies.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The cache as the app starts it: a screen binds it and selects its file, and the screens' DOWNLOAD
 * and DELETE intents reach it; its workers run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends WithStreamServer {
    /**
     * Every action and extra name below is built on this prefix, e.g. PREFIX + "extra.FROM_URI".
     */
    static final String PREFIX = "turtle.oldies.onlinemusic.in.";
    static final String FILE = "http://127.0.0.1:8765/audio/golden-2.wav";
    /** The cache's own broadcasts, by the last part of their action. */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Kept so a test can destroy the first service before building a second one for the same cache
     * file.
     */
    private ServiceController<AudioCacheService> controller;

    @Before
    public void bindCache() {
        // AsyncTask work now runs inline on the thread that executes it, so the cache's workers
        // finish within the calling step instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // These five result actions are the only ones recorded; the DEFAULT category is added to
        // the filter as well.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so PREFIX + "AudioCache.broadcast.SAVED"
                // is stored as "SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Selecting audio_cache.dat ties the cache to that map file, and the pump lets the work
        // this starts finish before the lists are cleared.
        cache.selectFile("audio_cache.dat");
        pump();
        // Clearing after setup means each test's assertions count only the intents and broadcasts
        // its own steps cause.
        sent.clear();
        broadcasts.clear();
    }

    @Test
    public void downloadCachesAFileOnceAndPlaysItWhenAsked() {
        // AUTOPLAY, together with a PendingIntent for AudioService's PLAY action, has the cache
        // fire that intent once the file is ready.
        app.startService(download(FILE).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", playIntent()));
        pump();
        assertTrue(cache.isCached(FILE));
        assertEquals(16044, new File(cache.getFilePath(FILE)).length());
        // The order matters: the DOWNLOAD intent, then the FileDownloader worker, then the PLAY
        // pending intent, then AudioCacheSaver, which matches the SAVED broadcast.
        assertEquals(Arrays.asList("DOWNLOAD", "FileDownloader", "PLAY", "AudioCacheSaver"), sent);
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), broadcasts);
        // Once no download runs, the service must have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        sent.clear();
        broadcasts.clear();
        // A second request for a cached uri starts no FileDownloader and no saver. It only
        // broadcasts ALREADY_IN_CACHE and still fires the autoplay intent.
        app.startService(download(FILE).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", playIntent()));
        pump();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts);
        assertEquals(Arrays.asList("DOWNLOAD", "PLAY"), sent);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedAnswerEndsInErrorWithNoFileKept() {
        // The cache must refuse the server's answer for this page, so the item ends in ERROR.
        String page = "http://127.0.0.1:8765/7.html";
        app.startService(download(page));
        pump();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertEquals("ERROR", broadcasts.get(0));
        assertFalse(cache.isCached(page));
        // Neither the final path nor its ".part" sibling may remain after the failure.
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getFilePath(page) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndAQueuedOne() throws Exception {
        String stream = "http://127.0.0.1:8765/stream";
        // Each call starts a FileDownloader intent, and the test takes it from the started-service
        // queue here instead of letting it run, so the test decides when each one is handled.
        cache.download(stream, false, false, null);
        Intent start = shadowOf(app).getNextStartedService();
        cache.download(FILE, false, false, null);
        Intent queued = shadowOf(app).getNextStartedService();
        // The cancel commands given to this one instance's onStartCommand reach the same object
        // that runs the stream and later handles the queued intent.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        // The endless stream downloads on the downloader's own thread until it is cancelled.
        Thread running = new Thread(() -> downloader.onHandleIntent(start));
        running.start();
        // Waits up to 500 rounds of 10 ms (about 5 s) for the stream to report DOWNLOADING, idling
        // each round so the state change can reach the cache.
        for (int i = 0; i < 500 && cache.getItem(stream).state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle();
        }
        // The queued file is cancelled before it starts. Each cancelDownload starts an intent, and
        // the test delivers it by hand with start ids 3 and 4.
        cache.cancelDownload(FILE);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        cache.cancelDownload(stream);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        // Cancelling the stream lets the worker thread's onHandleIntent return; the join waits at
        // most 10 s for it.
        running.join(10000);
        // The queued download is handled only now, after its cancel, and must end CANCELLED with
        // no file written.
        downloader.onHandleIntent(queued);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(stream).state);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(FILE).state);
        assertFalse(new File(cache.getFilePath(FILE)).exists());
        assertFalse(new File(cache.getFilePath(stream) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() {
        app.startService(download(FILE));
        pump();
        File file = new File(cache.getFilePath(FILE));
        // DELETE names the uri through the same FROM_URI extra as DOWNLOAD.
        app.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", FILE));
        pump();
        assertFalse(file.exists());
        assertFalse(cache.isCached(FILE));
        // Only the last broadcast is checked, since the download before it adds broadcasts of its
        // own.
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() throws Exception {
        app.startService(download(FILE));
        pump();
        String path = cache.getFilePath(FILE);
        // Removing the saved map first proves that the SAVE_CACHE intent writes it again.
        app.deleteFile("audio_cache.dat");
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        pump();
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(FILE));

        // The next process binds a new service, which loads the saved map.
        controller.destroy();
        // With null registered under this name, the new service must take its map from the file
        // written above.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectFile("audio_cache.dat");
        pump();
        assertTrue(cache.isCached(FILE));
        // The reloaded record keeps the same local path, not only the cached flag.
        assertEquals(path, cache.getFilePath(FILE));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The cache switches to other_cache.dat before this download ends. The result must still
        // land in audio_cache.dat, with a SET_DOWNLOADED intent sent, and the play intent must
        // still fire.
        cache.download(FILE, false, true, playIntent());
        // A screen of another cache file binds before the download ends.
        cache.selectFile("other_cache.dat");
        pump();
        assertFalse(cache.isCached(FILE));
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(FILE));
        assertTrue(sent.contains("SET_DOWNLOADED") && sent.contains("PLAY"));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // One that fails there is no longer pending, and can be asked for again.
        String page = "http://127.0.0.1:8765/7.html";
        // This page fails while audio_cache.dat is not selected. After switching back, a second
        // request must start a new FileDownloader, which shows the failed one no longer counts as
        // pending.
        cache.download(page, false, false, null);
        cache.selectFile("audio_cache.dat");
        pump();
        assertTrue(shadowOf(cache).isForegroundStopped());
        sent.clear();
        cache.download(page, false, false, null);
        pump();
        assertTrue(sent.contains("FileDownloader"));
    }

    @Test
    public void downloadBeforeAFileIsSelectedIsKeptInIt() {
        // A fresh service gets a DOWNLOAD before any selectFile, and the record must appear once
        // the file is selected.
        controller.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        app.startService(download(FILE));
        pump();
        cache.selectFile("audio_cache.dat");
        pump();
        assertTrue(cache.isCached(FILE));
    }

    /**
     * Builds an explicit DOWNLOAD intent for the cache service with the uri in FROM_URI.
     */
    private Intent download(String uri) {
        return new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private PendingIntent playIntent() {
        // A new request code each time keeps the pending intents apart, since
        // PendingIntent.getService hands back an existing one for an equal intent with the same
        // code.
        return PendingIntent.getService(app, RequestCodes.next(),
                new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class), 0);
    }
}
