/*
 * Keeps a map from audio URLs to downloaded files for the currently selected cache file and drives
 * the helper services that download files, load and save the map, and update a cache file that is
 * not current. Callers reach it through the AudioCacheController methods on the bound binder or
 * through onStartCommand actions. Results come back as local broadcasts to four inner receivers,
 * which update the map and re-broadcast them under AudioCache actions. Each started download
 * raises pendingCount and puts the service in the foreground; each reported result lowers it, and
 * at zero the map is saved if it changed and the foreground ends. Item changes stamp
 * lastChangeTime, and a finished save stamps lastSaveTime, so a map needs saving when the change
 * is newer than the save.
 */
package turtle.oldies.onlinemusic.in;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import turtle.oldies.onlinemusic.in.CacheItem.CacheState;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Registry of maps keyed by cache filename, shared by all instances because it is static. It
     * is created on the first registerCacheMap call, so getCacheMap returns null until something
     * is registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Used both to send this service's broadcasts and to register its receivers. It is set in
     * onCreate, so every broadcast method depends on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() whose result has not yet come back. Every result handler
     * clamps it at zero after decrementing, so an extra result cannot drive it negative.
     */
    private int pendingCount;
    /**
     * Filename of the cache the current map belongs to; the empty string means no file has been
     * selected. Each download carries it, so a result can be matched to the cache that was current
     * when it began.
     */
    private String currentFile = "";
    /**
     * Wall-clock milliseconds of the last item status change. Compared with lastSaveTime in
     * needsSave: a change at 5000 and a save at 4000 mean the map must be saved again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Filename with a save in progress. startSaver refuses a second save of the same name while it
     * is set, and only saver results naming this file are acted on.
     */
    private String savingFile;
    /**
     * Filename with a load in progress; loadFile ignores a repeat request for it, and loader
     * results for other names are not treated as this load's outcome.
     */
    private String loadingFile;
    /**
     * A filename whose load waits for the running save; each saver outcome loads it and resets it
     * to empty.
     */
    private String pendingFile = "";
    /**
     * Pending downloads (both queued and active)
     */
    private Set<String> queuedFiles;
    private StatusListener statusListener;
    /**
     * Turns a file deletion reported by the map into a DELETED broadcast, or into an ERROR
     * broadcast with a localized message naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String url, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastFailure(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Replaced in onCreate when null or AudioCacheMap.EMPTY, and swapped whenever the selected
     * cache file changes.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Attached to whichever map is current. Stamping lastChangeTime first is what makes needsSave
     * report the map as dirty, and the stamp is set before any listener code runs.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChange(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * A null map removes the entry for filename, and a null or empty filename does nothing. A
     * second call with the same filename replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, when nothing has been registered yet, or when
     * filename has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Writes the current map only when an item changed after the last finished save; startSaver
     * also needs a non-empty currentFile.
     */
    private void saveCurrent() {
        if (needsSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores a persistent "notfound_" flag for key in the service's private preferences;
     * requestLoad reads it and skips that file from then on. apply writes to disk in the
     * background, while the in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under key before the saver starts, so it can be found by that filename
     * afterwards. savingFile is set before the service starts, so a second call for the same key
     * is skipped until a saver result clears it. The saver is started as a foreground service.
     */
    private void startSaver(String key, AudioCacheMap saveMap) {
        if (key != null && key.length() > 0 && saveMap != null) {
            if (!key.equals(savingFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(key, saveMap);
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILENAME", key);
                savingFile = key;
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    /**
     * Makes key the current cache. With no map registered, a new one, holding the outgoing map's
     * items when mergeCaches is set, becomes current at once and is registered as a placeholder
     * while the loader reads the file. The LOADED broadcast calls back here, and if a different
     * map is registered by then, the placeholder's items are merged into it.
     */
    private void switchCache(String key, boolean mergeCaches) {

        // A null result means no map is registered under key, so a fresh placeholder is built and
        // the file is loaded.
        AudioCacheMap newMap = getCacheMap(key);
        if (newMap == null) {
            // Create a new cache
            AudioCacheMap outgoingMap = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            if (mergeCaches && outgoingMap != null) {
                cacheMap.mergeFrom(outgoingMap);
            }
            // Without this, changes to the new map would not stamp lastChangeTime or be broadcast.
            cacheMap.statusListener = itemListener;
            registerCacheMap(key, cacheMap);
            loadFile(key);
        } else {
            // Switch to existing map
            newMap.deleteListener = deleteListener;
            newMap.statusListener = itemListener;
            // Merging is skipped when both references are the same object, so a map never merges
            // into itself.
            if (mergeCaches && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set last, so during the steps above currentFile still names the outgoing cache.
        currentFile = key;
    }

    /**
     * False after a save that followed the latest change, and false at start when both stamps are
     * zero.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The state is sent as the enum constant's name, so receivers get a plain string such as
     * READY.
     */
    private void broadcastStatusChange(String key, CacheState state) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.STATUS", state.name());
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built once and reused, so the PROGRESS handler updates the same notification instead of
     * creating a new one. The "audio_cache" channel id is the one onCreate registers on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, under whatever key is passed; the SAVE_CACHE action can pass a
     * name other than currentFile.
     */
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * The set is created lazily, and the result handlers set it back to null once it empties, so
     * null and empty both mean nothing is queued.
     */
    private void addQueued(String key) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<String>();
        }
        queuedFiles.add(key);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, for failures that
     * have no text to report.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Does nothing for a null or empty key or for the file already loading. Clearing pendingFile
     * when it names this key keeps a later saver result from loading the same file a second time.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILENAME", key);
            loadingFile = key;
            startService(serviceIntent);

            if (key.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Ignored when there is no current map, which is the case after onDestroy.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Sent for a finished download of the current cache and for a download written into another
     * cache file by the updater.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", url);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Ignored when there is no current map; the map's listener reports the change.
     */
    @Override
    public final void setItemStatus(String key, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }

    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the key is already queued, already cached with its file on disk (play then
     * sends whenPlayable at once), or a download was started. Returns false when there is no map, the key is empty, or CachePolicy
     * reports unavailable. reload skips the cache check.
     */
    @Override
    public final boolean download(String key, boolean reload, final boolean play, PendingIntent whenPlayable) {
        // Checked before the null guard; isQueued returns false for a null key, so a null key ends
        // at the final return false.
        if (isQueued(key)) {
            // Already queued for download
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // The cache entry counts only if its file is still on disk; when the file is gone the
            // code falls through and downloads it again. reload skips this whole check.
            if (!reload && cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    // Setting READY goes through itemListener, so a STATUS_CHANGE broadcast is
                    // sent before ALREADY_IN_CACHE.
                    cacheMap.setState(key, CacheState.READY);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", key);
                    broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // A cancelled PendingIntent is ignored; the method still returns true because
                    // the file is present.
                    if (play && whenPlayable != null) {
                        try {
                            whenPlayable.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }

                    return true;
                }
            }
            // When the policy reports unavailable, nothing is queued, no state changes and the
            // method returns false.
            if (CachePolicy.isAvailable()) {
                // Marked QUEUED before the downloader starts; the DOWNLOADING broadcast moves it
                // on later.
                cacheMap.setState(key, CacheState.QUEUED);

                // Generate file path
                new File(cacheMap.getDirectory()).mkdirs();
                // The mkdirs result above is not checked; it makes sure the cache directory exists
                // before a path inside it is generated. The path is stored in the map first and
                // then read back for the intent.
                String path = cacheMap.generatePath(key);
                cacheMap.setFilePath(key, path);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", key);
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TO_PATH", cacheMap.getFilePath(key));
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.ACCEPT_HEADER", "audio/*");

                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", play);
                // Tags the download with the cache that is current now; FileDownloaderReceiver
                // compares it with currentFile to tell whether the cache changed while the file
                // was downloading.
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", currentFile);
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
                if (whenPlayable != null) {
                    serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY_INTENT", whenPlayable);
                }

                // Not overwriting
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("turtle.oldies.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(serviceIntent);

                // Counted, and in the foreground, only once the downloader has been started: each
                // of its results lowers the count, and the last one leaves the foreground.
                pendingCount++;
                // Uses the same notification id that the PROGRESS handler later updates. The
                // content text starts empty until the first progress report sets the file name.
                startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());

                // Queued last, so any later call for this key returns true at once instead of
                // starting a second download.
                addQueued(key);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String url, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", url);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void requestLoad(String newKey) {
        // newKey must not be null; an empty key does nothing. The loader is started with
        // MERGE_AND_DELETE, and AudioCacheLoaderReceiver treats such results differently from a
        // plain load.
        if (newKey.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + newKey, false);
            }

            // Skips files already flagged as missing and the current file, since loading the
            // current cache into itself has no effect. loadingFile is not set, so this load does
            // not block or replace a plain load.
            if (!notFound && !newKey.equals(currentFile)) {
                // Load the cache file and merge it into the current one
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILENAME", newKey);
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Unlike broadcastError, this names the URL in FILE and carries a message in ERROR_MESSAGE.
     */
    final void broadcastFailure(String url, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void selectFile(String newFilename) {
        // An empty name does nothing, and newFilename must not be null. When a named cache is
        // current, its map is registered and saved under that name and the new cache starts
        // without the old items. When no cache was current, the items collected so far carry over:
        // with currentFile empty and three items in the map, selectFile("b") gives cache b those
        // three items.
        if (newFilename.length() > 0) {
            boolean saveCurrent = false;
            if (cacheMap != null) {
                if (newFilename.equals(currentFile)) {
                    // Leave the current cache as it is
                    return;
                }

                // Stays false when there is no map, and then the switch asks for a merge that has
                // nothing to merge.
                saveCurrent = currentFile != null && currentFile.length() > 0;
            }

            if (saveCurrent) {
                registerCacheMap(currentFile, cacheMap);
                // Save current cache
                saveCache(currentFile);
                switchCache(newFilename, false);
            } else {

                switchCache(newFilename, true);
            }
        }
    }

    /**
     * Null-safe on both the set and the key.
     */
    final boolean isQueued(String key) {
        return queuedFiles != null && key != null && queuedFiles.contains(key);
    }

    /**
     * Same as a download with no reload, no autoplay and no callback.
     */
    @Override
    public final boolean startDownload(String url) {
        return download(url, false, false, null);
    }

    @Override
    public final void cancelDownload(String url) {
        // Only a QUEUED or DOWNLOADING item is cancelled; the map is not changed here. Its state
        // changes when the downloader's CANCELLED broadcast arrives, which also handles
        // pendingCount.
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheState state = cacheMap.getState(url);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent serviceIntent = new Intent("turtle.oldies.onlinemusic.in.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", url);
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("turtle.oldies.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(serviceIntent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String key) {
        // Returns false when there is no map, the key is empty, the policy is unavailable or the
        // key is not cached. Returns true when there is no path to delete, when an existing file's
        // deletion has been started, or when the file was already gone.
        if (cacheMap != null && key != null && key.length() > 0 && CachePolicy.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);
                if (path == null || path.length() == 0) {
                    return true;
                } else {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted in the background, so the map entry changes only in
                        // the callback, after this method has returned true. A failed deletion
                        // leaves the entry as it was and sends ERROR.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                if (success) {
                                    // Delete file from cache
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setState(key, CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    } else {
                        // The file is already missing, so the entry is reset at once and no
                        // DELETED broadcast is sent.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheState.READY);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() when there is no map, so callers never receive null from
        // here.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * With no current map, these lookups answer false, or an empty path.
     */
    @Override
    public final boolean isReady(String key) {
        return cacheMap != null ? cacheMap.isReady(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    @Override
    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    /**
     * Names the cache file that has just been loaded or merged into the current map.
     */
    final void broadcastLoaded(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILENAME", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILENAME", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A new binder wraps this service on every bind call.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Runs before any request, so the broadcast manager, the notification channel, the current
     * map's listener and all four receivers are in place first.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist from Android O; the one created here uses the "audio_cache" id given to
        // the notification builder, with low importance, no badge, lights or vibration, and no
        // lock-screen visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY map or a missing one, so the listener set below is never
        // attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = itemListener;

        // Register file downloader broadcast receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered only if not yet present, so each is registered once per
            // service instance. Each filter carries CATEGORY_DEFAULT, and the helpers' broadcasts
            // are expected to match it.
            IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.PROGRESS");
            filter.addAction("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.CANCELLED");
            filter.addAction("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register cache saver broadcast receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("turtle.oldies.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("turtle.oldies.onlinemusic.in.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared on registration so that no stale save blocks startSaver.
                savingFile = "";
            }
        }

        // Register cache loader broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("turtle.oldies.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("turtle.oldies.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("turtle.oldies.onlinemusic.in.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared on registration so that no stale load blocks loadFile.
                loadingFile = "";
            }
        }

        // Register cache updater broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.oldies.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("turtle.oldies.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("turtle.oldies.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no helper result changes state during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset so a later service instance starts with no save marked as running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any unsaved change is handed to the saver before the map is dropped. startSaver
        // registers the map under currentFile, so it stays reachable by filename after this
        // service lets go of it.
        saveCurrent();

        // Detaching both listeners keeps the saved or registered map from calling back into this
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Assumes a non-null intent with an action; START_NOT_STICKY keeps the system from restarting
     * the service with a null intent after it is killed. START and SET_ITEM only start the service
     * and do nothing more here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("turtle.oldies.onlinemusic.in.AudioCache.action.START")) {

        } else if (action.equals("turtle.oldies.onlinemusic.in.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty filename falls back to the current cache. With ONLY_IF_CHANGED
            // set, the save runs only when needsSave reports a change since the last save.
            String filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfNew = intent.getBooleanExtra("turtle.oldies.onlinemusic.in.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfNew || needsSave()) {
                saveCache(filename);
            }

        } else if (action.equals("turtle.oldies.onlinemusic.in.AudioCache.action.LOAD_CACHE")) {
            // A missing name falls back to the current cache; loadFile ignores an empty name.
            String filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("turtle.oldies.onlinemusic.in.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("turtle.oldies.onlinemusic.in.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI");
            // The OVERWRITE extra becomes download's reload flag, so a cached file is fetched
            // again.
            boolean overwrite = intent.getBooleanExtra("turtle.oldies.onlinemusic.in.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("turtle.oldies.onlinemusic.in.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI");
            deleteCachedFile(key);

        }
        // The result of the action is only reported through broadcasts, never through the start
        // result.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * currentCache is true only when the download was tagged with the file that is current now.
     * For a download from another cache, the current map is still updated when it already holds
     * the URL as ready.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url;
            String path;
            String message;

            String action = intent.getAction();
            long progress;
            long total;

            String filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = filename != null && filename.equals(currentFile);

            // An if of its own, not part of the chain below; since each broadcast has one action,
            // at most one branch runs.
            if ("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.isReady(url)) {
                        path = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.TO_PATH");

                        cacheMap.setState(url, CacheState.DOWNLOADING);

                        // Tracks the URL even if this service did not queue it, so its later
                        // result is counted against pendingCount.
                        addQueued(url);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI", url);
                        broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // If neither currentCache nor isReady holds, the current map is left alone and only
            // the cache-file update below can run.
            if ("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.isReady(url)) {

                        path = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.TO_PATH");

                        // The file is marked downloaded before the state becomes DOWNLOADED, so a
                        // status listener already sees the flag set.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setState(url, CacheState.DOWNLOADED);

                        // A cancelled autoplay intent is ignored and handling goes on.
                        boolean autoplay = intent.getBooleanExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", false);
                        PendingIntent autoplayIntent = null;
                        if (autoplay) {
                            // Inform player if should autoplay, use intent if available
                            autoplayIntent = intent.getParcelableExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the URL is removed from the queue below, which would
                        // otherwise make isQueued false.
                        boolean wasPending = currentCache || isQueued(url);

                        if (queuedFiles != null) {
                            queuedFiles.remove(url);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);

                        // A result that this service did not track leaves pendingCount alone.
                        if (wasPending) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                // Saves before leaving the foreground, while the service is still
                                // in the foreground.
                                saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download was tagged with another cache file, so the updater writes the
                    // downloaded flag into that file instead. This can run after the block above
                    // has also updated the current map.
                    if (!currentCache) {
                        // Update the cache file the download belongs to
                        path = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && url != null && url.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("turtle.oldies.onlinemusic.in.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay ones, then
                                // sets the cache filename, key and path on top.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("turtle.oldies.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("turtle.oldies.onlinemusic.in.extra.KEY", url);
                            updaterIntent.putExtra("turtle.oldies.onlinemusic.in.extra.PATH", path);
                            // AudioCacheUpdaterReceiver handles the updater's result, including
                            // the pendingCount bookkeeping.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the progress notification only; the map is not changed.
                url = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.isReady(url)) {
                        progress = intent.getLongExtra("turtle.oldies.onlinemusic.in.extra.PROGRESS_BYTES", 0);
                        total = intent.getLongExtra("turtle.oldies.onlinemusic.in.extra.TOTAL_BYTES", 0);
                        // The notification text is the last path segment, split on '/' and then on
                        // '\': "/cache/audio/song.mp3" shows "song.mp3", and a path without
                        // separators shows as it is.
                        path = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.TO_PATH");

                        message = "";

                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                message = path.substring(pos + 1);
                            } else {
                                message = path;
                            }
                        }

                        // The byte counts are cast to int for the notification. With both at zero,
                        // setProgress(0, 0, false) shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The item is marked CANCELLED only when it belongs to the current cache or is
                // ready in the current map.
                url = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.isReady(url)) {
                        cacheMap.setState(url, CacheState.CANCELLED);
                    }

                    boolean isQueued = isQueued(url);

                    // Same bookkeeping as for a finished download, also for a download of another
                    // cache file: untrack the url and leave foreground when nothing is pending.
                    if (currentCache || isQueued) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(url);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error
                url = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FROM_URI");
                // The error state is set only on the current map, under the same condition as the
                // other actions.
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.isReady(url)) {
                        cacheMap.setState(url, CacheState.ERROR);

                        // The downloader's message goes out in the FILE extra; with no message,
                        // broadcastError sends an empty FILE.
                        message = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILE", message);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    boolean isQueued = isQueued(url);

                    // Same pendingCount bookkeeping as for a cancelled download.
                    if (currentCache || isQueued) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(url);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads started by loadFile and merge loads started by requestLoad, told
     * apart by MERGE_AND_DELETE. A merge load is applied only when a map is registered under the
     * loaded filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("turtle.oldies.onlinemusic.in.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the map registered under the loaded name absorbs the current
                    // items and becomes current under currentFile. The loaded file is then
                    // deleted, flagged as not found and dropped from the registry, so requestLoad
                    // never loads it again.
                    boolean merge = intent.getBooleanExtra("turtle.oldies.onlinemusic.in.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (newMap != null) {
                                // Switch to existing map
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = itemListener;
                                if (newMap != cacheMap) {
                                    if (cacheMap != null) {
                                        newMap.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = newMap;
                                // Registered under currentFile, not under the loaded name, because
                                // the merged map now stands for the current cache.
                                registerCacheMap(currentFile, cacheMap);
                                File cacheFile = getFileStreamPath(filename);
                                final String cacheFileName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The outcome of this deletion is ignored, and the not-found
                                    // flag is set whether or not the file existed.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                        }
                                    }).execute(cacheFileName);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping the change makes needsSave true, so the next saveCurrent
                            // writes the merged items to the current cache file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load result for a file that is no longer current is ignored, and
                        // loadingFile stays set. For the current file, switchCache picks up the
                        // registered map and merges the placeholder's items into it.
                        if (filename.equals(currentFile)) {
                            // Switch to cache map
                            switchCache(filename, true);

                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is waiting for is reported as cancelled.
                filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            } else if ("turtle.oldies.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only flagged, with no error broadcast; for the
                // pending plain load it is reported as an error.
                filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("turtle.oldies.onlinemusic.in.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // Remember that this cache file does not exist
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } else if ("turtle.oldies.onlinemusic.in.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are dropped silently; only the awaited plain load
                // reports an error.
                filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("turtle.oldies.onlinemusic.in.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Results are matched against savingFile, so a result for any other file is ignored. Every
     * outcome clears savingFile and starts the deferred pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("turtle.oldies.onlinemusic.in.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamping the save makes needsSave false until the next item change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("turtle.oldies.onlinemusic.in.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("turtle.oldies.onlinemusic.in.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater that writes a finished download into a cache file that is not current.
     * Only SAVED re-broadcasts DOWNLOADED, and it does so whether or not the key was queued;
     * CANCELLED and ERROR only do the pendingCount bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("turtle.oldies.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = null;
                    // Autoplay runs from the extras the downloader's broadcast passed on to the
                    // updater.
                    if (autoplay) {
                        // Inform player if should autoplay, use intent if available
                        autoplayIntent = intent.getParcelableExtra("turtle.oldies.onlinemusic.in.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // isQueued being true guarantees queuedFiles is not null at the removal.
                    if (isQueued(key)) {
                        queuedFiles.remove(key);
                        if (queuedFiles != null && queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }

                        broadcastDownloaded(key, path);

                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // Reported even for an untracked key, without touching pendingCount.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A key that was never queued leaves pendingCount and the foreground state as
                    // they are.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles != null && queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("turtle.oldies.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("turtle.oldies.onlinemusic.in.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same bookkeeping as for a cancelled update; no error broadcast is sent.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles != null && queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }

                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
