package com.renrilin.ticktokofflinemusic;

/**
 * The state a playlist manager reports for its last operation. The names are stored in shared
 * preferences, so renaming one breaks statuses already stored.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
