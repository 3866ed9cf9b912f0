/*
 * checks that sharing sends a plain-text intent: a track from the context menu (group 4) shares
 * that track's label, and the toolbar shares the app's label until a track is prepared, then the
 * playing track's.
 */
package com.obderio.newalbum;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Host host = new Host();

    @Test
    public void sharingATrackSendsItsLabel() {
        Audio602499 activity = host.launch();
        // group 4 shares the track whose index is the item id, here the first one.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertEquals("Listening to Morning", sent(activity));
    }

    @Test
    public void theToolbarSharesTheActivityThenWhatIsPlaying() {
        Audio602499 activity = host.launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to New Album", sent(activity));

        activity.onTrackClick(0);
        host.run();
        // the toolbar's text switches to the track only once the service has prepared it.
        assertTrue(host.service(AudioService.class).isPrepared());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Morning", sent(activity));
    }

    private static String sent(Audio602499 activity) {
        // each call takes the next started activity off the queue, so a second share is read
        // fresh.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
