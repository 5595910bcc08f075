/*
 * Callback that passes a cache key and the CacheItem state it has moved to.
 */
package turtle.oldies.onlinemusic.in;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
