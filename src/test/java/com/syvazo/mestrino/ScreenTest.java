package com.syvazo.mestrino;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen with nothing playing. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTitleTracksAndStoppedControls() {
        ServiceHost host = new ServiceHost();
        Audio509397 activity = Robolectric.buildActivity(Audio509397.class).setup().get();
        host.run();

        assertEquals("Audio Player", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(4, list.getChildCount());
        assertEquals("Morning tone", text(list.getChildAt(0), R.id.title));
        assertEquals("Live radio", text(list.getChildAt(3), R.id.title));
        assertEquals("no track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
    }
}
