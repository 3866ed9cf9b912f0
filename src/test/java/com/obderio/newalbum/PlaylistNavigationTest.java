/*
 * checks how the service moves between tracks at a track's end, on next, and under the repeat and
 * shuffle modes, and that each mode is stored in shared preferences. launch is a helper rather
 * than a field initializer because one test passes an extra. playToTheEnd seeks one second before
 * the end and advances the main looper by that second, so the media player finishes the track and
 * the service reacts.
 */
package com.obderio.newalbum;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistNavigationTest {
    private final Host host = new Host();
    private Audio602499 activity;
    private AudioService service;

    private void launch(Intent intent) {
        activity = host.launch(intent);
        // fetched after launch so it is the instance the screen bound to.
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        activity.onClick(activity.findViewById(id));
        host.run();
    }

    private void play(int index) {
        activity.onTrackClick(index);
        host.run();
    }

    // let the current track play its last second
    private void playToTheEnd() {
        // TRACK_MILLIS - 1000 is 179000 ms, one second before the end.
        service.seekTo(Host.TRACK_MILLIS - 1000);
        // the media player's clock follows the main looper, so this second reaches the 180000 ms
        // end and completes the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.run();
    }

    private String pref(String key) {
        // the mode 0 is Context.MODE_PRIVATE; a missing key gives null.
        return host.app.getSharedPreferences("com.obderio.newalbum.AudioActivity", 0).getString(key, null);
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        launch(new Intent(host.app, Audio602499.class));
        // from the default, the first tap gives ONE_TRACK and the second gives ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        play(1);
        playToTheEnd();
        assertPlaying(1);
        // a position under one second shows the same track started again, not left at its end.
        assertTrue(service.getPosition() < 1000);

        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        play(2);
        playToTheEnd();
        // with ALL_TRACKS the end of index 2, the last track, wraps to index 0.
        assertPlaying(0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals("OFF", pref("REPEAT_MODE"));
        play(2);
        playToTheEnd();
        // with repeat off, the end of the last track stops playback.
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void withShuffleOnTheTracksFollowTheShuffleOrder() {
        launch(new Intent(host.app, Audio602499.class));
        play(0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // copied so the expected order stays fixed whatever the service does to its list later.
        List<Integer> order = new ArrayList<Integer>(service.getPlaylist().shuffleOrder);
        // shuffle turned on while track 0 plays puts that track first in the order.
        assertEquals(0, (int) order.get(0));
        click(R.id.next);
        assertPlaying(order.get(1));
        playToTheEnd();
        assertPlaying(order.get(2));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceConnected() {
        // the extra names an index, which is played once the screen is connected to the service.
        launch(new Intent(host.app, Audio602499.class).putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
    }
}
