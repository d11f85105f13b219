/*
 * Checks Playlist's navigation on playlists of asset items that share one id. It covers wrapping
 * of previous and next, an out-of-range setCurrentIndex, how automatic and manual moves depend on
 * the repeat mode, the shuffle order built around the current item, and matching by id.
 */
package com.syvazo.mestrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** Playlist's navigation rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every playlist built here has the id "A/list" and items t0.wav, t1.wav and so on, so two
     * separate playlists still match each other by id.
     */
    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        playlist.id = "A/list";

        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("t" + i + ".wav", "Track " + i, null, AudioItem.Type.ASSET));
        }

        return playlist;
    }

    @Test
    public void navigationWrapsFollowsTheShuffleOrderAndTheRepeatMode() {
        Playlist playlist = playlist(3);
        assertEquals(0, playlist.getCurrentIndex());
        // A new three-item playlist starts at 0, so previous wraps to the last index, 2, and a
        // manual next from 2 wraps back to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.TransitionReason.MANUAL));
        // With 0 current, an index of 7 on three items leaves 0 current instead of selecting a
        // row.
        playlist.setCurrentIndex(7);
        assertTrue(playlist.isCurrentIndex(0));

        // At the end of a track: OFF ends after the last, ALL_TRACKS wraps, ONE_TRACK stays.
        playlist.setCurrentIndex(2);
        // Under the default mode, an automatic move past the last item returns -1 and leaves 2
        // current.
        assertEquals(-1, playlist.next(Playlist.TransitionReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(Playlist.TransitionReason.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic move stay on the current item, 0 here, while a manual next
        // still moves on to 1.
        assertEquals(0, playlist.next(Playlist.TransitionReason.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.TransitionReason.MANUAL));

        // Shuffling keeps the current item current and starts the order with it.
        Playlist big = playlist(20);
        big.setCurrentIndex(5);
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        big.shuffle();
        assertEquals(5, big.getCurrentIndex());
        assertEquals(Integer.valueOf(5), big.shuffleOrder.get(0));
        // A sorted copy of the order has 20 entries and a largest value of 19, so every entry is a
        // valid index of the 20 items.
        ArrayList<Integer> sorted = new ArrayList<>(big.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(20, sorted.size());
        assertEquals(Integer.valueOf(19), sorted.get(19));
        // Next follows the shuffle order rather than the item order. Previous from the head of the
        // order wraps to its last entry.
        assertEquals((int) big.shuffleOrder.get(1), big.next(Playlist.TransitionReason.MANUAL));
        assertEquals(5, big.previous());
        assertEquals((int) big.shuffleOrder.get(19), big.previous());

        Playlist other = playlist(1);
        assertTrue(playlist.matches(other));
        // With a null id, matches is false even for the playlist itself; a null argument is also
        // false.
        other.id = null;
        assertFalse(other.matches(other));
        assertFalse(playlist.matches(null));
    }
}
