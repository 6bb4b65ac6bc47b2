/*
 * Base activity that creates a Casty instance in onCreate, then, when the options menu is built,
 * adds a mini controller if the layout has none, plus the media route menu item.
 */
package com.solnetor.cast;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetor.app.R;

public abstract class CastyActivity extends AppCompatActivity {

	protected Casty casty;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		casty = Casty.create(this);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if(findViewById(R.id.casty_mini_controller) == null) {
			casty.addMiniController();
		}
		casty.addMediaRouteMenuItem(menu);
		return true;
	}
}
