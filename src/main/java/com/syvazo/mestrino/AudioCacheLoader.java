package com.syvazo.mestrino;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into AudioCacheService's table and answers LOADED,
 * FILE_NOT_FOUND or ERROR, with the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
        // The name is resolved inside the app's private files directory.
        File file = getFileStreamPath(filename);
        String result;

        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map goes into the table only once the whole file has been read without
                // error.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // The request intent goes along, so the answer carries its extras.
        CacheUtils.broadcast(this, "com.syvazo.mestrino.AudioCacheLoader.broadcast." + result, intent);
    }
}
