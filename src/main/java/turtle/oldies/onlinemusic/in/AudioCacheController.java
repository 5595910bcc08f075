/*
 * Declares how screens drive the audio cache. Records keyed by a track's URL get a status, a
 * downloaded flag and a file path; downloads are started, cancelled or deleted; and cache files
 * are loaded or selected by file name.
 */
package turtle.oldies.onlinemusic.in;

import android.app.PendingIntent;

/**
 * What the audio cache offers the screens, every track keyed by its URL.
 */
public interface AudioCacheController {
    void setItemStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    boolean download(String key, boolean reload, boolean play, PendingIntent whenPlayable);

    void requestLoad(String filename);

    void selectFile(String filename);

    boolean startDownload(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean isReady(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
