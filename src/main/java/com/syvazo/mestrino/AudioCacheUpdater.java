/*
 * Handles one update request at a time on the IntentService worker thread, running as a foreground
 * service meanwhile. It looks up the named map in AudioCacheService's table. If the table lacks
 * it, the map is loaded from the app's files or started empty. The key is then marked downloaded
 * at the given path and the whole map is written back. The result is broadcast as SAVED or ERROR
 * with the request's extras.
 */
package com.syvazo.mestrino;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a key downloaded in a cache file other than the current one (SET_DOWNLOADED) and answers
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, CacheUtils.foregroundNotification(this));
        String filename = intent.getStringExtra("com.syvazo.mestrino.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syvazo.mestrino.extra.KEY");
        String path = intent.getStringExtra("com.syvazo.mestrino.extra.PATH");
        String result = "SAVED";

        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                // The loaded or new map is put in the table, so later requests work on the same
                // instance instead of reading the file again.
                AudioCacheService.putCacheMap(filename, map);
            }

            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            result = "ERROR";
        }

        CacheUtils.broadcast(this, "com.syvazo.mestrino.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
