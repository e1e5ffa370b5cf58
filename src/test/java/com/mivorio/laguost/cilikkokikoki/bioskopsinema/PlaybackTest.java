/*
 * Drives the real audio screen against the real AudioService through Host, which binds the
 * service, delivers started-service intents and runs the main looper. Every test builds a new
 * Host, which clears the static state and worker threads left by the test before it. Tests act
 * through views, menu items and context-menu entries. They then either advance the main looper by
 * a fixed time or poll with runUntil until the service reaches the expected state. Every data
 * source reports Host.TRACK_MILLIS as its length, so times and seek bar maximums are predictable.
 * The static helpers take the screen as a parameter, so they work on recreated screens too.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback through the real screen bound to the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * This is the data source of the third row. It appears in that row's share text, and the error
     * test registers a failure for it.
     */
    static final String STREAM = "http://stream.example.invalid:8000/;stream";

    private Host host;
    private ActivityController<Audio366392> controller;
    private Audio366392 screen;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        controller = host.openAudioScreen(null);
        screen = controller.get();
        service = host.service(AudioService.class);
    }

    static String text(Audio366392 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Audio366392 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Taps a row and waits until its track plays. */
    private void tap(int row) {
        list().getChildAt(row).performClick();
        // runUntil keeps delivering service starts and idling the main thread until the service is
        // playing and its current index is this row, or fails after 10 s.
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(row)));
    }

    /**
     * Delivers any service start the click queued, then idles so the views show the result before
     * the assertions.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing the looper clock runs delayed posts, such as progress updates. Service starts are
     * delivered afterwards and their results idled through.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem menuItem(int id) {
        return new RoboMenuItem(id);
    }

    /** The entry of a row's context menu in the given group. */
    static MenuItem contextItem(Audio366392 screen, int row, int group) {
        // Fills a real context menu through the screen's own method and picks the entry by group
        // id. It returns null when the row has no entry in that group.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        tap(0);
        assertEquals("Opening Theme", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // TRACK_MILLIS is 125000 ms, shown as "2:05". After 3500 ms the clock reads "0:03",
        // because partial seconds are dropped.
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertEquals("2:05", text(screen, R.id.time_total));
        idleFor(3500);
        assertEquals("0:03", text(screen, R.id.time_current));
        assertTrue(seekBar.getProgress() >= 3000);
        assertTrue(list().getChildAt(0).isActivated());
    }

    @Test
    public void pausePlayStopPreviousAndNext() {
        tap(0);
        idleFor(4000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Paused after 4000 ms, playback resumes from there rather than from the start.
        assertTrue(service.getCurrentPosition() >= 4000);

        click(R.id.next);
        assertTrue(host.runUntil(() -> service.isPlaying()));
        assertEquals("Closing Theme", service.getNowPlayingText());
        click(R.id.prev);
        assertTrue(host.runUntil(() -> service.isPlaying()));
        assertEquals("Opening Theme", text(screen, R.id.track_title));

        assertTrue(screen.onOptionsItemSelected(menuItem(R.id.stop)));
        host.runUntil(() -> service.isStopped());
        assertTrue(shown(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void withTheServiceOnAnotherPlaylistPreviousAndNextOnlyMoveTheSelection() {
        // The service holds a playlist other than the screen's. Next and previous must start
        // nothing and only move the highlighted row: two nexts highlight the second row, and one
        // previous goes back to the first.
        service.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Other").build());
        click(R.id.next);
        click(R.id.next);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(service.isStopped());
        assertTrue(list().getChildAt(1).isActivated());
        click(R.id.prev);
        assertTrue(list().getChildAt(0).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() {
        tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes the listener treat this as a drag and seek. 61000 ms shows as
        // "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getCurrentPosition() >= 61000);
        assertEquals("1:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetStoredAndComeBack() {
        // The shuffle indicator turns shuffle on. The menu turns it off and on again, so it ends
        // on, which the stored "SHUFFLE" preference checks at the end.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.onOptionsItemSelected(menuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        screen.onOptionsItemSelected(menuItem(R.id.shuffle_mode_on));

        // Each click on the repeat indicator moves one step through this cycle. The extra click
        // after the loop goes from off back to repeating one track, which the recreated screen's
        // icon must show.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        click(R.id.indicator_repeat);

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The screen is destroyed and reopened from the saved bundle. The shuffle mode is read
        // back from shared preferences.
        controller.pause().stop().destroy();
        Audio366392 again = host.openAudioScreen(state).get();
        ImageButton repeat = (ImageButton) again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SHUFFLE", again.getSharedPreferences("com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatDecidesWhatPlaysAfterTheLastTrack() {
        // Starting on the last row and running past its 125000 ms, repeat-all wraps to the first
        // track. With repeat off, the service stops and keeps the last row as its current item.
        screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
        tap(2);
        idleFor(Host.TRACK_MILLIS + 1000);
        assertTrue(host.runUntil(() -> service.isPlaying()));
        assertEquals("Opening Theme", service.getNowPlayingText());

        screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_off));
        tap(2);
        idleFor(Host.TRACK_MILLIS + 1000);
        assertTrue(service.isStopped());
        assertEquals("Cinema Radio", service.getCurrentItem().title);
    }

    @Test
    public void shareSendsThePlayingOrChosenTrackOrTheAppName() {
        assertTrue(screen.onOptionsItemSelected(menuItem(R.id.share)));
        assertEquals("Listening to Bioskop Sinema", sharedText());

        tap(0);
        screen.onOptionsItemSelected(menuItem(R.id.share));
        assertEquals("Listening to Opening Theme", sharedText());

        // The entry in group 4 shares the chosen row. For the stream row, the shared text ends
        // with its URL.
        assertTrue(screen.onContextItemSelected(contextItem(screen, 2, 4)));
        assertEquals("Listening to Cinema Radio " + STREAM, sharedText());

        screen.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServiceErrorShowsItsMessageAsTheTitle() {
        // The shadow player throws this IOException when the stream is set as a data source. The
        // failure has to show as the title and leave the service stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        list().getChildAt(2).performClick();
        assertTrue(host.runUntil(() -> text(screen, R.id.track_title).equals("Unable to play Cinema Radio")));
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackPickedWhilePausedOnAnotherPlaylistPlaysFromThisOne() {
        // A one-track playlist the service plays and then pauses. Tapping a row of the screen must
        // switch playback to the screen's playlist.
        Playlist other = new Playlist.PlaylistBuilder("Audio366392/other", "Other").addTracks(new String[]{"track_02.wav"},
                new String[]{"Elsewhere"}, new String[]{""}, new String[]{"file"}).build();
        service.setPlaylist(other);
        host.app.startService(new Intent(AudioService.ACTION_PLAY).setClass(host.app, AudioService.class));
        assertTrue(host.runUntil(() -> service.isPlaying()));
        host.app.startService(new Intent(AudioService.ACTION_PAUSE).setClass(host.app, AudioService.class));
        assertTrue(host.runUntil(() -> service.isPaused()));

        tap(0);
        assertEquals("Opening Theme", service.getNowPlayingText());
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void anAutoPlayTrackPlaysOnceTheServiceIsBound() {
        controller.pause().stop().destroy();
        // The extra selects row 1, so the second track, "Closing Theme", must start once the
        // service is bound.
        Intent intent = new Intent(host.app, Audio366392.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio366392> autoPlay = Robolectric.buildActivity(Audio366392.class, intent).setup();
        assertTrue(host.runUntil(() -> service.isPlaying()));
        assertEquals("Closing Theme", service.getNowPlayingText());

        // Stopped, then turned: the recreated screen does not start its auto-play track again.
        assertTrue(autoPlay.get().onOptionsItemSelected(menuItem(R.id.stop)));
        assertTrue(host.runUntil(() -> service.isStopped()));
        autoPlay.recreate();
        // settle runs services and the main thread for 500 ms, so a late auto-play would surface
        // before the check.
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void theSavedStateComesBackBeforeTheServiceReconnects() {
        tap(1);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        // Only create has run, so the title must come from the saved bundle before start and
        // resume bind the service.
        ActivityController<Audio366392> again = Robolectric.buildActivity(Audio366392.class).create(state);
        assertEquals("Closing Theme", text(again.get(), R.id.track_title));
        again.start().postCreate(state).resume().visible();
        assertTrue(Host.actionBarItem(again.get(), R.id.refresh) != null);
    }

    @Test
    public void aPlaylistReloadedForThePlayingListIsTakenOverAtTheNextTrack() {
        tap(0);
        Playlist playing = service.getPlaylist();
        controller.pause().stop().destroy();
        // Loading the playlist file again makes a new Playlist object. runUntil waits until the
        // manager's current playlist is no longer the same instance, and isSameAs checks its
        // content matches.
        host.app.startService(Audio366392_PlaylistManager.createLoadIntent(host.app, "Audio366392_playlist.json"));
        assertTrue(host.runUntil(() -> Audio366392_PlaylistManager.getCurrentPlaylist() != playing));
        Playlist reloaded = Audio366392_PlaylistManager.getCurrentPlaylist();
        assertTrue(reloaded.isSameAs(playing));

        // NEXT has to move the service onto the reloaded object, at index 1, rather than stay on
        // the old instance.
        host.app.startService(new Intent(AudioService.ACTION_NEXT).setClass(host.app, AudioService.class));
        assertTrue(host.runUntil(() -> service.isPlaying()));
        assertTrue(service.getPlaylist() == reloaded);
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals("Closing Theme", service.getNowPlayingText());
    }
}
