package uk.dralarix.drmylesmunroe;

/**
 * The playlist managers' status. The names are stored in preferences and sent as the STATUS extra,
 * then read back with valueOf, so they must not change.
 */
public enum PlaylistStatus
{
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
