/*
 * drives the album screen the way a user would and checks that the playing service and the views
 * agree. JUnit makes a new instance for each test, so every test gets a fresh Host, a freshly
 * launched screen and that Host's AudioService. Each action calls the screen's handler directly,
 * then host.run() delivers the started intents and posted work it caused before anything is
 * asserted.
 */
package com.obderio.newalbum;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * field order matters: launch and service both go through this Host, so it must be built
     * first.
     */
    private final Host host = new Host();
    private final Audio602499 activity = host.launch();
    /**
     * Host keeps one service per class name, so this is the instance the screen was bound to.
     */
    private final AudioService service = host.service(AudioService.class);

    private void click(int id) {
        // the handler is called directly, and the run that follows lets the service answer before
        // the caller asserts.
        activity.onClick(activity.findViewById(id));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void theAlbumScreenPlaysTheTappedTrackAndAnswersTheControls() {
        activity.onTrackClick(1);
        host.run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Noon", text(R.id.track_title));
        // Host makes every track last 180000 ms, so the total shows 3:00.
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // the listener is called as if the user dragged the bar (fromUser true) to 60000 ms, that
        // is 60 s, shown as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60000, service.getPosition());
        assertEquals("1:00", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // half a second of main-looper time passes while paused, and by then the current time is
        // expected to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // playing resumes from the 60000 ms set by the seek, not from the start.
        assertEquals("1:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        assertEquals("Night", text(R.id.track_title));
        click(R.id.prev);
        // next moved the index from 1 to 2, so prev brings it back to 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Noon", text(R.id.track_title));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // with nothing current after stop, this menu item answers with a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithItsError() {
        // the first track now points at a file that is not there, so opening it fails and the
        // exception's text becomes the title.
        service.getPlaylist().tracks.get(0).uri = "missing.wav";
        activity.onTrackClick(0);
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("java.io.FileNotFoundException: missing.wav", text(R.id.track_title));
    }
}
