/*
 * Names each stage a playlist manager passes through while loading, expanding or saving a list,
 * with its outcome: success, error or cancellation.
 */
package com.mivorio.dev672015.app766604;

/** Where a playlist manager's last job stands; the managers persist it by name. */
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
