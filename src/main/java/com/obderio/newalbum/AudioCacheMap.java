package com.obderio.newalbum;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * map of remote uris to their entries in the audio cache
 *
 * the cached files live in one directory of the external storage
 * the map is kept in an app-private file, loaded and saved by the loader, saver and updater services
 *
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    // entries by uri; the cache sync task reads and writes them in the background
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // the entry of a uri, created on first use
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem added = new CacheItem();
            item = items.putIfAbsent(uri, added);
            if (item == null) {
                item = added;
            }
        }
        return item;
    }

    // the file of the uri was downloaded to the cache
    boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.local;
    }

    // the uri has a file in the cache directory, downloaded or not yet
    boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    void setMerged(String uri, boolean merged) {
        item(uri).local = merged;
    }

    String getPath(String uri) {
        if (!isCached(uri)) {
            return "";
        }
        return new File(getDirectory(), items.get(uri).fileName).getPath();
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    // takes the entries of another map; for a uri in both, a downloaded entry wins
    // and a second downloaded copy in another file is deleted
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String uri = entry.getKey();
            CacheItem mine = items.get(uri);
            CacheItem theirs = entry.getValue();
            if (mine == null || (!mine.local && theirs.local)) {
                items.put(uri, theirs);
            } else if (mine.local && theirs.local && !ObjectUtils.equal(mine.fileName, theirs.fileName)) {
                String path = new File(getDirectory(), theirs.fileName).getPath();
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(uri, path, deleted);
                }
            }
        }
    }

    // the cache directory: the app's folder on the external storage
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obderio.newalbum/files/audio_cache").getPath();
    }

    // the path the uri is downloaded to: its own file if it has one, else one named after the uri
    String getDownloadPath(String uri) {
        if (isCached(uri)) {
            return getPath(uri);
        }
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + AudioItem.fileName(uri)).getPath();
    }

    void setDownloadPath(String uri, String path) {
        item(uri).fileName = new File(path).getName();
    }

    //
    // the map file: the count of entries, then uri, file name, downloaded flag, status and progress of each
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))));
        try {
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.local = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }

    void save(Context context, String filename) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.local);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
