/*
 * Lists the stages of loading, expanding and saving a playlist, each with its error or cancelled
 * outcome.
 */
package com.bradator.reiknewsongs;

/**
 * The state of the playlist manager, persisted so other components can read it.
 */
enum PlaylistStatus {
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
