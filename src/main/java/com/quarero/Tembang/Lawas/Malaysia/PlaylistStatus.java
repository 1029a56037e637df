/*
 * Names the load, expand and save stages of a playlist manager and how each ended.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/** Where a playlist manager stands with its playlist; kept in preferences and sent in broadcasts by name. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVED, ERROR_SAVING,
	CANCELLED_LOADING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
