/*
 * Robolectric tests that drive the audio cache through the Audio509397 screen and
 * AudioCacheService. A local HttpServer answers every path with the same 40000 bytes, and a
 * receiver records each AudioCache broadcast as its action suffix plus any status. A test
 * typically starts the screen, points row 2 at the server, picks a row context-menu entry, calls
 * host.run(), and then checks broadcasts, files on disk and saved cache maps.
 */
package com.syvazo.mestrino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache: downloads, deletes, the cache files, as the screen reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * All zero bytes. Every path gets exactly this body, which makes the byte-for-byte file check
     * and the progress maximum of 40000 possible.
     */
    private static final byte[] AUDIO = new byte[40000];
    private static final String EXTRA = "com.syvazo.mestrino.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in setUp, in arrival order, with entries such as "STATUS_CHANGE
     * QUEUED".
     */
    private final List<String> received = new ArrayList<>();
    private ServiceHost host;
    private HttpServer server;
    private Audio509397 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted; the downloads checked below land in the public Music
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; webFile reads back the actual port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting "/page" answer text/html and everything else answers audio/mpeg;
            // htmlAnswersAndMissingFilesEndInError expects the HTML answer to end in ERROR.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // "/gone" answers 404 but still sends the full 40000-byte body, and the test still
            // expects ERROR for it.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        host = new ServiceHost();
        IntentFilter filter = filter();

        for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED" }) {
            filter.addAction("com.syvazo.mestrino.AudioCache.broadcast." + name);
        }

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // substring(41) strips "com.syvazo.mestrino.AudioCache.broadcast.", which is 41
                // characters. A STATUS_CHANGE carrying STATUS "QUEUED" is stored as "STATUS_CHANGE
                // QUEUED".
                received.add(intent.getAction().substring(41) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        // The sent intents carry CATEGORY_DEFAULT, as the one in
        // downloadOfAnotherCacheFileGoesThroughTheUpdater does, and without this category the
        // filter would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        for (String action : actions) {
            filter.addAction(action);
        }

        return filter;
    }

    @After
    public void tearDown() {
        // Stops at once, with no grace delay, so the port is released before the next test.
        server.stop(0);
    }

    /**
     * Every test that needs the screen calls this first, so later assertions on received see only
     * broadcasts caused by the test itself.
     */
    private void startScreen() {
        activity = Robolectric.buildActivity(Audio509397.class).setup().get();
        host.run();
        cache = host.get(AudioCacheService.class);
        // A first start finds no cache file and says so with an ERROR.
        received.clear();
    }

    /** Points the web file's row at the test server. */
    private String webFile(String name) {
        // Row 2 is the row every pick targets, so changing its uri points the next action at the
        // test server.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        ((PlaylistAdapter) ScreenTest.list(activity).getAdapter()).playlist.getItem(2).uri = uri;
        return uri;
    }

    private void pick(int group) {
        ScreenTest.pickRowEntry(activity, 2, group);
        host.run();
    }

    /**
     * Writes a one-entry map, flagged and DOWNLOADED, under the given name in the app's files
     * directory, and returns the map for further use.
     */
    static AudioCacheMap cacheFile(String name, String key, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(key, path);
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.writeTo(RuntimeEnvironment.getApplication().getFileStreamPath(name));
        return map;
    }

    @Test
    public void downloadFromTheRowIsCachedAndSaved() throws Exception {
        startScreen();
        String uri = webFile("evening_walk.mp3");
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the notification as it is at each PROGRESS broadcast; afterwards its
                // state may have changed.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter("com.syvazo.mestrino.FileDownloader.broadcast.PROGRESS"));
        // Entry 12 starts a download, as the broadcast sequence asserted next shows.
        pick(12);

        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), received);
        File file = new File(cache.getItemPath(uri));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio_cache/evening_walk.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isItemCached(uri));
        Notification progress = shown.get(0);
        assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("evening_walk.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat")).isItemCached(uri));

        received.clear();
        pick(12);
        // A second download of a cached item only reports READY and ALREADY_IN_CACHE; just the
        // first two entries are compared.
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), received.subList(0, 2));
        assertTrue(cache.getItem(uri).cached && shadowOf(cache).isForegroundStopped());

        // A new service finds the download again in the saved cache.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        // Starting and pointing a fresh service by hand checks that the saved audio_cache.dat, not
        // the first service's memory, carries the cached entry.
        again.onStartCommand(new Intent("com.syvazo.mestrino.AudioCache.action.START"), 0, 1);
        again.setCurrentFile("audio_cache.dat", false);
        host.run();
        assertTrue(again.isItemCached(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        // Gives every data source a 5000 ms media info, so the shadow player can prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(shadow));
        startScreen();
        String uri = webFile("evening_walk.mp3");
        pick(11);

        AudioService player = host.get(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Evening walk", player.getNowPlayingText());
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        assertFalse(player.isStreaming());
        // The last created player is the one playing, and its source is the local cache path, not
        // the web URL.
        assertEquals(DataSource.toDataSource(cache.getItemPath(uri)), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void htmlAnswersAndMissingFilesEndInError() {
        startScreen();
        String page = webFile("page.mp3");
        pick(12);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        String gone = webFile("gone.mp3");
        pick(12);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(gone).status);
        assertFalse(cache.isItemCached(gone) || new File(cache.getItemPath(gone)).exists());
        assertTrue(received.contains("ERROR"));
    }

    @Test
    public void cancelDeleteAndRestart() {
        startScreen();
        String uri = webFile("evening_walk.mp3");
        // Both picks happen before host.run(), so the cancel (entry 13) arrives while the download
        // is still pending.
        ScreenTest.pickRowEntry(activity, 2, 12);
        ScreenTest.pickRowEntry(activity, 2, 13);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getItemPath(uri)).exists());

        cache.setItemStatus(uri, CacheItem.Status.NONE);
        // Moves the item to a new path ending in ".x" before the DOWNLOAD intent; the file checked
        // afterwards is at that new path.
        cache.currentCacheMap.setPath(uri, new File(cache.getItemPath(uri)).getPath() + ".x");
        cache.onStartCommand(new Intent("com.syvazo.mestrino.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        host.run();
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());

        // A nonzero progress makes the effect of entry 18 visible: afterwards it is 0.
        cache.setItemProgress(uri, 1200);
        pick(18);
        assertEquals(0, cache.getItem(uri).progress);

        // Entry 19 removes the file, clears the flag and broadcasts DELETED.
        pick(19);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
        assertTrue(received.contains("DELETED"));
    }

    @Test
    public void oldScreenCacheIsMergedAndDeleted() throws Exception {
        File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "old.mp3");
        // A cache file under the screen's own old name; starting the screen merges its entry into
        // audio_cache.dat, deletes it and marks it as not found.
        cacheFile("Audio509397_cache.dat", "http://old.example.com/old.mp3", old.getPath());
        startScreen();

        assertTrue(cache.isItemCached("http://old.example.com/old.mp3"));
        assertFalse(app.getFileStreamPath("Audio509397_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio509397_cache.dat"));
        assertEquals("audio_cache.dat", cache.currentFileName);
    }

    @Test
    public void downloadOfAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        cacheFile("other_cache.dat", "http://x.example.com/a.mp3", "/tmp/a.mp3");
        startScreen();
        // Announces a download for a cache file other than the current one; the entry must land in
        // other_cache.dat next to a.mp3 while the current map stays without it.
        Intent downloaded = new Intent("com.syvazo.mestrino.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(EXTRA + "FROM_URI", "http://x.example.com/b.mp3")
                .putExtra(EXTRA + "TO_PATH", "/tmp/b.mp3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        host.run();

        AudioCacheMap other = AudioCacheMap.readFrom(app.getFileStreamPath("other_cache.dat"));
        assertTrue(other.isItemCached("http://x.example.com/b.mp3") && other.isItemCached("http://x.example.com/a.mp3"));
        assertEquals("/tmp/b.mp3", other.getItemPath("http://x.example.com/b.mp3"));
        assertTrue(received.contains("DOWNLOADED"));
        assertFalse(cache.hasItem("http://x.example.com/b.mp3"));

        // Another cache file is loaded each time it is asked for.
        for (String key : new String[] { "http://x.example.com/c.mp3", "http://x.example.com/d.mp3" }) {
            // The file is rewritten with a new key on each pass, and the key shows up after each
            // LOAD_CACHE, so the file is read again every time rather than served from an earlier
            // load.
            cacheFile("other_cache.dat", key, "/tmp/c.mp3");
            cache.onStartCommand(new Intent("com.syvazo.mestrino.AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other_cache.dat"), 0, 1);
            host.run();
            assertTrue(AudioCacheService.getCacheMap("other_cache.dat").isItemCached(key));
        }
    }

    @Test
    public void syncClearsTheFlagOfAGoneFile() throws Exception {
        startScreen();
        String uri = webFile("evening_walk.mp3");
        // Points the flagged entry at a file that was never created; a second screen start keeps
        // the entry but clears its flag.
        cache.currentCacheMap.setPath(uri, new File(cache.currentCacheMap.getDirectory(), "gone.mp3").getPath());
        cache.setItemFlag(uri, true);
        Robolectric.buildActivity(Audio509397.class).setup();
        host.run();
        assertTrue(cache.hasItem(uri) && !cache.isItemCached(uri));
    }

    @Test
    public void pathsAreUniqueAndMergeKeepsDownloadedFiles() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The query is dropped and the space becomes an underscore, giving "my_song.mp3".
        String first = map.generatePath("http://a.example.com/dir/my song.mp3?x=1");
        assertEquals("my_song.mp3", new File(first).getName());
        map.setPath("http://a.example.com/dir/my song.mp3?x=1", first);
        // The "%" also maps to an underscore, and the clash with the first name adds "-1".
        assertEquals("my_song-1.mp3", new File(map.generatePath("http://b.example.com/my%song.mp3")).getName());
        // Asking again for a key that already has a path returns that same path.
        assertEquals(first, map.generatePath("http://a.example.com/dir/my song.mp3?x=1"));

        File mine = File.createTempFile("mine", ".mp3");
        List<String> deleted = new ArrayList<>();
        AudioCacheMap current = cacheFile("a.dat", "k1", mine.getPath());
        current.deleteListener = (key, path, success) -> deleted.add(key + " " + success);
        current.setPath("k2", "/x/k2.mp3");
        current.setFlag("k2", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("k1", "/y/k1.mp3");
        other.setFlag("k1", true);
        other.setPath("k2", "/y/k2.mp3");
        other.setStatus("k3", CacheItem.Status.QUEUED);
        // k1 is flagged in both maps, so other's path wins and the current file is deleted with
        // success reported. k2 is flagged only in current and keeps "/x/k2.mp3". k3 exists only in
        // other and arrives with status QUEUED.
        current.mergeFrom(other);

        assertEquals("/y/k1.mp3", current.getItemPath("k1"));
        assertEquals(List.of("k1 true"), deleted);
        assertFalse(mine.exists());
        assertEquals("/x/k2.mp3", current.getItemPath("k2"));
        assertEquals(CacheItem.Status.QUEUED, current.getStatus("k3"));
    }
}
