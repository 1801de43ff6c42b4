/*
 * Stand-in for Google Maps v1 (com.google.android.maps): not the real renderer; an overlay is
 * drawn by MapView over a blank map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map.
 */
public abstract class Overlay {

	/**
	 * Called by MapView when it draws; draws nothing here.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
