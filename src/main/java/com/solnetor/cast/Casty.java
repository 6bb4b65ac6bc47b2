/*
 * Adds Cast controls to the activity it is created for. addMediaRouteMenuItem inflates
 * casty_discovery into the given menu and lets CastButtonFactory turn its
 * casty_media_route_menu_item into the Cast button.
 */
package com.solnetor.cast;

import android.app.Activity;
import android.view.Menu;
import android.view.ViewGroup;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.solnetor.app.R;

public class Casty {

    private final Activity activity;

    private Casty(Activity activity) {
        this.activity = activity;
    }

    public static Casty create(Activity activity) {
        return new Casty(activity);
    }

    public void addMediaRouteMenuItem(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.casty_discovery, menu);
        CastButtonFactory.setUpMediaRouteButton(activity, menu, R.id.casty_media_route_menu_item);
    }

    /** Adds the framework's mini controller at the bottom of the activity's content; it shows while a session runs. */
    public void addMiniController() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // With attachToRoot true the layout is appended after the content already set, and each
        // call adds another copy.
        activity.getLayoutInflater().inflate(R.layout.casty_mini_controller, content, true);
    }
}
