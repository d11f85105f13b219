package com.syvazo.mestrino;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

final class CacheUtils {

    /** Downloads need mounted, writable storage. */
    static boolean canDownload() {
        // Any other storage state, such as read-only or removed, refuses downloads.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may start now. */
    static boolean canDownloadNow() {
        return canDownload();
    }

    /** Sends a local broadcast with the extras of the request it answers. */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Copying the request's extras lets a receiver tell which request this broadcast answers.
        intent.putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The notification of the cache's services while they run in the foreground. */
    static Notification foregroundNotification(Context context) {
        // On Android 8 and later the "audio_cache" channel must already exist for this
        // notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }
}
