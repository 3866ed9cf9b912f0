/*
 * Keeps a small state machine, Stopped to Preparing to Playing and Paused and back to Stopped,
 * over one MediaPlayer that is created on the first track, reset for each later one and released
 * on stop. onStartCommand routes the five actions to play, pause, stop and move, and
 * playCurrentTrack prepares asynchronously, so playback really starts in the prepared listener,
 * while the completion listener advances the playlist on its own. state, currentTrack and player
 * are shared with bound activities through the getters, and every change goes through setState,
 * which also mirrors the state into the playlist.
 */
package com.obderio.newalbum;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 *
 * plays the tracks of a playlist through a MediaPlayer
 *
 * started with the play, pause, stop, next and previous actions; bound by the activities,
 * which read its state through the getters; every change is broadcast locally
 *
 */
public class AudioService extends Service {

    /**
     * Preparing covers the time between setDataSource and onPrepared, and only Playing and Paused
     * count as prepared.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * In milliseconds; used in onPrepared only while resumePlayback is set and the value is above
     * 0.
     */
    int startPosition;                  // where a track starts when playback is resumed
    private boolean resumePlayback;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentTrack;     // the track in the player, null when stopped
    /**
     * Taken from the PLAYER_TYPE extra on bind or start, kept when the extra is absent, and echoed
     * in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Null before the first track and after stop or onDestroy; it is reused between tracks through
     * reset.
     */
    MediaPlayer player;

    State getState() { return state; }
    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setResumePlayback(boolean resume) { resumePlayback = resume; }
    AudioItem getCurrentTrack() { return currentTrack; }
    String getNowPlayingText() { return currentTrack != null ? currentTrack.title : ""; }
    /**
     * The player is asked only when prepared, so -1 stands for preparing or stopped.
     */
    int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }
    int getDuration() { return isPrepared() ? player.getDuration() : -1; }
    boolean isPlaying() { return state == State.Playing; }
    /**
     * Any track not read from the app's assets counts as streamed.
     */
    boolean isStreaming() { return currentTrack != null && !currentTrack.isAsset(); }
    boolean isPaused() { return state == State.Paused; }
    boolean isStopped() { return state == State.Stopped; }
    boolean isPrepared() { return state == State.Playing || state == State.Paused; }
    String getPlayAction() { return "com.obderio.newalbum.audio.action.PLAY"; }
    String getPauseAction() { return "com.obderio.newalbum.audio.action.PAUSE"; }
    String getStopAction() { return "com.obderio.newalbum.audio.action.STOP"; }
    String getPreviousAction() { return "com.obderio.newalbum.audio.action.PREVIOUS"; }
    String getNextAction() { return "com.obderio.newalbum.audio.action.NEXT"; }
    Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
    Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }

    /**
     * Ignored, with no broadcast, unless prepared; the broadcast carries the requested position,
     * not the player's.
     */
    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent("com.obderio.newalbum.broadcast.POSITION_CHANGED");
            intent.putExtra("com.obderio.newalbum.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    // play the track at index, or go on with it if it is the paused one
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // The paused track asked for again resumes where it stopped, without preparing again;
        // equality is AudioItem.equals.
        if (state == State.Paused && currentTrack != null && currentTrack.equals(playlist.getTrack(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // For example, PLAY with no TRACK_INDEX on a playlist whose index is -1 passes -1, so a
        // MANUAL next picks the first track of the play order.
        playlist.setCurrentIndex(index);
        if (playlist.getCurrentIndex() == -1) {
            // no track chosen: the first one of the play order
            playlist.next(Playlist.AdvanceType.MANUAL);
        }
        playCurrentTrack();
    }

    // prepare the playlist's current track; it starts once prepared
    private void playCurrentTrack() {
        AudioItem track = playlist.getCurrentTrack();
        if (track == null) {
            // stop releases the player and ends the service.
            stop();
            return;
        }
        // The listeners are attached only when the player is created; reset returns an existing
        // player to idle so a new data source can be set.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (resumePlayback && startPosition > 0) {
                        mp.seekTo(startPosition);
                    }
                    mp.start();
                    setState(State.Playing);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When next returns false the playlist has nothing more to play, so the
                    // service stops.
                    if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
                        playCurrentTrack();
                    } else {
                        stop();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    error("MediaPlayer error " + what + " (" + extra + ")");
                    return true;
                }
            });
        } else {
            player.reset();
        }
        // currentTrack is set before the broadcasts so receivers reading the getters see the new
        // track.
        currentTrack = track;
        broadcast(new Intent("com.obderio.newalbum.broadcast.TRACK_CHANGED"));
        setState(State.Preparing);
        broadcastNowPlayingText();
        try {
            if (track.isAsset()) {
                String folder = playlist.assetFolder;
                // With assetFolder "music" and uri "a.mp3" the asset opened is "music/a.mp3", and
                // with a null or empty folder just "a.mp3"; the try closes the descriptor after
                // setDataSource.
                try (AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? track.uri : folder + "/" + track.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(track.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from openFd or setDataSource stops playback and broadcasts the
            // message.
            error(e.toString());
        }
    }

    private void pause() {
        // Pausing from Preparing, Paused or Stopped does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The player is released whenever it exists, but the state change, the text broadcast and
        // stopSelf happen only once, so a repeated stop stays silent.
        if (state != State.Stopped) {
            currentTrack = null;
            setState(State.Stopped);
            broadcastNowPlayingText();
            stopSelf();
        }
    }

    // next or previous track: played, unless stopped, where only the current track moves
    private void move(boolean forward) {
        if (playlist == null) {
            return;
        }
        // previous always counts as moved; only a failed next stops a running player.
        boolean moved = true;
        if (forward) {
            moved = playlist.next(Playlist.AdvanceType.MANUAL);
        } else {
            playlist.previous();
        }
        // While stopped only the current index moves, and TRACK_CHANGED lets the screens show it
        // without playing.
        if (state == State.Stopped) {
            broadcast(new Intent("com.obderio.newalbum.broadcast.TRACK_CHANGED"));
        } else if (moved) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    private void error(String message) {
        // Stopping first means the ERROR broadcast follows the Stopped state change.
        stop();
        Intent intent = new Intent("com.obderio.newalbum.broadcast.ERROR");
        intent.putExtra("com.obderio.newalbum.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.obderio.newalbum.broadcast.STATE_CHANGED");
        intent.putExtra("com.obderio.newalbum.extra.STATE", newState.name());
        intent.putExtra("com.obderio.newalbum.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.obderio.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.obderio.newalbum.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Service events
    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra("com.obderio.newalbum.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra("com.obderio.newalbum.extra.PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                // the cache's autoplay intent also names the playlist; the track is one of this service's playlist
                play(intent.getIntExtra("com.obderio.newalbum.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : -1));
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction())) {
                move(true);
            } else if (action.equals(getPreviousAction())) {
                move(false);
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases a player that stop did not already free.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
