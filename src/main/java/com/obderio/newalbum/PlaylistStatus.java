package com.obderio.newalbum;

// what the playlist manager is doing or did last
public enum PlaylistStatus {
    LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING
}
