/*
 * Runs an Android service that holds the map of downloaded audio items for the current cache file,
 * drives separate loader, saver, updater and downloader services, and turns their local broadcasts
 * into this service's own AudioCache broadcasts. Commands arrive in onStartCommand. load and
 * startSave record the in-flight file name in loadingFileName or savingFileName, and the matching
 * receiver clears it when a broadcast for that same name comes back. Downloads are counted in
 * activeDownloads and tracked by URI in pendingDownloads; the service stays in the foreground with
 * a progress notification until the count reaches zero, then saves the map if any event happened
 * since the last save began. The static cacheMaps table, keyed by file name, is where startSave
 * leaves the map before starting the saver, and where setCurrentFile and mergeAndDelete look up a
 * map after a load finishes.
 */
package com.syvazo.mestrino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs whose downloader this service counted in activeDownloads; reset to null rather than
     * left empty, so every reader goes through isPending, which treats null as "not pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download call that gets past the pending check, lowered by finishDownload
     * and clamped at zero; reaching zero saves the map and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Static, so the table is shared by all instances and outlives any one service; putCacheMap
     * creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private CacheListener.StatusCallback statusListener;

    /**
     * Time of the last status change or load; hasChangedSinceSave compares it with lastSavedTime
     * to decide whether a save is needed.
     */
    private long lastEventTime;
    /**
     * Set to the start time of the save that completed, not its finish time. Example: save starts
     * at 1000, an item changes at 1500, SAVED arrives at 2000; lastSavedTime becomes 1000 < 1500,
     * so the map still counts as changed.
     */
    private long lastSavedTime;
    private long saveStartTime;
    /**
     * File name the current map belongs to. SAVE_CACHE and LOAD_CACHE fall back to it when no name
     * is given, and download sends it as AUDIO_CACHE_FILENAME so the downloader receiver can tell
     * whether a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Empty means no save in flight; a save broadcast is acted on only when its name equals this.
     */
    private String savingFileName;
    /**
     * Empty means no load in flight; load refuses to start a second load for the same name while
     * this holds it.
     */
    private String loadingFileName;
    /**
     * When non-empty, a load for this name runs as soon as a save ends; load clears it when it
     * starts that same name.
     */
    private String queuedFileName = "";

    /**
     * Returns the text after the last '/' or, when there is none, after the last '\\'. For example
     * "a/b/c.mp3" gives "c.mp3", "c.mp3" comes back unchanged, a trailing separator gives "" and
     * null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in the cache file named by filename,
     * used when that file is not the current map. A null or empty filename, key or path drops the
     * request without sending anything.
     */
    private void sendSetDownloaded(final String filename, final String key, final String path, final Intent originalIntent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        final Intent intent =
                new Intent("com.syvazo.mestrino.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null, getApplicationContext(), AudioCacheUpdater.class);

        if (originalIntent != null) {
            // The original extras are copied first, so autoplay extras travel along while the
            // three explicit extras below overwrite any same-named keys.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.syvazo.mestrino.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.syvazo.mestrino.extra.KEY", key);
        intent.putExtra("com.syvazo.mestrino.extra.PATH", path);

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A null map removes the entry for that name, and a null or empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap theMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (theMap == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, theMap);
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" + filename in the private
     * "AudioCacheService" preferences. An empty name yields false; filename must be non-null
     * because length() is called before anything else.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        final SharedPreferences settings =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Each outcome is handled only when its FILENAME equals savingFileName, so broadcasts from a
     * save that was superseded by a later startSave are ignored. Every handled outcome clears
     * savingFileName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syvazo.mestrino.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFileName)) {
                    // Changes made after the save started may be missing from the file.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    // The queued load starts only after savingFileName is cleared, so a load that
                    // follows a save never overlaps it.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.syvazo.mestrino.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.syvazo.mestrino.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED broadcast takes one of three paths. A merge-and-delete load folds another file's
     * map into the current one. A load of currentFileName makes the loaded map current. A load of
     * loadingFileName only announces that it finished.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syvazo.mestrino.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge-and-delete loads are not tracked by loadingFileName, so this branch leaves
                // it untouched, and it announces LOADED only when mergeAndDelete actually found a
                // map.
                if (intent.getBooleanExtra("com.syvazo.mestrino.extra.MERGE_AND_DELETE", false)) {
                    if (mergeAndDelete(filename)) {
                        lastEventTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // setCurrentFile takes the map stored under this name and, because makeCurrent
                    // is true, merges the in-memory map into it when they differ, so items changed
                    // while the load ran are kept.
                    setCurrentFile(filename, true);
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    // Stamping an event marks the merged map as changed, so the next
                    // saveCurrentCache writes it out.
                    lastEventTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                } else if (filename.equals(loadingFileName)) {
                    // Another file's map stays in the table, where setCurrentFile finds it.
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }

            } else if ("com.syvazo.mestrino.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }

            } else if ("com.syvazo.mestrino.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
                // A missing file on a merge-and-delete load is only remembered through
                // markNotFound; no error is broadcast for it.
                if (intent.getBooleanExtra("com.syvazo.mestrino.extra.MERGE_AND_DELETE", false)) {
                    // set preference to indicate file is missing
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            } else if ("com.syvazo.mestrino.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
                // Errors on merge-and-delete loads are dropped silently; only errors for the
                // tracked load are reported.
                if (!intent.getBooleanExtra("com.syvazo.mestrino.extra.MERGE_AND_DELETE", false)
                    && filename != null &&
                        filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * isCurrentMap is true when the download was started for the map that is current now.
     * Otherwise an action is applied only when the current map also has an entry for that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.syvazo.mestrino.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentMap =
                    filename != null && filename.equals(currentFileName);
            if ("com.syvazo.mestrino.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvazo.mestrino.extra.FROM_URI");
                // Marking the URI as tracked here means a later DOWNLOADED, CANCELLED or ERROR for
                // it lowers activeDownloads exactly once; adding a URI that is already tracked has
                // no effect.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || currentCacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.syvazo.mestrino.extra.TO_PATH");
                    currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.syvazo.mestrino.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvazo.mestrino.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || currentCacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.syvazo.mestrino.extra.TO_PATH");
                        // The cached flag is set before the status change, so listeners that react
                        // to DOWNLOADED already see the item as cached.
                        currentCacheMap.setFlag(fromUri, true);
                        currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is fired here; a cancelled one only means its
                        // target no longer wants it, so the exception is ignored.
                        if (intent.getBooleanExtra("com.syvazo.mestrino.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.syvazo.mestrino.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // OK
                                }
                            }
                        }

                        // Evaluated before removePendingDownload, because that call removes the
                        // entry isPending looks for.
                        boolean decrement = isCurrentMap || isPending(fromUri);

                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        // finishDownload runs after the DOWNLOADED broadcast, so listeners hear of
                        // the download before any save or foreground stop it may trigger.
                        if (decrement) {
                            finishDownload();
                        }
                    }
                    // this file isn't part of the current cache map, so notify
                    // AudioCacheUpdater that it needs to update the file in the
                    // cache it belongs to
                    if (!isCurrentMap) {
                        String toPath = intent.getStringExtra("com.syvazo.mestrino.extra.TO_PATH");
                        sendSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
                return;
            }

            if ("com.syvazo.mestrino.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvazo.mestrino.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || currentCacheMap.hasItem(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.syvazo.mestrino.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.syvazo.mestrino.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.syvazo.mestrino.extra.TO_PATH");
                    // Only the last path segment is shown in the notification, for example "c.mp3"
                    // for "a/b/c.mp3".
                    final String fileName = (toPath != null) ? getFileName(toPath) : "";
                    // Byte counts are cast to int for setProgress; missing extras default to 0.
                    final Notification notification =
                            getNotificationBuilder().setContentText(fileName)
                                    .setProgress((int) totalBytes, (int) progressBytes,
                                            false)
                                    .build();
                    // Uses the same id that download passes to startForeground, so the foreground
                    // notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.syvazo.mestrino.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvazo.mestrino.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || currentCacheMap.hasItem(fromUri))) {
                    currentCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // A cancelled download gives its count back only if it was started for the
                    // current map or is still tracked, so untracked URIs never lower
                    // activeDownloads.
                    boolean decrement = isCurrentMap || isPending(fromUri);
                    if (decrement) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
                return;
            }

            if ("com.syvazo.mestrino.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvazo.mestrino.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || currentCacheMap.hasItem(fromUri))) {
                    currentCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.syvazo.mestrino.extra.ERROR_MESSAGE");
                    // A non-empty downloader message goes out in the FILE extra of an AudioCache
                    // ERROR; otherwise broadcastError sends the same action with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.syvazo.mestrino.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.syvazo.mestrino.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean decrement = isCurrentMap || isPending(fromUri);
                    if (decrement) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded in a file other than the
     * current map. KEY carries the URI that sendSetDownloaded passed along, and activeDownloads is
     * lowered only for URIs still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syvazo.mestrino.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.syvazo.mestrino.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.syvazo.mestrino.extra.PATH");
                    if (intent.getBooleanExtra("com.syvazo.mestrino.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.syvazo.mestrino.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // OK
                            }
                        }
                    }
                    // DOWNLOADED is announced whether or not the key is tracked, but
                    // finishDownload is called only for a tracked key, so the count is never
                    // lowered twice for one download.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
                return;
            }

            if ("com.syvazo.mestrino.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.syvazo.mestrino.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrement = isPending(key);
                    if (decrement) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
                return;
            }

            if ("com.syvazo.mestrino.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.syvazo.mestrino.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrement = isPending(key);
                    if (decrement) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    // called when a cached file has been deleted, or could not be deleted
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onFileDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Field initializers run in textual order, so deleteListener is already set here, while
     * statusCallback, declared below, is still null and is attached in onCreate.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(deleteListener);

    // called when a CacheItem's status changes; broadcast this so that interested
    // parties can update their UI accordingly.
    private StatusCallback statusCallback =
            new StatusCallback() {
                // Every status change counts as an event, which marks the map as changed for the
                // next saveCurrentCache.
                @Override
                public void onStatusChanged(final String key, final CacheItem.Status status) {
                    lastEventTime = System.currentTimeMillis();
                    broadcastStatusChange(status, key);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel id "audio_cache" is the one getNotificationBuilder uses; channels exist only
        // from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The download notification stays off the lock screen and makes no badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // never work on a missing map or on the shared empty map
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
            currentCacheMap = new AudioCacheMap(deleteListener);
        }
        currentCacheMap.callback = statusCallback;

        // Each receiver is registered only when its field is null, and onDestroy nulls the field
        // again, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.syvazo.mestrino.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syvazo.mestrino.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syvazo.mestrino.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syvazo.mestrino.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syvazo.mestrino.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.syvazo.mestrino.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syvazo.mestrino.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syvazo.mestrino.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh saver receiver starts with no save considered in flight, so the first
                // startSave is not blocked by a stale name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.syvazo.mestrino.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syvazo.mestrino.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syvazo.mestrino.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syvazo.mestrino.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.syvazo.mestrino.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syvazo.mestrino.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syvazo.mestrino.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches the map after it is released.
     * saveCurrentCache must run before currentCacheMap is nulled because it saves that map; its
     * SAVED reply is no longer received.
     */
    @Override
    public void onDestroy() {
        // Be sure to unregister our receivers...
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache to disk if it changed since the last save...
        saveCurrentCache();

        if (currentCacheMap != null) {
            // The map may still sit in the static cacheMaps table after startSave, so its
            // callbacks are detached and it no longer calls into this destroyed service.
            currentCacheMap.callback = null;
            currentCacheMap.deleteListener = null;
        }

        currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; the action is compared with equals, so a null
        // action is not handled.
        final String action = intent.getAction();

        if (action.equals("com.syvazo.mestrino.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.syvazo.mestrino.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
            // With no FILENAME extra the current file is used; when both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the map is saved unconditionally; with it, only when an
            // event happened after the last completed save began.
            if (!intent.getBooleanExtra("com.syvazo.mestrino.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals("com.syvazo.mestrino.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.syvazo.mestrino.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Loading a name other than currentFileName only fills the table; the LOADED receiver
            // makes a map current only when its name equals currentFileName.
            load(filename);

        } else if (action.equals("com.syvazo.mestrino.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.syvazo.mestrino.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.syvazo.mestrino.extra.FROM_URI"),
                    intent.getBooleanExtra("com.syvazo.mestrino.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.syvazo.mestrino.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.syvazo.mestrino.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.syvazo.mestrino.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.syvazo.mestrino.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * apply() writes the flag asynchronously; a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences settings =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * A save is started only if an event happened after the last completed save began.
     */
    private void saveCurrentCache() {
        // The event-time check keeps an unchanged map from being rewritten each time
        // finishDownload or onDestroy calls this.
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSave(currentFileName, currentCacheMap);
        }
    }

    /**
     * A second request for the name already being saved is dropped. A request for a different name
     * starts another saver and takes over savingFileName, so only the newest save's broadcasts are
     * acted on.
     */
    private void startSave(String filename, AudioCacheMap theMap) {
        if (filename != null && filename.length() > 0 && theMap != null) {
            if (!filename.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is stored under the file name before the saver starts, so it can be
                // found in the table by that name.
                putCacheMap(filename, theMap);
                intent.putExtra("com.syvazo.mestrino.extra.FILENAME", filename);
                savingFileName = filename;
                // Recorded so that a later SAVED moves lastSavedTime to when this save began.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Folds a map loaded from another file into the current map and then removes that file.
     * Example: current file "a", loaded file "b". The map for "b" absorbs the current map, becomes
     * current and is stored under "a"; file "b" is deleted in the background, "notfound_b" is set,
     * and the "b" table entry is dropped. Returns false for an empty name, for the current file's
     * name, or when no map is stored under the name.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
            return false;
        }

        final AudioCacheMap theMap = getCacheMap(filename);
        if (theMap != null) {
            // if the current cache isn't merged in for some reason, merge it in now...
            if (theMap != null) {
                // The loaded map is given this service's listeners so deletes and status changes
                // on it are broadcast like those of the current map.
                theMap.deleteListener = deleteListener;
                theMap.callback = statusCallback;
                if (theMap != currentCacheMap && currentCacheMap != null) {
                    theMap.mergeFrom(currentCacheMap);
                }
                currentCacheMap = theMap;
                // The merged map now stands for the current file, so it replaces the table entry
                // for currentFileName; the caller stamps an event so it gets saved.
                putCacheMap(currentFileName, currentCacheMap);
            }

            // remove the file
            final File file = getFileStreamPath(filename);
            // getFileStreamPath resolves the name inside the app's private files directory.
            final String deletePath = file.getAbsolutePath();
            if (file.exists()) {
                final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        // ignore this
                    }
                });
                // The delete runs in the background and its result is ignored; the file is marked
                // as not found right after, whether or not the delete succeeds.
                deleteTask.execute(deletePath);
            }

            // remember that the file is gone
            markNotFound(this, filename);

            // discard the map
            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
            }

            return true;
        }

        return false;
    }

    // Service action helpers...

    private boolean hasChangedSinceSave() {
        return (lastEventTime > lastSavedTime);
    }

    /**
     * With no stored map, a fresh empty map becomes current at once and a load is started; when
     * that load's LOADED arrives for the same name, this runs again with makeCurrent true. With a
     * stored map and makeCurrent false, the switch happens without merging the previous current
     * map into it.
     */
    final void setCurrentFile(String filename, boolean makeCurrent) {
        AudioCacheMap theMap = getCacheMap(filename);
        if (theMap == null) {
            theMap = new AudioCacheMap(deleteListener);
            theMap.callback = statusCallback;
            currentCacheMap = theMap;
            putCacheMap(filename, theMap);
            load(filename);
        } else {
            theMap.deleteListener = deleteListener;
            theMap.callback = statusCallback;
            if (makeCurrent) {
                if (currentCacheMap != null && theMap != currentCacheMap) {
                    theMap.mergeFrom(currentCacheMap);
                }
            }
            currentCacheMap = theMap;
        }
        // The name is updated on both paths, so later saves and downloads target the new file even
        // while its load is still running.
        currentFileName = filename;
    }

    final void load(String filename) {
        // A second load of the file already loading is ignored; a different name replaces
        // loadingFileName, so only the newest load's broadcasts are acted on.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.syvazo.mestrino.extra.FILENAME", filename);
        loadingFileName = filename;

        // The loader is started with startService, not as a foreground service as the saver is.
        startService(intent);

        // if the file we're loading was previously queued, dequeue it.
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Always saves currentCacheMap, under whatever name is given, even when it differs from
     * currentFileName.
     */
    final void saveCache(String filename) {
        startSave(filename, currentCacheMap);
    }

    // API related methods...

    public final CacheItem getItem(String fromUri) {
        // With no map, CacheItem.empty() is returned instead of null.
        return (currentCacheMap != null) ? currentCacheMap.getItem(fromUri) :
                CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return (currentCacheMap != null && currentCacheMap.hasItem(fromUri));
    }

    public final boolean isItemCached(String fromUri) {
        return (currentCacheMap != null && currentCacheMap.isItemCached(fromUri));
    }

    public final String getItemPath(String fromUri) {
        return (currentCacheMap != null) ? currentCacheMap.getItemPath(fromUri) : "";
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCacheMap != null) {
            currentCacheMap.setFlag(fromUri, flag);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgress(fromUri, progress);
        }
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri));
    }

    /**
     * The set is created on first use; adding a URI that is already tracked leaves it unchanged.
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                // Dropping an empty set keeps the rule that a non-null pendingDownloads has at
                // least one entry.
                pendingDownloads = null;
            }
        }
    }

    /**
     * Built once and reused. Setters change the shared builder, so values persist across builds:
     * download clears the content text, but the last progress from a PROGRESS broadcast stays
     * until the next one.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The clamp absorbs extra decrements, for example 0 becoming -1 and then 0 again. At zero, the
     * map is saved if it changed and the notification is removed with the foreground state.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it
     * reaches only receivers in this process that declare that category.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvazo.mestrino.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvazo.mestrino.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvazo.mestrino.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the generic error with an empty FILE extra; broadcastFailure uses the same action but
     * puts the URI in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvazo.mestrino.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastFailure(String fromUri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvazo.mestrino.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.syvazo.mestrino.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers must map it back with valueOf.
     */
    private void broadcastStatusChange(CacheItem.Status status, String key) {
        final Intent intent = new Intent();
        intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvazo.mestrino.extra.STATUS", status.name());
        intent.putExtra("com.syvazo.mestrino.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvazo.mestrino.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvazo.mestrino.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvazo.mestrino.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvazo.mestrino.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvazo.mestrino.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvazo.mestrino.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to FileDownloader. Returns false for a missing map or URI, or when
     * CacheUtils.canDownload refuses.
     */
    public final boolean download(String fromUri, final boolean overwrite, final boolean autoplay,
                                    final PendingIntent pendingIntent) {

        boolean result = false;

        // Returns before the count is raised, so one URI is never counted twice while its download
        // runs.
        if (isPending(fromUri)) {
            return true;
        }

        // start the service in the foreground so we can stick around for a while.
        // this will cause a notification to be issued to the user.  The notification
        // will be canceled when all downloads are complete.
        final Notification notification = getNotificationBuilder().setContentText("").build();
        // Each call that reaches this point adds one; the check after the loop or a later receiver
        // result takes it back.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        do {
            if (currentCacheMap == null || fromUri == null || fromUri.length() <= 0) {
                break;
            }

            // if the item is already in the cache, we're done
            if (!overwrite && currentCacheMap.isItemCached(fromUri)) {
                // The cached flag may outlive the file. When the file is gone, control falls
                // through and the item is downloaded again to a newly generated path.
                final String toPath = currentCacheMap.getItemPath(fromUri);
                // if the file really exists, we're done!
                if (new File(toPath).exists()) {
                    currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.syvazo.mestrino.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.syvazo.mestrino.extra.FROM_URI", fromUri);
                    intent.putExtra("com.syvazo.mestrino.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                    result = true;
                    break;
                }
            }

            // make sure we're allowed to download stuff
            if (!CacheUtils.canDownload()) {
                // The loop is left untracked, so the check after it returns the count at once.
                break;
            }

            // hopefully OK to download, do it
            currentCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            // ensure that the  directory exists
            final File dir = new File(currentCacheMap.getDirectory());
            dir.mkdirs();

            // figure out a savePath for the file
            final String toPath = currentCacheMap.generatePath(fromUri);
            // The generated path is stored in the map first and then read back with getItemPath
            // for the downloader intent.
            currentCacheMap.setPath(fromUri, toPath);

            // create the intent
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.syvazo.mestrino.extra.FROM_URI", fromUri);
            intent.putExtra("com.syvazo.mestrino.extra.TO_PATH", currentCacheMap.getItemPath(fromUri));
            intent.putExtra("com.syvazo.mestrino.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.syvazo.mestrino.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.syvazo.mestrino.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.syvazo.mestrino.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.syvazo.mestrino.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("com.syvazo.mestrino.extra.OVERWRITE", false);

            // try to avoid downloading HTML:
            final ArrayList<String> mimeTypes = new ArrayList<>();
            // Listed as unacceptable so the downloader can refuse a page that is not audio.
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.syvazo.mestrino.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(intent);
            // Tracking happens after startService; the DOWNLOADING broadcast tracks the same URI
            // again, which the set ignores.
            trackDownload(fromUri);
            result = true;

        } while (false);

        // A request that started no downloader gives its count back at once.
        if (!isPending(fromUri)) {
            // Example: a cached item is requested while nothing else downloads; the count goes 0
            // to 1, nothing is tracked, and this call brings it back to 0, leaving the foreground
            // at once.
            finishDownload();
        }

        return result;
    }

    /**
     * Returns true once a cached item has been handled; the file delete itself runs in the
     * background and its result comes as DELETED or ERROR. Returns false with no map or URI, when
     * CacheUtils.canDownload refuses, or when the item is not cached.
     */
    public final boolean delete(final String fromUri) {
        if (currentCacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (CacheUtils.canDownload() && currentCacheMap.isItemCached(fromUri)) {
            final String path = currentCacheMap.getItemPath(fromUri);
            // A cached item without a path counts as handled but is left unchanged.
            if (path == null || path.length() <= 0) {
                return true;
            }
            final File file = new File(path);
            // The flag is cleared only after the background delete succeeds; a failure leaves the
            // item marked as cached.
            if (file.exists()) {
                final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        if (success) {
                            currentCacheMap.setFlag(fromUri, false);
                            currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastFailure(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // With the file already gone, the item is reset at once and no DELETED broadcast
                // is sent.
                currentCacheMap.setFlag(fromUri, false);
                currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }
}
