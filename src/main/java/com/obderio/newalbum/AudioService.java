package com.obderio.newalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO plays the tracks of a playlist
public class AudioService extends Service {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    int startPosition;
    private Playlist playlist;
    private State state = State.Stopped;

    State getState() { return state; }
    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setResumePlayback(boolean resume) { }
    AudioItem getCurrentTrack() { return playlist != null ? playlist.getCurrentTrack() : null; }
    String getNowPlayingText() { return ""; }
    int getPosition() { return -1; }
    int getDuration() { return -1; }
    boolean isPlaying() { return state == State.Playing; }
    boolean isStreaming() { return false; }
    boolean isPaused() { return state == State.Paused; }
    boolean isStopped() { return state == State.Stopped; }
    boolean isPrepared() { return false; }
    void seekTo(int position) { }
    String getPlayAction() { return "com.obderio.newalbum.audio.action.PLAY"; }
    String getPauseAction() { return "com.obderio.newalbum.audio.action.PAUSE"; }
    String getStopAction() { return "com.obderio.newalbum.audio.action.STOP"; }
    String getPreviousAction() { return "com.obderio.newalbum.audio.action.PREVIOUS"; }
    String getNextAction() { return "com.obderio.newalbum.audio.action.NEXT"; }
    Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
    Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
