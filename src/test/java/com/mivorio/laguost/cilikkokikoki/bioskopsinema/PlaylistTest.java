/*
 * Exercises the audio screen's playlist lifecycle and both playlist manager services under
 * Robolectric. The tests listen through Host.record for the managers' broadcasts, which
 * managerBroadcasts names from each manager's prefix. They compare the action suffixes in order
 * and read the outcome from the STATUS extra. writePlaylistFile plants a saved file with a chosen
 * timestamp to steer the age rule: a file an hour old is shown as it is, while one two days old is
 * expanded again from the screen's resource arrays. checkManager drives either manager through
 * errors, expand-and-save, load and cancel by starting it with intents and delivering the started
 * services.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The audio screen's playlist: load, expand, save and refresh, and both playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * These are the id the screen's playlist carries and the private file it is saved to. Tests
     * that plant or read that file depend on both values.
     */
    private static final String PLAYLIST_ID = "Audio366392/playlist_833389_647135_366392";
    private static final String FILE = "Audio366392_playlist.json";
    /**
     * Action prefixes of the two managers; action and broadcast names are appended to them. The
     * prefix without its trailing dot names the manager's shared preferences, as checkManager and
     * the refresh test use it.
     */
    private static final String M2 = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.";
    private static final String M1 = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366391.PlaylistManager.";
    /**
     * Prefix for every extra key the managers read or send, such as STATUS, FILENAME, PLAYLIST_ID
     * and the resource-array ids.
     */
    private static final String EXTRA = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.PlaylistManager.extra.";

    /**
     * Builds the five broadcast actions a manager can send, for example prefix +
     * "broadcast.PLAYLIST_SAVED". The names array is rewritten in place and then returned.
     */
    private static String[] managerBroadcasts(String prefix) {
        String[] names = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < names.length; i++) {
            names[i] = prefix + "broadcast." + names[i];
        }
        return names;
    }

    /**
     * Reads the titles only of rows the RecyclerView currently holds as children, that is, rows
     * that have been laid out.
     */
    private static List<String> rowTitles(Audio366392 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ScreensTest.rowTitle(list, i);
        }
        return Arrays.asList(titles);
    }

    /**
     * Reads back whatever the screen last saved under FILE.
     */
    private static Playlist readSaved(Context context) throws Exception {
        Playlist.Loader loader = new Playlist.Loader();
        loader.readFile(context, FILE);
        return loader.getPlaylist(context);
    }

    /** A playlist file as the manager writes it, saved at the given time, with one track of its own. */
    private static void writePlaylistFile(Context context, long savedAt) throws Exception {
        // The JSON has the layout the Loader reads: a timestamp in milliseconds at the top, with
        // the playlist's id, title and tracks beneath it. The single track is titled "Stored
        // Track", unlike any resource title, so a shown stored file can be told apart from an
        // expanded one.
        String json = "{\"timestamp\":" + savedAt + ",\"playlist\":{\"id\":\"" + PLAYLIST_ID + "\",\"title\":\"Mine\","
                + "\"tracks\":[{\"uri\":\"track_02.wav\",\"title\":\"Stored Track\",\"type\":\"FILE\"}]}}";
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void firstOpenFindsNoFileThenExpandsShowsAndSavesThePlaylist() throws Exception {
        Host host = new Host();
        // Recording starts before the screen opens so that the first broadcast is caught.
        List<Intent> seen = host.record(managerBroadcasts(M2));
        Audio366392 screen = host.openAudioScreen(null).get();
        // With no saved file, the first broadcast is PLAYLIST_NOT_LOADED with status NOT_FOUND.
        // The screen then expands its resource playlist and saves it, and exactly these three
        // broadcasts arrive in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actionsOf(seen));
        assertEquals("NOT_FOUND", seen.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("Opening Theme", "Closing Theme", "Cinema Radio"), rowTitles(screen));
        Playlist saved = readSaved(screen);
        assertEquals(PLAYLIST_ID, saved.id);
        assertEquals(3, saved.size());
        assertEquals("track_01.wav", saved.getUriAt(0));
    }

    @Test
    public void aFileUnderADayOldIsShownAndAnOlderOneIsExpandedAgain() throws Exception {
        Host host = new Host();
        // The file was saved 3600000 ms, one hour, ago, inside the one-day limit the test name
        // states. So the stored single track is shown rather than the three resource tracks.
        writePlaylistFile(host.app, System.currentTimeMillis() - 3600000L);
        ActivityController<Audio366392> fresh = host.openAudioScreen(null);
        assertEquals(Arrays.asList("Stored Track"), rowTitles(fresh.get()));
        // Recording begins only after the fresh screen has opened. Destroying the screen triggers
        // a save, and waiting for PLAYLIST_SAVED lets that save finish before the file is
        // overwritten below.
        List<Intent> seen = host.record(managerBroadcasts(M2));
        fresh.pause().stop().destroy();
        assertTrue(host.runUntil(() -> Host.actionsOf(seen).contains("PLAYLIST_SAVED")));
        seen.clear();

        // A file 2 * 86400000 ms, two days, old is past the limit. The load reports STALE and the
        // screen shows the three expanded resource tracks.
        writePlaylistFile(host.app, System.currentTimeMillis() - 2 * 86400000L);
        Audio366392 stale = host.openAudioScreen(null).get();
        assertEquals("STALE", seen.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("Opening Theme", "Closing Theme", "Cinema Radio"), rowTitles(stale));
    }

    @Test
    public void refreshExpandsAgainWithASpinnerAndStopAndRestartSaveAndReload() throws Exception {
        Host host = new Host();
        ActivityController<Audio366392> controller = host.openAudioScreen(null);
        Audio366392 screen = controller.get();
        MenuItem refresh = Host.actionBarItem(screen, R.id.refresh);
        List<Intent> seen = host.record(managerBroadcasts(M2));
        // Choosing refresh expands the menu item's action view as a spinner while the manager
        // expands and saves. The spinner has collapsed again once PLAYLIST_SAVED has arrived.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.runUntil(() -> Host.actionsOf(seen).contains("PLAYLIST_SAVED")));
        // Refresh skips loading, so only EXPANDED and then SAVED are broadcast.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actionsOf(seen));
        assertFalse(refresh.isActionViewExpanded());

        seen.clear();
        // Stopping the screen saves the playlist, and restarting it afterwards starts the manager
        // with action.LOAD.
        controller.pause().stop();
        assertTrue(host.runUntil(() -> Host.actionsOf(seen).contains("PLAYLIST_SAVED")));
        controller.restart();
        assertEquals(M2 + "action.LOAD", shadowOf(host.app).getNextStartedService().getAction());

        seen.clear();
        controller.pause().stop();
        assertTrue(host.runUntil(() -> Host.actionsOf(seen).contains("PLAYLIST_SAVED")));
        // Writing STATUS=EXPANDED into the manager's preferences makes the next restart start
        // action.EXPAND instead of LOAD. commit writes synchronously, so the value is in place
        // before the restart.
        screen.getSharedPreferences(M2.substring(0, M2.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDED").commit();
        controller.restart();
        assertEquals(M2 + "action.EXPAND", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void aFeedExpandsIntoItsEpisodesInOrderAndAnUnreachableOneIsLeftOut() throws Exception {
        // The local server serves an RSS feed of three items, the middle one without an enclosure.
        // The third source URL in the test is never served.
        LocalServer server = new LocalServer().serve("/feed.xml", "application/rss+xml",
                "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cinema</title>"
                        + "<item><title>Episode 1</title><description>First</description>"
                        + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
                        + "<item><title>No audio</title></item>"
                        + "<item><title>Episode 2</title><description>Second</description>"
                        + "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>"
                        + "</channel></rss>");
        try {
            // The built playlist already holds the expanded feed. The file track stays, the feed
            // becomes one track per item that has an audio enclosure, and the unreachable feed
            // adds nothing. That gives 1 + 2 + 0 = 3 tracks.
            Playlist playlist = new Playlist.PlaylistBuilder("Audio366392/test", "Test").addTracks(
                    new String[]{"track_01.wav", server.url("/feed.xml"), server.url("/missing.xml")},
                    new String[]{"One", "Feed", "Gone"}, new String[]{"", "", ""},
                    new String[]{"file", "podcast", "podcast"}).build();
            assertEquals(3, playlist.size());
            assertEquals("One", playlist.getItem(0).title);
            // An episode track takes its title and description from the feed item, and its URI
            // from the enclosure.
            assertEquals("Episode 1", playlist.getItem(1).title);
            assertEquals("First", playlist.getItem(1).description);
            assertEquals("http://127.0.0.1/e1.mp3", playlist.getUriAt(1));
            assertEquals("Episode 2", playlist.getItem(2).title);
            assertEquals("http://127.0.0.1/e2.mp3", playlist.getUriAt(2));
            // A track whose URI came from an enclosure over HTTP reports isRemote.
            assertTrue(playlist.getItem(2).isRemote());
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndReportsItsErrors() throws Exception {
        // Both managers must pass the same checks. Only their static accessors differ, and
        // setPlaylist and getPlaylist hide that difference.
        checkManager(Audio366392_PlaylistManager.class, M2, "Audio366392");
        checkManager(Audio366391_PlaylistManager.class, M1, "Audio366391");
    }

    private void checkManager(Class<?> manager, String prefix, String owner) throws Exception {
        Host host = new Host();
        List<Intent> seen = host.record(managerBroadcasts(prefix));
        Context app = host.app;
        // The shared-preferences name is the prefix with its trailing dot cut off.
        String prefs = prefix.substring(0, prefix.length() - 1);

        // Started bare, with no filename or resource extras, LOAD and SAVE each answer with a
        // broadcast. Their statuses are ERROR_LOADING and ERROR_SAVING, in the order the services
        // were started; EXPAND likewise gives ERROR_EXPANDING.
        start(host, manager, prefix + "action.LOAD", null);
        start(host, manager, prefix + "action.SAVE", null);
        assertTrue(host.runUntil(() -> seen.size() == 2));
        assertEquals("ERROR_LOADING", seen.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", seen.get(1).getStringExtra(EXTRA + "STATUS"));
        start(host, manager, prefix + "action.EXPAND", null);
        assertTrue(host.runUntil(() -> seen.size() == 3));
        assertEquals("ERROR_EXPANDING", seen.get(2).getStringExtra(EXTRA + "STATUS"));
        seen.clear();

        // An empty list is set as both the manager's current playlist and the player's, so the
        // player and the manager share this one instance before expansion.
        Playlist list = new Playlist.PlaylistBuilder(owner + "/list", "List").build();
        setPlaylist(manager, list);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(list);
        // The expand intent names the resource arrays to expand from and the file to save to, and
        // asks for a save afterwards. So two broadcasts follow: EXPANDED carrying the list's id,
        // then SAVED, with preference STATUS set to SAVED.
        Intent expand = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", owner + ".json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio366392_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio366392_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio366392_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio366392_track_types);
        start(host, manager, null, expand);
        assertTrue(host.runUntil(() -> seen.size() == 2));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actionsOf(seen));
        assertEquals(owner + "/list", seen.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null));
        // The player on that list takes the expanded tracks over at its next track change.
        host.app.startService(new Intent(AudioService.ACTION_NEXT).setClass(app, AudioService.class));
        // Once the queued ACTION_NEXT reaches the player, it holds the very instance the manager
        // has, which is checked with == rather than equals.
        host.deliverStartedServices();
        assertTrue(player.getPlaylist() == getPlaylist(manager));
        seen.clear();

        // With the manager's playlist cleared, the next LOAD fills it from the file just saved:
        // three tracks, with preference STATUS set to FRESH.
        setPlaylist(manager, null);
        start(host, manager, prefix + "action.LOAD", owner + ".json");
        assertTrue(host.runUntil(() -> seen.size() == 1));
        assertEquals("PLAYLIST_LOADED", Host.actionsOf(seen).get(0));
        assertEquals(3, getPlaylist(manager).size());
        assertEquals("FRESH", app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null));
        seen.clear();

        // A CANCEL delivered just before LOAD makes that load report CANCELLED_LOADING instead of
        // PLAYLIST_LOADED.
        start(host, manager, prefix + "action.CANCEL", null);
        start(host, manager, prefix + "action.LOAD", owner + ".json");
        assertTrue(host.runUntil(() -> seen.size() == 1));
        assertEquals("CANCELLED_LOADING", seen.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private static void start(Host host, Class<?> manager, String action, Object filenameOrIntent) {
        // Takes either a ready intent or a filename. A filename is attached as the FILENAME extra
        // to a new intent for the action. The intent is aimed at the manager class by name and
        // delivered at once.
        Intent intent = filenameOrIntent instanceof Intent ? (Intent) filenameOrIntent : new Intent(action);
        if (filenameOrIntent instanceof String) {
            intent.putExtra(EXTRA + "FILENAME", (String) filenameOrIntent);
        }
        host.app.startService(intent.setClassName(host.app, manager.getName()));
        host.deliverStartedServices();
    }

    private static void setPlaylist(Class<?> manager, Playlist playlist) {
        // The two managers expose their static playlist under different method names, so this
        // picks the matching setter by class.
        if (manager == Audio366392_PlaylistManager.class) {
            Audio366392_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio366391_PlaylistManager.setPlaylist(playlist);
        }
    }

    private static Playlist getPlaylist(Class<?> manager) {
        return manager == Audio366392_PlaylistManager.class
                ? Audio366392_PlaylistManager.getCurrentPlaylist() : Audio366391_PlaylistManager.getPlaylist();
    }
}
