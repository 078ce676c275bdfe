/*
 * Lists the outcomes a playlist manager reports for loading, expanding and saving, including
 * success, errors and cancellation.
 */
package net.mivorio.dev594165.app913207;

/**
 * Status of a playlist manager's last job. The names are stored in shared preferences and sent in
 * broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
