/*
 * Reads a track's title and artist tags through a MediaMetadataRetriever, as the background step
 * of TrackInfoTask, and turns them into one ShoutcastInfo song title. An unreadable asset yields
 * an empty info instead of an exception. fromTags and release are static, so they can be used with
 * any retriever.
 */
package com.obderio.newalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// reads the tags of a track stored in the assets
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor may cover a larger file than the asset, so only the asset's range,
            // from its start offset for its length, is handed to the retriever.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports unreadable or unsupported data with a RuntimeException, so a
            // bad asset ends here rather than in the task.
            return ShoutcastInfo.empty();
        } finally {
            // The finally block runs after both the tagged result and the failure, so the
            // retriever and the descriptor are given up on every path.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    // the song ("artist - title") the tags name, or nothing if they name none
    static ShoutcastInfo fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        boolean hasTitle = title != null && title.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        if (!hasTitle && !hasArtist) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // E.g. title "Song" and artist "Band" give "Band - Song"; with only the artist the result
        // is "Band"; an empty string counts as missing.
        info.songTitle = hasTitle && hasArtist ? artist + " - " + title : hasTitle ? title : artist;
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // release() declares IOException on newer platforms
        }
    }
}
