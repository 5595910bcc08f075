/*
 * Holds one track's cache record: its state, downloaded flag, file path and resume position. Every
 * call to empty() returns the same shared instance.
 */
package turtle.oldies.onlinemusic.in;

/**
 * The cache's record of one track, keyed by its URL.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Created once when the class loads and returned by every empty() call, so all callers see one
     * object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /** Where playback of the track resumes, in ms. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
