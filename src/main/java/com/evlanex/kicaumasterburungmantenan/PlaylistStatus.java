/*
 * Covers the load, expand and save phases, each with a running, error and cancelled state, plus
 * the loading results STALE, FRESH and NOT_FOUND.
 */
package com.evlanex.kicaumasterburungmantenan;

/**
 * State of a playlist manager's last job. The managers store these names in preferences, so the
 * constants must keep their names.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
