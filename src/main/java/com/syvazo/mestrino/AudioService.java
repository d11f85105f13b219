package com.syvazo.mestrino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the app's assets under the playlist's
 * folder, downloaded web files from the audio cache, other web files and live streams by URL.
 * Each track but a live stream goes on from the position stored in its cache item. Every change
 * of state is broadcast locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.syvazo.mestrino.audio.action.";
    private static final String BROADCAST = "com.syvazo.mestrino.broadcast.";
    private static final String EXTRA = "com.syvazo.mestrino.extra.";
    private static final int MAX_RETRIES = 3;
    private static final String CHANNEL = "audio_player";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The instance is set in onCreate and cleared in onDestroy only if it is still this one, so an
     * older service ending never clears a newer one.
     */
    private static AudioService instance;

    int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean trackLoaded;
    private boolean fromCache;
    private boolean autoResume;
    /**
     * This is held until onPlaylistLoaded brings a playlist with the same id. A later PLAY for
     * another playlist replaces it.
     */
    private Intent waitingPlayIntent;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcaster;
    /**
     * The retry and the playlist hand-off are posted here, so they run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();

        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

            // A PLAY with no playlist id, or with the id of the playlist already set, plays at
            // once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded first; onPlaylistLoaded plays the track once it is here.
                waitingPlayIntent = intent;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the load request is cancelled, the PLAY no longer waits, since no
                        // playlist will come for it.
                        waitingPlayIntent = null;
                    }
                }
            } else {
                // A missing TRACK_INDEX gives -1, which plays the current track.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && (getNextAction().equals(action) || getPreviousAction().equals(action))) {
            int index = getNextAction().equals(action) ? playlist.next(Playlist.TransitionReason.MANUAL) : playlist.previous();

            // While stopped only the current track moves; the state is told again so the list shows it.
            if (state == State.Stopped) {
                setState(State.Stopped);
            } else {
                playIndex(index);
            }
        }

        // The service is not restarted with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    /** Hands a PLAY that waits for this playlist its playlist; called on the manager's thread. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // With no running service, the loaded playlist is dropped.
        final AudioService service = instance;

        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent waiting = service.waitingPlayIntent;

                    // The id is checked again on the main thread, because a later PLAY may have
                    // replaced the waiting intent since the post.
                    if (waiting != null && loaded.id != null && loaded.id.equals(waiting.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                        service.waitingPlayIntent = null;
                        service.setPlaylist(loaded);
                        service.play(waiting.getIntExtra(EXTRA + "TRACK_INDEX", -1));
                    }
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isTrackLoaded() {
        return trackLoaded && state != State.Stopped;
    }

    /** Whether the current track comes over the network rather than from the app or the cache. */
    boolean isStreaming() {
        return currentItem != null && currentItem.hasLink() && !fromCache;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }

        // An empty title falls back to the URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    int getPosition() {
        // This is -1 while no track is prepared. player is never null while trackLoaded is true,
        // because releasePlayer clears the flag before it drops the player.
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (trackLoaded) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Resumes the paused current track, or plays the track at index (-1: the current one). */
    private void play(int index) {
        if (playlist == null) {
            return;
        }

        if (index == -1) {
            index = playlist.getCurrentIndex();
        }

        // Only a paused, prepared player on the same index with the same item resumes. Anything
        // else reloads the track, which goes on from its stored progress.
        if (state == State.Paused && trackLoaded && index == playlist.getCurrentIndex()
                && AudioItem.same(currentItem, playlist.getItem(index))) {
            resume();
        } else {
            playIndex(index);
        }
    }

    private void playIndex(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        // A missing item, an index out of range for instance, stops playback.
        if (item == null) {
            stop();
            return;
        }

        playlist.setCurrentIndex(index);
        // The old player is released before currentItem changes, so its position is stored against
        // the old track.
        releasePlayer();
        currentItem = item;
        CacheItem cached = getCacheItem(item);
        // The cached flag alone is not enough. If the file has gone, the URL is streamed instead.
        fromCache = cached.cached && new File(cached.path).exists();
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and URI "a.mp3" give the asset "music/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(fromCache ? cached.path : item.uri);
            }

            // onPrepared or onError follows later, on the listener callbacks.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open the source goes through the same retry path as a playback error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        // Playback starts only when focus is granted. Otherwise the state stays Preparing or
        // Paused.
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            // The position is stored before pausing, so a track reloaded later goes on from here.
            storeProgress(player.getCurrentPosition());
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Only stopping gives up audio focus. Pausing keeps it.
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
    }

    private void releasePlayer() {
        // The position is read while the player is still prepared and before it is released.
        if (trackLoaded) {
            storeProgress(player.getCurrentPosition());
        }

        trackLoaded = false;

        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        trackLoaded = true;
        // A live stream never has progress stored by this service, so normally it starts from the
        // beginning.
        int progress = getCacheItem(currentItem).progress;

        if (progress > 0) {
            player.seekTo(progress);
        }

        resume();
    }

    /** The end of a track: its stored position goes back to 0, then the next one as the repeat and shuffle modes say, or stop. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The counter is reset, so the next track gets the full number of retries.
        retryCount = 0;
        releasePlayer();
        // releasePlayer stores the end position first, and this then sets it back to 0, so a
        // finished track starts from the beginning next time.
        storeProgress(0);
        // An index with no item stops playback through playIndex.
        playIndex(playlist != null ? playlist.next(Playlist.TransitionReason.AUTOMATIC) : -1);
    }

    /** Retries the failing track up to MAX_RETRIES times, then stops and broadcasts ERROR. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The index is read before releasePlayer, which doesn't change it.
        final int index = playlist != null ? playlist.getCurrentIndex() : -1;
        releasePlayer();

        if (retryCount < MAX_RETRIES && index != -1) {
            retryCount++;
            // The retry is posted rather than called, so it runs after this callback has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playIndex(index);
                }
            });
        } else {
            retryCount = 0;
            String title = currentItem != null ? getNowPlayingText() : "";
            stop();
            Intent intent = new Intent(BROADCAST + "ERROR");
            intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
            broadcast(intent);
        }

        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /** A transient loss pauses and sets auto-resume; regaining focus resumes only with it still set. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // The OR keeps an auto-resume set by an earlier transient loss, when the player is
            // already paused.
            autoResume |= state == State.Playing;
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss never resumes on its own.
            autoResume = false;
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                resume();
            }

            // The flag is cleared on every gain, so a later gain never resumes from an old loss.
            autoResume = false;
        }
    }

    /** The track's item in the audio cache that the screen makes current. */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        // With no map loaded, tracks are not taken from the cache and start at 0.
        return map != null && item != null ? map.getItem(item.uri) : CacheItem.empty();
    }

    /** Stores the position reached as the current track's cache item progress; a live stream has none. */
    private void storeProgress(int position) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);

        if (map != null && currentItem != null && !currentItem.type.isLiveStream()) {
            map.setProgress(currentItem.uri, position);
        }
    }

    private void setState(State newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }

        if (newState == State.Playing) {
            // The service is in the foreground only while playing. A pause keeps the notification,
            // and a stop removes it.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(newState == State.Stopped);
        }

        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        broadcast(intent);
    }

    /** Opens the playlist's screen, marked as coming from the notification. */
    private Notification buildNotification() {
        Intent intent = new Intent();
        // The fallback screen is used when the playlist names none.
        intent.setClassName(this, playlist.activityClassName != null ? playlist.activityClassName : Audio509397.class.getName());
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT puts this intent's extras into any pending intent that already
        // exists with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
