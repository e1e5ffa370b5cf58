/*
 * Tests the track-info dialog the audio screen shows from its context menu, and how MetadataTask
 * reads stream status pages. setUp starts two local servers whose /7.html pages return a
 * well-formed status list and a busy message, and opens a socket that never answers. It also
 * plants a fresh saved playlist of six tracks, one for each case, so the screen shows those rows
 * instead of expanding its own. trackInfo picks menu group 6 for a row and waits until the dialog
 * and its title view are up. text and shown read the dialog's views by id or by name.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The context menu's track info for streams, asset tracks and remote files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Dialog texts join their lines with the platform line separator, so expected strings are
     * built with it.
     */
    private static final String NL = System.getProperty("line.separator");

    private LocalServer server;
    private LocalServer badServer;
    /** Takes connections and never answers. */
    private ServerSocket silent;
    private Host host;
    private ActivityController<Audio366392> controller;
    private Audio366392 screen;

    @Before
    public void setUp() throws Exception {
        // The body is a comma list. As the parse test shows, the fields are current listeners,
        // status, peak, max, unique and bitrate, then the song title, which keeps its own commas.
        server = new LocalServer().serve("/7.html", "text/html", "<html><body>12,1,20,100,10,128,Song, With Commas</body></html>");
        badServer = new LocalServer().serve("/7.html", "text/html", "<html><body>Server is busy</body></html>");
        // Port 0 picks a free port, and the backlog of 10 lets connections queue while nothing
        // ever accepts them.
        silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        host = new Host();
        // Each row is uri, title, description and type. In order: a stream, an asset with an empty
        // title, a remote file, a file not among the assets, a stream with a bad status page, and
        // a stream that never answers. The tests refer to the rows by index.
        String[][] tracks = {
                {server.url("/;stream"), "Local Radio", "Around the clock", "STREAM"},
                {"track_01.wav", "", "Tagged", "FILE"},
                {server.url("/song.mp3"), "Remote Song", "From afar", "FILE"},
                {"missing.wav", "Missing", "Not packed", "FILE"},
                {badServer.url("/;stream"), "Busy Radio", "Often down", "STREAM"},
                {"http://127.0.0.1:" + silent.getLocalPort() + "/;stream", "Silent Radio", "", "STREAM"}};
        // A current timestamp keeps the planted file fresh, so the screen shows these rows.
        StringBuilder json = new StringBuilder("{\"timestamp\":" + System.currentTimeMillis()
                + ",\"playlist\":{\"id\":\"Audio366392/playlist_833389_647135_366392\",\"tracks\":[");
        for (String[] track : tracks) {
            json.append(String.format("{\"uri\":\"%s\",\"title\":\"%s\",\"description\":\"%s\",\"type\":\"%s\"},",
                    track[0], track[1], track[2], track[3]));
        }
        // Drops the comma after the last track before the array is closed.
        json.setLength(json.length() - 1);
        json.append("]}}");
        try (FileOutputStream out = host.app.openFileOutput("Audio366392_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        controller = host.openAudioScreen(null);
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        badServer.stop();
        silent.close();
    }

    /** Chooses track info for a row and waits for the track-info dialog. */
    private Dialog trackInfo(int row) {
        // Both the flag and the recorded dialog are reset, so a dialog from an earlier call cannot
        // satisfy the wait.
        screen.showingTrackInfo = false;
        ShadowDialog.reset();
        screen.onContextItemSelected(PlaybackTest.contextItem(screen, row, 6));
        assertTrue(host.runUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, String part) {
        // Looks the view up by the name part + "_text", so one helper covers artist, album, year
        // and shoutcast.
        int id = dialog.getContext().getResources().getIdentifier(part + "_text", "id", dialog.getContext().getPackageName());
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aStreamShowsItsSongAndItsServersFigures() {
        Dialog dialog = trackInfo(0);
        // The stream's title is followed by a blank line and the song from its status page. The
        // figures fill the shoutcast block, and the file tag views stay hidden.
        assertEquals("Local Radio" + NL + NL + "Song, With Commas", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 12 (10 unique)" + NL + "Peak listeners: 20" + NL + "Max listeners: 100"
                + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Around the clock", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, "artist") || shown(dialog, "album") || shown(dialog, "year"));
    }

    @Test
    public void anAssetTrackShowsItsTagsAndAnUntitledOneSaysSo() throws Exception {
        long offset;
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio366392/track_01.wav")) {
            offset = fd.getStartOffset();
        }
        // The metadata shadow is keyed by data source. This transform makes a file-descriptor
        // source read as "asset@" plus its offset, so the tags are registered under the offset of
        // the packed track_01.wav.
        DataSource.setFileDescriptorTransform((descriptor, at) -> "asset@" + at);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Soundtrack");
        Dialog dialog = trackInfo(1);
        // An empty title yields the untitled message, and only the tags that were set are shown.
        assertEquals("This track has no title", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Soundtrack", text(dialog, R.id.album_text));
        assertFalse(shown(dialog, "year"));
        assertFalse(shown(dialog, "shoutcast"));
        assertEquals("Tagged", text(dialog, R.id.description_text));
    }

    @Test
    public void aRemoteFileIsReadFromItsAddress() {
        // A remote file is read by its URL with an empty header map, so the data source must match
        // that exactly for the year to be found.
        DataSource source = DataSource.toDataSource(server.url("/song.mp3"), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(2);
        assertEquals("Remote Song", text(dialog, R.id.title_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertFalse(shown(dialog, "artist"));
    }

    @Test
    public void aBadStatusPageIsRememberedAndAnUnopenableAssetShowsWhatIsKnown() {
        // Asking for row 4 fetches the busy page, which the screen records in lastBadHtml. After
        // that dialog is cancelled, a second request shows the title without the shoutcast block.
        screen.onContextItemSelected(PlaybackTest.contextItem(screen, 4, 6));
        assertTrue(host.runUntil(() -> badServer.url("/;stream").equals(screen.lastBadHtml)));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = trackInfo(4);
        assertEquals("Busy Radio", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, "shoutcast"));

        // Row 3 names an asset that is not packed, yet the dialog still shows its title and
        // description, without tags.
        dialog = trackInfo(3);
        assertEquals("Missing", text(dialog, R.id.title_text));
        assertEquals("Not packed", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, "artist") || shown(dialog, "album") || shown(dialog, "year"));
    }

    @Test
    public void cancellingTheFetchStopsItAndTheDialogSurvivesRecreation() throws Exception {
        // Row 5 points at the silent socket, so the fetch stays pending. Cancelling the dialog
        // must cancel the task and clear both the pending item and the task field.
        screen.onContextItemSelected(PlaybackTest.contextItem(screen, 5, 6));
        TrackInfoTask fetch = screen.metadataAsyncTask;
        assertNotNull(fetch);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fetch.isCancelled());
        assertNull(screen.pendingTrackInfoItem);
        assertNull(screen.metadataAsyncTask);
        silent.close();

        Dialog dialog = trackInfo(2);
        View scroll = dialog.findViewById(R.id.scrollview);
        // Measuring and laying out the scroll view at 400 by 20 pixels makes its content
        // scrollable, so it can scroll to 30. That offset must then survive saving and restoring.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 400, 20);
        scroll.scrollTo(0, 30);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        // A new screen built from the saved bundle restores showingTrackInfo and the scroll
        // offset.
        Audio366392 again = Robolectric.buildActivity(Audio366392.class).setup(state).get();
        assertTrue(again.showingTrackInfo);
        assertEquals(30, again.trackInfoScrollY);
        // Android shows the managed dialog again itself; Robolectric leaves that to the host.
        again.showDialog(2);
        assertEquals("Remote Song", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void statusPagesThatCantBeReadAreReportedWithTheirCode() throws Exception {
        final List<Integer> codes = new ArrayList<Integer>();
        // onResult records 0 and onError records the error code, so each finished task adds one
        // entry.
        MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
            @Override
            public void onResult(StreamMetadata result) {
                codes.add(0);
            }

            @Override
            public void onError(String streamUri, int code) {
                codes.add(code);
            }
        };
        // A busy page gives -1, a blank body gives -3 and a stopped server gives -2. Each wait
        // finishes before the next task starts, so the codes line up with the runs in order.
        new MetadataTask(listener).execute(badServer.url("/;stream"));
        assertTrue(host.runUntil(() -> codes.size() == 1));
        LocalServer empty = new LocalServer().serve("/7.html", "text/html", "<html><body> </body></html>");
        new MetadataTask(listener).execute(empty.url("/"));
        assertTrue(host.runUntil(() -> codes.size() == 2));
        // The URL is taken before the server stops, so it points at a port that is no longer
        // served.
        String closed = empty.url("/");
        empty.stop();
        new MetadataTask(listener).execute(closed);
        assertTrue(host.runUntil(() -> codes.size() == 3));
        assertEquals(-1, (int) codes.get(0));
        assertEquals(-3, (int) codes.get(1));
        assertEquals(-2, (int) codes.get(2));
    }

    @Test
    public void theStatusListIsReadFieldByField() {
        // Spaces around a number are accepted, as " 0 " shows. Everything after the sixth comma is
        // the title, commas included.
        StreamMetadata metadata = MetadataTask.parse("<html><body>5, 0 ,7,50,4,64,A, B, C</body></html>");
        assertEquals(5, metadata.currentListeners);
        assertEquals(0, metadata.streamStatus);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B, C", metadata.getSongTitle());
        // Six fields without a title, a non-numeric field, or empty input each give null. An empty
        // title after the sixth comma is accepted as "".
        assertNull(MetadataTask.parse("5,1,7,50,4,64"));
        assertNull(MetadataTask.parse("5,on,7,50,4,64,Song"));
        assertNull(MetadataTask.parse(""));
        assertEquals("", MetadataTask.parse("1,1,1,1,1,1,").getSongTitle());
    }
}
