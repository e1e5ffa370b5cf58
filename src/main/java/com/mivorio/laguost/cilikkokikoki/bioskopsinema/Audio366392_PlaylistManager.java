/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: a load reads
 * a stored file through Playlist.Loader and checks its age, an expand rebuilds the current
 * playlist with tracks taken from string-array resources through Playlist.PlaylistBuilder, and a
 * save writes the current playlist out. The static currentPlaylist is the state these actions
 * share, and other classes reach it through its accessors; a successful load or expansion replaces
 * it. Each step records a PlaylistStatus in memory and in shared preferences, so other components
 * can poll it through the static checks, while results go out as local broadcasts. A cancel intent
 * is caught on the main thread in onStartCommand, which flags the loader and expander the worker
 * is using. An expand needs a playlist already in currentPlaylist.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 *
 * The current status is stored in shared preferences, and results and errors
 * are reported to listeners through local broadcasts.
 */
public class Audio366392_PlaylistManager extends IntentService {
	// actions
	private static final String ACTION_PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.";
	/**
	 * These action strings pick the branch in onHandleIntent; ACTION_CANCEL is acted on in
	 * onStartCommand and matches no branch there.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// data extras
	private static final String EXTRA_PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema."
			+ "PlaylistManager.extra.";
	/**
	 * Keys used both on request intents and on the broadcasts sent back, so receivers read
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID under the same names.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// broadcasts
	private static final String BROADCAST_PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema."
			+ "Audio366392.PlaylistManager.broadcast.";
	/**
	 * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered
	 * in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Preferences file holding the last status under KEY_STATUS, so getStatus can read it without
	 * a running service.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this fits in an int before being widened to
	 * long. It is used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Static, so it outlives each service instance and is shared through the accessors below; it
	 * is written on the worker thread.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaced by every load and save; the main thread marks it cancelled, hence volatile.
	 */
	private volatile Playlist.Loader loader;
	private LocalBroadcastManager
			broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result and error broadcast goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never cleared, so for the rest of this instance every later load
	 * or expand reports cancelled; saves ignore it.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onDestroy() {
		// Cancel any running load or expansion, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// A loader is cancelled by writing its state directly; when the stored status says
			// SAVING, the write is left to finish.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
		}
		// Expansion is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// This runs on the main thread before the intent is queued, which is what lets it reach a
		// job already running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;	
			if (loader != null) {
				loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	    // The cancel intent is still queued by super, but onHandleIntent does nothing with it.
	    return super.onStartCommand(intent,flags,startId);
	}	

	public Audio366392_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio366392_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads, expands or saves a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives one day; createLoadIntent passes 0, which turns the age
				// check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation wins even if a playlist was read: it is neither stored nor
				// announced as loaded.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander
						.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					// Reached when no playlist came back without a cancel; EXTRA_STATUS carries
					// the reason loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Held in a local so a setCurrentPlaylist call during expansion cannot change
				// which playlist is expanded.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;
				// All four ids must name string-array resources; 0 is not a valid resource id, so
				// a missing extra makes getStringArray throw.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces false. A null filename still reads the extra, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) ? intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
                        // The builder keeps the old id and title and copies the metadata below, so
                        // only the tracks come from the resources.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] fileNames = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResourceId);
                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.copyright = oldPlaylist.copyright;
                            playlist = expander.addTracks(fileNames, titles, descriptions,
                                    trackTypes).build();
                        }
					}
				}
				// Checked after build, so a cancel that arrives during addTracks still discards
				// the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// This receives the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						// Only the id is broadcast; receivers fetch the playlist through
						// getCurrentPlaylist.
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// The save runs on this same thread, so the status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A save always writes currentPlaylist; when that is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Load a playlist from internal storage.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Stored in the field so onDestroy and a cancel intent can reach this read.
		loader = new Playlist.Loader();
		Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				// now is taken before the read, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the one-day default, a file stamped 90,000,000 ms before now is older
					// than 86,400,000 and gives STALE with a null result. A timestamp in the
					// future gives a negative age, which is stale too. With maxAge 0 any age
					// counts as FRESH.
					long ageMilliSecs = now - loader.timestamp;
					if (maxAgeMilliSecs > 0
							&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Save a playlist to internal storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// When filename is null, broadcastError leaves the filename extra out.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field; because status is already SAVING, onDestroy will not cancel
		// this write.
		loader = new Playlist.Loader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.writeFile(this, filename);
			// SAVED is recorded only after writeFile returns without throwing.
			setStatus(PlaylistStatus.SAVED);

			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(newIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the new status in memory and in shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so the stored status is in place before any broadcast
		// that follows.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last stored status from shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With no stored key the result is UNKNOWN; valueOf throws if the stored name matches no
		// constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus
					.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Check if the playlist is in the middle of being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the stored status rather than the service field, so they work from any
		// context without the service running.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the playlist is in the middle of being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the playlist is in the middle of being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create load playlist intent.
	 *
	 * @param filename
	 *            Filename to read or save to.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service class.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio366392_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Always load locally cached copy.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Broadcast error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so it is whatever setStatus stored just
		// before the call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
