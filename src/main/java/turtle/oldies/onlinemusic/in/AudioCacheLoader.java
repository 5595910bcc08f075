/*
 * Runs as an IntentService, so requests are handled one at a time off the main thread. It reads
 * the file with AudioCacheMap.read, registers the map with AudioCacheService and sends the reply
 * through LocalBroadcastManager, so only this app's receivers see it.
 */
package turtle.oldies.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map under that name; answers LOADED,
 * FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(CacheWorker.EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in the result, e.g. "...broadcast.LOADED". MERGE_AND_DELETE is echoed as
        // false when the request lacked it.
        Intent reply = new Intent("turtle.oldies.onlinemusic.in.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(CacheWorker.EXTRA + "FILENAME", filename)
                .putExtra(CacheWorker.EXTRA + "MERGE_AND_DELETE",
                        intent.getBooleanExtra(CacheWorker.EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
