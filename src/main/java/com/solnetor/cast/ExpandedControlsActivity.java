/*
 * Expanded Cast controller screen that adds the casty_discovery menu to the framework's own
 * options menu and binds its route item as a Cast button through CastButtonFactory.
 */
package com.solnetor.cast;

import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.solnetor.app.R;

public class ExpandedControlsActivity extends ExpandedControllerActivity {
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.casty_discovery, menu);
		CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.casty_media_route_menu_item);
		return true;
	}
}
