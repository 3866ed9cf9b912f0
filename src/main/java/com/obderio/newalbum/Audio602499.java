package com.obderio.newalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the playback buttons and as the adapter's track-click and
 * context-menu callback, so list rows and control buttons all route into handlers of this
 * activity.
 */
public class Audio602499 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Holds the track list; its adapter is the AudioListAdapter created in refreshPlaylistView,
     * and several handlers cast getAdapter() to that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by id; updatePlaybackButtons makes exactly one of the two visible at a
     * time.
     */
    private ImageButton pauseButton, playButton;
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of this class in the activity_000_classes array, found in onCreate by comparing
     * package-qualified names; stays -1 when no entry matches, and is passed to ActivityTitles for
     * the fallback share text.
     */
    int activityIndex = -1;
	/**
	 * Saved and restored through instance state; isNewBadHtml compares a stream URL against it to
	 * decide whether a Shoutcast lookup runs.
	 */
	volatile String lastBadHtml;

	/**
	 * Reused by showToast, so a new message replaces the text of the current toast instead of
	 * queueing another one.
	 */
	private Toast toast = null;				// the singleton toast

	/**
	 * Both go back to -1 whenever a permission flow finishes, is refused or is cancelled; -1 means
	 * no sound request is waiting.
	 */
	private int pendingRequestType = -1, pendingRequestTrack = -1;  // ringtone or other sound type, track

	/**
	 * The list this screen shows; replaced whenever the playlist manager broadcasts a loaded or
	 * expanded list, and swapped for the service's own instance on bind when the two are the same
	 * list.
	 */
	private Playlist playlist;
	private boolean needRefreshAction;					// need to show refresh action in menu?
	private boolean playlistExpandable;					// is this playlist subject to updating?
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when no refresh action
	 * is needed; while it is null, showRefreshMenu only records the request in
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * reads it and starts the spinner once the item is available. Saved in instance state so it
	 * survives rotation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Both are replaced by applyThemeColors; the shuffle and repeat indicators use activeColor
	 * when their mode is on and inactiveColor when it is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * bindRequested stops onStart from binding a second time while a first bind is still
	 * connecting; onStop clears both flags together after unbinding.
	 */
	private boolean serviceBound = false, bindRequested = false;
	/**
	 * Taken from the binder on connect and nulled only in onDestroy, so handlers null-check it
	 * because commands can arrive before the first connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track whose info dialog is being prepared; parcelled into instance state so a rotation in
     * mid-lookup restarts the lookup, and cleared once info is shown or the progress dialog is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
	/**
	 * Each flag gates both the adding of its context-menu entry and the handling of that entry
	 * when chosen; shareMenuVisible decides whether the share action appears in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true,
			shareMenuEnabled = true, shareMenuVisible = true;

	/**
	 * When true, the next service connection or playlist refresh plays from track 0 and clears the
	 * flag; onCreate sets it false.
	 */
	private boolean pendingPlaylistPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;                    // this activity is being retained during a configuration change

	/**
	 * All three receivers are registered and unregistered through this in-process manager, so they
	 * receive only broadcasts sent through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Background colour for the music controls bar, set from the toolbar swatch when one is given.
	 */
	private int toolbarColor;

	/**
	 * Cached title view; onStop and playTrackAt null it so the next setTrackTitle looks it up
	 * again.
	 */
	private TextView titleView;

	/**
	 * The visibility to apply on the next blink tick; each tick applies it and then flips it.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from lookup
	 * callbacks run where dialogs and views may be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flashes the current-time label while playback is paused by flipping its visibility on each
	 * tick; startTitleBlink and stopTitleBlink use the task's handler, interval and running flag
	 * directly.
	 */
	private RepeatingTask titleBlinkTask = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// Skipped until setCurrentTime has looked the time view up at least once.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private View trackInfoView; 				// layout inflated when creating the track info dialog
	/**
	 * True while the info dialog is up; saved in instance state and cleared by the dialog's OK
	 * button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and applied again when the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;
	private int rotation = -1;
	/**
	 * Text for the sections of the info dialog; a null or empty value hides that section's
	 * heading, divider line and text together.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; consumed and reset to -1 by the
	 * first service connection or playlist refresh that has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text given to setTrackTitle, kept across rotation; compared with the no_track string to
	 * tell the empty-state text from a real title.
	 */
	private String statusText;

	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect, makes the cache service use the shared audio_cache.dat file, asks
	 * AudioCacheLoader to merge this activity's own cache file into it, and then starts a
	 * CacheSyncTask to bring track statuses up to date.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is reached through the binder's serviceReference field rather
			// than returned by the binder itself.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
            // switch the service over to the shared cache file
            if ("audio_cache.dat".length() > 0) {
                // With a cache map loaded, nothing changes when audio_cache.dat is already
                // current; an unnamed current file is simply switched; a different named file is
                // saved and unloaded first, so its entries are written out before the switch.
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchToFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.unloadCacheFile(audioCacheService.currentFile);
                            audioCacheService.switchToFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    // No map is in memory yet, so there is nothing to save before switching.
                    audioCacheService.switchToFile("audio_cache.dat", false);
                }
            }
            // merge this activity's own cache file into the shared one
            if ("Audio602499_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio602499_cache.dat")
                    && !"Audio602499_cache.dat".equals(audioCacheService.currentFile)) {
                // Skipped when the service has marked the per-activity file as not found or when
                // that file is already current; otherwise AudioCacheLoader is started from the
                // cache service's context with the file name and the MERGE_AND_DELETE flag.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.obderio.newalbum.extra.FILENAME", "Audio602499_cache.dat");
                intent.putExtra("com.obderio.newalbum.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
			// A new task for each connection; onStop cancels it, and it reads the playlist and
			// both services through its activity field.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio602499.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The pending cache request is dropped together with the binding.
			cacheBound = false;
			pendingCache = null;
		}
	};

	private PendingCacheRequest pendingCache;

	/**
	 * On connect, refreshes the controls and then reconciles the activity's playlist with the
	 * service's: an empty service takes this playlist, and a matching service list replaces this
	 * one so both sides use the same object. Any queued autoplay request is carried out
	 * afterwards.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so the controls first show whatever the
			// service was already doing when bound.
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					startTitleBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is replaced outright, with resume playback
				// off and start position 0.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else {
					// When the two describe the same list, the service's instance is adopted and
					// handed to the adapter, so the service and the rows work on one object.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An intent-supplied track takes priority over a pending play-from-start; both
				// requests are cleared so the play happens only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistPlay = false;
				} else if (pendingPlaylistPlay) {
					playTrackAt(0);
					pendingPlaylistPlay = false;
				}
			}

			// update shuffle and repeat indicators
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// audioService keeps its value here; only onDestroy nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Registered in onStart for the ringtone-set and ringtone-error broadcasts and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.obderio.newalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obderio.newalbum.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded list replaces the field, takes the
	 * saved shuffle and repeat modes and goes to the service and the rows; a not-loaded result
	 * starts an expansion; an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obderio.newalbum.Audio602499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, so it compares the service with the old
				// list: true when the service has no list or plays this same one, meaning the
				// service may be given the new list.
				boolean pendingSync = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Modes come from preferences rather than from the loaded file, so the user's
				// current choices override whatever was saved with the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio602499_PlaylistManager.getPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track position into the new list before the
					// service receives it.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					 // update shuffle and repeat indicators
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the loaded path saves here; the expanded path relies on
					// SAVE_AFTER_EXPANDING sent with the expand request.
					savePlaylist();

					if (pendingSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							startTitleBlink();
						}
					}
				}
			} else if ("com.obderio.newalbum.Audio602499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is rebuilt from resources by an
				// expansion.
				expandPlaylist();
			} else if ("com.obderio.newalbum.Audio602499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean pendingSync = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio602499_PlaylistManager.getPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// update shuffle and repeat indicators
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

                    if (pendingSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
				}
				// Runs whether or not a list came back, ending the spinner that expandPlaylist
				// started.
				hideRefreshMenu();
			} else if ("com.obderio.newalbum.Audio602499.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.obderio.newalbum.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant; load and
					// save errors are ignored and only an expansion error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
					}
				}
			}
		}
	}

	// hand a freshly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist loaded) {
		// Needs a bound service and a non-null list. The loaded list is handed to the service at
		// the end, except when the service holds a different playlist, in which case the method
		// returns without touching the service.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.trace();
				// if cached playlist and loaded playlist aren't the same...
				boolean same = (playlist == servicePlaylist);
				// Treats the lists as the same when every listed field is equal by
				// ObjectUtils.equal, track and shuffle-order lists included.
				if (!same && playlist != null) {
					same = (ObjectUtils.equal(servicePlaylist.name, playlist.name) &&
							ObjectUtils.equal(servicePlaylist.id, playlist.id) &&
							ObjectUtils.equal(servicePlaylist.category, playlist.category) &&
							ObjectUtils.equal(servicePlaylist.assetFolder, playlist.assetFolder) &&
							ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
							ObjectUtils.equal(servicePlaylist.sortMode, playlist.sortMode) &&
							ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
							ObjectUtils.equal(servicePlaylist.updated, playlist.updated) &&
							ObjectUtils.equal(servicePlaylist.tracks, playlist.tracks) &&
							ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder));
				}
				// When the service's list is a different object with different fields, the current
				// index is carried over from it into the loaded list.
				if (!same) {
					// set the current index in the reloaded playlist to be the same as the
					// current index in the cached playlist, if possible
					if (!servicePlaylist.isSameAs(loaded)) {
						return;
					}
					// The service's own index is kept only when the track at it matches the
					// service's current track; otherwise that track is searched for in the loaded
					// list, first with equals and then by case-insensitive uri. Example: the
					// service index is -1 but it reports x.mp3 as current, and x.mp3 sits at
					// position 4 of the loaded list, so index becomes 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getTrack(index), audioService.getCurrentTrack())) {
						AudioItem trackFromService = audioService.getCurrentTrack();
						index = -1;
						if (trackFromService != null) {
							// try to get the current index of the cached track in the new playlist using the list of tracks
							if (loaded.tracks != null) {
								int size = loaded.tracks.size();
								for (int i = 0; i < size; i++) {
									if (trackFromService.equals(loaded.tracks.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								// try to get the current index of the cached track in the new playlist using the uri
								String uri = trackFromService.uri;
								if (loaded.tracks != null && uri != null) {
									int size = loaded.tracks.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(loaded.tracks.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// An index that is still -1 or out of range leaves the loaded list's own
					// current index unchanged.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// Copies the service's player state into the list, which savePlaylistState later
				// writes to preferences.
				loaded.playerState = audioService.getState();
			}

			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	// checks the cache state of every track and refreshes the list if anything changed
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground reads the playlist and both services through it on
		 * the worker thread.
		 */
		Audio602499 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; a cancelled task or a false result leaves the rows as they
			// are.
			Boolean updateAdapter = (Boolean)result;
			if (!isCancelled() && updateAdapter) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Returns Boolean true when any cache status or merged flag changed, meaning the rows
			// must be redrawn. Without a playlist and a bound cache service nothing is checked and
			// the result is false.
			Playlist playlist = activity.playlist;
			int count;
			boolean updateAdapter = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Cached files count as present only while external storage is mounted, read-only
				// mounts included.
				String storageState = Environment.getExternalStorageState();
				boolean externalOK = (Environment.MEDIA_MOUNTED.equals(storageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
				// Queued downloads are handed back to the download queue only while the device is
				// online.
				boolean connected = NetworkChecker.isConnected();
				// With the audio service bound, statuses are also matched against the track it is
				// playing; the else branch below does only the file checks.
				if (activity.audioService != null) {
					// The service's current track is used only when the service plays this same
					// list; otherwise AudioItem.empty() is compared instead.
					boolean playlistSame = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (playlistSame) {
						currentTrack = activity.audioService.getCurrentTrack();
					} else {
						currentTrack = AudioItem.empty();
					}
					count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getTrack(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						// Compares the AudioItem.fileName of the two uris while ignoring case,
						// rather than the full uris.
						boolean sameFile = (currentTrack != null && audioItem.uri != null &&
								currentTrack.uri != null &&
								AudioItem.fileName(audioItem.uri).equalsIgnoreCase(AudioItem.fileName(currentTrack.uri)));
						if (activity.audioCacheService.isCached(url)) {
							CacheItem item = activity.audioCacheService.getItem(url);
							// A local item loses its merged flag only when its file is gone; a
							// file that is still present changes nothing.
							if (item.local) {
								// for local file, check the existence of the file
								boolean exists = (externalOK &&
										activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachedPath(url)).exists());
								if (!exists) {
									activity.audioCacheService.setMerged(url, false);
									updateAdapter = true;
								}
							} else {
								// A downloaded remote item is checked again: a present file marks
								// it merged, a missing one sets its status back to NONE, and
								// either way the rows are redrawn.
								if (item.status == CacheItem.Status.DOWNLOADED) {
									boolean exists = (externalOK &&
											activity.audioCacheService != null &&
											item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachedPath(url)).exists());
									if (exists) {
										activity.audioCacheService.setMerged(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									updateAdapter = true;
								}
							}
							CacheItem.Status status = item.status;
							// While online, a queued item that is cacheable and not a live stream
							// is queued for download again; a PLAYING or STREAMING mark on a track
							// that is not the service's current track in this list becomes
							// STOPPED.
							if (connected && status == CacheItem.Status.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(audioItem.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!playlistSame || !sameFile)) {
								activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
								updateAdapter = true;
							}
						}
						// The service's current track gets its live state: STREAMING or PLAYING
						// while playing, PAUSED while paused, and in any other state it keeps the
						// status set above.
						if (playlistSame && sameFile) {
							CacheItem.Status status;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.Status.STREAMING;
								} else {
									status = CacheItem.Status.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								status = CacheItem.Status.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setStatus(url, status);
							updateAdapter = true;
						}
					}
				} else {
					count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getTrack(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						if (activity.audioCacheService.isCached(url)) {
							CacheItem item = activity.audioCacheService.getItem(url);
							if (item.local) {
								// for local file, check the existence of the file
								boolean exists = (externalOK &&
										activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachedPath(url)).exists());
								if (!exists) {
									activity.audioCacheService.setMerged(url, false);
									updateAdapter = true;
								}
							} else if (item.status == CacheItem.Status.DOWNLOADED) {
								boolean exists = (externalOK &&
										activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachedPath(url)).exists());
								if (exists) {
									activity.audioCacheService.setMerged(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}
								updateAdapter = true;
							}
						}
					}
				}
			}
			return new Boolean(updateAdapter);
		}
	}

	/**
	 * Polls the service while it plays: copies the position into the seek bar and the current-time
	 * label, shows 0:00 when the position is -1, and posts itself again one second later.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position;
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Reposts only while playback is running, so a pause or stop ends the
						// loop; updatePlaybackUi starts it again.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Handles the service's state, position, now-playing text and error broadcasts, and ignores
	 * all of them while the service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.obderio.newalbum.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.obderio.newalbum.extra.STATE");
				intent.getIntExtra("com.obderio.newalbum.extra.PLAYER_TYPE", 0);
				// valueOf throws when the extra is missing or is not a State name.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					// Shows the pause button, stops the pause blink and zeroes progress while a
					// new track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlaybackButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlaybackButtons(false);
						stopTitleBlink();
						// Blanks the title unless no text has been set yet or it already shows the
						// no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlaybackButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlaybackButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so their status marks follow the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obderio.newalbum.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.obderio.newalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.obderio.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obderio.newalbum.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and the title shows
				// something other than no_track; a missing or empty text shows no_track instead.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.obderio.newalbum.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obderio.newalbum.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.obderio.newalbum.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The base class handles the shared activity set-up before the views below are looked up.
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio602499_activity_title);

		// Inflates the controls layout into the stub; if inflation gives no view, the stub is
		// hidden.
		ViewStub playbackButtons = (ViewStub) findViewById(R.id.music_controls);
		if (playbackButtons != null) {
			playbackButtons.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of being given
			// a new one.
			playbackButtons.setInflatedId(View.NO_ID);
			View v = playbackButtons.inflate();
			if (v == null) {
				playbackButtons.setVisibility(View.GONE);
			}
		}

		// All control buttons are routed to onClick, which dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indShuffle != null) {
			indShuffle.setOnClickListener(this);
		}
		ImageButton indRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indRepeat != null) {
			indRepeat.setOnClickListener(this);
		}

		// set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check, so the layout must contain R.id.recycler;
		// setHasFixedSize tells it that item changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Example: with package com.obderio.newalbum and an array entry Audio602499, the name
		// com.obderio.newalbum.Audio602499 matches this class and that entry's position becomes
		// activityIndex.
		if (activityIndex == -1) {
			String prefix = getPackageName() + ".";
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			for (int i = 0; i < classNames.length; ++i) {
				if (getClass().getName().equals(prefix + classNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		// use last instance state if possible
        boolean gettingTrackInfo = false;
		// Restores dialog, title and refresh state after a configuration change; a parcelled
		// pendingItem shows a track-info lookup was running, which later makes the playlist load
		// with a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// use intent if possible
		Intent i = getIntent();
		if (i != null) {
			// -1 means no track should be played automatically.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);

			// activity started from notification
			i.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistPlay = false;

		// When the playlist manager is not running, the source is chosen now: expandable playlists
		// are loaded from the saved JSON by the manager service, others are built directly from
		// resources. When it is running, its broadcast delivers the list.
		if (!Audio602499_PlaylistManager.isRunning(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
                // Maximum age is 0 while the info dialog is shown or being fetched, otherwise
                // 86400000 ms, which is 24 hours; it reaches the manager as MAX_AGE_MILLISECS.
                long delay = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
				loadPlaylistService(delay);
			} else {
				// set up the playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				// expandPlaylist builds its list with this same id.
				builder.id = "Audio602499/playlist_1043673_872899_602499";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources res = getResources();
				// The four arrays are passed in parallel order: files, titles, descriptions, then
				// types.
				builder.setTracks(res.getStringArray(R.array.Audio602499_track_files),
						res.getStringArray(R.array.Audio602499_track_titles),
						res.getStringArray(R.array.Audio602499_track_descriptions),
						res.getStringArray(R.array.Audio602499_track_types));
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClass = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Recomputed only on a fresh start; after a rotation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner at once if an expansion is under way; before the menu exists this
			// only sets startProgressWhenReady.
			if (Audio602499_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the active colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action, matching the menu.add
		// calls in onCreateTrackContextMenu: 6 is track info, 1 ringtone, 2 notification sound, 3
		// alarm sound and 4 share.
		int index = item.getItemId();
		// An id of -1 goes straight to the superclass.
		if (index != -1) {
			int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId) {
				case Menu.NONE:
					break;
				case 1:
					// set ringtone
					if (ringtoneMenuEnabled) {
						// The write-settings grant is checked first; without it the settings
						// screen is requested and the flow continues in onActivityResult.
						if (canWriteSettings()) {
							setTrackSoundWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					return true;
				case 2:
					// set notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setTrackSoundWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					return true;
				case 3:
					// set alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setTrackSoundWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					return true;
				case 4:
					if (shareMenuEnabled) {
						String text = null;
						if (playlist != null) {
							AudioItem selected = playlist.getTrack(index);
							if (selected != null) {
								text = buildTrackLabel(selected);

								// buildTrackLabel returns an empty string for a track with neither
								// title nor uri, so the activity title is shared instead.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
								}
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (text != null) {
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							startActivity(intent);
						}
					}
					return true;
				case 5:
					break;
				case 6:
					// show info about track
					if (playlist != null) {
						// onPrepareDialog for the progress dialog starts the lookup for
						// pendingItem.
						AudioItem track = playlist.getTrack(index);
						if (track != null) {
							track.type.isLiveStream();
							pendingItem = track;
							showDialog(3);
						}
					}
					return true;
				case 7:
				case 8:
				case 9:
				case 10:
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getTrack(index);
						if (audioItem != null) {
							// Only cacheable tracks that are not live streams are downloaded; the
							// download carries a PendingIntent that starts AudioService with PLAY
							// for this track and playlist id, plus a PendingIntent that reloads
							// the playlist through the manager.
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Fresh request codes from RequestCodes.next() keep these
								// PendingIntents from matching earlier ones built from equal
								// intents.
								int requestCode = RequestCodes.next();
								String title = audioItem.title;
								Intent playIntent = new Intent("com.obderio.newalbum.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.obderio.newalbum.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.obderio.newalbum.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.obderio.newalbum.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.obderio.newalbum.extra.PLAYLIST_MANAGER_PREFIX",
										Audio602499_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.obderio.newalbum.extra.TITLE", title);
								}
								Intent loadIntent = Audio602499_PlaylistManager.createLoadIntent(this, "Audio602499_playlist.json");
								playIntent.putExtra("com.obderio.newalbum.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(),
												loadIntent, 0));
								PendingIntent autoplayIntent = PendingIntent.getService(this,
										requestCode, playIntent, 0);
								if (autoplayIntent != null) {
									// Uses the bound cache service when there is one, otherwise
									// starts it with a DOWNLOAD intent carrying the uri, the
									// autoplay flag and the same PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
									} else {
										Intent downloadIntent = new Intent("com.obderio.newalbum.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.obderio.newalbum.extra.FROM_URI",
												audioItem.uri);
										downloadIntent.putExtra("com.obderio.newalbum.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.obderio.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
					return true;
				case 12:
					if (playlist != null) {
						AudioItem selected = null;
						if ((selected = playlist.getTrack(index)) != null) {
							if (selected.isCacheable() && !selected.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(selected.uri);
								} else {
									Intent downloadIntent = new Intent("com.obderio.newalbum.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.obderio.newalbum.extra.FROM_URI",
											selected.uri);
									downloadIntent.putExtra("com.obderio.newalbum.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					return true;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem selected = null;
						if ((selected = playlist.getTrack(index)) != null) {
                            String from = selected.uri;
							// The cancel request is sent only while the track is queued or
							// downloading, with a timestamp and the current cache file name.
							if (audioCacheService.cacheMap != null && from != null && from.length() > 0) {
								CacheItem.Status status = audioCacheService.cacheMap.getStatus(from);
								if (status == CacheItem.Status.QUEUED ||
										status == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.obderio.newalbum.FileDownloader.action.CANCEL",
											null, audioCacheService.getApplicationContext(),
											FileDownloader.class);
									cancelIntent.putExtra("com.obderio.newalbum.extra.FROM_URI", from);
									cancelIntent.putExtra("com.obderio.newalbum.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra("com.obderio.newalbum.extra.AUDIO_CACHE_FILENAME",
											audioCacheService.currentFile);
									audioCacheService.startService(cancelIntent);
								}
							}
						}
					}
					return true;
				case 14:
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// pause the track if it is the current one
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						// Pause, like stop below, is sent only when the chosen row is this
						// playlist's current track in the service.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						intent = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
					return true;
				case 17:
					// stop the track if it is the current one
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						intent = new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
					return true;
				case 18:
					// restart track from 00:00:00
					if (audioService != null && playlist != null) {
						boolean handled = false;
						// Restart seeks the service to 0 only for the current track of this
						// playlist; for any other track only the cached progress is reset, and
						// only when the cache service is bound.
						boolean canManipulatePlayer = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (canManipulatePlayer) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.updateProgress(
										playlist.getTrackUrl(index), 0);
							}
							handled = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(
									playlist.getTrackUrl(index), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						AudioItem selected = null;
						if ((selected = playlist.getTrack(index)) != null) {
							if (audioCacheService != null) {
								// Deletes through the bound cache service or, when it is not
								// bound, by starting it with a DELETE intent.
								audioCacheService.deleteCached(selected.uri);
							} else {
								Intent deleteIntent = new Intent("com.obderio.newalbum.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.obderio.newalbum.extra.FROM_URI",
										selected.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar with its icon, or removed from the menu.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh action is needed, and a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves list position and player state before the expansion replaces the playlist.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat items count as handled only when a playlist exists; otherwise they go on
				// to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// Share text prefers the service's now-playing text and appends the uri of a link
				// track; without a prepared service it uses this playlist's current track.
				// Example: now playing "Song" on a link track with uri u gives the listening_to
				// text for "Song", a space, then u.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentTrack();
					if (current != null && current.isLink()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackLabel(playlist.getCurrentTrack());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// The shuffle items change the mode but leave handled false, so the superclass
				// also receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info, dialog 3 is the spinner shown while that info is fetched.
		if (id == 2) {
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
			// section views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					}).
					create();
		} else if (id == 3) {
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the lookup and removes the dialog so it is rebuilt next
					// time; with no task running, cancelling does nothing beyond closing it.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return pd;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills each section from the trackInfo fields every time the dialog is shown; each
		// optional section shows heading, line and text together or hides all three.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing or empty title shows the track_has_no_title text.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted so the scroll runs after layout, once the text has a
								// height to scroll within.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Picks the lookup by track type: live streams query Shoutcast unless the uri equals
			// lastBadHtml, assets are read through their file descriptor, and other tracks use a
			// remote lookup. Each result arrives in showTrackInfo.
			final AudioItem theItem = pendingItem;
			if (theItem != null) {
				if (theItem.type.isLiveStream()) {
					// When the uri equals lastBadHtml, no lookup runs and empty info is shown.
					if (isNewBadHtml(theItem.uri)) {
						pendingItem = theItem;
						TrackInfoTask.Listener thisTrackInfoReceiver =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(ShoutcastInfo response) {
										showTrackInfo(theItem, response);
									}
								};
						ShoutcastInfoTask thisTrackInfoFetcher =
								new ShoutcastInfoTask(thisTrackInfoReceiver);
						pendingTask = thisTrackInfoFetcher;
						thisTrackInfoFetcher.execute(new String[]{theItem.uri});
					} else {
						showTrackInfo(theItem, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = theItem;
					TrackInfoTask.Listener thisTrackInfoReceiver =
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(ShoutcastInfo response) {
									showTrackInfo(theItem, response);
								}
							};
					if (theItem.isAsset()) {
						AssetInfoTask thisTrackInfoFetcher = new AssetInfoTask(thisTrackInfoReceiver);
						pendingTask = thisTrackInfoFetcher;
						try {
							String filename = theItem.uri;
							String assetFolder = playlist.assetFolder;
							// Assets are opened under the playlist's asset folder when one is set;
							// for example folder audio and file a.mp3 open audio/a.mp3.
							if (assetFolder != null && !("".equals(assetFolder))) {
								filename = assetFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							thisTrackInfoFetcher.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							// Posted so the dialog changes run after onPrepareDialog has returned.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										String sep = System.getProperty("line.separator");
										trackInfoShoutcast = "";
										// Example: title "Intro" with description "Live set"
										// becomes Intro, a blank line, then Live set.
										trackInfoTitle = (theItem.description != null && theItem.description.length() > 0) ?
												theItem.title + sep + sep + theItem.description :
												theItem.title;
										trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
										trackInfoDescription = theItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteInfoTask thisTrackInfoFetcher =
								new RemoteInfoTask(thisTrackInfoReceiver);
						pendingTask = thisTrackInfoFetcher;
						thisTrackInfoFetcher.execute(new String[]{theItem.uri});
					}
				}
			} else {
                // With no item there is nothing to look up, so the spinner is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		// get the IDs of the submenu items based on the current shuffle mode
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry that matches the saved shuffle mode.
				Playlist.ShuffleMode mode = getShuffleMode();
				int shuffleModeMenuItemId =
						(mode == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on;
				item = subMenu.findItem(shuffleModeMenuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// get the IDs of the submenu items based on the current repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatModeMenuItemId;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				switch (mode) {
					default:
					case OFF:
						repeatModeMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeMenuItemId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(repeatModeMenuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, a finished expansion is run again and a saved playlist is
		// reloaded with the one-day maximum age; other statuses do nothing here.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio602499_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores list position and player state each time the activity leaves the foreground.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio602499_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int textColor, int titleTextColor) {
		// -1 means no swatch colour, so the controls keep their background.
		if (textColor != -1) {
			toolbarColor = textColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	private void applyThemeColors(int titleTextColor) {
		// -1 takes the active colour from the toolbar theme through ThemeUtils, any other value is
		// used as given; the inactive colour starts equal to it and is derived from the theme when
		// one exists.
		if (titleTextColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int themeColor = ThemeUtils.getThemeColor(this, theme);
				int color = ThemeUtils.getActiveColor(themeColor);
				activeColor = color;
			}
		} else {
			activeColor = titleTextColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int themeColor = ThemeUtils.getThemeColor(this, theme);
			inactiveColor = ThemeUtils.getInactiveColor(themeColor, activeColor);
		}

		// Play, pause, previous, next, title and both time labels use activeColor; shuffle and
		// repeat start with inactiveColor until updateShuffleIcon and updateRepeatIcon recolour
		// them.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	// return a human-readable label for a track

	private String buildTrackLabel(AudioItem track) {
		// Builds the title followed by album, artist and year in parentheses, skipping empty ones;
		// link tracks get the uri appended, and without a title the uri alone is used. A non-empty
		// result is wrapped in listening_to. Example: title "Song", album "LP", year "Y" gives
		// "Song (LP, Y)".
		String text = "";
		if (track != null) {
			String name = track.title;
			if (name != null && name.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean albumSet = (album != null && album.length() > 0);
				boolean artistSet = (artist != null && artist.length() > 0);
				boolean yearSet = (year != null && year.length() > 0);

				if (albumSet || artistSet || yearSet) {
					StringBuilder builder = new StringBuilder();
					builder.append(name + " (");
					if (albumSet) {
						builder.append(album);
						if (artistSet) {
							builder.append(", " + artist);
						}
						if (yearSet) {
							builder.append(", " + year);
						}
					} else if (artistSet) {
						builder.append(artist);
						if (yearSet) {
							builder.append(", " + year);
						}
					} else if (yearSet) {
						builder.append(year);
					}
					builder.append(")");
					name = builder.toString();
				}
				text = (track.isLink()) ?
						((name.length() > 0) ? (name + " ") : name) + track.uri :
						name;
			} else if ((name = track.uri) != null) {
				if (name.length() > 0) {
					text = track.uri;
				}
			}
		}
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent = null;
			int id = view.getId();
			// Play hands this playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.obderio.newalbum.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.obderio.newalbum.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist; otherwise
				// only the list's own current index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between sequential and shuffle, with a toast naming
				// the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles from off to one track, then to all tracks, then back to
				// off, with a toast naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	private void updatePlaybackUi() {
		// Always looked up again, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service plays this list.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is the track duration, so progress values are positions in the
					// same unit getPosition returns.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none has been shown yet or it
					// shows no_track, so a text set by a later broadcast is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String current = null, total = null;
					if (position != -1) {
						seekBar.setProgress(position);
						current = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						current = "0:00";
					}
					setCurrentTime(current);
					int duration = audioService.getDuration();
					if (duration != -1) {
						total = TimeFormatter.format(duration);
					} else {
						total = "0:00";
					}
                    setTotalTime(total);
					if (audioService.isPlaying()) {
						// Starts the one-second progress polling.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A listener is installed on each refresh; only drags by the user seek, and only
				// while this list is the one playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlaybackButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlaybackButtons(false);
				setCurrentTime("0:00");
                setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// returns true if the shared audio service is running this playlist

	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void updatePlaybackButtons(boolean playing) {
		// Pause is shown only when playing and the service plays this list; otherwise play is
		// shown.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so it still reaches
		// onSaveInstanceState.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Cleared in onStop; every user of it checks for null.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private void setCurrentTime(String current) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	private TextView totalTimeView;

	private void setTotalTime(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}


	// expand the playlist in a background service
	private void expandPlaylist() {
		// The manager receives a playlist with this id and the current modes but no tracks through
		// its static setPlaylist, plus the resource array ids in the intent; SAVE_AFTER_EXPANDING
		// makes it write the JSON file when done, and the result comes back as PLAYLIST_EXPANDED.
		Intent i = new Intent("com.obderio.newalbum.Audio602499.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio602499_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio602499/playlist_1043673_872899_602499";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClass = getClass().getName();
		Audio602499_PlaylistManager.setPlaylist(builder.build());
		i.putExtra("com.obderio.newalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602499_track_files);
		i.putExtra("com.obderio.newalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602499_track_titles);
		i.putExtra("com.obderio.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio602499_track_descriptions);
		i.putExtra("com.obderio.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio602499_track_types);
		i.putExtra("com.obderio.newalbum.PlaylistManager.extra.FILENAME", "Audio602499_playlist.json");
		i.putExtra("com.obderio.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// The spinner stays until hideRefreshMenu runs on an expanded result or an expansion
		// error.
		showRefreshMenu();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as context and both listeners;
			// later calls only swap in the playlist.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		} else {
			AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		int listIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row stored by savePlaylistState, or 0 when
			// nothing was stored.
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on another playlist; a
			// service paused on this same list stays paused. Either way the request is consumed.
			if (autoPlayTrack >= 0) {
				boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!playlistsSame) {
						playTrackAt(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
				pendingPlaylistPlay = false;
			} else if (pendingPlaylistPlay) {
				boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused()) {
					if (!playlistsSame) {
						playTrackAt(0);
					}
				}
				pendingPlaylistPlay = false;
			}
		}
	}

	// start playing the given track of this playlist through the audio service
	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index is set on the playlist even when nothing ends up playing below.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The track is read through the adapter's playlist; with no adapter, no playlist or no
		// track at that index, nothing is played.
		AudioItem track = adapter != null ? (adapter.playlist != null ? adapter.playlist.getTrack(index) : null) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obderio.newalbum.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setTrackTitle finds the view again.
			titleView = null;
			// When the service is not bound, the play intent is also used to bind, and
			// updatePlaybackUi then runs from onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// remember the list position and the playback state
	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1, returned when no row is fully visible, is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// playerState must be non-null here, since name() is called on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showRefreshMenu() {
		boolean startLater;
		// Puts the progress view into the refresh item; without the item the request is only
		// recorded so onCreateOptionsMenu can apply it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The menu is built only for a valid index; the group id encodes the action and the item
		// id the track, both read back in onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getTrack(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// save playlist in a background service
	private void savePlaylist() {
		Intent i = new Intent("com.obderio.newalbum.Audio602499.PlaylistManager.action.SAVE",
				null, this, Audio602499_PlaylistManager.class);

		i.putExtra("com.obderio.newalbum.PlaylistManager.extra.FILENAME", "Audio602499_playlist.json");
		// The playlist travels through the manager's static holder, not through the intent.
		Audio602499_PlaylistManager.setPlaylist(playlist);
		startService(i);
	}

	// load playlist in a background service

	private void loadPlaylistService(long delayMillis) {
		Intent i = new Intent("com.obderio.newalbum.Audio602499.PlaylistManager.action.LOAD",
				null, this, Audio602499_PlaylistManager.class);
		i.putExtra("com.obderio.newalbum.PlaylistManager.extra.FILENAME", "Audio602499_playlist.json");
		// The manager compares the saved file's age with this value.
		i.putExtra("com.obderio.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMillis);
		startService(i);
	}

	private SharedPreferences getPrefs() {
		// Opened by a fixed name, so the shuffle and repeat choices stored here are shared by
		// every screen that opens the same name.
		SharedPreferences prefs = getSharedPreferences(
				"com.obderio.newalbum.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			// The stored name defaults to SEQUENTIAL; valueOf throws for a name that is not a
			// ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	// set current shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
		// Turning shuffle on reshuffles this list; the service's list then copies this list's
		// shuffle order when its length equals the service's track count, or reshuffles by itself.
		// Example: this order has 10 entries and the service has 10 tracks, so the order is
		// copied; with 12 service tracks the service list reshuffles.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		Playlist orderSource = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean hasOwnPlaylist = false;
				boolean isValid = false;
				orderSource = servicePlaylist;
				if (playlist != null && orderSource != null) {
					hasOwnPlaylist = true;
					orderSource = playlist;
					isValid = ((orderSource != null) && (orderSource.shuffleOrder != null) &&
							(servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 ||
									orderSource.shuffleOrder.size() == servicePlaylist.tracks.size()));
				}
				// The order is copied into a new list, so later changes to either list's order do
				// not reach the other.
				if (hasOwnPlaylist && isValid) servicePlaylist.shuffleOrder = new ArrayList<>(orderSource.shuffleOrder);
				else servicePlaylist.shuffle();
			}
		}

		// update shuffle icon in case it's showing
		updateShuffleIcon(mode);

		// save current shuffle setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	// update shuffle icon
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only changes the colour and keeps the drawable already on the button.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// set repeat mode
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		// Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than by
		// editing its playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	// update repeat icon
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// get the track being looked up (or null) for track info
		if (pendingItem != null) {
			// Saved only while a lookup is in progress, which makes onCreate load the playlist
			// with maximum age 0.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// is the track info dialog being shown?
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The current scroll offset is written only while the dialog is showing;
					// otherwise no offset is saved and onCreate reads 0.
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// start progress action when the refresh menu action is re-populated?
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START action; the connection callback does the rest of the set-up.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.obderio.newalbum.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.obderio.newalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.obderio.newalbum.AudioCache.action.START",
					null, this, AudioCacheService.class);
			// cacheBound is set from bindService's return value before the callback runs, so
			// onStop unbinds even when the connection never completed.
			cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obderio.newalbum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.obderio.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obderio.newalbum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obderio.newalbum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obderio.newalbum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.obderio.newalbum.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.obderio.newalbum.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// register playlist receiver
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obderio.newalbum.Audio602499.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.obderio.newalbum.Audio602499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.obderio.newalbum.Audio602499.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.obderio.newalbum.Audio602499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.obderio.newalbum.Audio602499.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Uses whatever audioService holds at this moment; the connection callback refreshes the
		// controls again once the bind completes.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is busy.
		if (playlistExpandable && !(Audio602499_PlaylistManager.isBusy(this))) {
            savePlaylist();
		}

		if (cacheSyncTask != null) {
			// Cancelling lets the task stop its loops early and skip redrawing the rows.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped and looked up again on demand.
		titleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void startTitleBlink() {
		if (titleBlinkTask != null) {
			RepeatingTask task = titleBlinkTask;
			// The running flag stops a second copy of the tick from being posted.
			if (!task.running) {
				task.handler.postDelayed(task.runnable, task.interval);
				task.running = true;
			}
		}
	}

	private void stopTitleBlink() {
		if (titleBlinkTask != null) {
			if (currentTimeView != null) {
				RepeatingTask task = titleBlinkTask;
				// Removes the pending tick and makes the time label visible again.
				task.handler.removeCallbacks(task.runnable);
				task.running = false;
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Cancels a running info lookup so its result is not delivered to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	private void setTrackSound(int trackIndex, int type) {
		Playlist p = null;
		String state = Environment.getExternalStorageState();

		// Requires mounted external storage; live streams and, without telephony, ringtones are
		// refused with a toast. Otherwise SetRingtoneService receives the item, the playlist's
		// asset folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				p = playlist;
			}
			if (p != null) {
				AudioItem item = null;
				if (p.isValidIndex(trackIndex)) {
					item = p.getTrack(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obderio.newalbum.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obderio.newalbum.SetRingtoneService.AUDIO_FOLDER", p.assetFolder);
					intent.putExtra("com.obderio.newalbum.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		int typeIndex;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeIndex = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeIndex = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeIndex = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeIndex);
	}

	private void setTrackSoundWithPermission(int type, int trackIndex) {
		// type is the menu group 1, 2 or 3 and doubles as the permission request code, so
		// onRequestPermissionsResult can map it back to a RingtoneManager type.
		pendingRequestType = type;
		pendingRequestTrack = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes before the system prompt when Android reports that one
			// should be shown.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio602499.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {


							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio602499.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		} else {
			// already have the permission, just go ahead with the operation
			switch (type) {
				// Maps group 1 to ringtone, 2 to notification and 3 to alarm; any other value does
				// nothing.
				case 1:
					setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	private void showPermissionDialog(String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener);
		// Both buttons share one listener, which tells them apart by its which argument.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	private boolean isNewBadHtml(String url) {
		// True for any non-null url other than lastBadHtml.
		return (url != null && !url.equals(lastBadHtml));
	}

	private boolean canWriteSettings() {
		// Below API level 23 no runtime grant is needed to write system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRequestType = type;
		pendingRequestTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings screen for this package; request
								// code 50 brings the outcome back to onActivityResult.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obderio.newalbum"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
	}


	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the grant given, the stored request is tried again, which now goes on to
				// the storage permission check.
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					setTrackSoundWithPermission(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// The request codes are the menu groups, mapped to ringtone, notification and alarm;
			// other codes go to the superclass.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, granted or not.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	private static String getEventName() {
		// Lower-cases "Audio" and adds the suffix, giving audio_event.
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created once with empty text and reused for later messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the pending lookup at once; the dialog work is posted so it runs on the handler's
		// thread.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					StringBuilder details = null;
					String shoutcastInfo = "";
					// Compared by reference with ShoutcastInfo.empty(); metadata lines are built
					// only for a real result.
					if (info != null && info != ShoutcastInfo.empty()) {
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: track "Radio" with song title "Tune" becomes Radio, a blank
							// line, then Tune.
							trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						details = new StringBuilder();
						// A status of 0 reads as offline, any other value as online.
						details.append(getString((
								(info.status != 0) ? R.string.metadata_status_online :
										R.string.metadata_status_offline)));
						details.append(sep);
						details.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						details.append(sep);
						details.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						details.append(sep);
						details.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						details.append(sep);
						details.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastInfo = details.toString();
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}
}
