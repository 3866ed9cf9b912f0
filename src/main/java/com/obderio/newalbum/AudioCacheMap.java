package com.obderio.newalbum;

// TODO
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean isDownloaded(String uri) { return false; }
    boolean isCached(String uri) { return false; }
    void setStatus(String uri, CacheItem.Status status) { }
    CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
    void setMerged(String uri, boolean merged) { }
    String getPath(String uri) { return null; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
    void setProgress(String uri, int progress) { }
    void mergeFrom(AudioCacheMap other) { }
    String getDirectory() { return ""; }
    String getDownloadPath(String uri) { return ""; }
    void setDownloadPath(String uri, String path) { }
}
