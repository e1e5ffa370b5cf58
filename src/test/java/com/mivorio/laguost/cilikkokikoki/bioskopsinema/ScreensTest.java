/*
 * Opens each screen with Robolectric, checks what it shows on arrival, and checks Up navigation
 * from an archive. The audio screen is built from the package's launch intent, and its rows are
 * read with rowTitle, which PlaylistTest also uses. The archive screens are checked by their title
 * and by the last URL loaded into their WebView.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Each screen opens from its intent and shows what it should; Up leads from an archive to its parent. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void audioScreenOpensFromTheLauncherWithThePlaylistOfItsArrays() {
        Host host = new Host();
        // Resolving the launch intent shows that the audio screen is the launcher entry, and the
        // screen is then built from that same intent.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Audio366392.class.getName(), launch.getComponent().getClassName());
        Audio366392 screen = Robolectric.buildActivity(Audio366392.class, launch).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows appear only after the playlist work finishes, so the test waits for three children
        // before reading them.
        assertTrue(host.runUntil(() -> list.getChildCount() == 3));
        assertEquals("Film Music", screen.getTitle().toString());
        assertEquals("Opening Theme", rowTitle(list, 0));
        assertEquals("Closing Theme", rowTitle(list, 1));
        assertEquals("Cinema Radio", rowTitle(list, 2));
        // Nothing is playing yet, so the track title view shows its placeholder.
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * Reads the text1 TextView of a laid-out row. row must be below the list's child count.
     */
    static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void archiveScreensOpenAtTheirStartPages() {
        assertStartPage(Html99926.class, "Film Archive", "file:///android_asset/Html99926/index.html");
        assertStartPage(Html99933.class, "Cinema Archive", "file:///android_asset/Html99933/index.html");
    }

    private static void assertStartPage(Class<? extends Activity> screen, String title, String page) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertEquals(title, activity.getTitle().toString());
        // Each start page is loaded from the app's assets, and the WebView shadow reports the last
        // URL it loaded.
        assertEquals(page, shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void upLeadsFromAnArchiveToTheAudioScreen() {
        Html99926 archive = Robolectric.buildActivity(Html99926.class).setup().get();
        int options = ((AppCompatActivity) archive).getSupportActionBar().getDisplayOptions();
        // Up must be shown in the action bar. Selecting the home item must start the audio screen
        // and finish the archive.
        assertTrue((options & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(archive.onOptionsItemSelected(up));
        Intent parent = shadowOf(archive).getNextStartedActivity();
        assertEquals(Audio366392.class.getName(), parent.getComponent().getClassName());
        assertTrue(archive.isFinishing());
    }
}
