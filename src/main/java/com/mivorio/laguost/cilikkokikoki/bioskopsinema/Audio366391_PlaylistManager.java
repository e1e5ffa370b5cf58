/*
 * An IntentService that loads, expands and saves one process-wide playlist on its worker thread.
 * It reports progress as a status stored in SharedPreferences and reports results as local
 * broadcasts. onHandleIntent switches on the action. LOAD reads a file through Playlist.Loader and
 * checks the file's age. EXPAND builds a new playlist from four string-array resources plus the
 * current playlist's metadata. SAVE writes the current playlist. The static playlist field is the
 * shared state: LOAD and EXPAND replace it, EXPAND and SAVE read it, and cancellation reaches the
 * worker through volatile fields set on the main thread.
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
 * As an IntentService, queued intents are handled one at a time on a single worker thread, so
 * LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audio366391_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366391.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static rather than per instance, so the playlist outlives the service, which stops itself
	 * once its queue is empty.
	 */
	private static Playlist playlist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setPlaylist(final Playlist playlist_) {
		playlist = playlist_;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	public Audio366391_PlaylistManager() {
		super("Audio366391_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled here, so only loads and
		// non-saving work are cut short when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, which is one day. createLoadIntent passes 0, which
				// turns the age check off in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist temp = loadPlaylist(filename, maxAge);
				// Any of the three cancellation sources ends the load as CANCELLED_LOADING, even
				// if a playlist was already read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loader != null && loader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers stale, missing, failed and I/O-error cases. The broadcast
				// carries the status name so a listener can tell them apart.
				if (temp == null) {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} else {
					playlist = temp;
					final Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once, so the whole expansion works on one object even
				// if setPlaylist runs meanwhile.
				final Playlist source = playlist;
				Playlist expanded = null;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String listID = source.id;
				// Missing extras default to 0, which is not a valid resource ID, so getStringArray
				// would throw Resources.NotFoundException. All four IDs must therefore be
				// supplied.
				int filesArrayResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, but savePlaylist then rejects it
				// and reports ERROR_SAVING.
				boolean saveAfterExpanding =
					!"".equals(saveToFile) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listID);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						if (expander != null) {
							String[] filesArray;
							String[] titlesArray;
							String[] descriptionsArray;
							String[] trackTypesArray;

							filesArray = res.getStringArray(filesArrayResID);
							titlesArray = res.getStringArray(titlesArrayResID);
							descriptionsArray = res.getStringArray(descriptionsArrayResID);
							trackTypesArray = res.getStringArray(trackTypesArrayResID);

							expander.description = source.description;
							expander.imageUrl = source.imageUrl;
							expander.author = source.author;
							expander.copyright = source.copyright;

							expanded = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// Cancellation is checked only after build returns, so a finished expansion is
				// discarded if a cancel arrived during it.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listID);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The static field is swapped
					// just below.
					AudioService.onPlaylistExpanded(expanded);
					
					// Send broadcast that expanded playlist has been loaded.
					if (expanded != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Until this assignment, getPlaylist still returns the unexpanded
						// playlist, even though AudioService already holds the expanded one.
						playlist = expanded;
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(i);
					}

					// savePlaylist sets the status to SAVING, so an onDestroy during this write
					// leaves the loader alone.
					if (saveAfterExpanding) {
						savePlaylist(expanded, saveToFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listID);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Writes whatever the static field holds. A null playlist or a missing filename
				// ends in ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read without cancellation or failure and is fresh
	 * enough. Every other path returns null, with the status recording why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist temp = null;
		
		loader = new Playlist.Loader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent reading does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or did not complete.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return temp;
				}
				//  Ignore maxAge parameter if 0
				long ageMillis = now - loader.timestamp;
				// With maxAge 86,400,000 and a timestamp 25 hours old, the age is 90,000,000, so
				// the status becomes STALE and null is returned. A timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					temp = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent runs its
					// cancellation checks and before it assigns the static field.
					AudioService.onPlaylistLoaded(temp);
				}
			}
			catch (FileNotFoundException e)
			{
				// Playlist file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return temp;
	}

	/**
	 * Replaces the loader field with a writing loader, so onStartCommand and onDestroy act on this
	 * save rather than on any earlier load.
	 */
	private void savePlaylist(Playlist playlistToSave, String saveToFile) {
		boolean saved = false;
		String filename = saveToFile;

		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Save playlist
			loader = new Playlist.Loader(playlistToSave);
			if (loader == null) {
				return;
			}

			try
			{
				loader.writeFile(this, filename);
				saved = true;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		// Any IOException, null playlist, or null or empty filename reaches the error branch. The
		// filename is then omitted from the broadcast if it is null.
		if (saved) {
			setStatus(PlaylistStatus.SAVED);

			// Tell listeners that playlist has been saved
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * These are the incoming command actions handled by onHandleIntent. The broadcast actions
	 * below are outgoing results.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String  ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String  ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String  ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String  ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, which differs from the action prefix.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366391.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * commit writes synchronously, so getStatus called from another component right after this
	 * sees the new value. It blocks the worker thread while it writes.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value rather than the instance field, so it works without a running
	 * service and returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus temp = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
				// constant.
				temp = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return temp;
	}

	/**
	 * These report the last persisted status, not whether the service is actually running. A
	 * process killed mid-load leaves LOADING stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The parameter is used as the file to load. A max age of 0 means the file is accepted
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String saveToFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio366391_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, saveToFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status name is always attached. The filename and playlist ID are attached only when
	 * non-null, so EXPAND errors carry the ID and LOAD and SAVE errors carry the filename.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(i);
	}

}
