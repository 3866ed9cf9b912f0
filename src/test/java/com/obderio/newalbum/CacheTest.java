/*
 * Robolectric tests of AudioCacheService run against a local HttpServer: download, save and reload
 * across a new process, delete, a refused content type, a cancel, a download finishing after a
 * switch to another map file, the sync task dropping a vanished file and the merge of the screen's
 * own cache file. A receiver collects the last word of each cache broadcast in heard, which
 * runUntil conditions poll.
 */
package com.obderio.newalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String A = "com.obderio.newalbum.";
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Clearing the shared map under this file name makes each test start as a new process
        // would.
        AudioCacheService.putCacheMap("audio_cache.dat", null); // as in a new process
        // audio only to an Accept of audio/*, 4 KB at once or 200 KB slowly
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean audio = "audio/*".equals(ex.getRequestHeaders().getFirst("Accept"))
                    && !ex.getRequestURI().getPath().endsWith(".html");
            boolean slow = ex.getRequestURI().getPath().startsWith("/slow");
            ex.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // /slow sends 200 writes of 1024 bytes, 204800 bytes, 50 ms apart, about ten seconds,
            // long enough to cancel midway, while other paths send 4096 bytes at once.
            ex.sendResponseHeaders(200, slow ? 200 * 1024 : 4096);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < (slow ? 200 : 1); i++) {
                    out.write(new byte[slow ? 1024 : 4096]);
                    out.flush();
                    Thread.sleep(slow ? 50 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // The thread pool keeps a slow response from holding up other requests.
        server.setExecutor(pool);
        server.start();
        // Port 0 lets the system pick a free port, read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(A + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The 21 characters of "AudioCache.broadcast." after the prefix are cut, so
                // ".AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
                heard.add(intent.getAction().substring(A.length() + 21));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * An explicit intent to AudioCacheService; url is null for SAVE_CACHE, which needs no uri.
     */
    private Intent cache(Host h, String action, String url) {
        return new Intent(A + "AudioCache.action." + action, null, h.app, AudioCacheService.class)
                .putExtra(A + "extra.FROM_URI", url);
    }

    private Callable<Boolean> heard(String action) {
        return () -> heard.contains(action);
    }

    @Test
    public void aTrackIsDownloadedKeptAcrossARestartAndDeleted() throws Exception {
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = base + "/track.mp3";
        host.app.startService(cache(host, "DOWNLOAD", url));
        host.runUntil(heard("DOWNLOADED"));
        File file = new File(service.getCachedPath(url));
        // 4096 is the size the fast path serves.
        assertEquals(4096, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // asked again, it is in the cache already: the download notification goes with the download
        host.app.startService(cache(host, "DOWNLOAD", url));
        host.run();
        // A second DOWNLOAD of a cached uri is expected to leave the service out of the
        // foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // saved on request; a new process loads it back
        File saved = host.app.getFileStreamPath("audio_cache.dat");
        // Deleting the file first makes exists() prove the SAVE_CACHE request wrote it.
        saved.delete();
        host.app.startService(cache(host, "SAVE_CACHE", null));
        host.run();
        assertTrue(saved.exists());
        // With the shared map cleared, the second Host's service can only know the track from the
        // saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Host again = new Host();
        again.launch();
        AudioCacheService next = again.service(AudioCacheService.class);
        assertNotSame(service, next);
        assertTrue(next.isDownloaded(url));
        assertEquals(file.getPath(), next.getCachedPath(url));

        again.app.startService(cache(again, "DELETE", url));
        // Deletion runs in the background, so the test polls until the uri is no longer
        // downloaded.
        again.runUntil(() -> !next.isDownloaded(url));
        assertFalse(file.exists());
    }

    @Test
    public void aRefusedTypeEndsInErrorAndACancelInCancelledWithNoFileLeft() throws Exception {
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        String page = base + "/page.html";
        host.app.startService(cache(host, "DOWNLOAD", page));
        host.runUntil(() -> service.getItem(page).status == CacheItem.Status.ERROR);
        assertTrue(heard.contains("ERROR"));
        // A refused download is expected to leave no file at its cached path.
        assertFalse(new File(service.getCachedPath(page)).exists());

        String slow = base + "/slow.mp3";
        host.app.startService(cache(host, "DOWNLOAD", slow));
        host.run();
        File file = new File(service.getCachedPath(slow));
        // Bytes go to a file named like the target plus ".part"; waiting for the first ones makes
        // the cancel land mid-download.
        File part = new File(file.getPath() + ".part");
        host.runUntil(() -> part.length() > 0);
        host.app.startService(new Intent(A + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(A + "extra.FROM_URI", slow));
        // After the cancel neither the part file nor the target may remain.
        host.runUntil(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(part.exists());
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadEndingAfterASwitchToAnotherFileIsRecordedInItsOwnFile() throws Exception {
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = base + "/track.mp3";
        host.app.startService(cache(host, "DOWNLOAD", url));
        host.run();
        // The switch happens while the download runs, so the finished download is expected in
        // audio_cache.dat on disk and not in the service's current map.
        service.switchToFile("other.dat", false);
        host.runUntil(heard("DOWNLOADED"));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(url));
        assertTrue(new File(saved.getPath(url)).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void theAlbumScreenBindsTheCacheAndItsSyncTaskSetsBackAFileThatIsGone() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The map claims track1.wav is downloaded to its default path, but no file is made there,
        // so the sync task is expected to clear it.
        map.setDownloadPath("track1.wav", map.getDownloadPath("track1.wav"));
        map.setMerged("track1.wav", true);
        map.setStatus("track1.wav", CacheItem.Status.DOWNLOADED);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.currentFile);
        host.runUntil(() -> !service.isDownloaded("track1.wav"));
    }

    @Test
    public void theScreensOwnCacheFileIsMergedInAndADuplicateFileDeleted() throws Exception {
        // own stands for the screen's file, with u downloaded to a.mp3; shared has u downloaded to
        // b.mp3 and v cached only.
        AudioCacheMap own = new AudioCacheMap(null);
        AudioCacheMap shared = new AudioCacheMap(null);
        File dir = new File(own.getDirectory());
        File kept = new File(dir, "a.mp3");
        File duplicate = new File(dir, "b.mp3");
        dir.mkdirs();
        kept.createNewFile();
        duplicate.createNewFile();
        own.setDownloadPath("u", kept.getPath());
        own.setMerged("u", true);
        own.save(host.app, "Audio602499_cache.dat");
        shared.setDownloadPath("u", duplicate.getPath());
        shared.setMerged("u", true);
        shared.setDownloadPath("v", duplicate.getPath());
        AudioCacheService.putCacheMap("audio_cache.dat", shared);
        host.launch();
        // The screen's own file disappearing marks the merge as done.
        host.runUntil(() -> !host.app.getFileStreamPath("Audio602499_cache.dat").exists());
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(kept.getPath(), service.getCachedPath("u"));
        assertTrue(service.isCached("v"));
        assertTrue(kept.exists());
        // Of two downloaded copies of u, a.mp3 is expected to win while b.mp3 is deleted and a
        // DELETED broadcast is sent.
        assertFalse(duplicate.exists());
        assertTrue(heard.contains("DELETED"));
    }
}
