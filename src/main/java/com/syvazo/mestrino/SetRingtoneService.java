/*
 * Runs as an IntentService, so each request is handled in turn on a worker thread. The requested
 * sound type picks both the public folder and the MediaStore flag column. The track is copied byte
 * for byte from app assets or from its URL into that folder and registered with MediaStore. The
 * new entry becomes the default for that type. The outcome is reported as a local broadcast,
 * either RINGTONE_SET with the type or ERROR with a message.
 */
package com.syvazo.mestrino;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore as that kind of sound and makes it the default one.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the incoming extras and the outgoing actions and extras, so senders and receivers
     * must use the same prefix.
     */
    private static final String PREFIX = "com.syvazo.mestrino.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone. Any value other than notification or alarm goes to
        // the default branch below, yet the value itself is still what is passed to
        // RingtoneManager and broadcast.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;

        try {
            String directory;
            String kindColumn;

            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder is still missing, the
            // FileOutputStream below throws and the catch reports ERROR.
            dir.mkdirs();
            // The target name comes only from the item's uri, so two items with the same file name
            // write to the same file.
            File file = new File(dir, AudioItem.getFileName(item.uri));
            // The folder prefix is used only for asset reads. For example, folder "sounds" and uri
            // "bell.mp3" open "sounds/bell.mp3", while web items open item.uri directly.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;

            // Try-with-resources closes both streams even when the copy fails halfway.
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;

                // Copies in 8 KiB chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(kindColumn, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // absent.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }

        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent carrying a
        // category the filter lacks does not match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
