/*
 * Gives each cache worker service a foreground notification when it is created, and a reply helper
 * that sends a local broadcast with the request's extras copied onto it.
 */
package turtle.oldies.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the cache's worker services: each runs its requests one at a time in the foreground
 * (AudioCacheService starts them as foreground services) and answers with local broadcasts named
 * "turtle.oldies.onlinemusic.in.<its class>.broadcast.<result>".
 */
abstract class CacheWorker extends IntentService {
    /**
     * Prefix for extra keys. FileDownloader reads its request extras under this same prefix.
     */
    static final String EXTRA = "turtle.oldies.onlinemusic.in.extra.";

    CacheWorker(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any request is handled, so the worker holds its
        // foreground notification for its whole life.
        startForeground(R.id.audio_cache_worker_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .build());
    }

    /**
     * Sends the result with the request's extras echoed.
     */
    void reply(Intent request, String result) {
        Intent reply = new Intent("turtle.oldies.onlinemusic.in." + getClass().getSimpleName() + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // A request without extras still gets its reply, just with nothing echoed.
        if (request.getExtras() != null) {
            reply.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
