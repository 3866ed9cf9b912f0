/*
 * Holds an album's tracks, the index of the current track and the play order, which is either the
 * track order or a shuffle order kept as a list of track indexes. Builder turns parallel arrays of
 * files, titles, descriptions and types into tracks and builds a playlist with no current track
 * and a fresh shuffle. next and previous move the current index through the play order according
 * to the repeat mode, and index lookups go through isValidIndex, so out-of-range values give -1 or
 * null.
 */
package com.obderio.newalbum;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// the tracks of an album, the current track and the order they are played in
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    // MANUAL: the user asked for the next track; AUTOMATIC: the current track ended
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    public static class Builder {
        public enum Source {
            RESOURCES
        }

        private final Context context;
        String id;
        Source source;
        UpdateMode updateMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClass;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
            this.context = context;
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                String file = files[i];
                String title = (titles != null && i < titles.length) ? titles[i] : "";
                String description = (descriptions != null && i < descriptions.length) ? descriptions[i] : "";
                AudioItem.Type type;
                if (types != null && i < types.length && types[i].length() > 0) {
                    type = AudioItem.Type.valueOf(types[i].toUpperCase());
                } else {
                    type = (file.startsWith("http://") || file.startsWith("https://")) ?
                            AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
                }
                tracks.add(new AudioItem(file, title, description, type));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.activityClass = activityClass;
            playlist.updateMode = updateMode;
            playlist.assetFolder = "";
            // a copy, so later setTracks calls on the builder do not change a built playlist
            playlist.tracks = new ArrayList<AudioItem>(tracks);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.updated = System.currentTimeMillis();
            // currentIndex is still -1 here, so every track is shuffled and none is pinned first
            playlist.shuffle();
            return playlist;
        }
    }

    String id;
    String name;
    String category;
    String sortMode;
    long updated;
    String activityClass;
    UpdateMode updateMode;
    String assetFolder;
    List<AudioItem> tracks = new ArrayList<AudioItem>();
    List<Integer> shuffleOrder = new ArrayList<Integer>();
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    // is the album's playlist built by the playlist manager in the background?
    static boolean isExpandable(Context context) {
        // read from a boolean resource
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    static void trace() {
        Log.v("Playlist", "syncing the service's playlist");
    }

    int size() {
        return tracks.size();
    }

    // the same playlist, maybe in another state
    boolean isSameAs(Playlist other) {
        // a matching non-null id is enough; with a null id a playlist only matches itself
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // an out-of-range index clears the current track instead of being stored
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    String getTrackUrl(int index) {
        AudioItem track = getTrack(index);
        return track != null ? track.uri : null;
    }

    // new shuffle order, starting with the current track
    void shuffle() {
        // e.g. 4 tracks with current 2: [0,1,3] is shuffled to, say, [3,0,1] and 2 goes in front,
        // giving [2,3,0,1], so the rest play after the current track
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    // the play order is the shuffle order
    private boolean isShuffled() {
        // the size check makes a shuffle order that no longer matches the tracks fall back to the
        // track order
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == tracks.size();
    }

    // the track at a position of the play order
    private int trackAt(int position) {
        if (isShuffled()) {
            return shuffleOrder.get(position);
        }
        return position;
    }

    // the position of the current track in the play order
    private int currentPosition() {
        if (isShuffled()) {
            // -1 when there is no current track, as in the sequential case, so next then starts at
            // position 0
            return shuffleOrder.indexOf(currentIndex);
        }
        return currentIndex;
    }

    // move to the next track; false when there is none to play
    boolean next(AdvanceType advanceType) {
        if (tracks.isEmpty()) {
            return false;
        }
        // an automatic advance in ONE_TRACK mode keeps the current track, while a manual one moves
        // on
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = currentPosition() + 1;
        // e.g. 3 tracks in order at index 2: position 3 is past the end, so OFF or ONE_TRACK
        // returns false with the index unchanged and ALL_TRACKS wraps to position 0
        if (position >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    // move to the previous track
    void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        int position = currentPosition() - 1;
        if (position < 0) {
            // before the start, ALL_TRACKS with a current track wraps to the last position and
            // anything else stays at the first; with no current track the position is -2 and
            // becomes 0
            position = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1) ? tracks.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
    }
}
