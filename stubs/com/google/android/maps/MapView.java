/*
 * Stand-in for Google Maps v1 (com.google.android.maps): not the real renderer; no tiles are
 * fetched or drawn. It keeps its overlays, centre and zoom level, draws the overlays over a blank
 * view, and tapItem(String) stands for a tap on a marker.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map view inflated from a layout. Child views, such as balloons, are shown over it.
 */
public class MapView extends FrameLayout {

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	volatile GeoPoint center = new GeoPoint(0, 0);
	volatile int zoom = MapController.MIN_ZOOM;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * The live list of overlays, drawn in order.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * No zoom controls are shown by this stand-in.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Taps the first marker, in overlay order, whose item has this title, as a finger on the map
	 * would. Returns what the overlay's onTap(int) returns, or false if no item has the title.
	 */
	public boolean tapItem(String title) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof ItemizedOverlay) {
				ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) overlay;
				for (int i = 0; i < itemized.populatedSize(); i++) {
					if (title.equals(itemized.getItem(i).getTitle()))
						return itemized.onTap(i);
				}
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}
}
