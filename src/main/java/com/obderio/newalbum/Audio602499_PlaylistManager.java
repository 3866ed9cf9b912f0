/*
 * Runs playlist jobs given as start intents, one at a time: each intent is queued in the static
 * jobs list, done on a new worker thread, and its result handed back to the main thread. There the
 * result is stored in the static playlist, the status is updated and a local broadcast is sent.
 * The playlist passes between callers and jobs through that static field: setPlaylist provides
 * what EXPAND takes its modes from and what SAVE writes, and a LOAD or EXPAND replaces it.
 * Playlists are stored as one JSON object in an app-private file.
 */
package com.obderio.newalbum;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// loads, saves and expands the album's playlist in the background, one job after the other
public class Audio602499_PlaylistManager extends Service {
    /**
     * Actions and broadcasts are built from this prefix, e.g. PREFIX + ".action.LOAD", while
     * extras use the separate EXTRA prefix, e.g. EXTRA + "FILENAME".
     */
    private static final String PREFIX = "com.obderio.newalbum.Audio602499.PlaylistManager";
    private static final String EXTRA = "com.obderio.newalbum.PlaylistManager.extra.";

    /**
     * A job reads this only when it starts, not when it is queued, so a LOAD that finishes before
     * a waiting SAVE changes what the SAVE writes.
     */
    private static Playlist playlist;           // loaded or expanded last, or handed over
    private static PlaylistStatus status;       // what the manager does or did last; null before
    /**
     * Changed only on the main thread, by onStartCommand and by the posted finishJob; the worker
     * thread gets its intent, never the list.
     */
    private static final List<Intent> jobs = new ArrayList<Intent>();   // the running job first, then those waiting
    /**
     * The newest start id, so stopSelf(lastStartId) after the last job stops the service, since no
     * later start can be pending.
     */
    private int lastStartId;

    static Playlist getPlaylist() {
        return playlist;
    }

    // the template to expand or the playlist to save
    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    // loading or expanding: a playlist will be broadcast
    static boolean isRunning(Context context) {
        // A SAVE alone does not count: jobs [SAVE, LOAD] give true, jobs [SAVE] give false.
        for (Intent job : jobs) {
            if (!(PREFIX + ".action.SAVE").equals(job.getAction())) {
                return true;
            }
        }
        return false;
    }

    static boolean isExpanding(Context context) {
        for (Intent job : jobs) {
            if ((PREFIX + ".action.EXPAND").equals(job.getAction())) {
                return true;
            }
        }
        return false;
    }

    // any job running or waiting
    static boolean isBusy(Context context) {
        return !jobs.isEmpty();
    }

    static PlaylistStatus getStatus(Context context) {
        return status;
    }

    static String getPrefix() {
        return PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(PREFIX + ".action.LOAD", null, context, Audio602499_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A job that arrives while another runs only waits; finishJob starts it once the job
        // before it has ended.
        jobs.add(intent);
        if (jobs.size() == 1) {
            startJob();
        }
        // The service is not recreated if its process is killed, and jobs waiting in the static
        // list are lost with it.
        return START_NOT_STICKY;
    }

    // do the first job on a thread and hand its result to the main thread
    private void startJob() {
        final Intent intent = jobs.get(0);
        final String action = intent.getAction();
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Taken on the main thread before the worker starts, so the worker uses one playlist even
        // if setPlaylist is called while it runs.
        final Playlist given = playlist;
        final Context context = getApplicationContext();
        // A handler on the main looper, so finishJob runs on the same thread as onStartCommand.
        final Handler handler = new Handler(Looper.getMainLooper());
        if ((PREFIX + ".action.LOAD").equals(action)) {
            status = PlaylistStatus.LOADING;
        } else if ((PREFIX + ".action.EXPAND").equals(action)) {
            status = PlaylistStatus.EXPANDING;
        } else {
            // Any other action, including a null one, is treated as a save.
            status = PlaylistStatus.SAVING;
        }
        // A final copy for the worker, which decides the kind of job from it.
        final PlaylistStatus doing = status;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Playlist result = null;
                PlaylistStatus done;
                try {
                    if (doing == PlaylistStatus.LOADING) {
                        // no age limit when 0
                        long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0);
                        File file = context.getFileStreamPath(filename);
                        // E.g. a maxAge of 3600000 and a file changed two hours ago: 7200000 >
                        // 3600000, so the result is NOT_LOADED and the file is not read; a missing
                        // file also gives NOT_LOADED, not an error.
                        if (!file.exists() || (maxAge > 0 && System.currentTimeMillis() - file.lastModified() > maxAge)) {
                            done = PlaylistStatus.NOT_LOADED;
                        } else {
                            result = read(context, filename);
                            done = PlaylistStatus.LOADED;
                        }
                    } else if (doing == PlaylistStatus.EXPANDING) {
                        Resources res = context.getResources();
                        Playlist.Builder builder = new Playlist.Builder(context);
                        // Only the id, the modes and the activity class come from the given
                        // playlist; the tracks come from the four string arrays named by resource
                        // ids in the intent.
                        builder.id = given.id;
                        builder.updateMode = given.updateMode;
                        builder.shuffleMode = given.shuffleMode;
                        builder.repeatMode = given.repeatMode;
                        builder.activityClass = given.activityClass;
                        // A missing resource id extra defaults to 0, which getStringArray rejects
                        // with an exception, ending as ERROR_EXPANDING.
                        builder.setTracks(res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0)),
                                res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0)),
                                res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0)),
                                res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0)));
                        result = builder.build();
                        done = PlaylistStatus.EXPANDED;
                        if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                            // If this write fails, result is already set, so finishJob still
                            // stores the expanded playlist and sends PLAYLIST_EXPANDED, then ERROR
                            // with ERROR_EXPANDING.
                            write(context, filename, result);
                            done = PlaylistStatus.SAVED;
                        }
                    } else {
                        // Writes the playlist taken when the job started; a null one throws and
                        // ends as ERROR_SAVING.
                        write(context, filename, given);
                        done = PlaylistStatus.SAVED;
                    }
                } catch (Exception e) {
                    // Any exception, such as bad JSON or an unknown enum name, is mapped to the
                    // error status of the job's kind.
                    done = doing == PlaylistStatus.LOADING ? PlaylistStatus.ERROR_LOADING :
                            doing == PlaylistStatus.EXPANDING ? PlaylistStatus.ERROR_EXPANDING : PlaylistStatus.ERROR_SAVING;
                }
                final Playlist resultPlaylist = result;
                final PlaylistStatus resultStatus = done;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishJob(resultPlaylist, resultStatus);
                    }
                });
            }
        }).start();
    }

    private void finishJob(Playlist result, PlaylistStatus done) {
        // Read before status is overwritten: true only for an expand that built a playlist,
        // whether or not the save after it succeeded.
        boolean expanded = status == PlaylistStatus.EXPANDING && result != null;
        jobs.remove(0);
        status = done;
        // A null result, as from NOT_LOADED, a failed load, a failed build or any SAVE job, keeps
        // the current playlist.
        if (result != null) {
            playlist = result;
        }
        if (expanded) {
            send("PLAYLIST_EXPANDED", null);
        }
        // EXPANDED has no case because the PLAYLIST_EXPANDED broadcast above covers it; an expand
        // that also saves sends PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        switch (done) {
            case LOADED:
            case NOT_LOADED:
            case SAVED:
                // E.g. LOADED sends PREFIX + ".broadcast.PLAYLIST_LOADED".
                send("PLAYLIST_" + done.name(), null);
                break;
            case ERROR_LOADING:
            case ERROR_SAVING:
            case ERROR_EXPANDING:
                send("ERROR", done);
                break;
        }
        // The next job starts only after this one is fully recorded, so two jobs never run at the
        // same time.
        if (jobs.isEmpty()) {
            stopSelf(lastStartId);
        } else {
            startJob();
        }
    }

    private void send(String broadcast, PlaylistStatus error) {
        Intent intent = new Intent(PREFIX + ".broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (error != null) {
            // Receivers of ERROR learn which kind of job failed from this extra, which holds the
            // status name, e.g. "ERROR_SAVING".
            intent.putExtra(EXTRA + "STATUS", error.name());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // the playlist file holds all that is needed to continue where the user left
    private static void write(Context context, String filename, Playlist p) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", p.id);
        json.put("activityClass", p.activityClass);
        json.put("assetFolder", p.assetFolder);
        json.put("updated", p.updated);
        // Enums are stored by name and read back with valueOf, so renaming a constant makes older
        // files fail with ERROR_LOADING.
        json.put("updateMode", p.updateMode.name());
        json.put("repeatMode", p.repeatMode.name());
        json.put("shuffleMode", p.shuffleMode.name());
        json.put("currentIndex", p.getCurrentIndex());
        json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
        JSONArray tracks = new JSONArray();
        for (AudioItem track : p.tracks) {
            JSONObject t = new JSONObject();
            t.put("uri", track.uri);
            t.put("title", track.title);
            t.put("description", track.description);
            t.put("album", track.album);
            t.put("artist", track.artist);
            t.put("year", track.year);
            t.put("type", track.type.name());
            tracks.put(t);
        }
        json.put("tracks", tracks);
        // MODE_PRIVATE replaces any earlier content of the file.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static Playlist read(Context context, String filename) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // The whole file is gathered before decoding, so a UTF-8 character split across two
            // reads stays intact.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist p = new Playlist();
        p.id = string(json, "id");
        p.activityClass = string(json, "activityClass");
        p.assetFolder = string(json, "assetFolder");
        p.updated = json.getLong("updated");
        p.updateMode = Playlist.UpdateMode.valueOf(json.getString("updateMode"));
        p.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        p.tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem track = new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
                    AudioItem.Type.valueOf(t.getString("type")));
            track.album = string(t, "album");
            track.artist = string(t, "artist");
            track.year = string(t, "year");
            p.tracks.add(track);
        }
        JSONArray order = json.getJSONArray("shuffleOrder");
        p.shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < order.length(); i++) {
            p.shuffleOrder.add(order.getInt(i));
        }
        p.setCurrentIndex(json.getInt("currentIndex"));
        return p;
    }

    // a string that may have been null when written
    private static String string(JSONObject json, String name) throws JSONException {
        // put with a null value leaves the key out, and isNull is true for a missing key or
        // JSONObject.NULL, so a null field comes back as null instead of making getString fail.
        return json.isNull(name) ? null : json.getString(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
