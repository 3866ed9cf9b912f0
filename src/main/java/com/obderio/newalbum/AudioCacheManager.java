/*
 * Declares the cache operations, each keyed by a track's remote uri, and a listener told of each
 * status change by key.
 */
package com.obderio.newalbum;

// keeps remote tracks in a local cache
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, android.app.PendingIntent startIntent);

    boolean deleteCached(String fromUri);

    boolean isCached(String fromUri);

    CacheItem getItem(String fromUri);

    String getCachedPath(String fromUri);
}
