/*
 * Launches the album screen with a Robolectric Host and checks that the track list shows one row
 * per title from the Audio602499 track-title resource, in order, and that the track title view
 * shows the no-track text.
 */
package com.obderio.newalbum;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {

    @Test
    public void openingTheScreenListsTheAlbumsTracks() {
        Audio602499 activity = new Host().launch();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 1080 by 1600 so that it creates its rows
        // before they are counted.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1600);
        String[] titles = activity.getResources().getStringArray(R.array.Audio602499_track_titles);
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
