/*
 * Runs a long-lived Android service that keeps an in-memory audio cache map, downloads items into
 * it and saves it to and loads it from named files through helper services. Commands arrive as
 * start intents or through a bound ServiceBinder; results come back as local broadcasts that four
 * inner receivers turn into map updates and this service's own outgoing broadcasts. The current
 * map and its file name are shared by all these paths, and the static registry hands maps to the
 * saver and loader by file name. A counter of active downloads keeps the service in the foreground
 * and triggers a save when the last one ends.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.laguost.cilikkokikoki.bioskopsinema.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
	/**
	 * Outgoing local broadcast actions; each one sent from this class adds CATEGORY_DEFAULT, so
	 * listeners' filters must accept that category.
	 */
	public static final String ACTION_DOWNLOADED =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_STATUS_CHANGE =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_LOADED =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.broadcast.LOADED";
	public static final String ACTION_SAVED =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.broadcast.SAVED";
	public static final String ACTION_CANCELLED =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_DELETED =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.broadcast.DELETED";
	public static final String ACTION_ERROR =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.broadcast.ERROR";
	public static final String ACTION_ALREADY_DOWNLOADED =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.broadcast.ALREADY_IN_CACHE";


	/**
	 * Actions accepted by onStartCommand; the extras below name the fields shared by the commands
	 * and the broadcasts.
	 */
	public static final String ACTION_START =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.action.START";
	public static final String ACTION_SET_ITEM =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DELETE =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.action.DELETE";
	public static final String ACTION_DOWNLOAD =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCache.action.DOWNLOAD";
	public static final String EXTRA_FROM_URI =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.FROM_URI";
	public static final String EXTRA_TO_PATH =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.TO_PATH";
	public static final String EXTRA_STATUS =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.STATUS";
	public static final String EXTRA_FILENAME =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.FILENAME";
	public static final String EXTRA_FILE =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.FILE";
	public static final String EXTRA_ONLY_IF_CHANGED =
			"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.ONLY_IF_CHANGED";

	/**
	 * Notification channel id, used both when the channel is created on API 26+ and when the
	 * download notification is built.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	LocalBroadcastManager broadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URIs of downloads this service started or saw begin; kept null rather than empty once the
	 * last one is removed, and isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of downloads started by startDownload and not yet reported finished; the service stays
	 * in the foreground while it is above zero.
	 */
	private int activeDownloads;
	/**
	 * Compared with lastSaveTime by isChanged; both are wall-clock milliseconds.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/** When the running save took the map; a change after it is not in that save. */
	private long saveStartTime;

	/**
	 * SharedPreferences file that holds the not-found flags, one boolean per cache file name under
	 * NOT_FOUND_KEY plus that name.
	 */
	private static final String SHARED_PREFS_NAME = "AudioCacheService";
	private static final String NOT_FOUND_KEY = "notfound_";

	/**
	 * Name of the cache file that the current map belongs to; empty means the map has no file yet.
	 */
	private String currentFile = "";
	private String nextFile = "";
	/**
	 * Name of the save and the load in flight; results whose name does not match are ignored, and
	 * onCreate and onDestroy reset them to empty.
	 */
	private String savingFile;
	private String loadingFile;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Optional second receiver of each item status change, called after the broadcast is sent.
	 */
	private Callback externalStatusListener;


	/**
	 * Receives delete results reported by the map and turns them into a DELETED broadcast or an
	 * ERROR broadcast with a message naming the directory.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {

		@Override
		public void onDeleteResult(final String key,
				final String directory,
				final boolean result) {
			if (result) {
				sendDeleted(key, directory);

			} else {
				sendErrorMessage(key,
						getString(R.string.unable_to_delete_file, directory));
			}
		}
	};

	/**
	 * Initialised after mapListener so that the listener is already set when this map is built;
	 * moving this field above it would hand the map a null listener.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);


	/**
	 * Installed as the status listener of every map made current, so any item status change in the
	 * current map reaches here.
	 */
	private Callback statusListener = new Callback() {
		@Override
		public void onStatusChanged(final String key,
				final CacheState status) {

			// Marks the map as changed; isChanged compares this stamp with lastSaveTime to decide
			// whether a save is due.
			lastChangeTime = System.currentTimeMillis();

			Intent intent;
			intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);

			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Saves the current map under currentFile only if something changed since the last completed
	 * save.
	 */
	private void saveIfChanged() {
		if (isChanged()) {
			System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	private void saveCache(String cacheFilename) {
		startSaver(cacheFilename, cache);
	}

	/**
	 * The saver intent carries only the file name, so the map is registered in the static registry
	 * under that name before the saver starts.
	 */
	private void startSaver(String cacheFilename, AudioCacheMap map) {
		// Skips empty names, a null map and a repeat of the save already in flight for the same
		// file.
		if (cacheFilename == null
				|| cacheFilename.length() == 0
				|| map == null
				|| cacheFilename.equals(savingFile)) {
			return;
		}
		Intent intent;

		intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(cacheFilename, map);
		intent.putExtra(EXTRA_FILENAME, cacheFilename);

		savingFile = cacheFilename;
		// Recorded so that a completed save can mark only the changes made before this point as
		// saved.
		saveStartTime = System.currentTimeMillis();

		// ContextCompat uses startForegroundService on API 26 and later and plain startService
		// below.
		ContextCompat.startForegroundService(this, intent);
	}

	void startLoader(String cacheFilename) {
		// A second load request for the file already loading is dropped, so the loader runs once
		// per file at a time.
		if (cacheFilename == null
				|| cacheFilename.length() == 0
				|| cacheFilename.equals(loadingFile)) {
			return;
		}
		Intent intent;

		intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, cacheFilename);

		loadingFile = cacheFilename;

		startService(intent);
		// A direct load of the file queued in nextFile makes that queued load unneeded.
		if (cacheFilename.equals(nextFile)) {
			nextFile = "";
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.
				NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the channel is low importance, hidden on
		// the lock screen and has no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel
					.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A map that is missing or is the shared EMPTY instance is replaced by a fresh one so that
		// item updates have a map of their own to write into.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapListener);
		}
		cache.cacheStatusListener = statusListener;

		// Each receiver is registered once and only with the local broadcast manager, so it hears
		// only broadcasts sent inside this process.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(
						downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// With a fresh receiver no earlier save result can be matched, so the in-flight
				// save name is cleared.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(
						updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent,
			final int flags,
			final int startId) {
		String action = intent.getAction();
		// ACTION_START only brings the service up, and ACTION_SET_ITEM does nothing; other actions
		// fall through all branches unhandled.
		if (!action.equals(ACTION_START)) {
			if (action.equals(ACTION_SAVE_CACHE)) {

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing or empty file name falls back to the current cache file; if that is
				// empty too, nothing is saved.
				if (filename == null || filename.length() == 0) {
					filename = currentFile;
				}
				if (filename != null && filename.length() > 0) {
					// With EXTRA_ONLY_IF_CHANGED set, the save runs only if a status change came
					// after the last completed save.
					if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
						if (isChanged()) {
							saveCache(filename);
						}
					} else {
						saveCache(filename);
					}
				}

			} else if (action.equals(ACTION_LOAD_CACHE)) {

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() == 0) {
					filename = currentFile;
				}
				if (filename != null && filename.length() > 0) {
					startLoader(filename);
				}

			} else if (action.equals(ACTION_SET_ITEM)) {

				// nothing to do

			} else if (action.equals(ACTION_DOWNLOAD)) {

				// Overwrite, autoplay and the autoplay PendingIntent are optional extras; the
				// first two default to false.
				startDownload(intent.getStringExtra(EXTRA_FROM_URI),
						intent.getBooleanExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY_INTENT")
				);

			} else if (action.equals(ACTION_DELETE)) {

				deleteItemFile(intent.getStringExtra(EXTRA_FROM_URI));

			}
		}

		// The system does not restart the service with this intent if it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Records in SharedPreferences that a cache file should not be merged again; loadAndMerge
	 * checks this flag. apply writes the change in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() == 0) {
			return;
		}
		SharedPreferences sharedPreferences;

		sharedPreferences = context.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean(NOT_FOUND_KEY + filename, true);
		editor.apply();
	}

	/**
	 * Static registry of maps keyed by cache file name, shared by every instance in the process
	 * and created on first use.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null map removes the key, since ConcurrentHashMap does not accept null values.
	 */
	public static void putCacheMap(String key, AudioCacheMap map) {
		if (key == null || key.length() == 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (map != null) {
			cacheMaps.put(key, map);
		} else {
			cacheMaps.remove(key);
		}
	}

	/**
	 * Returns null for an empty key, when nothing was ever registered, or when no map is stored
	 * under the key.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key == null || key.length() == 0 || cacheMaps == null) {
			return null;
		}

		return cacheMaps.get(key);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set; the LOADED handler
	 * then folds the current map into it and deletes that file. loadingFile is not set here, so
	 * this load does not block or match ordinary loads.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() == 0) {
			return;
		}
		SharedPreferences sharedPreferences;
		boolean notFound = false;
		if (filename.length() > 0) {
			sharedPreferences = getSharedPreferences(
					SHARED_PREFS_NAME, MODE_PRIVATE);
			if (sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean(
						NOT_FOUND_KEY + filename, false);
			}
		}
		// Files flagged not found, and the current file itself, are never merged.
		if (notFound || filename.equals(currentFile)) {
			return;
		}

		Intent intent;

		intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.MERGE_AND_DELETE", true);

		startService(intent);
	}

	/**
	 * Makes the map registered under filename current; if none is registered, an empty map is
	 * registered and made current at once and the loader is started to fill it. With saveOld,
	 * entries of the map in use are merged into the registered map before it replaces it.
	 */
	private void switchCurrent(String filename, boolean saveOld) {
		AudioCacheMap loadedCache = getCacheMap(filename);
		if (loadedCache == null) {
			cache = new AudioCacheMap(mapListener);
			cache.cacheStatusListener = statusListener;

			putCacheMap(filename, cache);

			startLoader(filename);

		} else {
			loadedCache.listener = mapListener;
			loadedCache.cacheStatusListener = statusListener;
			// The merge goes into the registered map, so the entries that were in use are kept in
			// the map that becomes current.
			if (saveOld && cache != null && loadedCache != cache) {
				loadedCache.mergeFrom(cache);
			}
			cache = loadedCache;
		}
		// Set in both branches, so loader results for this name are accepted as the current file.
		currentFile = filename;
	}

	/**
	 * Example: with currentFile "a" and a map in use, setting "b" registers and saves the map as
	 * "a", then switches to "b" without merging. With currentFile empty the unnamed map is merged
	 * into "b"'s map. Same name or empty name does nothing.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFile)) {
					return;
				}

				if (currentFile != null && currentFile.length() > 0) {
					putCacheMap(currentFile, cache);
					saveCache(currentFile);

				} else {
					switchCurrent(filename, true);
					return;
				}
			}
			switchCurrent(filename, false);
		}
	}

	/**
	 * Example: change at 100, save started at 150, change at 170, save done sets lastSaveTime to
	 * 150; 170 > 150, so a further save is still due.
	 */
	private boolean isChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * ArraySet keeps the small set of URIs compact and ignores duplicates.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	boolean isPending(String key) {
		return (pendingDownloads != null
				&& key != null
				&& pendingDownloads.contains(key));
	}

	/**
	 * Plain download request: no overwrite, no autoplay.
	 */
	public final boolean enqueueDownload(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * One builder is reused so that every progress update rebuilds the same notification;
	 * setOnlyAlertOnce keeps those updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					NOTIFICATION_CHANNEL_ID
			)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when a download is already pending, when the file is already on disk, or when a
	 * new download was started; false when the map is null, the URI is empty, or CachePrefs
	 * forbids downloads.
	 */
	public final boolean startDownload(String fromUri,
			boolean overwrite,
			boolean autoplay,
			PendingIntent autoplayPending) {
		Intent intent;

		// A URI already pending is not downloaded twice and is reported as accepted.
		if (isPending(fromUri)) {
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Without overwrite, an item whose file exists is marked READY and announced as
			// already cached instead of being fetched again.
			if (!overwrite && cache.hasFile(fromUri)) {
				String fromPath = cache.getItemPath(fromUri);
				File file = new File(fromPath);
				if (file.exists()) {
					cache.setItemStatus(fromUri, CacheState.READY);

					intent = new Intent();
					intent.setAction(ACTION_ALREADY_DOWNLOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, fromPath);

					broadcastManager.sendBroadcast(intent);

					return true;
				}
			}
			// This check comes after the already-cached case, so cached files are still reported
			// when downloads are not allowed.
			if (!CachePrefs.isAllowed()) {
				return false;
			}

			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();

			// Each started download raises the counter and puts the service in the foreground with
			// the download notification; the finish handlers lower it and leave the foreground at
			// zero.
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);

			// The item is marked QUEUED, its directory is created, and a fresh target path is
			// stored before the downloader is told where to write.
			cache.setItemStatus(fromUri, CacheState.QUEUED);
			new File(cache.getDirectory()).mkdirs();
			String toPath = cache.createItemPath(fromUri);
			cache.setItemPath(fromUri, toPath);

			intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH,
					cache.getItemPath(fromUri));
			// The downloader is asked for audio and told to reject text/html.
			intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY", autoplay);
			// Tags the download with the cache file it belongs to, so the receivers can tell
			// whether a result is for the current map or another one.
			intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.TIMESTAMP",
					System.currentTimeMillis());
			if (autoplayPending != null) {
				intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY_INTENT", autoplayPending);
			}
			intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.OVERWRITE", false);

			ArrayList<String> notAcceptableTypes = new ArrayList<String>();
			notAcceptableTypes.add("text/html");
			intent.putStringArrayListExtra(
					"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.UNACCEPTABLE_MIME_TYPES",
					notAcceptableTypes);

			startService(intent);
			// Added after the downloader is started; FileDownloaderReceiver also adds the URI when
			// the DOWNLOADING broadcast arrives.
			addPending(fromUri);
			return true;
		}
		return false;
	}

	/**
	 * Only items QUEUED or DOWNLOADING get a cancel request; the outcome arrives later as a
	 * CANCELLED broadcast that updates status and the counter.
	 */
	public final void cancelDownload(String key) {
		if (cache == null || key == null || key.length() == 0) {
			return;
		}
		Intent intent;
		CacheState status = cache.getItemStatus(key);
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
			intent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class
			);
			intent.putExtra(EXTRA_FROM_URI, key);
			intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.TIMESTAMP",
					System.currentTimeMillis());
			intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(intent);
		}
	}

	/**
	 * Returns true whenever the map has a file entry for the key, even if its path is empty or the
	 * deletion runs in the background; false when not allowed or no entry exists.
	 */
	public final boolean deleteItemFile(String key) {
		if (cache == null
				|| key == null
				|| key.length() == 0
				|| !CachePrefs.isAllowed()) {
			return false;
		}
		if (cache.hasFile(key)) {
			final String path = cache.getItemPath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// Deletes in the background; on success the item flag is cleared, the status
					// set to READY and DELETED broadcast, otherwise an error message naming the
					// path is sent.
					FileDeleteTask task = new FileDeleteTask(
							new FileDeleteTask.Callback() {
								@Override
								public void onResult(final boolean result) {
									if (result) {
										cache.setItemFlag(key, false);
										cache.setItemStatus(key, CacheState.READY);
										sendDeleted(key, path);

									} else {
										sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
					task.execute(path);

				} else {
					cache.setItemFlag(key, false);
					cache.setItemStatus(key, CacheState.READY);
				}
			}
			return true;

		} else {
			return false;
		}
	}

	/**
	 * These pass-throughs act on the current map; with no map they return an empty item, false, or
	 * an empty path, or do nothing.
	 */
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);

		} else {
			return CacheItem.empty();
		}
	}

	public final boolean hasItem(String key) {
		if (cache != null) {
			return cache.hasItem(key);

		} else {
			return false;
		}
	}

	public final boolean hasFile(String key) {
		if (cache != null) {
			return cache.hasFile(key);

		} else {
			return false;
		}
	}

	public final void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setItemFlag(key, flag);
		}
	}

	public final void setItemSize(String key, int size) {
		if (cache != null) {
			cache.setItemSize(key, size);
		}
	}

	public final void setItemStatus(String key, CacheState status) {
		if (cache != null) {
			cache.setItemStatus(key, status);
		}
	}

	public final String getItemPath(String key) {
		if (cache != null) {
			return cache.getItemPath(key);

		} else {
			return "";
		}
	}

	/**
	 * Receivers are removed first, then a pending change is saved, then the map is detached from
	 * this service's listeners and dropped.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save is started after the saver receiver is gone, so its result is not handled by
		// this instance.
		saveIfChanged();
		if (cache != null) {
			cache.cacheStatusListener = null;
			cache.listener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		// this will cause onRebind to be called on rebinding
		return true;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * These helpers send the outgoing local broadcasts; each adds CATEGORY_DEFAULT and names the
	 * item or file in an extra.
	 */
	final void sendDownloaded(String url, String path) {
		Intent intent;
		intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String key, String path) {
		Intent intent;
		intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error without a message; the file extra is empty.
	 */
	final void sendError() {
		Intent intent;
		intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void sendErrorMessage(String file, String errorMessage) {
		Intent intent;
		intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles loader results; only results whose name matches the current file, the load in
	 * flight, or a merge request lead to any action.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				if (filename == null || filename.length() == 0) {
					return;
				}
				// Merge path: the loaded map for the other file absorbs the current map, becomes
				// current and is registered under currentFile, and the other file is then deleted
				// and flagged so it is not merged again.
				if (intent.getBooleanExtra(
						"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.MERGE_AND_DELETE",
						false)) {
					boolean merged = false;
					if (filename != null
							&& filename.length() > 0
							&& !filename.equals(currentFile)) {
						// Nothing is merged unless a map is registered under the loaded file's
						// name.
						AudioCacheMap loadedCache = getCacheMap(filename);
						if (loadedCache != null) {
							if (loadedCache != null) {
								loadedCache.listener = mapListener;
								loadedCache.cacheStatusListener = statusListener;
								// mergeFrom is called on the loaded map, so the current entries
								// are added to the loaded one.
								if (loadedCache != cache && cache != null) {
									loadedCache.mergeFrom(cache);
								}
								cache = loadedCache;
								// Registers the merged map under the current name, since it now
								// holds the current file's entries.
								putCacheMap(currentFile, cache);
							}

							// The source cache file lives in the app's private files directory;
							// the delete result does not matter because the file is flagged not
							// found next.
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleteTask task = new FileDeleteTask(
										new FileDeleteTask.Callback() {
											@Override
											public void onResult(final boolean result) {
												// the result is ignored
											}
										});
								task.execute(path);
							}
							// Flagging and unregistering the merged file stop later loadAndMerge
							// calls and lookups from using it again.
							markNotFound(AudioCacheService.this, filename);
							if (cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							merged = true;
						}
					}
					if (merged) {
						// The merged map differs from the saved current file, so it is marked
						// changed and the next save writes the merged result.
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
					}

				} else {
					// A plain load is used only if it is for the current file; switchCurrent then
					// folds the entries gathered while loading into the loaded map.
					if (filename.equals(currentFile)) {
						switchCurrent(filename, true);
						if (filename.equals(nextFile)) {
							nextFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
						loadingFile = "";
					}
				}

			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Cancellations and errors count only for the load in flight; other names are
				// ignored.
				if (filename != null && filename.equals(loadingFile)) {
					sendCancelled(filename);
					loadingFile = "";
				}

			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// A merge source that does not exist is flagged so loadAndMerge skips it next
				// time.
				if (intent.getBooleanExtra(
						"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.MERGE_AND_DELETE",
						false)) {
					markNotFound(AudioCacheService.this, filename);

				} else {
					if (filename != null && filename.equals(loadingFile)) {
						sendError();
						loadingFile = "";
					}
				}

			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// A failed merge load is not reported, since no caller waits on it.
				if (!intent.getBooleanExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the updater service, which records downloads that belonged to a cache
	 * file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String key;
			String action = intent.getAction();
			if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.KEY");
				if (key == null || key.length() == 0) {
					return;
				}

				String path = intent.getStringExtra(
						"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PATH");
				// Autoplay fires here for those downloads; a cancelled PendingIntent is ignored.
				if (intent.getBooleanExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY", false)) {
					PendingIntent pendingIntent =
							intent.getParcelableExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}

				// For a download this instance counted, the key leaves the pending set and the
				// counter drops; at zero a changed map is saved and the notification removed.
				// Other keys only get the DOWNLOADED broadcast.
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					sendDownloaded(key, path);

					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}

				} else {
					sendDownloaded(key, path);
				}
			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancel and error lower the counter only for keys still pending, so one download
				// is not counted twice.
				key = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra(
						"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles saver results; each outcome is matched against savingFile, clears it, and starts the
	 * queued nextFile load if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			String filename;
			Intent nextIntent;
			if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses saveStartTime rather than the arrival time so that changes made while
				// saving still count as unsaved.
				if (filename != null && filename.equals(savingFile)) {
					// Makes isChanged false unless the status changed after the save started.
					lastSaveTime = saveStartTime;

					nextIntent = new Intent();
					nextIntent.setAction(ACTION_SAVED);
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					nextIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(nextIntent);

					savingFile = "";

					// Loading waits until the save finishes, so the load does not start while the
					// map is being written.
					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}

			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A cancelled or failed save leaves lastSaveTime as it was, so the map still
				// counts as changed.
				if (filename != null && filename.equals(savingFile)) {
					sendCancelled(filename);

					savingFile = "";

					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}

			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					sendError();

					savingFile = "";

					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts; each action applies to the current map when the download is
	 * tagged with the current file or the map already has the item.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String fromUri;
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started for the map that is current now.
			boolean current = (filename != null && filename.equals(currentFile));

			if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (current || cache.hasItem(fromUri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
						// Adds the URI also for downloads not started here, so their finish is
						// counted against activeDownloads.
						addPending(fromUri);

						Intent nextIntent = new Intent();
						nextIntent.setAction(ACTION_DOWNLOADING);
						nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
						nextIntent.putExtra(EXTRA_FROM_URI, fromUri);
						nextIntent.putExtra(EXTRA_TO_PATH, path);
						broadcastManager.sendBroadcast(nextIntent);
					}
				}
			}
			// A finished download sets the item flag, marks it DOWNLOADED, fires autoplay if
			// requested, and broadcasts the result before the counter is lowered.
			if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (current || cache.hasItem(fromUri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						cache.setItemFlag(fromUri, true);
						cache.setItemStatus(fromUri, CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent =
									intent.getParcelableExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Taken before the key leaves the pending set, since isPending would be
						// false afterwards.
						boolean wasMine = current || isPending(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						sendDownloaded(fromUri, path);

						if (wasMine) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a download tagged with another cache file, the updater service is
					// started to record it in that file; its answer comes back to
					// AudioCacheUpdaterReceiver.
					if (!current) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename == null || filename.isEmpty()
								|| fromUri == null || fromUri.isEmpty()
								|| path == null || path.isEmpty()) {
							return;
						}
						// Run a service to update the other cache file
						Intent updaterIntent = new Intent("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class
						);

						// All extras of the download result, including autoplay ones, are copied
						// before the key fields are set explicitly.
						if (intent != null) {
							// transfer extras from $intent
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra(
								"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.AUDIO_CACHE_FILENAME",
								filename);
						updaterIntent.putExtra(
								"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.KEY",
								fromUri);
						updaterIntent.putExtra(
								"com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PATH",
								path);
						// ContextCompat uses startForegroundService on API 26 and later.
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}

			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (current || cache.hasItem(fromUri)) {
						long progress = intent.getLongExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						String name = "";
						if (path != null) {
							// Takes the text after the last slash, or after the last backslash if
							// there is no slash. Example: "/music/a/song.mp3" gives "song.mp3"; a
							// path with neither gives the whole path.
							int slashIndex = path.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = path.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								name = path.substring(slashIndex + 1);
							} else {
								name = path;
							}
						}

						Notification notification = getNotificationBuilder()
								.setContentText(name)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Posted under the same id as the foreground notification, so it replaces
						// that notification's content.
						notificationManager.notify(
								R.id.audio_download_notification,
								notification
						);

					}
				}

			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (current || cache.hasItem(fromUri)) {
						// Cancelled and failed downloads keep their item status, and they lower
						// the counter only when counted by this instance.
						cache.setItemStatus(fromUri, CacheState.CANCELLED);

						if (current || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}

			} else if ("com.mivorio.laguost.cilikkokikoki.bioskopsinema.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (current || cache.hasItem(fromUri)) {
						cache.setItemStatus(fromUri, CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is passed on; otherwise the
						// plain error broadcast is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							sendErrorMessage(fromUri, errorMessage);
						} else {
							sendError();
						}
						if (current || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

}
