package com.syvazo.mestrino;

import android.app.Notification;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

final class CacheUtils {

    /** Downloads need mounted, writable storage. */
    static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may start now. */
    static boolean canDownloadNow() {
        return canDownload();
    }

    /** The notification of the cache's services while they run in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }
}
