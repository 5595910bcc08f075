/*
 * Answers the cache's policy questions with static checks. Only isAvailable varies: it is true
 * once the application context has been set.
 */
package turtle.oldies.onlinemusic.in;

/**
 * What the cache may do: it keeps downloaded files, downloads only when asked, and works once the
 * application runs (its files live in the app's storage).
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isStorageAllowed() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    public static boolean isAvailable() {
        return AndromoApplication.getContext() != null;
    }
}
