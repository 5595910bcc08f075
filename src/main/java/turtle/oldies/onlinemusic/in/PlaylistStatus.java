/*
 * Each request kind has its own values: loading ends FRESH, STALE, NOT_FOUND, ERROR_LOADING or
 * CANCELLED_LOADING, while expanding and saving have their own outcomes.
 */
package turtle.oldies.onlinemusic.in;

/**
 * The state of a playlist manager's last request, stored in its prefs by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
