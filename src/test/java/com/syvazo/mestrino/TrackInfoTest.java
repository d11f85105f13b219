/*
 * Tests the per-row track info flow: picking a row entry must show a progress dialog, and after
 * ServiceHost runs, the info view's fields are read. A local HttpServer on a free port serves a
 * status page, and the live-stream row's URI is pointed at it. Asset tags come from
 * ShadowMediaMetadataRetriever, keyed on a data source built from the asset's descriptor offset.
 * Rotation, restoring a pending request, cancelling and status-page parsing are covered as well.
 */
package com.syvazo.mestrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.sun.net.httpserver.HttpServer;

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

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The row's track info: the progress dialog, then the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ServiceHost host;
    private HttpServer server;
    private ActivityController<Audio509397> controller;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        // Port 0 lets the OS pick a free port, which the tests read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; the live row's URI ends in /live, yet a successful lookup
        // relies on this page, so the info code fetches /7.html on the stream's host.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>5,1,9,100,3,128,Artist - Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildActivity(Audio509397.class).setup();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Returns null for a hidden field, so assertNull checks that a field is not shown, not that
     * its text is empty.
     */
    private String shown(int id) {
        View view = controller.get().trackInfoView.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ScreenTest.text(controller.get().trackInfoView, id) : null;
    }

    /**
     * The progress dialog must appear first; host.run() then lets the lookup finish so the info
     * dialog replaces it.
     */
    private void showInfo(int index) {
        assertTrue(ScreenTest.pickRowEntry(controller.get(), index, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run();
    }

    /**
     * The parameter shadows the host field. Playlist item 3 is changed in place, so the next
     * lookup on that row hits the local server.
     */
    private void liveStreamOn(String host) {
        ((PlaylistAdapter) ScreenTest.list(controller.get()).getAdapter()).playlist.getItem(3).uri = "http://" + host + "/live";
    }

    @Test
    public void assetShowsItsTagsAndSurvivesRotation() throws Exception {
        // The transform turns any descriptor into "asset@<offset>", and the same key is built two
        // lines below, so tags registered here match the source the app sets from the asset
        // descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = controller.get().getAssets().openFd("Audio509397/morning_tone.wav");
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        showInfo(0);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning", shown(R.id.title_text));
        assertEquals("The Tones", shown(R.id.artist_text));
        // No album tag was registered, so both the value and its heading are hidden.
        assertNull(shown(R.id.album_text));
        assertEquals(View.GONE, controller.get().trackInfoView.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2026", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A short tone at 440 Hz", shown(R.id.description_text));

        ScrollView scroll = (ScrollView) controller.get().trackInfoView.findViewById(R.id.scrollview);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 60);
        scroll.scrollTo(0, 40);
        controller.recreate();
        host.run();

        // The framework shows the saved managed dialog again; Robolectric keeps managed dialogs apart.
        assertTrue(controller.get().showingTrackInfo);
        controller.get().showDialog(2);
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning", shown(R.id.title_text));
        assertEquals("The Tones", shown(R.id.artist_text));
        assertEquals("A short tone at 440 Hz", shown(R.id.description_text));
        assertEquals(40, controller.get().trackInfoScrollY);
    }

    @Test
    public void assetRequestRestoredWhileThePlaylistLoadsShowsItsInfo() {
        // Marks the playlist as still loading when the activity is rebuilt from the saved state.
        controller.get().getSharedPreferences("com.syvazo.mestrino.Audio509397.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        Bundle saved = new Bundle();
        // A parcelled item under this key stands for a lookup that was in flight when the state
        // was saved.
        saved.putParcelable("GettingTrackInfo", new AudioItem("morning_tone.wav", "Morning tone", null, AudioItem.Type.ASSET));
        Audio509397 activity = Robolectric.buildActivity(Audio509397.class).setup(saved).get();

        // The framework shows the saved progress dialog again.
        activity.showDialog(3);
        host.run();
        assertTrue(activity.showingTrackInfo);
        // The restored title is the item's second constructor argument, not its file name.
        assertEquals("Morning tone", activity.trackInfoTitle);
    }

    @Test
    public void liveStreamShowsItsShoutcastStatus() {
        liveStreamOn("127.0.0.1:" + server.getAddress().getPort());
        showInfo(3);

        // The row title and the stream's song title are joined by a blank line; the listener lines
        // combine the page's fields 5, 3, 9, 100 and 128.
        assertEquals("Live radio\n\nArtist - Song, live", shown(R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("A live stream", shown(R.id.description_text));
    }

    @Test
    public void unreadableStreamShowsTheTitleOnly() {
        // With the context removed, the server answers the status request with 404, so no stream
        // data is shown.
        server.removeContext("/7.html");
        liveStreamOn("127.0.0.1:" + server.getAddress().getPort());
        showInfo(3);

        assertEquals("Live radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertNull(shown(R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        assertTrue(ScreenTest.pickRowEntry(controller.get(), 1, 6));
        // The task is captured before cancelling so its state can be checked afterwards.
        TrackInfoTask task = controller.get().infoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.run();

        assertTrue(task.isCancelled());
        // Cancelling also drops the info view and clears the showing flag.
        assertNull(controller.get().trackInfoView);
        assertFalse(controller.get().showingTrackInfo);
    }

    @Test
    public void statusPagesAreParsed() {
        // Fields are read in the order current, status, peak, max, unique, bitrate, then the
        // title; the title keeps its own commas ("A, B, C").
        StreamMetadata metadata = StreamMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,0,40,500,10,64,A, B, C</body></html>");
        assertEquals(12, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(10, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B, C", metadata.getSongTitle());

        // A body with no field list and one with a non-numeric field must both raise
        // IllegalArgumentException; fail(broken) names the input that got through.
        for (String broken : new String[] { "<html><body>Not found</body></html>", "<body>1,2,x,4,5,6,T</body>" }) {
            try {
                StreamMetadata.parse(broken);
                fail(broken);
            } catch (IllegalArgumentException e) {
                // refused
            }
        }
    }
}
