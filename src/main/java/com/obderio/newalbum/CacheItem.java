package com.obderio.newalbum;

// the cache entry of a remote track
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean local;          // the file was downloaded to the cache
    String fileName;        // the cached file's name in the cache directory
    Status status = Status.NONE;
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
