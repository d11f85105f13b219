/*
 * Holds one screen's tracks and current position, and moves through them in sequential or shuffled
 * order under a repeat mode. Three nested helpers make and keep playlists. PlaylistExpander
 * applies a screen's modes to what Expander builds. Expander turns track arrays into items,
 * replacing each .m3u or .pls link with the stream entries it fetches. Store reads and writes a
 * playlist as JSON in the app's files. Expander and Store keep a volatile state that another
 * thread can set to CANCELLED, and they check it between steps.
 */
package com.syvazo.mestrino;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen with the current track, the play order and the modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum TransitionReason { MANUAL, AUTOMATIC }

    /**
     * Created lazily by prepare under the class lock and shared by every playlist's shuffle.
     */
    private static Random random;

    String id;
    String name;
    String title;
    String source;
    String folder;
    String origin;
    String creator;
    String location;
    String activityClassName;
    long createdAt;
    long updatedAt;
    int revision;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    ArrayList<AudioItem> items = new ArrayList<>();
    ArrayList<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Can hold a value outside items, for example one restored from JSON. getCurrentIndex reports
     * such a value as -1.
     */
    private int currentIndex;

    Playlist() {
    }

    /** The playlist a store has read. */
    Playlist(Store store, Context context) {
        Playlist stored = store.playlist;
        id = stored.id;
        name = stored.name;
        title = stored.title;
        source = stored.source;
        folder = stored.folder;
        origin = stored.origin;
        creator = stored.creator;
        location = stored.location;
        activityClassName = stored.activityClassName;
        createdAt = stored.createdAt;
        updatedAt = stored.updatedAt;
        revision = stored.revision;
        shuffleMode = stored.shuffleMode;
        repeatMode = stored.repeatMode;
        loadMode = stored.loadMode;
        // items and shuffleOrder are the stored playlist's own lists, not copies, so changes
        // through either playlist show in both.
        items = stored.items;
        shuffleOrder = stored.shuffleOrder;
        playerState = stored.playerState;
        currentIndex = stored.currentIndex;
    }

    /** Makes the random source that shuffling uses ready. */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track file of the screen's arrays is a playlist link that expanding replaces. */
    static boolean isExpandable(Context context) {
        // Only R.array.Audio509397_track_files is looked at, whichever screen the context belongs
        // to.
        for (String file : context.getResources().getStringArray(R.array.Audio509397_track_files)) {
            if (isPlaylistLink(file)) {
                return true;
            }
        }

        return false;
    }

    static boolean isPlaylistLink(String file) {
        // Case, query and fragment are ignored, so "h/list.M3U?x=1" counts as a playlist link.
        String path = file.toLowerCase(Locale.US).replaceFirst("[?#].*$", "");
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key under which the audio cache knows the item. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        // -1 never matches, so when the stored index is out of range no index counts as current.
        return index != -1 && index == getCurrentIndex();
    }

    AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** Same playlist: the same non-null id. */
    boolean matches(Playlist other) {
        // Playlists without ids never match, not even a playlist with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** A new play order for SHUFFLE that starts with the current item. */
    void shuffle() {
        // This must run before Collections.shuffle, which would throw on a null Random.
        prepare();
        ArrayList<Integer> order = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }

        Collections.shuffle(order, random);
        int current = getCurrentIndex();

        if (current != -1) {
            // Integer.valueOf selects remove(Object); remove(int) would drop the element at that
            // position instead. For example, order [2,0,3,1] with current 3 becomes [3,2,0,1].
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }

        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order saved for a different number of items is rebuilt. An order of the right
            // size is kept even if the items themselves changed.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }

            return shuffleOrder;
        }

        // Sequential order is the identity list, rebuilt on each call.
        ArrayList<Integer> order = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }

        return order;
    }

    /**
     * Moves to the next item of the play order and returns its index. A manual move wraps around;
     * at the end of a track ONE_TRACK stays, ALL_TRACKS wraps and OFF ends after the last track
     * with -1.
     */
    int next(TransitionReason reason) {
        if (items.isEmpty()) {
            return -1;
        }

        // ONE_TRACK repeats only on automatic moves, so a manual next still advances.
        if (reason == TransitionReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return currentIndex;
        }

        List<Integer> order = playOrder();
        // With no valid current index, indexOf gives -1, so position 0 starts at the first track
        // of the order. Trace with 3 sequential items and current 2: position 3 is past the end.
        // AUTOMATIC with OFF then returns -1 and leaves currentIndex at 2; every other case wraps
        // to 0.
        int position = order.indexOf(getCurrentIndex()) + 1;

        if (position >= order.size()) {
            if (reason == TransitionReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }

            position = 0;
        }

        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the previous item of the play order, wrapping around, and returns its index. */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }

        List<Integer> order = playOrder();
        // From the first track, or with no valid current index (position -2), this wraps to the
        // last track of the order.
        int position = order.indexOf(getCurrentIndex()) - 1;

        if (position < 0) {
            position = order.size() - 1;
        }

        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a screen's playlist from its track arrays, on the calling thread.
     */
    static class PlaylistExpander {
        enum ExpandState { NOT_EXPANDABLE }

        String playlistId;
        LoadMode loadMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String activityClassName;
        ExpandState expandState;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /** The screen's context; the arrays come through setTracks. */
        PlaylistExpander(Context context) {
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Runs Expander on the calling thread, so playlist links mean network access there. Modes
         * and class name are stamped only on success, and any left unset here are copied as null
         * over the Playlist defaults. Without setTracks the playlist is empty.
         */
        Playlist build() {
            // No title is passed, so the playlist's title is null. The folder comes from the id.
            Expander expander = new Expander(playlistId, null);

            if (files != null) {
                expander.addTracks(files, titles, descriptions, types);
            }

            Playlist playlist = expander.build();

            if (playlist != null) {
                playlist.loadMode = loadMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.activityClassName = activityClassName;
                // Both timestamps take the build time, replacing the zeros the Expander copied.
                playlist.createdAt = System.currentTimeMillis();
                playlist.updatedAt = playlist.createdAt;
            }

            return playlist;
        }
    }

    /**
     * Builds a playlist from track arrays, fetching each playlist link (.m3u or .pls) and putting
     * its entries, as live streams, in its place. A link that can't be fetched fails the build.
     */
    static class Expander {
        enum State { IDLE, BUSY, DONE, CANCELLED, FAILED }

        volatile State state = State.IDLE;
        private final String id;
        private final String title;
        String creator;
        long createdAt;
        String location;
        long updatedAt;
        private final ArrayList<String[]> tracks = new ArrayList<>();

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each row is {file, title, description, type name}. The other three arrays must be at
            // least as long as files, or ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
            }

            return this;
        }

        void cancel() {
            // Only sets the flag. build checks it between tracks and after a failed fetch; a fetch
            // already in progress runs to its end.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The playlist, or null when cancelled or a link could not be fetched. */
        Playlist build() {
            state = State.BUSY;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // The folder is the id's text before its first slash, so id "music/rock" gives
            // "music". A null id, an id without a slash or one starting with a slash gives an
            // empty folder.
            playlist.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
            playlist.creator = creator;
            playlist.createdAt = createdAt;
            playlist.location = location;
            playlist.updatedAt = updatedAt;

            for (String[] track : tracks) {
                if (isCancelled()) {
                    return null;
                }

                // The type name is parsed for links too. An unknown name throws
                // IllegalArgumentException, which build does not catch.
                AudioItem.Type type = AudioItem.Type.valueOf(track[3]);

                if (isPlaylistLink(track[0])) {
                    try {
                        for (String[] entry : parseLink(track[0], fetch(track[0]))) {
                            // Each entry uses its own title when the link gives one and the
                            // track's title otherwise. It takes the track's description and
                            // becomes a STREAM whatever type the track had.
                            String entryTitle = entry[1] != null ? entry[1] : track[1];
                            playlist.items.add(new AudioItem(entry[0], entryTitle, track[2], AudioItem.Type.STREAM));
                        }
                    } catch (IOException e) {
                        // A failure after a cancel keeps CANCELLED rather than FAILED, so callers
                        // can tell the two apart.
                        if (!isCancelled()) {
                            state = State.FAILED;
                        }

                        return null;
                    }
                } else {
                    playlist.items.add(new AudioItem(track[0], track[1], track[2], type));
                }
            }

            // Checked again after the loop, so a cancel during the last fetch still gives null.
            if (isCancelled()) {
                return null;
            }

            state = State.DONE;
            return playlist;
        }

        private static String fetch(String link) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            try {
                // Any code other than 200 becomes an IOException, which fails the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + link);
                }

                return readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The entries of a .pls (FileN / TitleN) or .m3u (#EXTINF title before each location)
         * playlist, each as { uri, title or null }.
         */
        static List<String[]> parseLink(String link, String text) throws IOException {
            ArrayList<String[]> entries = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // The format is chosen from the link's extension, ignoring case, query and fragment.
            // Anything that is not .pls is read as m3u.
            boolean pls = link.toLowerCase(Locale.US).replaceFirst("[?#].*$", "").endsWith(".pls");
            String pendingTitle = null;
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (pls) {
                    int equals = line.indexOf('=');

                    if (equals < 0) {
                        continue;
                    }

                    String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                    String value = line.substring(equals + 1).trim();

                    if (key.matches("file\\d+")) {
                        // The third element keeps the entry's number, so "File2=u" stores {u,
                        // null, "2"} and a later "Title2=t" fills in its title. A Title line that
                        // comes before its File line is lost, because only existing entries are
                        // searched.
                        entries.add(new String[] { value, null, key.substring(4) });
                    } else if (key.matches("title\\d+")) {
                        for (String[] entry : entries) {
                            if (entry[2].equals(key.substring(5))) {
                                entry[1] = value;
                            }
                        }
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // An #EXTINF line without a comma clears the pending title. A title applies
                    // only to the next location line.
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Blank lines and other # lines are skipped and leave a pending title in
                    // place. m3u entries have a null third element.
                    entries.add(new String[] { line, pendingTitle, null });
                    pendingTitle = null;
                }
            }

            return entries;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    static class Store {
        enum State { IDLE, BUSY, DONE, CANCELLED, FAILED }

        volatile State state = State.IDLE;
        long lastModified;
        private Playlist playlist;

        Store() {
        }

        Store(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);

            // A missing file throws before the state is touched. A read error later propagates
            // with the state left BUSY.
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }

            state = State.BUSY;
            String text;

            try (InputStream in = new FileInputStream(file)) {
                text = readText(in);
            }

            try {
                Playlist loaded = fromJson(new JSONObject(text));

                // A cancel during parsing discards the result: playlist and lastModified are set
                // only while the state is not CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    lastModified = file.lastModified();
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // Writes the JSON as UTF-8 bytes with no length prefix or terminator, and leaves
                // the stream open.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value leaves the key out. This includes a null loadMode,
            // which fromJson reads back as null.
            json.put("id", p.id).put("name", p.name).put("title", p.title).put("source", p.source)
                    .put("folder", p.folder).put("origin", p.origin).put("creator", p.creator)
                    .put("location", p.location).put("activityClassName", p.activityClassName)
                    .put("createdAt", p.createdAt).put("updatedAt", p.updatedAt).put("revision", p.revision)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("loadMode", p.loadMode != null ? p.loadMode.name() : null)
                    .put("playerState", p.playerState.name()).put("currentIndex", p.currentIndex);

            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }

            JSONArray items = new JSONArray();

            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }

            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = optString(json, "id");
            p.name = optString(json, "name");
            p.title = optString(json, "title");
            p.source = optString(json, "source");
            p.folder = optString(json, "folder");
            p.origin = optString(json, "origin");
            p.creator = optString(json, "creator");
            p.location = optString(json, "location");
            p.activityClassName = optString(json, "activityClassName");
            // The numbers, modes, playerState and currentIndex are required. A missing one throws
            // JSONException and the load ends FAILED.
            p.createdAt = json.getLong("createdAt");
            p.updatedAt = json.getLong("updatedAt");
            p.revision = json.getInt("revision");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.loadMode = json.has("loadMode") ? LoadMode.valueOf(json.getString("loadMode")) : null;
            p.playerState = AudioService.State.valueOf(json.getString("playerState"));
            // Restored as stored even when it is out of range for the items; getCurrentIndex then
            // reports -1.
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("shuffleOrder");

            if (order != null) {
                p.shuffleOrder = new ArrayList<>();

                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }

            JSONArray items = json.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(optString(o, "uri"), optString(o, "title"), optString(o, "description"),
                        AudioItem.Type.valueOf(o.getString("type")));
                item.artist = optString(o, "artist");
                item.album = optString(o, "album");
                item.year = optString(o, "year");
                p.items.add(item);
            }

            return p;
        }

        private static String optString(JSONObject json, String key) {
            // isNull is true for an absent key or JSON null, so both give null instead of
            // optString's fallback text.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Reads to the end of the stream and decodes it as UTF-8, with invalid bytes becoming
     * replacement characters. The stream is not closed here, so callers close it.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }

        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
