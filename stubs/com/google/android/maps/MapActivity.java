/*
 * Stand-in for Google Maps v1 (com.google.android.maps): not the real library; a plain activity
 * that holds a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity showing a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Whether the map shows route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
