/*
 * Robolectric tests for the track info dialog and for reading a stream server's status page. The
 * dialog tests choose the context-menu item, then wait until the newest dialog shows the expected
 * title. After that, they register tags for the asset track and expect the title to gain an artist
 * and song line. The fetch tests start a local HTTP server and run ShoutcastInfoTask against it.
 * They then poll until the task's listener fills the shared result field.
 */
package com.obderio.newalbum;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Set only by the listener in fetch, which clears it first so each wait sees that run's answer
     * rather than an earlier one.
     */
    private ShoutcastInfo result;

    @Test
    public void trackInfoShowsTheTitleAndDescriptionThenTheSongItsTagsName() throws Exception {
        Audio602499 activity = host.launch();
        showInfo(activity, "Morning");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The first track of the album.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // the asset's tags name a song
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Keys every file descriptor by its offset alone, so the key built below from
                // track1.wav's start offset is the one the shadow retriever finds for a descriptor
                // source at that offset.
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor afd = host.app.getAssets().openFd("track1.wav");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        // Only the start offset is needed for the key, so the descriptor can be closed at once.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        activity.removeDialog(2); // Robolectric prepares a dialog only when it creates it
        // The tags' artist and title are joined as "The Band - Dawn" after a blank line below the
        // title.
        showInfo(activity, "Morning\n\nThe Band - Dawn");
    }

    @Test
    public void theStatusPageOfTheStreamsServerFillsTheInfo() throws Exception {
        // The first six comma-separated numbers fill the six counters in order. The rest, commas
        // included, must stay whole as the song title.
        HttpServer server = server("<html><body>12,1,40,100,30,128,Song, with a comma</body></html>");
        try {
            // The server answers only on /7.html, so this passes only if the task asks for that
            // page at the stream URL's host and port, not at the given path.
            ShoutcastInfo info = fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(30, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Song, with a comma", info.getSongTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noStatusLineGivesNoInfo() throws Exception {
        HttpServer server = server("<html><body><h1>SHOUTcast Administrator</h1></body></html>");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // A page without the status line must give the shared empty instance, not a new
            // object.
            assertSame(ShoutcastInfo.empty(), fetch(url));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the connection fails, and fetch returns only once the listener
        // has still been called.
        assertSame(ShoutcastInfo.empty(), fetch(url)); // nobody answers
    }

    // long-press track 1, "Track info", and wait for the info dialog with this title
    private void showInfo(Audio602499 activity, final String title) throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The null check keeps text from casting a missing view when the latest dialog has
                // no title field.
                return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                        && title.equals(text(dialog, R.id.title_text));
            }
        });
    }

    private static String text(Dialog dialog, int id) {
        // Assumes the id names a TextView in this dialog; a missing view throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // a SHOUTCAST v1 server: its status page, for browsers only
    private static HttpServer server(final String page) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Only a User-Agent starting with "Mozilla" gets the status page, so the test also
                // checks that the task sends a browser-like agent.
                byte[] body = (agent != null && agent.startsWith("Mozilla")
                        ? page : "<html><body>go away</body></html>").getBytes("UTF-8");
                // The body length is known up front, so the reply is sent with a fixed length.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private ShoutcastInfo fetch(String url) throws Exception {
        result = null;
        new ShoutcastInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(ShoutcastInfo info) {
                result = info;
            }
        }).execute(url);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result != null;
            }
        });
        return result;
    }
}
