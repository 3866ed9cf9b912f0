package com.obderio.newalbum;

// a cache request waiting for the cache service to connect
class PendingCacheRequest {
}
