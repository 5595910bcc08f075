/*
 * Writes the map that AudioCacheService holds under FILENAME to the app-private file of that name
 * and reports the outcome with reply.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that file; answers SAVED or ERROR.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            // A name with no registered map is treated as a write failure and answered with ERROR.
            if (map == null) {
                throw new IOException("no cache map for " + filename);
            }
            map.write(this, filename);
            reply(intent, "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            reply(intent, "ERROR");
        }
    }
}
