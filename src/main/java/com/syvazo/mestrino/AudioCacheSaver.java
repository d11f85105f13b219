package com.syvazo.mestrino;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService's table holds for a file name to that file of the app's
 * files and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service runs in the foreground while it writes. stopForeground(true) removes the
        // notification after the answer has gone out.
        startForeground(R.id.audio_cache_saver_notification, CacheUtils.foregroundNotification(this));
        String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        // A name with no map in the table answers ERROR and leaves the file untouched.
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // The exception is only logged, and the answer stays ERROR.
                e.printStackTrace();
            }
        }

        CacheUtils.broadcast(this, "com.syvazo.mestrino.AudioCacheSaver.broadcast." + result, intent);
        stopForeground(true);
    }
}
