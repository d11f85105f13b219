/*
 * Runs the audio playlist screen: it lists tracks in a RecyclerView, plays them through a bound
 * AudioService, and keeps each track's download state in step with a bound AudioCacheService. The
 * playlist either comes straight from resource arrays or arrives from Audio509397_PlaylistManager
 * as a local broadcast after a load, expand or save request. Each arrival replaces the playlist
 * field, is reconciled with the service's playlist and starts a background cache sync. onStart
 * binds both services and registers the three receivers, and onStop saves, unbinds and unregisters
 * them, so between those calls the UI is driven by service broadcasts, service connections and
 * user input. Shuffle and repeat modes are kept in a named preferences file, context-menu entries
 * carry the track index as item id and the action as group id, and track info goes from progress
 * dialog 3 to info dialog 2.
 */
package com.syvazo.mestrino;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the transport buttons and as row-click and row-context-menu listener
 * for PlaylistAdapter, so the adapter hands every row event back to this activity.
 */
public class Audio509397 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;

    /**
     * Stays -1 until onCreate finds this class in the parent class names array; the share actions
     * pass it to ActivityTitles.getTitle for the fallback message.
     */
    int activityIndex = -1;

    /**
     * Filled from the binder in onServiceConnected; most callers check it for null, because
     * playback controls are wired up before the connection arrives.
     */
    private AudioService audioService;
    /**
     * Registered with the LocalBroadcastManager in onStart and set back to null in onStop, so the
     * null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when cacheConnection connects; while it is null the download, delete and cancel actions
     * fall back to sending intents or do nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Only one sync task runs at a time: startCacheSync cancels the previous one and onStop
     * cancels and clears it.
     */
    private Audio509397.CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the context-menu action (1 ringtone, 2 notification, 3 alarm) that waits for a
     * permission; -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Track index that goes with pendingPermissionCode; both survive the confirm dialog, the
     * system settings screen and the permission prompt, and are reset to -1 once the chain ends
     * either way.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and then reused, so each new message replaces the text
     * of the same Toast.
     */
    private Toast toast = null;
    /**
     * Accent used for the transport buttons, time labels and active mode indicators; applyTheme
     * replaces the initial value.
     */
    private int accentColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat indicators; applyTheme derives it from the toolbar
     * theme.
     */
    private int tintColor = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called; onStop unbinds when either flag is set, so a bind still in
     * flight is released as well.
     */
    private boolean serviceBinding = false;

    /**
     * Together with the flags below, decides which context-menu entries are added and whether
     * onContextItemSelected acts on them; all start true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Gates the per-row share entry; shareActionEnabled on the next line gates the toolbar share
     * item instead.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTime, so a tick before any time was
            // shown does nothing.
            if (currentTimeView != null) {
                int viewVisibility;

                // The view is set from the current flag and the flag is flipped afterwards, so
                // successive ticks alternate between hidden and shown.
                if (timeBlinkVisible) {
                    viewVisibility = View.VISIBLE;
                } else {
                    viewVisibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(viewVisibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick after startBlink hides the time label.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread; track-info callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Content view of info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; saved in the bundle and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows; saved as "GettingTrackInfo"
     * so a recreated screen can resume the request.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled when dialog 3 is cancelled or the activity is destroyed, and
     * cleared when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml with a stream URI to decide whether live-stream metadata must be
     * fetched; saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * True while info dialog 2 is meant to be visible; both dialog buttons clear it, and onCreate
     * uses it to pick a playlist max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Track index from the launch intent extra "AutoPlayTrack"; consumed once by
     * onServiceConnected or refreshAdapter, whichever sees a playlist and a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 when no explicit track was given; onCreate clears it, and the
     * same two consumers act on it.
     */
    private boolean autoPlayPending;

    /**
     * Updates the seek bar and current time from the service once a second; it reposts itself only
     * while the service reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The service reports -1 when no position is known; the label then shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The next tick is posted on the seek bar itself, so it runs on the main
                    // thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Found in onCreate and used without null checks in many places, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's playlist; after a service connection it can be the very same object the service
     * plays, so changes to it also reach the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheWatcher cacheLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle; updateControls and the broadcast handlers compare it with
     * the "no track" string to decide whether to overwrite the title, and it is saved in the
     * bundle.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item while the options menu exists with a refresh entry; null when
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu applies it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable says this playlist can be refreshed from its source; onStop
     * and onRestart only save or reload it then.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Builds the share text for one item: title, then artist, album and year in brackets, then the
     * link when the item has one, all wrapped in the listening_to string; with no title the URI
     * alone is used.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            String artist;
            String album;
            String year;

            // With no title, artist, album and year are ignored and only the URI can describe the
            // item.
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only present parts go in the brackets, comma-separated; for title "Song", no
                // artist, album "A" and year "1999" the text becomes "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // Link items get their URI after a space, for example "Song (A, 1999) " followed
                // by the URI.
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                description = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        // The result is the formatted listening_to string, not the bare description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio509397.parentChecker.check(this, "material");
    }

    /**
     * Second step of the ringtone chain, after write-settings access: checks external-storage
     * write permission and sets the sound at once when it is held; otherwise the answer comes back
     * through onRequestPermissionsResult with the same request code.
     */
    private void requestRingtonePermission(final int requestCode, final int index) {
        pendingPermissionCode = requestCode;
        pendingPermissionIndex = index;

        // The pending code and index were stored first, so every later callback can find which
        // action and track this request is for.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a confirm dialog explains the request before
            // the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the pending field rather than the parameter; it holds the
                                // same code, since it was set at the top of this method.
                                ActivityCompat.requestPermissions(Audio509397.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

            // Pending values stay set here, so onRequestPermissionsResult can use
            // pendingPermissionIndex.
            return;
        }

        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code does
        // nothing besides clearing the pending state.
        switch (requestCode) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Reached only when the permission was already held, so the chain ends here.
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Links this screen to the playback service and reconciles playlists once it connects.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; get() can return null, so later steps
            // check audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();

            // A paused service on this screen's playlist makes the current time blink straight
            // away.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();

                // A service with a non-empty playlist that matches this one is adopted as is, so
                // both share one object and its current index and state; a service with a
                // different non-empty playlist is left alone.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    // After adoption the adapter is pointed at the service's object too, so row
                    // highlights follow the service's index.
                    if (playlist.matches(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's playlist,
                    // ready for play commands.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track from the launch intent wins over the generic autoplay request; both are
                // consumed so refreshAdapter does not repeat them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    // With no explicit track, a pending autoplay starts from index 0.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Runs even without a playlist, so the indicators show the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; a later playTrack sees it false and binds again.
            serviceBound = false;
        }
    };

    /**
     * Asks the playlist manager service to load this screen's JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.syvazo.mestrino.Audio509397.PlaylistManager.action.LOAD", null, this, Audio509397_PlaylistManager.class);
        intent.putExtra("com.syvazo.mestrino.PlaylistManager.extra.FILENAME", "Audio509397_playlist.json");
        intent.putExtra("com.syvazo.mestrino.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Finishes a live-stream info request: clears the task and pending item at once, then posts
     * the dialog work to the main-thread handler, because the metadata listener may not run there.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;

        // The handler is a final field initialised with the activity, so this branch is always
        // taken.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast;

                    // The shared empty metadata instance counts as no metadata, giving just the
                    // item title and no stream block.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A song title from the stream is appended below the item title after two
                        // line separators.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;

                        // Any non-zero status is shown as online.
                        if (metadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // The stream block holds five lines: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        shoutcast = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, keeps one
     * shuffle order for both where possible, updates the indicator, stores the mode as
     * "PLAYLIST_MODE" and shows msg when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on draws a new order; turning it off keeps the old order in place.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistFromService;

        if (audioService != null) {
            playlistFromService = audioService.getPlaylist();
        } else {
            playlistFromService = null;
        }

        // The service's playlist can be the same object as the screen's or a separate copy; both
        // get the mode.
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;

                // Reuse the UI's shuffle order when it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null) {
                    // The UI order is copied when the service has no items or the same number; for
                    // example 10 entries against 10 items are copied, while 10 against 12 items
                    // makes the service shuffle on its own.
                    if ((playlistFromService.items == null || playlistFromService.items.size() == 0 || playlist.shuffleOrder.size() == playlistFromService.items.size())) {
                        playlistFromService.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }

                // A separate shuffle here means the list and the service can play in different
                // orders.
                if (!copied) {
                    playlistFromService.shuffle();
                }
            }
        }

        // The indicator follows the requested mode even when neither playlist exists.
        updateShuffleIndicator(mode);

        // commit() writes synchronously, so getShuffleMode reads the new value straight after.
        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shuffle on keeps the current drawable and only recolours it with the accent; off and any
     * other value reset the shuffle icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only the colour changes here, since both states use the same shuffle icon.
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accent,
     * ALL_TRACKS the plain icon in accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                // The repeat-one icon is the only visual that tells ONE_TRACK from ALL_TRACKS.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The call on the next line replaces this filter, so the indicator ends up in
                    // accentColor.
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the screen's playlist, redraws the
     * indicator, stores the mode as "REPEAT_MODE" and shows message when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service keeps its own repeat setting, so it is set here even when the playlists are
        // separate objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Stored in the named file, so getRepeatMode returns this value from now on, whatever the
        // playlists hold.
        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a two-button alert; the same click listener gets both buttons and tells them apart by
     * the which argument, while back or a tap outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener);
        // The negative button reuses the OK listener, whose BUTTON_NEGATIVE branch clears the
        // pending permission state.
        builder.setNegativeButton(android.R.string.cancel, okClickListener);

        // Cancel is wired separately because cancelling the dialog does not call the click
        // listener.
        builder.setOnCancelListener(cancelClickListener).create().show();
    }

    /**
     * Shows pause while the service plays this screen's playlist and play otherwise, so exactly
     * one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        // Buttons are looked up lazily, since the controls come from a ViewStub inflated in
        // onCreate.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is not empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastHtml; a null lastHtml makes every non-null
     * URI new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * First step of the ringtone chain on devices that gate system settings: explains the need,
     * then opens the system page for this package; onActivityResult with code 50 continues to
     * requestRingtonePermission when access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Targets this package by name, so the settings page opens on this app's
                        // own toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.syvazo.mestrino");
                        intent.setData(uri);
                        // Code 50 is the value onActivityResult checks to resume the chain.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Brings the playlist held by the service in line with the newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing changes; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean equals = true;

                // Identical objects count as equal; otherwise every listed field is compared, and
                // a null screen playlist fails the instanceof test and counts as different.
                if (current != audioServicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(audioServicePlaylist.name, current.name)
                                || !ObjectUtils.equal(audioServicePlaylist.id, current.id)
                                || !ObjectUtils.equal(audioServicePlaylist.source, current.source)
                                || !ObjectUtils.equal(audioServicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(audioServicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(audioServicePlaylist.origin, current.origin)
                                || !ObjectUtils.equal(audioServicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(audioServicePlaylist.revision, current.revision)
                                || !ObjectUtils.equal(audioServicePlaylist.items, current.items)
                                || !ObjectUtils.equal(audioServicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            equals = false;
                        }
                    } else {
                        equals = false;
                    }
                }

                // When the screen's playlist differs from the service's, the service's current
                // item has to be found again in the new list.
                if (!equals) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        // A service playing some other playlist keeps it, and the new playlist is
                        // not handed over.
                        return;
                    }

                    // The service's index is kept only when that slot still holds the item the
                    // service is playing; otherwise a search follows.
                    int newIndex = audioServicePlaylist.getCurrentIndex();

                    if (newIndex == -1 || !AudioItem.same(audioServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        newIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }

                            // The URI search runs only when the equality search found nothing.
                            if (newIndex == -1) {
                                String currentUri = currentItem.uri;

                                if (newPlaylist.items != null && currentUri != null) {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When nothing was found the index stays -1, fails this check, and the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                } else {
                    // Equal playlists copy the index directly.
                    newPlaylist.setCurrentIndex(audioServicePlaylist.getCurrentIndex());
                }

                // The player state is copied, so list rows can show whether the current track is
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            // The service always ends up with the new playlist, and its retry counter restarts.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The null check after creation guards makeText returning null.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives accentColor and tintColor and paints the controls; -1 means no swatch colour, so the
     * toolbar theme's text colour is used, and accentColor keeps its previous value when that
     * theme attribute is missing.
     */
    private void applyTheme(int swatchAccentColor) {
        int attr;

        // onCreate passes -1, and onToolbarSwatchReady passes the swatch accent, which may also be
        // -1.
        if (swatchAccentColor == -1) {
            attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                swatchAccentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, attr));
                accentColor = swatchAccentColor;
            }
        } else {
            accentColor = swatchAccentColor;
        }

        // tintColor falls back to the accent unless the theme supplies a secondary colour.
        tintColor = accentColor;

        // The secondary colour is read with accentColor as its fallback argument.
        attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (attr != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, attr), accentColor);
        }

        // Play, pause, previous and next, the title and both time labels use the accent; the two
        // mode indicators use tintColor.
        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints may be overridden by updateModeIndicators, which colours the active mode
        // with the accent.
        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Final step of the ringtone chain: validates storage, playlist, index, stream type and
     * telephony, then hands the item to SetRingtoneService; each refusal ends with a long toast
     * naming the reason.
     */
    private void setRingtone(int index, int type) {
        String storageState = Environment.getExternalStorageState();

        // Only a read-write mount is accepted, since the service receives the playlist folder to
        // work with.
        if (!"mounted".equals(storageState)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Checks run in order: playlist present, index valid and item present, item not a live
        // stream, telephony for the ringtone type.
        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                String itemName;

                // Live streams have no fixed file and are refused for all three sound types.
                if (!item.type.isLiveStream()) {
                    boolean telephony = hasTelephony();

                    // The plain ringtone type is refused on devices that report no phone
                    // radio; notification and alarm sounds are still allowed there.
                    if (telephony || type != RingtoneManager.TYPE_RINGTONE) {
                        // The item travels as a parcelable extra together with the playlist folder
                        // and the RingtoneManager type constant.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syvazo.mestrino.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syvazo.mestrino.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syvazo.mestrino.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        itemName = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, itemName, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    itemName = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, itemName, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label on first use and ignores the call when the layout has none.
     */
    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Starts playback of one row: moves the playlist index, hands the playlist to the service and
     * sends the play action with TRACK_INDEX; nothing is started while the service is not yet
     * connected.
     */
    private void playTrack(int index) {
        // The index moves even when the service is missing, so the highlighted row changes anyway.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter's playlist, which after adoption in
        // onServiceConnected is the service's object.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }

        // A null item or missing service ends the method here; autoplay requests rely on
        // onServiceConnected to call again later.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Uses the service's own play action and class, so the intent reaches the running
            // instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syvazo.mestrino.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes the next updateControls replace the title with the
            // service's now-playing text.
            titleView = null;

            // A lost binding is restored with this same play intent; a live one just refreshes the
            // controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time label; the blinker also works on this
     * view.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * On connection, switches the cache service to the shared cache file, merges any old
     * per-screen cache file into it and then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // get() on the service reference can yield null; the code below uses the result
            // without checking.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // "audio_cache.dat" is the file the cache service should be working on after this
            // block.
            String fileName = "audio_cache.dat";

            if (fileName.length() > 0) {
                if (audioCacheService.currentCacheMap != null) {
                    // Nothing changes when the shared file is already current.
                    if (!fileName.equals(audioCacheService.currentFileName)) {
                        // With a map loaded but no file name, the switch is done with true; the
                        // false used below leaves that flag unset.
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            // A map loaded for another file is stored and saved under that file's
                            // name before the switch, so its entries are written out before the
                            // service moves to the shared file.
                            AudioCacheService.putCacheMap(audioCacheService.currentFileName, audioCacheService.currentCacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    // No map loaded yet: the service just switches to the shared file.
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            // Name of this screen's own cache file, which is merged into the shared one below.
            fileName = "Audio509397_cache.dat";

            // The merge starts only when the file is not reported missing and is not itself the
            // service's current file.
            if (fileName.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, fileName) && !"Audio509397_cache.dat".equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.syvazo.mestrino.extra.FILENAME", "Audio509397_cache.dat");
                intent.putExtra("com.syvazo.mestrino.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Runs after the file switch, so the sync works on the shared cache.
            startCacheSync();
        }

        // Clears cacheBound so startCacheSync and the menu fallbacks stop using the service.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Set in onServiceConnected and cleared on disconnect or onStop; startCacheSync requires it.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Returns "audio_event": "Audio" lower-cased to "audio", plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts; the callers here pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Stores the text in statusText even when the title view is missing, so later checks and the
     * saved state still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The scroll position and player state go to
     * getPreferences(MODE_PRIVATE) instead, so the two sets are stored separately.
     */
    private SharedPreferences getModePreferences() {
        // Private to this app; every instance of this screen reads and writes the same modes here.
        return getSharedPreferences("com.syvazo.mestrino.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from its source: a fresh base playlist
     * with the stored modes is handed over, the intent carries the track resource ids, and the
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syvazo.mestrino.Audio509397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio509397_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same id as the playlist built in onCreate.
        expander.playlistId = "Audio509397/playlist_949941_828981_509397";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.activityClassName = getClass().getName();

        // Handed to the manager's static setter before the intent goes out, the same way
        // savePlaylist passes its playlist.
        Audio509397_PlaylistManager.setLoadedPlaylist(expander.build());

        // The four arrays go by resource id; the manager reads them itself.
        intent.putExtra("com.syvazo.mestrino.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509397_track_files);
        intent.putExtra("com.syvazo.mestrino.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509397_track_titles);
        intent.putExtra("com.syvazo.mestrino.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509397_track_descriptions);
        intent.putExtra("com.syvazo.mestrino.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509397_track_types);

        intent.putExtra("com.syvazo.mestrino.PlaylistManager.extra.FILENAME", "Audio509397_playlist.json");
        // Asks the manager to write the expanded result back to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.syvazo.mestrino.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shown even when the options menu does not exist yet; startProgressWhenReady carries the
        // request over.
        showRefreshMenu();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll row and consumes any
     * pending autoplay request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll row saved by savePlaybackState, 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                // Parsed as stopped OR (paused AND other playlist); a service paused on this
                // playlist or playing anything keeps going, and the request is dropped all the
                // same.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same rule for the generic request, starting from track 0.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; the playlist and service are asked only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode = null;

        if (preferences != null) {
            String name = Playlist.RepeatMode.OFF.name();
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            String storedName = preferences.getString("REPEAT_MODE", name);
            mode = Playlist.RepeatMode.valueOf(storedName);
        }

        // Reached only when preferences were null, since valueOf never returns null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode = null;

        if (preferences != null) {
            String name = Playlist.ShuffleMode.SEQUENTIAL.name();
            String storedName = preferences.getString("PLAYLIST_MODE", name);
            mode = Playlist.ShuffleMode.valueOf(storedName);
        }

        // As above, this fallback runs only without a preferences object.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Redraws both indicators from the stored modes rather than from a playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True when the service's playlist matches this screen's by Playlist.matches, not only when it
     * is the same object; most playback UI updates depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent;

        if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) {
            playingCurrent = false;
        } else {
            playingCurrent = true;
        }

        return playingCurrent;
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example during layout; row 0 is stored then.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        // Stored by name, so it can be read back as an enum constant.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Written synchronously, so a quick restart reads the new row.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sends the screen's playlist to the manager for writing to the JSON file; a PLAYLIST_SAVED
     * broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syvazo.mestrino.Audio509397.PlaylistManager.action.SAVE", null, this, Audio509397_PlaylistManager.class);
        intent.putExtra("com.syvazo.mestrino.PlaylistManager.extra.FILENAME", "Audio509397_playlist.json");
        // Set before startService so the manager can find the playlist when the intent arrives.
        Audio509397_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before API 23 there is no runtime check, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        // Ringtone menu entries and the ringtone type depend on this check.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view, or remembers the request through
     * startProgressWhenReady until the menu exists.
     */
    private void showRefreshMenu() {
        startProgressWhenReady = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // The flag clears once the progress is actually shown.
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the progress if the item exists and always clears the deferred request.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Zeroes the seek bar and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Redraws the whole control bar from the service state; it runs on start, on connection, after
     * playTrack and on a Playing broadcast.
     */
    private void updateControls() {
        // Looked up again on every call, because onStop drops the seek bar field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With the service on this playlist the bar is live; otherwise it is disabled and
            // reset.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view has been looked up, nothing
                    // was shown yet, or "no track" is shown, so an error text set elsewhere stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String currentTime;

                    // -1 means no known position; the bar and label show zero.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String formattedTotalTime;

                    // A duration of -1 shows "0:00" as total time.
                    if (duration != -1) {
                        formattedTotalTime = TimeFormatter.format(duration);
                    } else {
                        formattedTotalTime = "0:00";
                    }

                    setTotalTime(formattedTotalTime);

                    // Starts the once-a-second loop only while playing; progressUpdater keeps it
                    // alive after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Reinstalled on every call; the listener reads the fields when it runs, so it
                // follows whatever service is current.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; the label follows the thumb in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Shows the idle state: disabled zeroed bar, play button, "0:00" times, the "no
                // track" title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                String zeroTime = "0:00";

                setCurrentTime(zeroTime);
                setTotalTime(zeroTime);

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // Redraws the rows, whose playing highlight depends on the service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posts the first tick after the blinker's interval; the running flag keeps a second start
     * from posting again.
     */
    private void startBlink() {
        if (blinker != null) {
            // The blinker keeps its own handler, tick and interval; this method only sets the flag
            // and posts.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes pending ticks and makes the time visible again; it does nothing while the time view
     * has not been found.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Runs the cache sync against the screen's playlist while the cache service is bound; a running sync is cancelled. */
    private void startCacheSync() {
        if (cacheBound) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }

            // The task reaches the playlist and services through this field rather than through
            // constructor arguments.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Brings cache entries for the screen's playlist in line with the files on storage and with
     * the item being played, on a background thread, and redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio509397 activity;

        /**
         * Reads the activity's playlist and services from the worker thread; the loops check
         * isCancelled so startCacheSync and onStop can stop a pass between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            // With no playlist or no cache service, the task reports false and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean mounted;

                // Read-only media counts as mounted, because this pass only checks that files
                // exist.
                if (!"mounted".equals(storageState) && !"mounted_ro".equals(storageState)) {
                    mounted = false;
                } else {
                    mounted = true;
                }

                // Queued items start downloading only when CacheUtils allows downloading now.
                boolean autoDownload = CacheUtils.canDownloadNow();

                // With a bound player, play states are synced as well; without one, only file
                // existence is checked.
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem playingItem;

                    // A placeholder item stands in when the service plays another playlist.
                    if (playingSamePlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean samePlayer;

                            // Rows and the playing item are matched by the names
                            // AudioItem.getFileName gives for their URIs, ignoring case.
                            if (playingItem != null && item.uri != null && playingItem.uri != null) {
                                String itemFile = AudioItem.getFileName(item.uri);
                                String playingFile = AudioItem.getFileName(playingItem.uri);

                                samePlayer = itemFile.equalsIgnoreCase(playingFile);
                            } else {
                                samePlayer = false;
                            }

                            // Entries the cache does not know are skipped here but can still be
                            // marked as playing below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);

                                // A cached flag without a file on mounted storage is cleared.
                                if (info.cached) {
                                    if (!(mounted && activity.cachedFileExists(info.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (info.status == CacheItem.Status.DOWNLOADED) {
                                    if (mounted && activity.cachedFileExists(info.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    modified = true;
                                }

                                // status comes from info as fetched before the updates above.
                                CacheItem.Status status = info.status;
                                // Queued, cacheable, non-live items start downloading; live
                                // streams are never queued for download here.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                        (!playingSamePlaylist || !samePlayer)) {
                                    // A row left marked PLAYING or STREAMING that is not the item
                                    // in the player is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }

                            // The row in the player is marked STREAMING or PLAYING while playing,
                            // or PAUSED when paused; this counts as a change on every pass.
                            if (playingSamePlaylist && samePlayer) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only cache flags are reconciled, with the same rules as
                    // above.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem info = activity.audioCacheService.getItem(uri);

                            // Cached with an existing file on mounted storage needs no change.
                            if (info.cached) {
                                if (mounted && activity.cachedFileExists(info.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                // Only DOWNLOADED entries without the flag need work; any other
                                // status is left alone.
                                if (info.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }

                                if (mounted && activity.cachedFileExists(info.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }

                            modified = true;
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes Object results.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be touched here.
            Boolean modified = (Boolean) result;

            // Skips the redraw after cancellation or when nothing changed.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509397_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // onCreate searches this array, each entry prefixed with the package name and a dot, for
        // this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the transport buttons and the two mode indicators; ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;

            switch (view.getId()) {
                case R.id.prev:
                    // When the service plays this playlist it moves tracks itself; otherwise only
                    // the local index moves and the rows redraw.
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Moves the highlight without starting playback.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // MANUAL tells the playlist the move came from the user.
                        playlist.next(Playlist.TransitionReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this screen's playlist to the service, even when it
                        // was playing another one.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex;

                        // Resumes at the playlist's current index, or 0 with no playlist.
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }

                        intent.putExtra("com.syvazo.mestrino.extra.TRACK_INDEX", trackIndex);

                        // The player type extra is set to 0 here, as in onStart.
                        intent.putExtra("com.syvazo.mestrino.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode mode = getRepeatMode();

                    Playlist.RepeatMode newMode;
                    String repeatMessage;

                    // The current mode comes from preferences, so the cycle continues correctly
                    // after a restart.
                    switch (mode) {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            repeatMessage = getString(R.string.repeating_current_song);
                            setRepeatMode(newMode, repeatMessage);
                            break;
                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            repeatMessage = getString(R.string.repeating_all_songs);
                            setRepeatMode(newMode, repeatMessage);
                            break;
                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            repeatMessage = getString(R.string.repeat_is_off);
                            setRepeatMode(newMode, repeatMessage);
                            break;
                        default:
                            break;
                    }

                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    String shuffleMsg;
                    Playlist.ShuffleMode newShuffleMode;

                    // Anything other than SEQUENTIAL switches back to SEQUENTIAL.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        shuffleMsg = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(newShuffleMode, shuffleMsg);
                    } else {
                        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        shuffleMsg = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(newShuffleMode, shuffleMsg);
                    }

                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the layout through setContentView(), so the views below can be
        // found.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509397_activity_title);

        // The music controls live in a ViewStub and are inflated once here; a failed inflation
        // hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root without a new id, so findViewById(R.id.music_controls)
            // does not return the inflated bar.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not resize it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Example: with package "com.syvazo.mestrino" and an entry "Audio509397", the candidate
        // "com.syvazo.mestrino.Audio509397" equals this class name and gives that entry's
        // position; no match leaves -1.
        if (this.activityIndex == -1) {
            String[] activityClasses = getParentClassNamesArray();
            String currentClassName = this.getClass().getName();
            String packageName = getPackageName();
            packageName += ".";
            int activityIndex = -1;

            int len = activityClasses.length;

            for (int i = 0; i < len; i++) {
                String activityClass = packageName + activityClasses[i];

                if (currentClassName.equals(activityClass)) {
                    activityIndex = i;
                    break;
                }
            }

            this.activityIndex = activityIndex;
        }

        // Set when an info request was in progress, forcing a reload with max age 0.
        boolean restorePlaylist = false;

        // Restores the track-info dialog state, the title text and the refresh flags from the
        // previous instance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restorePlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The title is shown again at once when the previous instance had one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        // A recreated screen keeps playing what the launch intent started.
        if (launchIntent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so a recreated screen does not restart the track.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // The generic autoplay request always starts cleared.
        autoPlayPending = false;

        // A load already running in the manager delivers its playlist by broadcast, so no second
        // load starts.
        if (Audio509397_PlaylistManager.isLoading(this)) {
            // Only a fresh launch recomputes these flags; a recreated screen keeps the ones from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress again.
            if (Audio509397_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            // Expandable playlists are loaded by the manager; others are built here from the
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;

                // The cached playlist may be up to DateUtils.DAY_IN_MILLIS, 86,400,000 ms, old; an
                // open info dialog or a pending info request asks for max age 0 instead.
                if (!showingTrackInfo && !restorePlaylist) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // Fixed playlists are built synchronously, so the list is filled before the first
                // frame.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio509397/playlist_949941_828981_509397";

                expander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;

                Resources res = getResources();
                String[] fileUris = res.getStringArray(R.array.Audio509397_track_files);
                String[] titles = res.getStringArray(R.array.Audio509397_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio509397_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio509397_track_types);

                // The four arrays are parallel: entry i of each describes track i.
                expander.setTracks(fileUris, titles, descriptions, types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.activityClassName = this.getClass().getName();

                // The screen owns this playlist until the service connects and possibly replaces
                // it.
                playlist = expander.build();

                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);

        // The display rotation is recorded for this instance.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = manager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Paints the controls from the theme first; onToolbarSwatchReady can repaint them later.
        applyTheme(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 50 is the request code used for the write-settings page.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access granted, the chain continues to the storage-permission step with the
                // stored action and index.
                if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingPermissionIndex);
                }
            } else {
                // Without access the pending request is dropped.
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so its callback does not post dialog work.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        // Only the service reference is dropped here; unbinding happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll row and track survive when the activity is killed in
        // the background.
        savePlaybackState();
        // A pause after a configuration change clears the retained flag again.
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate reads a null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read from the dialog's ScrollView only while the dialog shows;
        // otherwise the last stored offset is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action tells it
        // this is a plain bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syvazo.mestrino.audio.action.START", null, this, AudioService.class);

            // Player type 0, matching the play command in onClick.
            intent.putExtra("com.syvazo.mestrino.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start unless already bound; its connection merges
        // cache files and starts a sync.
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent("com.syvazo.mestrino.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only while the screen is started, so broadcasts sent while
        // stopped are missed and the state is read again on reconnection.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvazo.mestrino.broadcast.STATE_CHANGED");
            filter.addAction("com.syvazo.mestrino.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syvazo.mestrino.broadcast.POSITION_CHANGED");
            filter.addAction("com.syvazo.mestrino.broadcast.TRACK_CHANGED");
            filter.addAction("com.syvazo.mestrino.broadcast.ERROR");
            // The DEFAULT category is added to each filter.
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvazo.mestrino.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syvazo.mestrino.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the idle or current state right away, before the service connection arrives.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written back on stop unless the manager is already saving.
        if (playlistExpandable && !Audio509397_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding, then resets both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Unregisters all three receivers and clears them, so onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again when the screen returns.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any deferred request.
        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share item is pinned to the toolbar when enabled, and the refresh item is kept only
        // for refreshable playlists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionEnabled starts true, so the item is shown with the share icon.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured so showRefreshMenu and hideRefreshMenu can expand or collapse
        // it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Applies a refresh request made before the menu existed.
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {

            // This entry always answers with the "no current track" toast.
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // The scroll row is saved first, because the expanded playlist replaces the list
            // contents.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
            // Builds share text from the service's now-playing text and link, else from the
            // playlist's current item, else from the activity title.
            case R.id.share: {
                String personalizedMsg = "";
                AudioItem playingItem;

                // A track loaded in the service wins, even when it belongs to another playlist.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            personalizedMsg = getString(R.string.listening_to, title);
                        }
                    }

                    playingItem = audioService.getCurrentItem();

                    if (playingItem != null) {
                        if (playingItem.hasLink()) {
                            if (personalizedMsg.length() > 0) {
                                personalizedMsg += " ";
                            }

                            personalizedMsg += playingItem.uri;
                        }
                    }
                } else {
                    AudioItem currentItem;
                    // Without a loaded track, the playlist's current item is described when there
                    // is one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentItem = playlist.getCurrentItem();
                        personalizedMsg = describeItem(currentItem);
                    }
                }

                // Empty when nothing above applied, for example no loaded track and no current
                // item.
                if (personalizedMsg.length() == 0) {
                    String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                    personalizedMsg = getString(R.string.listening_to, activityTitle);
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", personalizedMsg);
                startActivity(intent);
                consumed = true;
                break;
            }
            // Shuffle items set the mode without a toast and return false, so the base class also
            // handles them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            // Repeat items count as consumed only with a playlist present; without one they go to
            // the base class without changing the mode.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            default:
                consumed = false;
                break;
        }

        // Unconsumed items go to the base class, which can handle toolbar navigation and other
        // items.
        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Managed dialogs: 2 is the track-info alert and 3 the indeterminate progress shown while info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent, because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                // OK and cancel both clear showingTrackInfo; only that flag tells the rest of the
                // screen whether the dialog is open.
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, okClickListener).setOnCancelListener(cancelListener).create();
            }
            // Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
            // showDialog(3) builds it again.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Acts only while a task is running; otherwise the dialog just closes.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            // Removal keeps Android from restoring this dialog after recreation.
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs every time a managed dialog is shown: dialog 2 is filled from the trackInfo fields, and
     * dialog 3 starts the fetch for pendingTrackItem, including when Android re-shows it after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the info flow marked the dialog as showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText;
                        // An empty title shows the "no title" string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section hides its heading, divider and text together when its
                    // value is empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // The album, year, stream and description sections follow the same show or
                    // hide pattern.
                    View heading = trackInfoView.findViewById(R.id.album_heading);

                    View line = trackInfoView.findViewById(R.id.album_line);

                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutCastTextView != null) {
                            shoutCastTextView.setText(trackInfoShoutcast);
                            shoutCastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutCastTextView != null) {
                            shoutCastTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                    // The description section is last and the longest, so the saved scroll offset
                    // is restored after it is filled.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted, so the scroll runs after layout, when the content height
                                // is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                return;
            // Starts the fetch that fits the item and shows dialog 2 when it is done; with no
            // pending item the progress dialog is removed.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get stream metadata instead of tag data.
                    if (item.type.isLiveStream()) {
                        // Metadata is fetched only for a URI isNewHtml reports as new; otherwise
                        // the dialog opens with empty metadata.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;

                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataReady(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);

                            infoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }

                        // Shows only the item's own title and description.
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    // For files, the item stays pending until the tag reader reports back.
                    pendingTrackItem = item;

                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(final String title, final String album, final String artist,
                                                     final String year, final String description) {
                            // The listener clears the task state first and posts the UI work,
                            // since it may be called off the main thread.
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        // Falls back to the playlist title when the tags have
                                        // none.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        // Same fallback for the description.
                                        trackInfoDescription = description != null && description.length() > 0
                                                ? description : item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are read through a file descriptor; any other item is read
                    // from its URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        infoTask = assetTask;

                        try {
                            String uri = item.uri;
                            // A restored request can come before the playlist has loaded; the screen's
                            // playlist id names the folder "Audio509397".
                            String folder = playlist != null ? playlist.folder : "Audio509397";
                            // Example: folder "Audio509397" and URI "track1.mp3" give
                            // "Audio509397/track1.mp3"; a null or empty folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset is missing or compressed.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }

                            return;
                        }
                    }

                    // The URL reader gets the item URI and calls the same listener.
                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(trackInfoListener);
                    infoTask = urlTask;
                    urlTask.execute(new String[] { item.uri });
                    return;
                }

                // No pending item means nothing to fetch, so the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to "off", with ONE_TRACK and ALL_TRACKS mapped to their entries.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Third step of the ringtone chain: a granted storage permission sets the sound for the stored
     * track; a denial just ends the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, granted or not.
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Receives toolbar colours: a background other than -1 recolours the control bar, and the
     * accent is passed on to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // -1 means the swatch had no background colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlsView = findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(accentColor);
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this screen's
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before anything else, so errors from another playlist are not shown here
            // either.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.syvazo.mestrino.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.syvazo.mestrino.extra.STATE");
                intent.getIntExtra("com.syvazo.mestrino.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or not a State name.
                switch (AudioService.State.valueOf(stateStr)) {
                    // Preparing shows the pause button and a zeroed bar with the new title while
                    // the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless it already reads "no track".
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything through updateControls, which also restarts the
                    // progress loop.
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change, since they show the playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syvazo.mestrino.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek results from the service move the bar and label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.syvazo.mestrino.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.syvazo.mestrino.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syvazo.mestrino.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track"; new text while stopped blanks the title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // A stopped service with a real title shown blanks the title instead of
                    // showing the new text.
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.syvazo.mestrino.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syvazo.mestrino.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.syvazo.mestrino.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.syvazo.mestrino.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syvazo.mestrino.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Row clicks play the tapped track.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu: each entry's group is the action and its item id the row index,
     * which is how onContextItemSelected decodes them.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Groups 11 to 19 are the cache and player entries served by onContextItemSelected.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }

            // Play (14) and restart (18) are offered for every valid row.
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            menu.add(18, index, 0, R.string.audio_context_menu_restart);

            // Pause and stop appear only for the row that is playing right now;
            // isPlayingCurrentPlaylist makes sure the service exists.
            if (isPlayingCurrentPlaylist() && audioService.isPlaying() && playlist.isCurrentIndex(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu: the item id is the row index and the group
     * id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent startIntent;
        AudioItem audioItem;
        // Row indices start at 0, so -1 marks an item that did not come from this screen's row
        // menu.
        int index = item.getItemId();

        // Such items go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Groups 1 to 3 start the ringtone chain: write-settings access first, then storage
        // permission, then SetRingtoneService.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // When settings access is missing, the settings page comes first and
                    // onActivityResult continues the chain.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                        return true;
                    } else {
                        requestWriteSettingsPermission(1, index);
                        return true;
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                        return true;
                    } else {
                        requestWriteSettingsPermission(2, index);
                        return true;
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                        return true;
                    } else {
                        requestWriteSettingsPermission(3, index);
                        return true;
                    }
                }
                break;
            case 4:
                // Share builds a plain-text SEND intent from describeItem, with toasts for a
                // missing playlist or item.
                if (shareMenuEnabled) {
                    int messageId = 0;

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                                text = getString(R.string.listening_to, activityTitle);
                            }

                            startIntent = new Intent("android.intent.action.SEND");
                            startIntent.setType("text/plain");

                            startIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            startIntent = null;
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        startIntent = null;
                        messageId = R.string.error_no_playlist;
                    }

                    // A message id other than 0 means the item could not be resolved.
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (startIntent != null) {
                        startActivity(startIntent);
                        return true;
                    }
                }
                break;
            // Group 6 opens the progress dialog, and onPrepareDialog then fetches info for the
            // stored item.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog reads it.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: the cache service downloads the item and then fires a prepared
            // play intent for this row.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones
                        // whose intents compare equal.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.syvazo.mestrino.audio.action.PLAY", null, this, AudioService.class);

                        // The play intent carries the row index, player type, playlist id, manager
                        // prefix and title, so the service can start the right track later.
                        playIntent.putExtra("com.syvazo.mestrino.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.syvazo.mestrino.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.syvazo.mestrino.extra.PLAYLIST_ID", playlist.id);
                        }

                        // The manager's action prefix is passed along with the playlist id.
                        playIntent.putExtra("com.syvazo.mestrino.extra.PLAYLIST_MANAGER_PREFIX", Audio509397_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.syvazo.mestrino.extra.TITLE", title);
                        }

                        // A pending load intent is included, so the service can reload this
                        // playlist from its JSON file.
                        Intent loadIntent = Audio509397_PlaylistManager.createLoadIntent(this, "Audio509397_playlist.json");

                        // A separate id again, so the load PendingIntent is not matched with an
                        // existing one.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.syvazo.mestrino.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Only this play PendingIntent reaches the cache service.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the autoplay extras starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // The application context is used, so the service intent is not
                                // tied to this activity.
                                startIntent = new Intent("com.syvazo.mestrino.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.syvazo.mestrino.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.syvazo.mestrino.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.syvazo.mestrino.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        String msg = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only: the same two routes without autoplay.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The direct call and the fallback intent both name the item by its URI.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                        } else {
                            startIntent = new Intent("com.syvazo.mestrino.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.syvazo.mestrino.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.syvazo.mestrino.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }

                        return true;
                    }
                }
                break;
            // Cancel applies only to items that are QUEUED or DOWNLOADING and needs the bound
            // cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String itemUri = audioItem.uri;
                        if (audioCacheService.currentCacheMap != null && itemUri != null && itemUri.length() > 0) {
                            CacheItem.Status status = audioCacheService.currentCacheMap.getStatus(itemUri);

                            // Other states leave this case without a cancel request.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.syvazo.mestrino.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.syvazo.mestrino.extra.FROM_URI", itemUri);

                                // The cancel request carries a timestamp and the cache file name,
                                // so FileDownloader knows which request and which cache to update.
                                intent.putExtra("com.syvazo.mestrino.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.syvazo.mestrino.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                audioCacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row playing in the service, and reset its retry
            // counter and auto-resume first.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                    return true;
                }
                break;
            // Restart seeks the playing row to 0; for any row the stored progress in the cache is
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Only the current row of this playlist can be seeked in the service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        // Rows not being played only get their saved progress reset.
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        updated = true;
                    }
                    // Rows redraw so the progress shown in them drops to zero.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Delete removes the downloaded copy directly, or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            startIntent = new Intent("com.syvazo.mestrino.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.syvazo.mestrino.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Listed groups whose conditions fail also reach this line, so the item counts as handled.
        return true;
    }

    /**
     * Handles the playlist manager's results: loaded or expanded playlists replace the screen's, a
     * failed load starts an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlayingPlaylist = false;

            // A loaded playlist replaces the screen's playlist and is synced with the service,
            // redrawn, cache-synced and saved again.
            if ("com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist playlistFromService = audioService.getPlaylist();

                    // The service counts as playing this list when it has no playlist or its
                    // playlist matches the screen's current one.
                    if (playlistFromService == null || playlistFromService.matches(playlist)) {
                        wasPlayingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result is read from the manager's static slot.
                Playlist playlistFromManager = Audio509397_PlaylistManager.getLoadedPlaylist();

                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    // Modes are reapplied from preferences, so the loaded file cannot override the
                    // user's choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh, so the service's current item is found in
                    // the new list first.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    startCacheSync();

                    // The reloaded playlist is written back at once.
                    savePlaylist();

                    // wasPlayingPlaylist is only set with a service present, so audioService is
                    // not null here.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // Resumes blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else {
                // A failed load triggers a full expansion from the source.
                if ("com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // An expanded playlist goes through the same steps as a loaded one, except the
                    // explicit save and the control refresh, and the refresh progress is hidden
                    // afterwards.
                    if (audioService != null) {
                        Playlist playlistFromService = audioService.getPlaylist();

                        if (playlistFromService == null || playlistFromService.matches(playlist)) {
                            wasPlayingPlaylist = true;
                        }
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist playlistFromManager = Audio509397_PlaylistManager.getLoadedPlaylist();

                    // Without a result the screen keeps its old playlist, and the progress is
                    // still hidden below.
                    if (playlistFromManager != null) {
                        playlist = playlistFromManager;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        refreshAdapter();
                        updateModeIndicators();
                        startCacheSync();

                        if (wasPlayingPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }
                    // Hidden whatever the result was.
                    hideRefreshMenu();
                } else if (!"com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.syvazo.mestrino.Audio509397.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // ERROR broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI.
                    String statusStr = intent.getStringExtra("com.syvazo.mestrino.PlaylistManager.extra.STATUS");

                    if (statusStr != null) {
                        // valueOf throws for a name that is not a PlaylistStatus constant.
                        switch (PlaylistStatus.valueOf(statusStr)) {
                            case ERROR_EXPANDING:
                                hideRefreshMenu();
                                break;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's last
     * recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed playlists need nothing here.
        if (playlistExpandable) {
            AdHelper.reset();

            Context playlistManagerContext = Audio509397.this;
            // The manager's last status decides what happens next.
            PlaylistStatus playlistStatus = Audio509397_PlaylistManager.readStatus(playlistManagerContext);

            // EXPANDED runs the expansion again; SAVED reloads with a day's max age; any other
            // status does nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
