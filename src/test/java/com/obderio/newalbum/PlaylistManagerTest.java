/*
 * checks the playlist manager service through the same intents and local broadcasts the screen
 * uses. listen must be called before any job starts, because a receiver registered later never
 * sees broadcasts already sent. send starts a job with a file name and a maximum age, and await
 * clears what was collected, runs Host until a broadcast has arrived and the manager reports it is
 * no longer busy, then looks for the wanted action among everything received. Host's constructor
 * drops the broadcast manager singleton, so receivers from earlier tests do not collect here.
 */
package com.obderio.newalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * actions are PREFIX + ".action." + name and broadcasts PREFIX + ".broadcast." + name.
     */
    private static final String PREFIX = "com.obderio.newalbum.Audio602499.PlaylistManager";
    /**
     * resolved in the app's private files directory through getFileStreamPath.
     */
    private static final String FILE = "Audio602499_playlist.json";

    private final Host host = new Host();
    private final List<Intent> received = new ArrayList<Intent>();

    // collect the manager's broadcasts, as the screen's receiver gets them
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + ".broadcast." + b);
        }
        // an intent with a category matches only if the filter lists that category, so DEFAULT is
        // added for the manager's broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    // start a job as the screen does and wait for its broadcast
    private Intent send(String action, long maxAge, String broadcast) throws Exception {
        // the extras use their own prefix, not PREFIX; the maximum age is in milliseconds.
        host.app.startService(new Intent(PREFIX + ".action." + action, null, host.app, Audio602499_PlaylistManager.class)
                .putExtra("com.obderio.newalbum.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.obderio.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        return await(broadcast);
    }

    private Intent await(final String broadcast) throws Exception {
        // cleared first so a broadcast from an earlier job cannot satisfy this wait.
        received.clear();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // waiting for the manager to be idle as well means the search below sees the whole
                // job's broadcasts, not only the first one.
                return !received.isEmpty() && !Audio602499_PlaylistManager.isBusy(host.app);
            }
        });
        for (Intent intent : received) {
            if (intent.getAction().equals(PREFIX + ".broadcast." + broadcast)) {
                return intent;
            }
        }
        // the message lists every intent that did arrive.
        throw new AssertionError("no " + broadcast + " in " + received);
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWhichLoadsBackOntoTheScreen() throws Exception {
        Audio602499 activity = host.launch();
        listen();
        // the screen starts the refresh job itself; the test expects three tracks and the file
        // written by the time it is expanded.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        await("PLAYLIST_EXPANDED");
        Playlist expanded = Audio602499_PlaylistManager.getPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Noon", expanded.getTrack(1).title);
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        // where the user left: the current track and the shuffle order come back with the playlist
        expanded.setCurrentIndex(2);
        // a save ignores the age; 0 is passed only to fill the extra.
        send("SAVE", 0, "PLAYLIST_SAVED");
        // 86400000 ms is one day, and the file was just written, so it is young enough to load.
        send("LOAD", 86400000L, "PLAYLIST_LOADED");
        Playlist loaded = Audio602499_PlaylistManager.getPlaylist();
        // the load builds a new Playlist, which must still equal the expanded one in id, tracks,
        // current index and shuffle order.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.tracks, loaded.tracks);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // the screen's receiver hands the loaded playlist to the list's adapter.
        assertEquals(loaded, ((AudioListAdapter) recycler.getAdapter()).playlist);
    }

    @Test
    public void missingOldOrCorruptFilesAreNotLoaded() throws Exception {
        listen();
        // no file exists yet in this test, so the first load reports NOT_LOADED.
        send("LOAD", 86400000L, "PLAYLIST_NOT_LOADED");

        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio602499/playlist_1043673_872899_602499";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        Audio602499_PlaylistManager.setPlaylist(builder.setTracks(new String[]{"track1.wav"}, null, null, null).build());
        send("SAVE", 0, "PLAYLIST_SAVED");
        File file = host.app.getFileStreamPath(FILE);
        // back-dated by two days (172800000 ms), more than the one-day limit, so the next load
        // refuses it; with 0 the same file loads, so 0 switches the age check off.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        send("LOAD", 86400000L, "PLAYLIST_NOT_LOADED");
        send("LOAD", 0, "PLAYLIST_LOADED");

        // the file is overwritten with a cut-off JSON object, so parsing fails.
        FileOutputStream out = new FileOutputStream(file);
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        Intent error = send("LOAD", 0, "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra("com.obderio.newalbum.PlaylistManager.extra.STATUS"));
        // the failure is both broadcast as a status name and kept as the manager's status.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio602499_PlaylistManager.getStatus(host.app));
    }
}
