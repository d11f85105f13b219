package com.syvazo.mestrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Playback through AudioService, as the screen joins it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ServiceHost host;
    private final AtomicInteger players = new AtomicInteger();

    @Before
    public void setUp() {
        host = new ServiceHost();
        // As a device's decoder would give it: every track lasts five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Counts every MediaPlayer created, including retries and recreations.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
    }

    private Audio509397 start() {
        Audio509397 activity = Robolectric.buildActivity(Audio509397.class).setup().get();
        host.run();
        return activity;
    }

    private void click(View view) {
        view.performClick();
        host.run();
    }

    private void tapRow(Audio509397 activity, int index) {
        click(ScreenTest.list(activity).findViewHolderForAdapterPosition(index).itemView);
    }

    private void wait(int millis) {
        // Advances the main looper's clock, so position updates and track ends happen without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private static String text(Audio509397 activity, int id) {
        return ScreenTest.text(activity.getWindow().getDecorView(), id);
    }

    private static boolean shown(Audio509397 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The icon shown on the row: play, pause or none (0). */
    private static int rowIcon(Audio509397 activity, int index) {
        View icon = ScreenTest.list(activity).findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.state_icon);
        // The drawable's source resource id, so it compares with android.R.drawable constants.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void rowPlaysPausesResumesSeeksAndStops() {
        Audio509397 activity = start();
        AudioService service = host.get(AudioService.class);

        tapRow(activity, 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening tone", text(activity, R.id.track_title));
        // The 5000 ms duration formats as "0:05".
        assertEquals("0:05", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
        // The row shows the state icon: play while playing, unlike the play/pause buttons.
        assertEquals(android.R.drawable.ic_media_play, rowIcon(activity, 1));
        // 2100 ms gives 2 s, so the clock reads "0:02". The extra 100 ms passes the second tick.
        wait(2100);
        assertEquals("0:02", text(activity, R.id.time_current));

        click(activity.findViewById(R.id.pause));
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        assertEquals(android.R.drawable.ic_media_pause, rowIcon(activity, 1));
        // While paused, the current time blinks. Within 500 ms its visibility flips from whatever
        // it was.
        boolean visible = shown(activity, R.id.time_current);
        wait(500);
        assertEquals(!visible, shown(activity, R.id.time_current));

        click(activity.findViewById(R.id.play));
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(shown(activity, R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(activity, R.id.time_current));

        activity.onOptionsItemSelected(ScreenTest.optionsMenu(activity).findItem(R.id.stop));
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stopping clears the title and sets the clock back to zero.
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void trackGoesOnFromWhereItWasStoppedUntilRestart() {
        Audio509397 activity = start();
        AudioService service = host.get(AudioService.class);
        MenuItem stop = ScreenTest.optionsMenu(activity).findItem(R.id.stop);

        // Stopping keeps the track's position, so tapping the same row resumes at 0:02.
        tapRow(activity, 2);
        wait(2100);
        activity.onOptionsItemSelected(stop);
        tapRow(activity, 2);
        assertEquals("0:02", text(activity, R.id.time_current));
        wait(100);
        activity.onOptionsItemSelected(stop);
        tapRow(activity, 0);
        // After this row entry on row 2, the track starts from 0:00 again.
        ScreenTest.pickRowEntry(activity, 2, 18);
        tapRow(activity, 2);
        assertEquals("Evening walk", service.getNowPlayingText());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void nextAndPreviousWhilePlayingPlayTheNewTrack() {
        Audio509397 activity = start();
        tapRow(activity, 0);

        // Next from row 0 goes to row 1.
        click(activity.findViewById(R.id.next));
        assertEquals("Evening tone", text(activity, R.id.track_title));
        assertEquals(AudioService.State.Playing, host.get(AudioService.class).getState());
        // Two steps back from row 1 pass row 0 and wrap to the last row, "Live radio".
        click(activity.findViewById(R.id.prev));
        click(activity.findViewById(R.id.prev));
        assertEquals("Live radio", host.get(AudioService.class).getNowPlayingText());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Audio509397 activity = start();
        AudioService service = host.get(AudioService.class);

        tapRow(activity, 1);
        // 5100 ms passes the 5000 ms end, so row 1 moves on to row 2.
        wait(5100);
        assertEquals("Evening walk", text(activity, R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());

        // Repeat off: playback ends after the last track.
        tapRow(activity, 3);
        wait(5100);
        assertEquals(AudioService.State.Stopped, service.getState());

        // After one click, the last track starts over at its end.
        click(activity.findViewById(R.id.indicator_repeat));
        tapRow(activity, 3);
        wait(5100);
        assertEquals("Live radio", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());

        // After the second click, the end of the last track moves on to row 0.
        click(activity.findViewById(R.id.indicator_repeat));
        wait(5100);
        assertEquals("Morning tone", text(activity, R.id.track_title));
    }

    @Test
    public void failingTrackIsRetriedThreeTimesThenShowsTheError() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            // Every player fails 10 ms into playback.
            info.scheduleErrorAtOffset(10, 1, 0);
            return info;
        });
        Audio509397 activity = start();
        tapRow(activity, 3);
        wait(100);

        // Four players: the first try plus three retries.
        assertEquals(4, players.get());
        assertEquals(AudioService.State.Stopped, host.get(AudioService.class).getState());
        assertEquals("Unable to play Live radio", text(activity, R.id.track_title));
    }

    @Test
    public void launchIntentAutoPlaysItsTrack() {
        // "AutoPlayTrack" gives the row index to play on launch.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio509397.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio509397> controller = Robolectric.buildActivity(Audio509397.class, intent).setup();
        host.run();

        assertEquals("Evening tone", text(controller.get(), R.id.track_title));
        AudioService service = host.get(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());

        // A rotation does not start the track again.
        wait(2100);
        controller.recreate();
        host.run();
        // Recreating the activity creates no second player, and the position carries over.
        assertEquals(1, players.get());
        assertEquals("0:02", text(controller.get(), R.id.time_current));

        // Playing in the foreground, with a notification that opens the screen.
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio509397.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void transientFocusLossPausesUntilFocusComesBackUnlessStopped() {
        Audio509397 activity = start();
        AudioService service = host.get(AudioService.class);
        tapRow(activity, 0);

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());

        // A permanent loss does not come back.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.getState());

        // Play resumes after a permanent loss. A stop during a transient loss must keep the later
        // focus gain from restarting playback.
        click(activity.findViewById(R.id.play));
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        activity.onOptionsItemSelected(ScreenTest.optionsMenu(activity).findItem(R.id.stop));
        host.run();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() {
        ActivityController<Audio509397> controller = Robolectric.buildActivity(Audio509397.class).setup();
        host.run();
        Playlist saved = ((PlaylistAdapter) ScreenTest.list(controller.get()).getAdapter()).playlist;
        // The screen's playlist is saved to the file that the load intent below reads.
        Audio509397_PlaylistManager.setLoadedPlaylist(saved);
        RuntimeEnvironment.getApplication().startService(new Intent("com.syvazo.mestrino.Audio509397.PlaylistManager.action.SAVE", null,
                RuntimeEnvironment.getApplication(), Audio509397_PlaylistManager.class)
                .putExtra("com.syvazo.mestrino.PlaylistManager.extra.FILENAME", "Audio509397_playlist.json"));
        host.run();
        AudioService service = host.get(AudioService.class);
        // With no playlist in the service, the PLAY intent can only be served by running its load
        // intent first.
        service.setPlaylist(null);

        Intent play = new Intent("com.syvazo.mestrino.audio.action.PLAY", null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra("com.syvazo.mestrino.extra.TRACK_INDEX", 1)
                .putExtra("com.syvazo.mestrino.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.syvazo.mestrino.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(RuntimeEnvironment.getApplication(), 1,
                        Audio509397_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio509397_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        RuntimeEnvironment.getApplication().startService(play);
        host.run();

        assertEquals(saved.id, service.getPlaylist().id);
        // Same id, but a copy loaded from the file, not the screen's object.
        assertTrue(service.getPlaylist() != saved);
        assertEquals("Evening tone", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
