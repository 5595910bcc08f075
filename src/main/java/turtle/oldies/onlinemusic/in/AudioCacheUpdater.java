/*
 * Finds the map for AUDIO_CACHE_FILENAME in AudioCacheService, or else reads it from its file, or
 * else starts an empty one. It then marks KEY as downloaded at PATH and writes the whole map back.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one (KEY,
 * PATH, AUDIO_CACHE_FILENAME) and saves it; answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the record starts a new map.
                    map = new AudioCacheMap(null);
                }
            }
            // The path is set before setDownloaded, which builds a File from the record's path.
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            reply(intent, "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            reply(intent, "ERROR");
        }
    }
}
