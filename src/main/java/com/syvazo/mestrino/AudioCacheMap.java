/*
 * Keeps a CacheItem per track URI in a ConcurrentHashMap, holding the file path, the downloaded
 * flag, a status and the progress. generatePath builds paths in the public Music directory's
 * audio_cache folder and keeps them distinct across items. setStatus reports each real change to
 * the callback. mergeFrom folds in another map and reports each local file it removes to the
 * delete listener. writeTo and readFrom store the items in a binary file: an item count followed
 * by one record per item.
 */
package com.syvazo.mestrino;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by URI: where each file is downloaded to, whether it is there, its
 * status and its playing progress.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener. Setters called on it change it for everyone who
     * holds EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    CacheListener.StatusCallback callback;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio_cache").getPath();
    }

    /**
     * A path in the cache directory named after the URI's file name, made unique among the other
     * items with a numbered suffix.
     */
    String generatePath(String key) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore. For example, a URI ending in "my song.mp3?x=1" gives "my_song.mp3".
        String name = AudioItem.getFileName(key).replaceAll("[^A-Za-z0-9._-]", "_");

        if (name.length() == 0) {
            name = "audio";
        }

        // A dot at index 0 counts as no extension, so ".mp3" stays whole as the base.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();

        // Tries name, then base-1.ext, base-2.ext and so on until no other key's item holds the
        // path. For example, "song.mp3" held by another key gives "song-1.mp3". The key's own item
        // never blocks its own path, and only items are checked, not files on disk.
        for (int n = 1; isPathTaken(key, path); n++) {
            path = new File(getDirectory(), base + "-" + n + extension).getPath();
        }

        return path;
    }

    private boolean isPathTaken(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
                return true;
            }
        }

        return false;
    }

    private CacheItem obtain(String key) {
        // Creates and stores an empty item on first use, so every setter adds its key to the map.
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Missing or null keys read as the shared empty item, so readers never get null. Writing
        // to its fields would change what every missing key reads as.
        return item != null ? item : CacheItem.empty();
    }

    boolean isItemCached(String key) {
        return getItem(key).cached;
    }

    /** The item's path; for a name that is no key, that file's path in the cache directory. */
    String getItemPath(String key) {
        // Null and empty keys get the empty item's path. A non-empty unknown key is taken as a
        // file name, so "a.mp3" gives audio_cache/a.mp3 under the Music directory.
        if (hasItem(key) || key == null || key.length() == 0) {
            return getItem(key).path;
        }

        return new File(getDirectory(), key).getPath();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        // fileName is derived from path here, so the two change together through this setter.
        item.fileName = new File(path).getName();
    }

    void setFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    void setProgress(String key, int progress) {
        if (key != null) {
            obtain(key).progress = progress;
        }
    }

    /** Sets the status and tells the callback when it changes. */
    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);

        // Setting the same status again does nothing and sends no notification.
        if (item.status != status) {
            item.status = status;

            if (callback != null) {
                callback.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes the other map's items over these, but keeps a downloaded file the other doesn't have.
     * Where both have a different downloaded file, this one's copy is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        // Keys present only in this map are left untouched.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();

            // Checked first, so a downloaded local item is neither deleted nor replaced when the
            // incoming item is not downloaded.
            if (mine != null && mine.cached && !theirs.cached) {
                continue;
            }

            // Reaching this point with mine cached means theirs is cached too. If it points to a
            // different path, the local file is removed before the item is replaced. A file that
            // is already gone counts as deleted, and with the same path nothing is deleted.
            if (mine != null && mine.cached && !mine.path.equals(theirs.path)) {
                File file = new File(mine.path);
                boolean deleted = file.delete() || !file.exists();

                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), mine.path, deleted);
                }
            }

            items.put(entry.getKey(), theirs);
        }
    }

    /** Writes the items to the file, through a temporary file beside it. */
    void writeTo(File file) throws IOException {
        // The items are written to name.tmp and then renamed, so a failed write never truncates
        // the existing file.
        File temp = new File(file.getPath() + ".tmp");

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(items.size());

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // Each record holds the key, path, cached flag, status name and progress. fileName
                // is not stored; readFrom rebuilds it through setPath.
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }

        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A count of zero or less reads no records. A truncated file ends in EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                map.setPath(key, in.readUTF());
                CacheItem item = map.obtain(key);
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException. Wrapping it
            // means callers see a single failure type.
            throw new IOException(e);
        }

        return map;
    }
}
