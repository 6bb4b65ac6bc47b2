/*
 * Binds two ItemSport rows through HomeSportAdapter in a RecyclerView on a Robolectric activity,
 * then reads each row's text, premium badge and image and taps the second row. The premium row
 * shows its badge and the free one hides it with GONE. The tap must reach the listener with that
 * row's position.
 */
package com.solnetor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnetor.app.R;
import com.solnetor.item.ItemSport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeSportAdapterTest {

    @Test
    public void rowsShowTheSportAndATapReachesTheListenerWithItsPosition() {
        // Sets up Picasso's provider under this authority before any row asks Picasso for an
        // image.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.solnetor.app.com.squareup.picasso");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        HomeSportAdapter adapter = new HomeSportAdapter(screen, new ArrayList<>(Arrays.asList(
                new ItemSport("Cricket", "file:///sdcard/cricket.png", true),
                new ItemSport("Football", "", false))));
        List<Integer> taps = new ArrayList<>();
        // Each reported position is collected, so the list shows both how many taps arrived and
        // which positions they carried.
        adapter.setOnItemClickListener(taps::add);
        list.setAdapter(adapter);
        screen.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out, so both rows exist as children 0
        // and 1.
        shadowOf(Looper.getMainLooper()).idle();

        View cricket = list.getChildAt(0);
        View football = list.getChildAt(1);
        assertEquals("Cricket", ((TextView) cricket.findViewById(R.id.text)).getText().toString());
        assertEquals("Football", ((TextView) football.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, cricket.findViewById(R.id.ivPremium).getVisibility());
        assertEquals(View.GONE, football.findViewById(R.id.ivPremium).getVisibility());
        // Picasso shows the placeholder while it loads a given image; an empty one is not asked for.
        assertNotNull(((ImageView) cricket.findViewById(R.id.image)).getDrawable());
        assertNull(((ImageView) football.findViewById(R.id.image)).getDrawable());

        // Only the second row is tapped, so taps must hold exactly one 1.
        football.findViewById(R.id.rootView).performClick();
        assertEquals(Arrays.asList(1), taps);
    }
}
