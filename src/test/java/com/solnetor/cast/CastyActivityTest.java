/*
 * Robolectric tests of CastyActivity through PlayerScreen, a subclass whose layout is a vertical
 * LinearLayout with a Toolbar, used as the support action bar, and optionally an inflated
 * casty_mini_controller. After setup and an idle main looper, the tests expect the toolbar menu to
 * hold the media-route item backed by a MediaRouteActionProvider. They also expect the content
 * view to gain a hidden mini controller only when the layout has none of its own.
 */
package com.solnetor.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.solnetor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastyActivityTest {

    /** A player screen as the app's would be: a toolbar as action bar, and maybe its own mini controller. */
    public static class PlayerScreen extends CastyActivity {
        /**
         * Kept so the tests can read the menu that the activity puts on the action bar.
         */
        Toolbar toolbar;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            toolbar = new Toolbar(this);
            layout.addView(toolbar);
            // The extra decides whether the layout already contains a mini controller, which is
            // the case the second test covers.
            if (getIntent().getBooleanExtra("ownMiniController", false)) {
                // With attachToRoot true, the inflated controller is added to the layout directly.
                getLayoutInflater().inflate(R.layout.casty_mini_controller, layout, true);
            }
            setContentView(layout);
            // Once the toolbar is the action bar, options-menu items show up in toolbar.getMenu().
            setSupportActionBar(toolbar);
        }
    }

    private static PlayerScreen start(boolean ownMiniController) {
        Intent intent = new Intent().putExtra("ownMiniController", ownMiniController);
        PlayerScreen screen = Robolectric.buildActivity(PlayerScreen.class, intent).setup().get();
        // Runs work that setup posted to the main looper before the menu and views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void theMenuGetsTheCastItemAndTheScreenAHiddenMiniController() {
        PlayerScreen screen = start(false);
        MenuItem cast = screen.toolbar.getMenu().findItem(R.id.casty_media_route_menu_item);
        assertNotNull(cast);
        assertTrue(MenuItemCompat.getActionProvider(cast) instanceof MediaRouteActionProvider);

        ViewGroup content = screen.findViewById(android.R.id.content);
        // The two children are the test's LinearLayout and the mini controller added beside it.
        assertEquals(2, content.getChildCount());
        View miniController = screen.findViewById(R.id.casty_mini_controller);
        // findViewById finds the added controller by id anywhere in the hierarchy.
        assertEquals(View.GONE, miniController.getVisibility());
    }

    @Test
    public void aLayoutWithItsOwnMiniControllerGetsNoSecond() {
        PlayerScreen screen = start(true);
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Only the test's own layout is present. Its mini controller sits inside it, so no second
        // one was added.
        assertEquals(1, content.getChildCount());
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.casty_media_route_menu_item));
    }
}
