/*
 * Besides UNKNOWN, the states group by step: loading, expanding and saving, each with running,
 * done, error and, where present, cancelled forms.
 */
package com.ixvomex.dalexapps;

/**
 * What a playlist manager is doing or last did. The managers store these names in shared
 * preferences and read them back with valueOf, so a constant keeps its name.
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
