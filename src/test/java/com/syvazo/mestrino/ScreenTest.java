/*
 * Tests the main screen while nothing plays. Each test builds the activity and runs a fresh
 * ServiceHost after every action, so service and looper work is done before anything is checked.
 * The static helpers lay the track list out at a fixed size, read its rows, build the options menu
 * and pick context-menu entries; RingtoneTest reuses them. The tests cover the start state, next
 * and previous moving the current row, the shuffle and repeat indicators with their toasts, menu
 * checks and saved mode, the share text, and the state restored after a recreate.
 */
package com.syvazo.mestrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screen with nothing playing. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The indicator filters expected when a mode is on (ACCENT) and when it is off (TINT).
     */
    private static final int ACCENT = 0xFFFFFFFF;
    private static final int TINT = 0xFF9FA8DA;

    private ServiceHost host;

    @Before
    public void setUp() {
        // A new host clears the app's statics, so each test starts like a fresh process.
        host = new ServiceHost();
    }

    private Audio509397 start() {
        Audio509397 activity = Robolectric.buildActivity(Audio509397.class).setup().get();
        // Runs what startup queued, such as loading the playlist through the services, before the
        // screen is read.
        host.run();
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Audio509397 activity) {
        // 800 pixels is tall enough for all four rows to be attached at once.
        return list(activity, 800);
    }

    /** The track list laid out at this height. */
    static RecyclerView list(Audio509397 activity, int height) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is measured at exactly 480 by the given height and then laid out. Only after
        // this does it attach child views for the rows that fit, which getChildAt and
        // findViewHolderForAdapterPosition read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    /** The index of the row marked current, or -1. */
    static int markedRow(Audio509397 activity) {
        RecyclerView list = list(activity);

        // Only attached rows are searched, so a current row scrolled out of view reads as -1. The
        // result is an adapter position, not a child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }

        return -1;
    }

    static Menu optionsMenu(Audio509397 activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Prepare follows create, as on a device, so the checked states and hidden items reflect
        // the current modes.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses the row and picks the context entry of the group. */
    static boolean pickRowEntry(Audio509397 activity, int index, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        // The row must be attached, or the view holder is null. The first entry with a matching
        // group is picked, and the activity's result is returned.
        list(activity).findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }

        // Fails the test when the row's menu has no entry of that group.
        throw new AssertionError("no entry of group " + group + " for row " + index);
    }

    private void click(Audio509397 activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the host so that work the click started is finished before any check.
        host.run();
    }

    private static PorterDuffColorFilter filter(int color) {
        // Expected indicator filters tint with SRC_IN.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void startShowsTitleTracksAndStoppedControls() {
        Audio509397 activity = start();

        assertEquals("Audio Player", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = list(activity);
        // Four tracks, from Morning tone at row 0 to Live radio at row 3. The player area still
        // shows no track and zero times.
        assertEquals(4, list.getChildCount());
        assertEquals("Morning tone", text(list.getChildAt(0), R.id.title));
        assertEquals("Live radio", text(list.getChildAt(3), R.id.title));
        assertEquals("no track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void nextAndPreviousMoveTheCurrentRowAndWrap() {
        Audio509397 activity = start();
        // Row 0 is marked current at start.
        assertEquals(0, markedRow(activity));

        click(activity, R.id.next);
        assertEquals(1, markedRow(activity));
        click(activity, R.id.prev);
        // The current row steps from 1 back to 0, then wraps to 3, and next from 3 wraps to 0.
        click(activity, R.id.prev);
        assertEquals(3, markedRow(activity));
        click(activity, R.id.next);
        assertEquals(0, markedRow(activity));
        // Moving the current row does not start playback, so the title stays unset.
        assertEquals("no track", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleIndicatorAndSubmenuSetShowAndKeepTheMode() {
        Audio509397 activity = start();
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        // Shuffle starts off, shown by the TINT filter.
        assertEquals(filter(TINT), shuffle.getColorFilter());

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(filter(ACCENT), shuffle.getColorFilter());
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());

        // Next follows the shuffle order, which starts with the current track.
        Playlist playlist = ((PlaylistAdapter) list(activity).getAdapter()).playlist;
        assertEquals(Integer.valueOf(0), playlist.shuffleOrder.get(0));
        click(activity, R.id.next);
        assertEquals((int) playlist.shuffleOrder.get(1), markedRow(activity));

        // A new screen reads the mode from the preferences.
        Audio509397 again = start();
        assertEquals(filter(ACCENT), ((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        again.onOptionsItemSelected(optionsMenu(again).findItem(R.id.shuffle_mode_off));
        assertTrue(optionsMenu(again).findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(filter(TINT), ((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // The indicator toggles shuffle on each click and announces the new state.
        click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatIndicatorCyclesAndSubmenuSetsTheMode() {
        Audio509397 activity = start();
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);

        // Clicks cycle the repeat mode from off to one track, then to all tracks, then off again.
        // Each on state uses the ACCENT filter with its own icon.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(filter(ACCENT), repeat.getColorFilter());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(filter(ACCENT), repeat.getColorFilter());
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(filter(TINT), repeat.getColorFilter());

        // The submenu sets ONE_TRACK on the adapter's playlist and switches to the one-track icon.
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.repeat_mode_single));
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, ((PlaylistAdapter) list(activity).getAdapter()).playlist.repeatMode);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        Audio509397 activity = start();

        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text for row 0 holds only the title, with no address after it.
        assertEquals("Listening to Morning tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.next);
        // Two nexts make row 2 current, and its share text ends with the track's URL.
        click(activity, R.id.next);
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.share));
        assertEquals("Listening to Evening walk http://media.example.com/audio/evening_walk.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 3 shares that row straight from its context menu, and the pick reports
        // that it handled the entry.
        assertTrue(pickRowEntry(activity, 3, 4));
        assertEquals("Listening to Live radio http://stream.example.com:8000/live",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreatedScreenKeepsTitleFlagsAndListPosition() {
        ActivityController<Audio509397> controller = Robolectric.buildActivity(Audio509397.class).setup();
        host.run();
        // At 250 pixels not every row fits. The second layout applies the scroll to row 3.
        list(controller.get(), 250).scrollToPosition(3);
        list(controller.get(), 250);

        controller.recreate();
        host.run();
        Audio509397 activity = controller.get();

        // The recreated screen saves its list position under listIndex in the activity's
        // preferences, and its first fully visible row is restored to that saved value.
        int saved = activity.getPreferences(0).getInt("listIndex", -1);
        assertTrue(saved > 0);
        assertEquals(saved, ((LinearLayoutManager) list(activity, 250).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("no track", text(activity.getWindow().getDecorView(), R.id.track_title));
        // With nothing playing, the prepared menu has no refresh entry.
        assertNull(optionsMenu(activity).findItem(R.id.refresh));
    }
}
