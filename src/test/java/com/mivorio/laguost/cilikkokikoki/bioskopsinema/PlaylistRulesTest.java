/*
 * Checks the rules of Playlist under Robolectric: telling the same list, the same content and the
 * same order apart, moving the current index under each repeat mode, shuffling, and a
 * write-then-read round trip through Playlist.Loader. The playlist helper builds every list in
 * these tests, so each track's title is its URI, its description is empty and its type is "file".
 * The order helper reads the URIs back by index, so two lists can be compared as plain string
 * lists. The round-trip test writes a fixed file name into the app's private files and then reads
 * that same name back.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Passes the URI array twice to addTracks, once as URIs and once as titles, so each track is
     * titled by its URI. The description and type arrays are sized to uris, so all four arrays
     * line up index by index.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] none = new String[uris.length];
        String[] types = new String[uris.length];
        java.util.Arrays.fill(none, "");
        java.util.Arrays.fill(types, "file");
        return new Playlist.PlaylistBuilder(id, "Title").addTracks(uris, uris, none, types).build();
    }

    /**
     * Collects the URIs in their current playing order using size and getUriAt. An empty playlist
     * gives an empty list.
     */
    private static List<String> order(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUriAt(i));
        }
        return uris;
    }

    @Test
    public void sameListSameContentAndSameOrderAreTold() {
        Playlist list = playlist("a/list", "1", "2", "3");
        Playlist reordered = playlist("a/list", "3", "1", "2");
        Playlist other = playlist("a/other", "1", "2", "3");
        // As asserted here, isSameAs holds for the same id whatever the track order, and fails for
        // another id or for null. sameContentAs needs the same URIs in any order, so one changed
        // track or a shorter list fails. matchesOrder compares position by position, so a list
        // with another id but the same order matches, while the reordered one does not.
        assertTrue(list.isSameAs(reordered));
        assertFalse(list.isSameAs(other));
        assertFalse(list.isSameAs(null));
        assertTrue(list.sameContentAs(reordered));
        assertFalse(list.sameContentAs(playlist("a/list", "1", "2", "4")));
        assertFalse(list.sameContentAs(playlist("a/list", "1", "2")));
        assertTrue(list.matchesOrder(other));
        assertFalse(list.matchesOrder(reordered));
    }

    @Test
    public void movingPastTheEndsFollowsTheRepeatMode() {
        Playlist list = playlist("a/list", "1", "2", "3");
        // Starts on the last of three tracks, index 2, so every forward step in this block is a
        // step past the end.
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, neither an automatic nor a manual advance leaves the last track. Both
        // calls return false and the index stays 2.
        assertFalse(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(list.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat-one replays the same track on an automatic advance, returning true with the index
        // still 2. A manual advance from index 1 still moves on to 2.
        assertTrue(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(1);
        assertTrue(list.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat-all wraps forward from the last track to 0, and back from 0 to the last track, 2.
        assertTrue(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.moveToPrevious());
        assertEquals(0, list.getCurrentIndex());
        // On a three-track list, setCurrentIndex(5) does not leave the index at 5. It reads 0
        // afterwards, the value set on the line before.
        list.setCurrentIndex(5);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleReordersWithoutLosingOrRepeatingATrack() {
        // Thirty tracks make it very unlikely that a random shuffle leaves the order unchanged,
        // and the assertNotEquals below relies on that.
        String[] uris = new String[30];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = "track" + i;
        }
        Playlist list = playlist("a/list", uris);
        // Track 7 is made current so the test can check that the same track is still current after
        // shuffling, wherever it lands.
        list.setCurrentIndex(7);
        List<String> before = order(list);
        list.shuffle();
        List<String> after = order(list);
        assertNotEquals(before, after);
        // Sorting both lists turns the check into a comparison of the track sets: the same tracks,
        // none lost and none doubled.
        Collections.sort(before);
        Collections.sort(after);
        assertEquals(before, after);
        assertEquals("track7", list.getCurrentItem().uri);
    }

    @Test
    public void aSavedPlaylistReadsBackWhole() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses one local file name and one loopback HTTP address. The part of the id before the
        // slash is checked below as the folder.
        Playlist list = playlist("Audio/list", "a.wav", "http://127.0.0.1/b.mp3");
        list.getItem(1).artist = "Band";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        // Loader(list) writes into the app's private files under list.json. A Loader built with no
        // arguments then reads that file, and getPlaylist rebuilds the playlist with the context.
        new Playlist.Loader(list).writeFile(context, "list.json");

        Playlist.Loader loader = new Playlist.Loader();
        loader.readFile(context, "list.json");
        Playlist read = loader.getPlaylist(context);
        assertTrue(read.isSameAs(list) && read.matchesOrder(list));
        assertEquals("Audio", read.folder);
        assertEquals("Band", read.getItem(1).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        // The timestamp read back must be less than 60000 ms, one minute, before now.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

        // Opening and closing an output stream leaves bad.json present but empty. readFile must
        // throw IOException on it, and the loader must then report hasFailed.
        context.openFileOutput("bad.json", Context.MODE_PRIVATE).close();
        Playlist.Loader bad = new Playlist.Loader();
        try {
            bad.readFile(context, "bad.json");
            throw new AssertionError("An empty file read as a playlist");
        } catch (java.io.IOException expected) {
            assertTrue(bad.hasFailed());
        }
    }
}
