/*
 * Stand-in for Google Maps v1 (com.google.android.maps): not the real renderer; it only sets the
 * centre and zoom level that its MapView reports.
 */
package com.google.android.maps;

/**
 * Moves and zooms one MapView.
 */
public class MapController {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Centres the map on the point at once.
	 */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/**
	 * Sets the zoom level, kept between 1 and 21, and returns it.
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoom;
	}

	/**
	 * Sets the highest zoom level at which one 256 pixel tile, 360 degrees / 2^zoom wide, still
	 * holds the larger span. For example a span of one degree gives zoom 8.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		long span = Math.max(Math.max(latSpanE6, lonSpanE6), 1);
		int zoom = MIN_ZOOM;
		while (zoom < MAX_ZOOM && (360000000L >> (zoom + 1)) >= span)
			zoom++;
		setZoom(zoom);
	}
}
