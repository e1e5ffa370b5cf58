/*
 * Drives AudioCacheService end to end under Robolectric, against a LocalServer with three routes.
 * Each test starts from setUp's fresh Host, service and recorder of the service's local
 * broadcasts. A test acts through intents or direct calls, then has Host run queued work until an
 * expected broadcast shows up. The assertions check the order of status broadcasts, the cache
 * entries and files left behind, the saved cache files, and when the service leaves the
 * foreground.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio cache service with its loader, saver, updater and downloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.";
    /**
     * Filled with 7 in setUp; a downloaded file must match it byte for byte, and its 200000-byte
     * length is the final progress value expected.
     */
    private static final byte[] SONG = new byte[200000];

    private LocalServer server;
    private Host host;
    private AudioCacheService cache;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(SONG, (byte) 7);
        // /song.mp3 answers 200 audio/mpeg with SONG, /page.mp3 answers an HTML page that the
        // service must refuse, and /gone.mp3 answers 404 with an empty body.
        server = new LocalServer().serve("/song.mp3", 200, "audio/mpeg", SONG)
                .serve("/page.mp3", "text/html", "<html>Not a song</html>")
                .serve("/gone.mp3", 404, "text/plain", new byte[0]);
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Collects every broadcast with these actions into seen, in arrival order; tests clear the
        // list to look only at later ones.
        seen = host.record(AudioCacheService.ACTION_STATUS_CHANGE, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_ALREADY_DOWNLOADED, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED,
                AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the EXTRA_STATUS of each status-change broadcast, oldest first, for example [QUEUED,
     * DOWNLOADING, DOWNLOADED].
     */
    private List<String> statuses() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : seen) {
            if (AudioCacheService.ACTION_STATUS_CHANGE.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return states;
    }

    /**
     * True once any recorded broadcast's action, as Host.actionsOf reports it, equals the given
     * name.
     */
    private boolean saw(String action) {
        return Host.actionsOf(seen).contains(action);
    }

    /**
     * Goes through startService with ACTION_DOWNLOAD rather than a direct startDownload call, so
     * the service's intent handling is exercised.
     */
    private void download(String path) {
        host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD).setClass(host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, server.url(path)));
    }

    @Test
    public void aDownloadIsQueuedFetchedStoredAndReported() throws Exception {
        // Collects the notification's EXTRA_PROGRESS value each time a progress broadcast arrives.
        final List<Integer> progress = new ArrayList<Integer>();
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the download notification as it stands at each progress broadcast, so the
                // list follows how its progress moved.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS"));
        // The test expects this broadcast to be the first one the application sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        cache.startDownload(server.url("/song.mp3"), false, true, autoplay);
        // The service must be in the foreground as soon as the download is started.
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertTrue(host.runUntil(() -> saw("DOWNLOADED")));

        // Exactly three status changes, in this order, with no ERROR and no repeats.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        CacheItem item = cache.getItem(server.url("/song.mp3"));
        assertTrue(item.isCached);
        assertTrue(Arrays.equals(SONG, Files.readAllBytes(new File(item.filePath).toPath())));
        // The last progress value seen must be the full size, 200000.
        assertEquals(SONG.length, (int) progress.get(progress.size() - 1));
        // Once the download is reported, the service must have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndRefusedOrFailedOnesLeaveNoFile() {
        download("/song.mp3");
        assertTrue(host.runUntil(() -> saw("DOWNLOADED")));
        // Cleared so the checks below see only the second request for the same song.
        seen.clear();
        download("/song.mp3");
        assertTrue(host.runUntil(() -> saw("ALREADY_IN_CACHE")));
        // A second request for a cached song reports ALREADY_IN_CACHE and never reaches
        // DOWNLOADING.
        assertFalse(statuses().contains("DOWNLOADING"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        download("/page.mp3");
        download("/gone.mp3");
        // lastIndexOf exceeds indexOf only when at least two ERROR statuses exist, one for each
        // failed request.
        assertTrue(host.runUntil(() -> statuses().lastIndexOf("ERROR") > statuses().indexOf("ERROR")));
        // The test expects the first ERROR broadcast to belong to /page.mp3, the request made
        // first.
        Intent refused = seen.get(Host.actionsOf(seen).indexOf("ERROR"));
        assertEquals(server.url("/page.mp3"), refused.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(refused.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").startsWith("Unacceptable type text/html"));
        // A refused or failed download leaves neither a cached entry nor a file at the item's
        // path.
        assertFalse(cache.getItem(server.url("/page.mp3")).isCached);
        assertFalse(new File(cache.getItemPath(server.url("/page.mp3"))).exists());
        assertFalse(new File(cache.getItemPath(server.url("/gone.mp3"))).exists());

        // Robolectric records the two service starts without running them; the test then hands
        // them to FileDownloader in reverse order, cancel before fetch.
        cache.startDownload(server.url("/song.mp3"), true, false, null);
        cache.cancelDownload(server.url("/song.mp3"));
        Intent fetch = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(cancel, 0, 100);
        downloader.onStartCommand(fetch, 0, 101);
        // Even with the cancel arriving first, CANCELLED must end up as the latest status.
        assertTrue(host.runUntil(() -> "CANCELLED".equals(statuses().get(statuses().size() - 1))));
    }

    @Test
    public void deleteRemovesTheFileOrOnlyResetsAMissingOne() {
        download("/song.mp3");
        assertTrue(host.runUntil(() -> saw("DOWNLOADED")));
        String key = server.url("/song.mp3");
        File file = new File(cache.getItemPath(key));
        // The delete request goes through an intent, like the download before it.
        host.app.startService(new Intent(AudioCacheService.ACTION_DELETE).setClass(host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, key));
        assertTrue(host.runUntil(() -> saw("DELETED")));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(key));

        seen.clear();
        // The flag is set again while no file exists; deleteItemFile must still return true, send
        // no DELETED, leave hasFile false and put the entry back to READY.
        cache.setItemFlag(key, true);
        assertTrue(cache.deleteItemFile(key));
        // Lets pending work run, so the absence of DELETED below is a real result.
        host.settle();
        assertFalse(saw("DELETED"));
        assertFalse(cache.hasFile(key));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(key).state);
    }

    @Test
    public void aSavedCacheLoadsBackAndMissingFilesAreReportedOrRemembered() {
        cache.setCurrentFile("test_cache.dat");
        cache.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.DOWNLOADED);
        cache.cache.setItemPath("http://127.0.0.1/a.mp3", "/music/a.mp3");
        // A DOWNLOADED entry whose path names no file must be reported with ERROR.
        assertTrue(host.runUntil(() -> saw("ERROR")));
        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE).setClass(host.app, AudioCacheService.class));
        assertTrue(host.runUntil(() -> saw("SAVED")));

        // With the map for this name set to null, the new service below must bring the path and
        // state back in a LOADED broadcast.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        seen.clear();
        fresh.setCurrentFile("test_cache.dat");
        assertTrue(host.runUntil(() -> saw("LOADED")));
        assertEquals("/music/a.mp3", fresh.getItemPath("http://127.0.0.1/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem("http://127.0.0.1/a.mp3").state);

        seen.clear();
        // A missing cache file gives no ERROR and is remembered as notfound_nowhere.dat in the
        // service's preferences.
        fresh.loadAndMerge("nowhere.dat");
        host.settle();
        assertFalse(saw("ERROR"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_nowhere.dat", false));
        fresh.loadAndMerge("nowhere.dat");
        // The second try at the same missing file starts no service at all.
        assertNull(shadowOf(host.app).getNextStartedService());
        // startLoader on a different missing file does report ERROR.
        fresh.startLoader("elsewhere.dat");
        assertTrue(host.runUntil(() -> saw("ERROR")));
    }

    @Test
    public void theAudioScreenBindsTheServiceWhichMergesTheSharedCache() throws Exception {
        // Writes audio_cache.dat with one DOWNLOADED entry before the screen opens. After the
        // bind, the entry must be in the service and in the Audio366392_cache.dat map. The file
        // must also be gone and marked as not found.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setItemStatus("http://127.0.0.1/shared.mp3", CacheItem.CacheState.DOWNLOADED);
        shared.write(host.app.getFileStreamPath("audio_cache.dat"));
        host.openAudioScreen(null);
        assertTrue(host.runUntil(() -> cache.hasItem("http://127.0.0.1/shared.mp3")));
        assertFalse(host.app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_audio_cache.dat", false));
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCacheMap("Audio366392_cache.dat")
                .getItemStatus("http://127.0.0.1/shared.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // Records the updater's SAVED broadcasts, which carry the saved entry's key.
        List<Intent> updates = host.record(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        // Fakes FileDownloader finishing a download that belongs to other_cache.dat while the
        // service's current file is mine.dat.
        Intent downloaded = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, "http://127.0.0.1/other.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, "/music/other.mp3")
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        cache.setCurrentFile("mine.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloaded);
        // Waits for one updater save and the service's DOWNLOADED relay.
        assertTrue(host.runUntil(() -> updates.size() == 1 && saw("DOWNLOADED")));
        assertEquals("http://127.0.0.1/other.mp3", updates.get(0).getStringExtra(PREFIX + "extra.KEY"));
        // Read back from disk: the entry must have been written to other_cache.dat with its path,
        // not to mine.dat.
        AudioCacheMap other = AudioCacheMap.read(host.app.getFileStreamPath("other_cache.dat"));
        assertTrue(other.hasFile("http://127.0.0.1/other.mp3"));
        assertEquals("/music/other.mp3", other.getItemPath("http://127.0.0.1/other.mp3"));
    }

    /**
     * Fakes a FileDownloader result for uri with an empty cache file name, then idles the main
     * looper so the service's receiver has run before this returns.
     */
    private void downloaderSays(String result, String uri) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast." + result)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", ""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theForegroundLastsWhileCountedDownloadsRun() {
        // Two starts for 1.mp3 and one for 2.mp3: the service stays in the foreground after 1.mp3
        // finishes and leaves it once 2.mp3 is cancelled, so the repeated 1.mp3 start needs no
        // second result.
        cache.startDownload("http://127.0.0.1/1.mp3", false, false, null);
        cache.startDownload("http://127.0.0.1/1.mp3", false, false, null);
        cache.startDownload("http://127.0.0.1/2.mp3", false, false, null);
        downloaderSays("DOWNLOADED", "http://127.0.0.1/1.mp3");
        assertFalse(shadowOf(cache).isForegroundStopped());
        downloaderSays("CANCELLED", "http://127.0.0.1/2.mp3");
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A result for a download that was never started must not upset the count; with 3.mp3 and
        // 4.mp3 running, finishing 3 keeps the foreground and finishing 4 ends it.
        downloaderSays("ERROR", "http://127.0.0.1/stray.mp3");
        cache.startDownload("http://127.0.0.1/3.mp3", false, false, null);
        cache.startDownload("http://127.0.0.1/4.mp3", false, false, null);
        downloaderSays("DOWNLOADED", "http://127.0.0.1/3.mp3");
        assertFalse(shadowOf(cache).isForegroundStopped());
        downloaderSays("DOWNLOADED", "http://127.0.0.1/4.mp3");
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
